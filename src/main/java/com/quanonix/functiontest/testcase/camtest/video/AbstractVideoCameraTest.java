/*
 * Drives a camera video-recording test from a countdown through recording to looped playback,
 * ending in a pass or fail choice for the tester. After the camera surface is ready, a one-second
 * message loop counts down, and when it runs out an AsyncTask prepares and starts the shared
 * MediaRecorder. The recorder's max-duration event stops recording and starts an AsyncTask that
 * loads the recorded temp file into the shared MediaPlayer. Playback then runs through the
 * SurfaceHolder callbacks while the pass or fail buttons are shown. mStatus carries the phase
 * across pause, resume and retry, and mCountDown is shared by both countdowns.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


/**
 * a base test case for video recording test
 */

abstract class AbstractVideoCameraTest extends BaseCameraTest implements OnPreparedListener, OnInfoListener, Callback {

    private final static String TAG = AbstractVideoCameraTest.class.getSimpleName();

    /**
     * Message codes handled in doUpdateUI; the timer code is removed before each repost, so only
     * one tick is pending at a time.
     */
    private final static int MSG_UPDATE_TIMER = 1;
    private final static int MSG_INIT_VIDEO_RECORDER_FAIL = 2;
    private final static int MSG_INIT_VIDEO_PLAYER_FAIL = 3;

    protected int mConfirmID = -1;
    
    /**
     * Base value handed to getWaitingTime for the countdown before recording starts.
     */
    private final int PREPARE_TIME_SECOND = 3;
    /**
     * Recording length in seconds, read from getRecordTime in onTestStart; it sets both the
     * recorder's max duration and the second countdown.
     */
    private int record_time; //sec
    /**
     * Shared countdown value for both the pre-recording and the recording phase; doUpdateUI
     * decrements it once per tick.
     */
    private int mCountDown;

    /**
     * Current phase; onPause and onResume use it to decide what to stop and what to restart.
     */
    private RecordingStatus mStatus = RecordingStatus.INIT;

    private List<Size> supportedPreviewSize;
    /**
     * Stays null below Honeycomb, where it is never filled, so setVideoSize falls back to the
     * preview sizes.
     */
    private List<Size> supportedVideoSize;
    private Size previewSize;
    private AudioManager audioManager;
    /**
     * Music-stream volume saved in onCreate, so that releaseMediaPlayer can undo the maximum
     * volume set for playback.
     */
    private int originalVolume;


    private MediaPlayer mediaPlayer;
    private MediaPlayerPrepareTask playerTask;
    private MediaRecorder mediaRecorder;
    private MediaRecorderPrepareTask mediaRecorderTask;
    private File tempFile;

    AbstractVideoCameraTest(Context c) {
        super(c);
    }

    abstract int getRecordTime();

