/*
 * Holds one MediaRecorder and two MediaPlayers that media tests share. Callers reset and configure
 * them instead of creating new ones.
 */
package com.quanonix.functiontest.testcase.mediatest;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

public class MediaItemSingleton {
    private MediaRecorder recorder;
    private MediaPlayer player;
    private MediaPlayer videoPlayer;

    private static MediaItemSingleton instance = null;

    private MediaItemSingleton() {
        recorder = new MediaRecorder();
        player = new MediaPlayer();
        videoPlayer = new MediaPlayer();
    }

    public static MediaItemSingleton getInstance() {
        // The instance is created on the first call, and the same one is returned after that.
        if (instance == null)
            instance = new MediaItemSingleton();
        return instance;
    }

    public MediaPlayer getVideoPlayer() {
        return videoPlayer;
    }

    public MediaPlayer getMediaPlayer() {
        return player;
    }

    public MediaRecorder getMediaRecorder() {
        return recorder;
    }

}
