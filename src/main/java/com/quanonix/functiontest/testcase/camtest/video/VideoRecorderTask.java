/*
 * Records video from an already opened Camera into a given file. It prepares a MediaRecorder off
 * the UI thread and starts it back on the UI thread. The constructor snapshots the camera's
 * supported preview and video sizes. doInBackground unlocks the camera, takes and resets the
 * recorder held by MediaItemSingleton, applies sources, encoders, a chosen video size and a
 * duration limit, then calls prepare. onPostExecute starts the recorder, only then attaches the
 * caller's info and error listeners, and reports the outcome to VideoRecorderCallback;
 * stopVideoRecorder and onCancelled detach the listeners and reset the shared recorder.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.view.SurfaceHolder;

import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class VideoRecorderTask extends AsyncTask<Integer, Integer, Boolean> {
    private static final String TAG = VideoRecorderTask.class.getSimpleName();
    private Camera camera;
    private SurfaceHolder previewHolder;
    private File tempFile;
    private MediaRecorder.OnInfoListener onInfoListener;
    private MediaRecorder.OnErrorListener onErrorListener;
    private VideoRecorderCallback callback;
    /**
     * Preview sizes; setVideoSize only accepts a video size that also appears in this list.
     */
    private List<Camera.Size> supportedPreviewSize;
    /**
     * Null when the camera reports no separate video sizes, in which case no video size is set and
     * the recorder keeps its default; otherwise sortList sorts it in place.
     */
    private List<Camera.Size> supportedVideoSize;
    /**
     * Assigned by getMediaRecorder during doInBackground and null until then, which is why
     * stopVideoRecorder checks it.
     */
    private MediaRecorder videoRecorder;

    VideoRecorderTask(Camera camera, SurfaceHolder previewHolder, File file, MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener, VideoRecorderCallback callback) {
        this.camera = camera;
        this.previewHolder = previewHolder;
        tempFile = file;
        this.callback = callback;
        this.onInfoListener = onInfoListener;
        this.onErrorListener = onErrorListener;
        // Sizes are read here, on the constructing thread before execute, and setVideoSize later
        // works only from this snapshot.
        setCameraPreviewSize(camera);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        // params[0] is the orientation hint in degrees and params[1] the maximum duration in
        // seconds; execute must be given at least two values or this throws
        // ArrayIndexOutOfBoundsException.
        return prepareVideoRecorder(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Logger.d(TAG, "onPostExecute, result= " + result);
        if (result) {
            try {
                Logger.d(TAG, "videoRecorder.start()");
                // Listeners are attached only after start succeeds, so a failed start never
                // reaches them.
                videoRecorder.start();
                setOnInfoListener(onInfoListener);
                setOnErrorListener(onErrorListener);
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A failed start resets the recorder and reports false instead of result, so the
                // caller sees failure even though prepare succeeded.
                stopVideoRecorder();
                callback.onPostExecute(false);
                return;
            }
        }
        // Also reached when preparation failed, passing false on with the recorder in whatever
        // state prepareVideoRecorder left it.
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        Logger.w(TAG, "onCancelled");
        try {
            // Reset failures are only logged so that callback.cancel still runs.
            releaseMediaRecorder();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        callback.cancel();
    }

    void stopVideoRecorder() {
        Logger.d(TAG, "stopVideoRecorder");
        if (videoRecorder != null) {
            try {
                releaseMediaRecorder();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void setCameraPreviewSize(Camera camera) {
        Logger.d(TAG, "setCameraPreviewSize");
        Camera.Parameters params = camera.getParameters();
        supportedPreviewSize = params.getSupportedPreviewSizes();
        supportedVideoSize = params.getSupportedVideoSizes();
    }

    private boolean prepareVideoRecorder(int rotation, int max_Duration_in_sec) {
        Logger.d(TAG, "prepareVideoRecorder");

        try {
            // MediaRecorder can take the camera only after the app unlocks it, so setCamera must
            // follow this call.
            camera.unlock();

            getMediaRecorder();
            videoRecorder.setCamera(camera);
            // MediaRecorder needs sources before the output format and encoders after it, which
            // setupMediaFormat keeps; output file, orientation and preview surface must all be set
            // before prepare.
            setupMediaFormat(max_Duration_in_sec);

            videoRecorder.setOutputFile(tempFile.getAbsolutePath());
            videoRecorder.setOrientationHint(rotation);
            videoRecorder.setPreviewDisplay(previewHolder.getSurface());

            videoRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void getMediaRecorder() {
        videoRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
        // The recorder is shared through MediaItemSingleton, so reset clears any configuration an
        // earlier use left before this task applies its own.
        videoRecorder.reset();
    }

    private void setupMediaFormat(int max_Duration_in_sec) {
        Logger.d(TAG, "setupMediaFormat");
        videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        videoRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        videoRecorder.setVideoFrameRate(30);
        videoRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        videoRecorder.setAudioEncodingBitRate(156000);
        videoRecorder.setAudioChannels(2);
        videoRecorder.setAudioSamplingRate(44100);
        videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        setVideoSize(videoRecorder);
        // setMaxDuration takes milliseconds, so 15 seconds becomes 15000; reaching the limit is
        // reported through the info listener attached in onPostExecute.
        videoRecorder.setMaxDuration(max_Duration_in_sec * 1000);
    }

    /**
     * Picks the largest video size that is also a preview size and sets it with a bit rate equal
     * to its pixel count, e.g. 1280x720 gives 921600. candidate tracks the last size examined, so
     * with no match it ends as the smallest size and the loop sets nothing.
     */
    private void setVideoSize(MediaRecorder mediaRecorder) {
        Camera.Size candidate = null;
        if (supportedVideoSize != null) {
            Logger.d(TAG, "setVideoSize, get video size list");
            List<Camera.Size> sizeList = supportedVideoSize;
            //set descending to get the largest support size
            sortList(sizeList);

            Iterator<Camera.Size> it = sizeList.iterator();
            Camera.Size size;
            while (it.hasNext()) {
                size = it.next();
                candidate = size;
                // Camera.Size equality compares width and height, so contains matches by
                // dimensions.
                if (supportedPreviewSize.contains(size)) {
                    mediaRecorder.setVideoSize(size.width, size.height);
                    mediaRecorder.setVideoEncodingBitRate(size.width * size.height);
                    Logger.d(TAG, "setVideoSize Choose size: w= " + size.width + ", h= " + size.height);
                    break;
                }
            }

            // cap the video size on 720P devices
            if (Assistant.is720PDevice() && candidate != null && (candidate.width > 720 || candidate.height > 480)) {
                Logger.d(TAG, "set video 720P resolution");
                mediaRecorder.setVideoSize(720, 480);
                mediaRecorder.setVideoEncodingBitRate(345600);
            }
        }
    }

    /**
     * Sorts ascending by pixel count and then reverses, leaving the largest first: 640x480,
     * 1920x1080, 1280x720 becomes 1920x1080, 1280x720, 640x480. The list is changed in place, so
     * supportedVideoSize itself stays sorted.
     */
    private void sortList(List<Camera.Size> sizeList) {
        Collections.sort(sizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return lhs.width * lhs.height - rhs.width * rhs.height;
            }
        });
        Collections.reverse(sizeList);
    }

    /**
     * Detaches both listeners before reset so no info or error event reaches the caller
     * afterwards; the shared recorder is reset rather than released, so the next getMediaRecorder
     * can reuse it.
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