    /**
     * Picks the first profile the camera reports, in the order LOW, 480P, 720P, QVGA, HIGH, and
     * returns null if none exists. Pre-Honeycomb levels skip the hasProfile checks and fall back
     * to the default camera's HIGH profile.
     */
    private CamcorderProfile getCamProfile() {
        int cameraId = getCameraId();
        CamcorderProfile profile = null;
        // With one camera this forces id 0, the only valid index, even for a front-camera test.
        if (Camera.getNumberOfCameras() <= 1) {
            cameraId = Camera.getNumberOfCameras() - 1;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            if ((profile == null) && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            }
            if ((profile == null) && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P);
            }
            if ((profile == null) && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
            }
            if ((profile == null) && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA);
            }
            if ((profile == null) && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
            }
        } else {
            profile = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW);
            if (profile == null) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        }
        return profile;
    }

    /**
     * Maps the screen rotation to degrees and combines it with the sensor mounting angle. For
     * example, a back sensor at 90 with the display at ROTATION_90 gives (90-90+360)%360 = 0. A
     * front sensor at 270 with the same rotation gives (270+90)%360 = 0.
     */
    private int getCameraDisplayOrientation() {
        final int cameraId = getCameraId();
        final CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            FuncLog.debug(TAG, "getDisplayOrientation= FRONT");
            // For the front camera the angles add, because the front preview is mirrored.
            result = (info.orientation + degrees) % 360;
        } else {  // back-facing
            FuncLog.debug(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }

        FuncLog.debug(TAG, "getDisplayOrientation= " + result);
        return result;
    }
    
    /**
     * Front-camera test cases use id 1 and all others use id 0. With one camera the id becomes 0,
     * and with none it becomes -1.
     */
    private int getCameraId() {
        int cameraId;
        final TEST_CASE tc = getEnum();
        if (tc == TEST_CASE.FRONT_CAMERA_VIDEO_TEST || tc == TEST_CASE.FRONT_CAMERA_VIDEO_TEST2) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }

        if (Camera.getNumberOfCameras() <= 1) {
            cameraId = Camera.getNumberOfCameras() - 1;
        }

        return cameraId;
    }

    /**
     * Uses the recorder shared through MediaItemSingleton and resets it to the idle state, so
     * every prepare attempt configures it from scratch.
     */
    private void getMediaRecorder() {
        if (mediaRecorder == null) {
            mediaRecorder = MediaItemSingleton.getInstance().getMediaRecorder();
        }
        mediaRecorder.reset();
    }
    
    /**
     * Hides the recording indicator line, so updateTimer does not blink the dot during the
     * pre-recording countdown.
     */
    private void initPrepareTimer() {
        FuncLog.debug(TAG, "initPrepareTimer");
        mCountDown = getWaitingTime(PREPARE_TIME_SECOND);
        actionLayoutLine1.setVisibility(View.GONE);
        updateTimer();
    }

    private void initRecordTimer() {
        mCountDown = record_time;
        updateTimer();
    }

    /**
     * Runs on the background thread of MediaPlayerPrepareTask and only sets the data source;
     * prepareAsync happens later in surfaceCreated. Returns false when opening the file throws an
     * IOException.
     */
    private boolean prepareMediaPlayer() {
        FuncLog.debug(TAG, "prepareMediaPlayer");

        boolean result = true;
        mediaPlayer = MediaItemSingleton.getInstance().getVideoPlayer();
        mediaPlayer.reset();

        try {
            // Up to API 15 the file is handed over as a descriptor from an opened stream, and the
            // stream is closed right after setDataSource.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FileInputStream f = new FileInputStream(tempFile.getAbsolutePath());
                mediaPlayer.setDataSource(f.getFD());
                f.close();
            } else {
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            }

        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * First recording setup, built from a CamcorderProfile. It returns false at once, without
     * unlocking the camera, when no profile is available.
     */
    private boolean prepareVideoRecorder() {
        FuncLog.debug(TAG, "prepareVideoRecorder");

        boolean result = true;
        final CamcorderProfile profile = getCamProfile();
        if (profile == null) {
            return false;
        }
            /*
             * initialize video camera
             */
        try {
            // The camera must be unlocked before setCamera so MediaRecorder can take it over;
            // onInfo locks it again after recording.
            camera.unlock();
            getMediaRecorder();
            mediaRecorder.setCamera(camera);
            // Sources must be set before setProfile, which applies the output format and encoders
            // and therefore needs the sources already present.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            mediaRecorder.setProfile(profile);
            // Converted to milliseconds; for example, 10 s gives 10000 ms, after which onInfo
            // receives MAX_DURATION_REACHED.
            mediaRecorder.setMaxDuration(record_time * 1000);
            // Overrides the profile's frame size with the current preview size.
            mediaRecorder.setVideoSize(previewSize.width, previewSize.height);
            tempFile = Assistant.getTempFile(mContext, ".3gp");
            mediaRecorder.setOutputFile(tempFile.getAbsolutePath());
            mediaRecorder.setOrientationHint(getCameraDisplayOrientation());
            mediaRecorder.setPreviewDisplay(mSurfaceV.getHolder().getSurface());
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Fallback setup used only when start() threw after prepareVideoRecorder succeeded, so the
     * camera is already unlocked. Format and encoders are set explicitly instead of through a
     * profile.
     */
    private boolean prepareVideoRecorder2() {
        FuncLog.debug(TAG, "prepareVideoRecorder2");

        boolean result = true;
            /*
             * initialize video camera
             */
        try {
            getMediaRecorder();

            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

            // The output format must come after the sources and before the video size and
            // encoders, as the MediaRecorder state order requires.
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            setVideoSize(mediaRecorder);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mediaRecorder.setMaxDuration(record_time * 1000);
            tempFile = Assistant.getTempFile(mContext, ".3gp");
            mediaRecorder.setOutputFile(tempFile.getAbsolutePath());

            mediaRecorder.setOrientationHint(getCameraDisplayOrientation());
            mediaRecorder.setPreviewDisplay(mSurfaceV.getHolder().getSurface());
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            result = false;
            e.printStackTrace();
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Restores the saved music volume, cancels a pending prepare task and resets the shared
     * player. MediaPlayerPrepareTask.onCancelled also calls this, so the steps must tolerate
     * running twice.
     */
    private void releaseMediaPlayer() {
        FuncLog.debug(TAG, "releaseMediaPlayer");

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        if (playerTask != null) {
            playerTask.cancel(true);
        }
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * cancelTask is passed as mayInterruptIfRunning. Resetting the recorder stops any recording in
     * progress.
     */
    private void releaseMediaRecorder(boolean cancelTask) {
        FuncLog.debug(TAG, "releaseMediaRecorder, cancelTask= " + cancelTask);

        if (mediaRecorderTask != null && !mediaRecorderTask.isCancelled()) {
            mediaRecorderTask.cancel(cancelTask);
        }

        if (mediaRecorder != null) {
            mediaRecorder.reset();
        }
    }

    /**
     * Reached only from the retry button; it returns to PREPARE, stops playback and restarts the
     * full countdown.
     */
    private void retry() {
        FuncLog.debug(TAG, "retry");
        mStatus = RecordingStatus.PREPARE;
        releaseMediaPlayer();
        showCameraUI();
        initPrepareTimer();
    }

    /**
     * Captures the current preview size and the supported size lists, which prepareVideoRecorder
     * and setVideoSize use later.
     */
    private void setCameraPreviewSize(final Camera c) {
        final Parameters params = c.getParameters();
        previewSize = params.getPreviewSize();
        supportedPreviewSize = params.getSupportedPreviewSizes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            supportedVideoSize = params.getSupportedVideoSizes();
        }
    }

    private void setOnInfoListener() {
        mediaRecorder.setOnInfoListener(this);
    }


    /**
     * Chooses the largest size from the video list, or the preview list when there is none, that
     * is also a preview size. For example, with video sizes 1920x1080, 1280x720 and 640x480 and a
     * preview list lacking 1920x1080, it chooses 1280x720. If nothing matches, no size is set.
     */
    private void setVideoSize(final MediaRecorder mr) {
        List<Size> sizes;

        if (supportedVideoSize != null) {
            FuncLog.debug(TAG, "setVideoSize, get video size list");
            sizes = supportedVideoSize;
        } else {
            FuncLog.debug(TAG, "setVideoSize, get preview size list");
            sizes = supportedPreviewSize;
        }

        // Sorts the camera's list in place, in descending order of area.
        sortList(sizes);

        for (final Size s : sizes) {
            if (supportedPreviewSize.contains(s)) {
                mr.setVideoSize(s.width, s.height);
                FuncLog.debug(TAG, "setVideoSize Choose size: w= " + s.width + ", h= " + s.height);
                break;
            }
        }
    }

    private void setupMediaPlayer() {
        FuncLog.debug(TAG, "setupMediaPlayer");
        playerTask = new MediaPlayerPrepareTask();
        playerTask.execute(null, null, null);

    }

    /**
     * Starts the background task that prepares and starts the recorder; its result returns on the
     * UI thread in onPostExecute.
     */
    private void setupMediaRecorder() {
        mediaRecorderTask = new MediaRecorderPrepareTask();
        mediaRecorderTask.execute(null, null, null);
    }

    /**
     * Registers this object for the playback surface's callbacks; the surface calls back into
     * surfaceCreated once it exists.
     */
    private void setupSurfaceHolder() {
        FuncLog.debug(TAG, "setupSurfaceHolder");
        videoView.setVisibility(View.VISIBLE);
        final SurfaceHolder holder = videoView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are needed only up to Honeycomb, so the type is set only on those
        // levels.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB)
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Pass and fail buttons report the test result directly. The retry button is added first, for
     * the TEST2 cases only.
     */
    private void showConfirmBtn() {
        showRetryBtn();

        setConfirmLayout(getString(mConfirmID), new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    /**
     * Swaps the camera surface and countdown area for the two-button confirmation layout while
     * playback is being prepared.
     */
    private void showConfirmView() {
        mSurfaceV.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.VISIBLE);
        showConfirmBtn();
    }

    private void showInitMediaPlayerFail() {
        Toast.makeText(mContext, R.string.play_video_fail, Toast.LENGTH_SHORT).show();
    }

    private void showInitVideoRecorderFail() {
        Toast.makeText(mContext, R.string.video_recorder_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * Showing actionLayoutLine1 makes updateTimer blink the recording dot on each tick.
     */
    private void showRecordingView() {
        findViewById(R.id.layout_2btn).setVisibility(View.GONE);
        mStatus = RecordingStatus.RECORDING;
        actionLayoutLine1.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.camera_video_act3);
    }

    /**
     * Retry is offered only for the two TEST2 cases; the other cases allow only pass or fail.
     */
    private void showRetryBtn() {

        final TEST_CASE tc = getEnum();

        if (tc == TEST_CASE.FRONT_CAMERA_VIDEO_TEST2 ||
                tc == TEST_CASE.BACK_CAMERA_VIDEO_TEST2) {
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    retry();
                }

            });
        }
    }

    /**
     * Sorting ascending by width times height and then reversing gives largest-area first.
     */
    private void sortList(List<Size> list) {
        //order from small to big.
        Collections.sort(list, new Comparator<Size>() {
            private int compareSizeArea(Size lhs, Size rhs) {

                final int lhsArea = lhs.width * lhs.height;
                final int rhsArea = rhs.width * rhs.height;

                return lhsArea - rhsArea;
            }

            @Override
            public int compare(Size lhs, Size rhs) {
                return compareSizeArea(lhs, rhs);
            }
        });

        //reverse order, from big to small.
        Collections.reverse(list);
    }

    /**
     * Raises the music stream to its maximum for playback; releaseMediaPlayer later restores
     * originalVolume.
     */
    private void startMediaPlayer() {
        FuncLog.debug(TAG, "startMediaPlayer");

        mStatus = RecordingStatus.PLAYING;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        setupMediaPlayer();
        showConfirmView();
    }

    /**
     * Acts only in PREPARE. When the recording countdown also runs past zero, the status is
     * RECORDING, so nothing happens here, and recording ends through onInfo instead.
     */
    private void startRecording() {
        FuncLog.debug(TAG, "startRecording, status= " + mStatus);

        if (mStatus == RecordingStatus.PREPARE) {
            setupMediaRecorder();
        }
    }

    /**
     * Removes any pending tick before posting the next one a second later, so ticks never stack
     * up. The dot toggles only while the recording line is visible, which makes it blink.
     */
    private void updateTimer() {
        FuncLog.debug(TAG, "updateTimer: " + mCountDown);

        if (actionLayoutLine1.getVisibility() == View.VISIBLE) {
            recordingPoint.setEnabled(!recordingPoint.isEnabled());
        }

        removeMessage(MSG_UPDATE_TIMER);
        tvCountdown.setText(String.valueOf(mCountDown));
        notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000);
    }

    @Override
    protected void doUpdateUI(final Message message) {
        super.doUpdateUI(message);
        switch (message.what) {
            case MSG_UPDATE_TIMER:
                // Counts down to 0 and fires on the tick after that. For example, a count of 3
                // shows 3, 2, 1, 0, and the next tick, at -1, calls startRecording.
                if (--mCountDown >= 0) {
                    updateTimer();
                } else {
                    startRecording();
                }

                break;
            case MSG_INIT_VIDEO_RECORDER_FAIL:
                FuncLog.debug(TAG, "MSG_INIT_VIDEO_RECORDER_FAIL");
                showInitVideoRecorderFail();
                setTestResult(false);
                break;
            case MSG_INIT_VIDEO_PLAYER_FAIL:
                FuncLog.debug(TAG, "MSG_INIT_VIDEO_PLAYER_FAIL");
                showInitMediaPlayerFail();
                setTestResult(false);
                break;
        }
    }

    /**
     * Sets PREPARE before the asynchronous camera setup. The countdown starts only in
     * onSurfaceCreated, once a camera object exists.
     */
    @Override
    protected void initCamera() {
        FuncLog.debug(TAG, "initCamera");

        mStatus = RecordingStatus.PREPARE;

        if (camera == null) {
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {

                @Override
                public void onSurfaceCreated(Camera c) {
                    FuncLog.debug(TAG, "onSurfaceCreated");
                    camera = c;
                    setCameraPreviewSize(camera);
                    initPrepareTimer();
                }

                @Override
                public void onSurfaceDestroyed() {
                    FuncLog.debug(TAG, "onSurfaceDestroyed");
                    // Clearing the reference lets the next initCamera request a new camera.
                    camera = null;
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate() {
        FuncLog.debug(TAG, "onCreate");

        // The volume is captured once, when the test is created.
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mStatus = RecordingStatus.INIT;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FuncLog.debug(TAG, "onDestroy");
        // Deletes the recording before the recorder and player are released.
        if (tempFile != null) {
            tempFile.delete();
        }
        releaseMediaRecorder(true);
        releaseMediaPlayer();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            FuncLog.debug(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
            releaseMediaRecorder(true);
            camera.lock();
            camera.stopPreview();
            startMediaPlayer();
        }
    }

    /**
     * A pause during the countdown only stops the ticks. A pause during recording also discards
     * the recorder. During playback only the status changes, because surfaceDestroyed pauses the
     * player.
     */
    @Override
    protected void onPause() {
        super.onPause();
        FuncLog.debug(TAG, "onPause");
        if (mStatus == RecordingStatus.PREPARE) {
            removeMessage(MSG_UPDATE_TIMER);
            mStatus = RecordingStatus.PAUSE_PREPARE;

        } else if (mStatus == RecordingStatus.RECORDING) {
            removeMessage(MSG_UPDATE_TIMER);
            releaseMediaRecorder(true);
            mStatus = RecordingStatus.PAUSE_RECORDING;
        } else if (mStatus == RecordingStatus.PLAYING) {
            mStatus = RecordingStatus.PAUSE_PLAYING;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        FuncLog.debug(TAG, "onPrepared");
        try {
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
        } catch (final Exception e) {
            FuncLog.debug(TAG, "surfaceCreated, start media player error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A paused countdown and a paused recording both restart the full pre-recording countdown, so
     * an interrupted recording starts over. Paused playback is resumed in surfaceCreated.
     */
    @Override
    protected void onResume() {
        FuncLog.debug(TAG, "onResume");

        if (mStatus == RecordingStatus.PAUSE_PREPARE || mStatus == RecordingStatus.PAUSE_RECORDING) {
            mStatus = RecordingStatus.PREPARE;
            initPrepareTimer();
        }
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        FuncLog.debug(TAG, "onTestStart");

        // Read once per test run, before any recording setup uses it.
        record_time = getRecordTime();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        FuncLog.debug(TAG, "onTestStop");
        // Stops the pending countdown tick so that no timer message arrives after the test stops.
        removeMessage(MSG_UPDATE_TIMER);
    }

    /**
     * Restores the recording layout: camera surface and countdown visible; player surface,
     * recording line, retry button and confirm buttons hidden.
     */
    @Override
    protected void showCameraUI() {
        FuncLog.debug(TAG, "showCameraUI");

        mSurfaceV.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        tvCountdown.setVisibility(View.VISIBLE);

        videoView.setVisibility(View.GONE);
        actionLayoutLine1.setVisibility(View.GONE);

        btnRetry.setVisibility(View.GONE);

        twoButtonLayout.setVisibility(View.GONE);


    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        FuncLog.debug(TAG, "video player, surfaceChanged");

        // Reattaches the player to the new surface whenever its format or size changes.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        FuncLog.debug(TAG, "video player, surfaceCreated");
        mediaPlayer.setDisplay(holder);

        // After a pause during playback the player is already prepared and only resumes; otherwise
        // it is prepared asynchronously and onPrepared starts it.
        if (mStatus == RecordingStatus.PAUSE_PLAYING) {
            mStatus = RecordingStatus.PLAYING;
            mediaPlayer.start();
        } else {
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        FuncLog.debug(TAG, "video player, surfaceDestroyed");
        // Pausing here keeps the player's position, so surfaceCreated can resume it when the
        // status is PAUSE_PLAYING.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Sets the player's data source off the UI thread, then sets up the playback surface on
     * success or reports failure through doUpdateUI.
     */
    private class MediaPlayerPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return prepareMediaPlayer();
        }

        @Override
        protected void onCancelled() {
            FuncLog.debug(TAG, "MediaPlayerPrepareTask: onCancelled");
            releaseMediaPlayer();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            FuncLog.debug(TAG, "MediaPlayerPrepareTask: onPostExecute, result= " + result);
            if (result) {
                setupSurfaceHolder();
            } else {
                notifyUpdateUI(MSG_INIT_VIDEO_PLAYER_FAIL);
            }
        }
    }

    /**
     * Tries the profile-based setup and start first, and on a start failure the explicit-encoder
     * setup and start, returning true only if a start succeeds. onPostExecute then shows the
     * recording view, hooks up onInfo and starts the recording countdown.
     */
    private class MediaRecorderPrepareTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            if (prepareVideoRecorder()) { //first approach
                try {
                    mediaRecorder.start();
                } catch (RuntimeException e) {//second approach
                    result = prepareVideoRecorder2();
                    if (result) {
                        try {
                            mediaRecorder.start();
                        } catch (RuntimeException e2) {
                            result = false;
                        }
                    }
                }
            } else {
                result = false;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            FuncLog.debug(TAG, "onCancelled");
            releaseMediaRecorder(true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            FuncLog.debug(TAG, "onPostExecute, result= " + result);
            if (result) {
                showRecordingView();
                // The info listener is attached only after a successful start, so the max-duration
                // event arrives just for a running recording.
                setOnInfoListener();
                initRecordTimer();
            } else {
                FuncLog.error(TAG, "prepare video recorder fail");
                notifyUpdateUI(MSG_INIT_VIDEO_RECORDER_FAIL);
            }
        }
    }

    /**
     * INIT is set in onCreate; PREPARE is set by initCamera, retry and onResume; RECORDING after a
     * successful start; PLAYING when playback starts. Each PAUSE_ state records the phase that
     * onPause interrupted.
     */
    private enum RecordingStatus {
        INIT, PREPARE, PAUSE_PREPARE, RECORDING, PAUSE_RECORDING, PLAYING, PAUSE_PLAYING
    }
}
