package com.quanonix.functiontest.testcase.mediatest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;

import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: the audio hardware of the mediatest cases, built from Robolectric shadows. */
final class MediaShadows {
    private MediaShadows() {
    }

    /**
     * AsyncTasks run inline, every data source plays (when playable), and a fresh
     * MediaItemSingleton is made for each test. The clip lasts 10 minutes: the shadow player
     * loops a clip endlessly at one instant once it completes.
     */
    static void setUp(boolean playable) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (playable) {
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        }
        ReflectionHelpers.setStaticField(MediaItemSingleton.class, "instance", null);
    }

    static AudioManager audio() {
        return (AudioManager) CaseRunner.context().getSystemService(Context.AUDIO_SERVICE);
    }

    static void headset(boolean plugged) {
        audio().setWiredHeadsetOn(plugged);
        CaseRunner.context().sendBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The recorder reaches its max duration, as a real one does after recording. */
    static void recordingDone(MediaRecorder recorder) {
        shadowOf(recorder).getInfoListener()
                .onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the case's player (held in the named field) is playing. */
    static boolean playing(Object testCase, String playerField) {
        MediaPlayer player = ReflectionHelpers.getField(testCase, playerField);
        return player != null && player.isPlaying();
    }

    /** Back key, then Exit in the skip/exit/back dialog; the click lands on the next looper run. */
    static void exit(CaseRunner run) {
        run.activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
