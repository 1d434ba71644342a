/*
 * Prepares a MediaRecorder for an opened Camera on a background thread and, if preparation
 * succeeds, starts it on the UI thread, reporting each stage to VideoRecorderCallback.
 * doInBackground unlocks the camera, takes and resets the recorder held by MediaItemSingleton, and
 * goes on to output file, orientation, preview surface and prepare only when setupMediaFormat
 * returns true. onPostExecute starts the recorder and attaches the info and error listeners
 * afterwards; stopVideoRecorder and onCancelled detach them and reset the shared recorder.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.IOException;

public class VideoRecorderTask2 extends AsyncTask<Integer, Integer, Boolean> {
    private static final String TAG = VideoRecorderTask2.class.getSimpleName();
    private Camera camera;
    private SurfaceHolder previewHolder;
    private File tempFile;
    private MediaRecorder.OnInfoListener onInfoListener;
    private MediaRecorder.OnErrorListener onErrorListener;
    private VideoRecorderCallback callback;
    private MediaRecorder videoRecorder;

    VideoRecorderTask2(Camera camera, SurfaceHolder previewHolder, File file, MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener, VideoRecorderCallback callback) {
        this.camera = camera;
        this.previewHolder = previewHolder;
        tempFile = file;
        this.callback = callback;
        this.onInfoListener = onInfoListener;
        this.onErrorListener = onErrorListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // execute must supply four values in this order: camera id, quality, orientation hint in
        // degrees and duration in seconds; fewer throws ArrayIndexOutOfBoundsException.
        return prepareVideoRecorder(params[0], params[1], params[2], params[3]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.d(TAG, "onPostExecute, result= " + result);
        if (result) {
            try {
                Logger.d(TAG, "videoRecorder.start()");
                videoRecorder.start();
                setOnInfoListener(onInfoListener);
                setOnErrorListener(onErrorListener);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A failed start is logged and reported as false; the listeners were never
                // attached because start threw first.
                callback.onPostExecute(false);
                return;
            }
        }
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        Logger.w(TAG, "onCancelled");
        releaseMediaRecorder();
        callback.cancel();
    }

    /**
     * Can be called before doInBackground has run, since releaseMediaRecorder skips a null
     * recorder; reset failures are only logged.
     */
    void stopVideoRecorder() {
        Logger.d(TAG, "stopVideoRecorder");
        try {
            releaseMediaRecorder();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private boolean prepareVideoRecorder(int camId, int quality, int rotation, int durationInSec) {
        Logger.d(TAG, "prepareVideoRecorder");

        try {
            // The camera must be unlocked before MediaRecorder.setCamera can take it.
            camera.unlock();
            getMediaRecorder();
            videoRecorder.setCamera(camera);
            boolean success = setupMediaFormat(camId, quality, durationInSec);

            // A false result returns before the output file, orientation and prepare steps, so
            // onPostExecute receives false and never starts the recorder.
            if (!success) {
                Logger.e(TAG, "Get camcorder profile error");
                return false;
            }

            videoRecorder.setOutputFile(tempFile.getAbsolutePath());
            videoRecorder.setOrientationHint(rotation);
            videoRecorder.setPreviewDisplay(previewHolder.getSurface());

            videoRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void getMediaRecorder() {
        videoRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
        // The recorder is shared through MediaItemSingleton, so reset discards configuration from
        // any earlier use.
        videoRecorder.reset();
    }

    /**
     * Sources are set first because MediaRecorder accepts them only in its initial state, right
     * after reset; the boolean result decides whether prepareVideoRecorder continues.
     */
    private boolean setupMediaFormat(int camId, int quality, int maxDuration) {
        Logger.d(TAG, "setupMediaFormat, camid= " + camId + ", quality= " + quality);
        videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        Logger.e(TAG, "Profile not exist.");
        return false;
    }

    /**
     * Listeners are cleared before reset so no event reaches the caller afterwards; the shared
     * recorder is reset, not released.
     */
    private void releaseMediaRecorder() throws RuntimeException {
        Logger.d(TAG, "releaseMediaRecorder");
        if (videoRecorder != null) {
            videoRecorder.setOnInfoListener(null);
            videoRecorder.setOnErrorListener(null);
            videoRecorder.reset();
        }
    }

    private void setOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        videoRecorder.setOnInfoListener(onInfoListener);
    }

    private void setOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        videoRecorder.setOnErrorListener(onErrorListener);
    }
}
