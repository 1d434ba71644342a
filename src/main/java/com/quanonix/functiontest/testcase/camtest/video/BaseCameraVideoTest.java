/*
 * Runs a camera video test as a state machine kept in mStatus. Once the preview surface exists, a
 * prepare countdown runs, and then a recorder task writes a temporary mp4 for the record time.
 * When the preview surface is destroyed during recording, the clip is looped on a second surface
 * at full music volume so the user can pass or fail it. mStatus is shared by the lifecycle
 * callbacks, the preview callback and the recorder callbacks, and it decides what pause and resume
 * undo or redo. An error from the first recorder task leads to a try with a second recorder task
 * before the test fails.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

abstract class BaseCameraVideoTest extends BaseCameraTest implements SurfaceHolder.Callback, MediaPlayer.OnErrorListener {
    private static final String TAG = BaseCameraVideoTest.class.getSimpleName();

    /**
     * String resource id for the pass/fail prompt, read by showConfirmBtn through getString, so it
     * must name a real string before playback starts.
     */
    protected int mConfirmID = -1;

    /**
     * Passed to getWaitingTime, and a result of zero or less skips the countdown and records at
     * once.
     */
    private final int PREPARE_TIME_SECOND = 3;

    /**
     * The PAUSE_ states record which phase onPause interrupted, so onResume knows whether to go
     * back to preparing or to rebuild playback.
     */
    private enum CameraStatus {
        INIT,
        PREPARE,
        PAUSE_PREPARE,
        RECORDING,
        PAUSE_RECORDING,
        PLAYING,
        PAUSE_PLAYING
    }

    private CameraStatus mStatus = CameraStatus.INIT;

    /**
     * Recreated for each recording attempt, read by surfaceCreated for playback, and deleted in
     * onTestStop.
     */
    private File tempFile;
    /**
     * Recording length in seconds, read once per test start and used both by the recorder tasks
     * and by the record countdown.
     */
    private int record_time;

    /**
     * Non-null means a result was chosen while the preview was still visible, and its delivery
     * waits until the preview surface is destroyed.
     */
    private SetTestResultRunnable setTestResultRunnable;

    private VideoRecorderTask videoRecorderTask;
    private VideoRecorderTask2 videoRecorderTask2;
    private MediaPlayer mediaPlayer;

    private CountDownTimer countDownTimer;

    /**
     * Codes sent through notifyUpdateUI and handled in doUpdateUI, so recorder and player
     * callbacks reach the UI code through one switch.
     */
    private static final int MSG_INIT_VIDEO_RECORDER_FAIL = 1;
    private static final int MSG_INIT_VIDEO_PLAYER_FAIL = 2;
    private static final int MSG_SURFACE_DESTROYED = 3;
    private static final int MSG_START_TIMER = 4;
    private static final int MSG_INIT_VIDEO_RECORDER2_FAIL = 5;

    private AudioManager audioManager;
    /**
     * Music volume captured in onCreate and restored by releaseMediaPlayer, because
     * startMediaPlayer raises it to the maximum.
     */
    private int originalVolume;

    BaseCameraVideoTest(Context context){
        super(context);
    }

    @Override
    protected void showCameraUI(){
        Logger.d(TAG, "showCameraUI");
        mSurfaceV.setVisibility(View.VISIBLE);
        actionLayout.setVisibility(View.VISIBLE);
        tvCountdown.setVisibility(View.VISIBLE);

        videoView.setVisibility(View.GONE);
        actionLayoutLine1.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initCamera() {
        Logger.d(TAG, "initCamera");
        // Set before the camera opens so that startRecording's PREPARE check passes and a surface
        // loss while preparing can still deliver a deferred result.
        mStatus = CameraStatus.PREPARE;
        if (camera == null) {
            // The first open goes through mHandler, and the callbacks below drive the rest of the
            // flow.
            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera camera) {
                    Logger.d(TAG, "preview onSurfaceCreated");
                    BaseCameraVideoTest.this.camera = camera;

                    // Starts the prepare timer one second after the preview surface exists.
                    notifyUpdateUI(MSG_START_TIMER, 1000);
                }

                @Override
                public void onSurfaceUpdated(Camera.Parameters parameters) {

                }

                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "preview onSurfaceDestroyed, mTestState= "
                            + mTestState + " status= " + mStatus);
                    // Only reacts while testing. During recording, no deferred result means the
                    // preview was hidden at the end of recording, so playback begins; otherwise
                    // the deferred result is delivered. While preparing, only a deferred result
                    // matters, since MSG_SURFACE_DESTROYED does nothing without one.
                    if (mTestState == BaseTestCase.TEST_STATE.TESTING) {
                        if (mStatus == CameraStatus.RECORDING) {
                            if (setTestResultRunnable == null) {
                                startMediaPlayer();

                            } else {
                                notifyUpdateUI(MSG_SURFACE_DESTROYED);
                            }

                        } else if (mStatus == CameraStatus.PREPARE) {
                            notifyUpdateUI(MSG_SURFACE_DESTROYED);
                        }
                    }
                }

                @Override
                public void onCameraError() {
                    Toast.makeText(mContext, "Start Camera error",Toast.LENGTH_SHORT).show();
                    // Goes through setResult, which defers the result if the preview is still
                    // shown.
                    setResult(false);
                }
            });

        } else {
            Logger.d(TAG, "camera restart preview");
            // A camera kept from an earlier run only needs its preview restarted before the same
            // delayed timer start.
            camera.startPreview();

            notifyUpdateUI(MSG_START_TIMER, 1000);
        }
    }

    @Override
    protected void onCreate() {
        Logger.d(TAG, "onCreate");

        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        mStatus = CameraStatus.INIT;
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume, status= " + mStatus);
        // An interrupted preparation or recording is not continued. The flow goes back to PREPARE
        // and shows the preview surface again.
        if (mStatus == CameraStatus.PAUSE_PREPARE || mStatus == CameraStatus.PAUSE_RECORDING) {
            mStatus = CameraStatus.PREPARE;

            mSurfaceV.setVisibility(View.VISIBLE);

        } else if (mStatus == CameraStatus.PAUSE_PLAYING) {
            // Playback is rebuilt from the temp file, which onPause kept.
            startMediaPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause, status= " + mStatus);
        // Each phase tears down only what it owns: timers and preview for preparing, also the
        // recorder for recording, and only the player for playing.
        if (mStatus == CameraStatus.PREPARE) {
            mStatus = CameraStatus.PAUSE_PREPARE;
            stopTimer();
            disablePreview();

        } else if (mStatus == CameraStatus.RECORDING) {
            mStatus = CameraStatus.PAUSE_RECORDING;
            stopTimer();
            stopMediaRecorder();
            disablePreview();

        } else if (mStatus == CameraStatus.PLAYING) {
            mStatus = CameraStatus.PAUSE_PLAYING;
            releaseMediaPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(TAG, "onDestroy");
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        Logger.d(TAG, "onTestStart");
        // Read here rather than in the constructor, so each test start uses the current value.
        record_time = getRecordTime();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        Logger.d(TAG, "onTestStop");
        // The file is deleted and recorders and player are stopped before the camera reference is
        // dropped.
        deleteTempFile();
        stopMediaRecorder();
        releaseMediaPlayer();
        releaseCamera();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what) {
            case MSG_START_TIMER:
                initPrepareTimer();
                break;

            case MSG_SURFACE_DESTROYED:
                Logger.d(TAG, "MSG_SURFACE_DESTROYED");
                if (setTestResultRunnable != null) {
                    // Posting to a new Handler runs the deferred result after the current message
                    // finishes, not inside it.
                    new Handler().post(setTestResultRunnable);
                }
                break;

            case MSG_INIT_VIDEO_RECORDER_FAIL:
                Logger.d(TAG, "MSG_INIT_VIDEO_RECORDER_FAIL");
                // The first recorder's failure does not end the test; it discards that task and
                // tries VideoRecorderTask2, and only that task's failure fails the test.
                releaseVideoRecorderTask();
                setupMediaRecorder2();
                break;
            case MSG_INIT_VIDEO_PLAYER_FAIL:
                Logger.d(TAG, "MSG_INIT_VIDEO_PLAYER_FAIL");
                showInitMediaPlayerFail();
                setTestResult(false);
                break;

            case MSG_INIT_VIDEO_RECORDER2_FAIL:
                Logger.d(TAG, "MSG_INIT_VIDEO_RECORDER_FAIL");
                showInitVideoRecorderFail();
                setTestResult(false);
                break;
        }
    }

    private void initPrepareTimer() {
        Logger.d(TAG, "initPrepareTimer");
        actionLayoutLine1.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.please_wait);

        // For example, if getWaitingTime returns 3, a three second countdown runs before
        // recording. If it returns 0, recording starts right away.
        int seconds = getWaitingTime(PREPARE_TIME_SECOND);
        if (seconds > 0) {
            startPrepareTimer(seconds);
        } else {
            startRecording();
        }
    }

    private void startPrepareTimer(int seconds) {
        // The display shows whole seconds by integer division, for example 2500 ms left shows 2.
        // Each tick also toggles recordingPoint so it blinks while the action line is visible.
        countDownTimer = new CountDownTimer(seconds * 1000, 998) {
            public void onTick(long millisUntilFinished) {
                if( actionLayoutLine1.getVisibility()== View.VISIBLE) {
                    recordingPoint.setEnabled(!recordingPoint.isEnabled());
                }
                tvCountdown.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                startRecording();
            }
        }.start();
    }

    private void stopTimer() {
        // Cancels whichever countdown was last assigned, prepare or record, since both share this
        // field.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    private void startRecording() {
        Logger.d(TAG, "startRecording, status= "+mStatus);

        // A timer finishing after a pause (status PAUSE_PREPARE) or after the test left TESTING
        // does not start a recorder.
        if (mStatus == CameraStatus.PREPARE && mTestState == BaseTestCase.TEST_STATE.TESTING) {
            setupMediaRecorder();
        }
    }

    private void setupMediaRecorder() {
        Logger.d(TAG, "setupMediaRecorder");

        // A fresh temp file for this attempt, replacing the field's previous value.
        tempFile = Assistant.getTempFile(mContext, ".mp4");

        videoRecorderTask = new VideoRecorderTask(camera,
                mSurfaceV.getHolder(),
                tempFile,
                new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Logger.e(TAG, "Media recorder error, what= " + what + ", extra= " + extra);

                        notifyUpdateUI(MSG_INIT_VIDEO_RECORDER_FAIL);
                    }
                },
                new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        // Reaching the maximum duration is the normal end of recording. The camera
                        // is reconnected so this class holds it again, and then the recorder is
                        // stopped and the preview hidden, which leads onSurfaceDestroyed into
                        // playback.
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            Logger.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                            tvCountdown.setText(String.valueOf(0));

                            reconnectCam();
                            releaseMediaRecorder(mr);

                        }
                    }
                },
                new VideoRecorderCallback() {
                    @Override
                    public void onPreExecute() {
                        showRecordingView();
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        if (result) {
                            // RECORDING is set only after the task reports success, and
                            // onSurfaceDestroyed relies on it to choose playback.
                            mStatus = CameraStatus.RECORDING;

                            startRecordTimer();

                        } else {
                            Logger.e(TAG, "prepare video recorder fail");
                            // The camera is reconnected before reporting, so the fallback recorder
                            // can use it.
                            reconnectCam();
                            notifyUpdateUI(MSG_INIT_VIDEO_RECORDER_FAIL);
                        }
                    }

                    @Override
                    public void cancel() {
                        // A cancelled task leaves no preview visible, which also destroys the
                        // preview surface.
                        if (mSurfaceV != null && mSurfaceV.getVisibility() == View.VISIBLE) {
                            mSurfaceV.setVisibility(View.GONE);
                        }
                    }
                });

        // Passes the display orientation in degrees and the record time in seconds to the task.
        videoRecorderTask.execute(getCameraDisplayOrientation(), record_time);
    }


    private void setupMediaRecorder2() {
        Logger.d(TAG, "setupMediaRecorder2");

        tempFile = Assistant.getTempFile(mContext, ".mp4");

        videoRecorderTask2 = new VideoRecorderTask2(camera,
                mSurfaceV.getHolder(),
                tempFile,
                new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mr, int what, int extra) {
                        Logger.e(TAG, "Media recorder error, what= " + what + ", extra= " + extra);

                        notifyUpdateUI(MSG_INIT_VIDEO_RECORDER2_FAIL);
                    }
                },
                new MediaRecorder.OnInfoListener() {
                    @Override
                    public void onInfo(MediaRecorder mr, int what, int extra) {
                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                            Logger.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");

                            tvCountdown.setText(String.valueOf(0));

                            reconnectCam();
                            releaseMediaRecorder(mr);

                        }
                    }
                },
                new VideoRecorderCallback() {
                    @Override
                    public void onPreExecute() {
                        showRecordingView();
                    }

                    @Override
                    public void onPostExecute(Boolean result) {
                        if (result) {
                            mStatus = CameraStatus.RECORDING;

                            startRecordTimer();

                        } else {
                            Logger.e(TAG, "prepare video recorder fail");
                            reconnectCam();
                            notifyUpdateUI(MSG_INIT_VIDEO_RECORDER2_FAIL);
                        }
                    }

                    @Override
                    public void cancel() {
                        if (mSurfaceV != null && mSurfaceV.getVisibility() == View.VISIBLE) {
                            mSurfaceV.setVisibility(View.GONE);
                        }
                    }
                });

        // Takes the camera id and the value 5 ahead of the same orientation and record time that
        // the first task gets.
        videoRecorderTask2.execute(getCameraId(), 5, getCameraDisplayOrientation(), record_time);
    }

    private void showRecordingView() {
        // Hides the two-button layout and shows the recording prompt on the action line.
        findViewById(R.id.layout_2btn).setVisibility(View.GONE);

        actionLayoutLine1.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.camera_video_act3);
    }

    private void reconnectCam() {
        // An IOException from reconnect is only logged, and the flow continues.
        try {
            camera.reconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startRecordTimer() {
        // Runs 1003 ms per recorded second, for example 10 s gives 10030 ms, so the display lasts
        // a little past the recorder's limit. onFinish is empty because the end of recording comes
        // from the info listener.
        countDownTimer = new CountDownTimer(record_time * 1003, 998) {
            public void onTick(long millisUntilFinished) {
                long count = millisUntilFinished / 1000;

                if( actionLayoutLine1.getVisibility()== View.VISIBLE) {
                    recordingPoint.setEnabled(!recordingPoint.isEnabled());
                }
                tvCountdown.setText(String.valueOf(count));
            }

            public void onFinish() {
            }
        }.start();
    }

    /**
     * Combines the sensor mounting angle with the screen rotation. A back camera at 90 with
     * rotation 90 gives (90-90+360)%360=0, and a front camera at 270 with rotation 90 gives
     * (270+90)%360=0.
     */
    private int getCameraDisplayOrientation() {
        int cameraId = getCameraId();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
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
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Logger.d(TAG, "getDisplayOrientation= FRONT");
            result = (info.orientation + degrees) % 360;

        } else {
            Logger.d(TAG, "getDisplayOrientation= BACK");
            result = (info.orientation - degrees + 360) % 360;
        }
        Logger.d(TAG, "getDisplayOrientation= " + result);

        return result;
    }

    /**
     * The front test cases ask for id 1, and any other case asks for id 0. With one camera the id
     * is forced to 0, and with none it becomes -1.
     */
    private int getCameraId() {
        TestCaseManager.TEST_CASE testCaseEnum = getEnum();

        int cameraId = 0;
        if (testCaseEnum == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST ||
                testCaseEnum == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST2) {
            cameraId = 1;
        }

        if(Camera.getNumberOfCameras()<=1){
            cameraId = Camera.getNumberOfCameras()-1;
        }
        Logger.d(TAG, "getCameraId= " + cameraId);
        return cameraId;
    }

    private void showInitVideoRecorderFail() {
        Toast.makeText(mContext, R.string.video_recorder_fail, Toast.LENGTH_SHORT).show();
    }

    private void stopMediaRecorder() {
        Logger.d(TAG, "stopMediaRecorder");
        releaseVideoRecorderTask();
        releaseVideoRecorderTask2();
    }

    /**
     * Listeners are cleared before stop so that stopping raises no further info or error callbacks
     * here.
     */
    private void releaseMediaRecorder(MediaRecorder mr) {
        mr.setOnInfoListener(null);
        mr.setOnErrorListener(null);
        mr.stop();
        videoRecorderTask = null;
        // Hiding the preview destroys its surface, and onSurfaceDestroyed then starts playback
        // while the status is RECORDING.
        disablePreview();
    }

    private void releaseVideoRecorderTask() {
        if (videoRecorderTask != null) {
            Logger.d(TAG, "releaseVideoRecorderTask");
            videoRecorderTask.stopVideoRecorder();
            videoRecorderTask = null;
        }
    }

    private void releaseVideoRecorderTask2() {
        if (videoRecorderTask2 != null) {
            Logger.d(TAG, "releaseVideoRecorderTask2");
            videoRecorderTask2.stopVideoRecorder();
            videoRecorderTask2 = null;
        }
    }

    private void disablePreview() {
        if (mSurfaceV != null && mSurfaceV.getVisibility() == View.VISIBLE) {
            mSurfaceV.setVisibility(View.GONE);
        }
    }

    private void startMediaPlayer(){
        Logger.d(TAG, "startMediaPlayer");
        // Marking PLAYING first means onPause will release the player and onResume will rebuild
        // it.
        mStatus = CameraStatus.PLAYING;

        // Music volume goes to its maximum with no UI flags, and releaseMediaPlayer restores
        // originalVolume.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        setupSurfaceHolder();

        showConfirmView();
    }

    private void showConfirmView(){
        actionLayout.setVisibility(View.GONE);
        twoButtonLayout.setVisibility(View.VISIBLE);

        showConfirmBtn();
    }

    private void showConfirmBtn(){
        // The retry button appears only for the *_TEST2 cases, next to the pass and fail buttons.
        showRetryBtn();
        setConfirmLayout(getString(mConfirmID),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                }
        );
    }

    private void showRetryBtn(){
        TestCaseManager.TEST_CASE testCaseEnum = getEnum();
        if(testCaseEnum == TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST2 || testCaseEnum == TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST2){
            btnRetry.setVisibility(View.VISIBLE);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            });
        }
    }

    private void retry(){
        Logger.d(TAG, "retry");
        // Goes back to PREPARE and calls the base onTestStart directly, skipping this class's
        // override, so record_time is not read again.
        mStatus = CameraStatus.PREPARE;
        releaseMediaPlayer();
        super.onTestStart();
    }

    private void setupSurfaceHolder() {
        Logger.d(TAG, "setupSurfaceHolder");
        videoView.setVisibility(View.VISIBLE);
        // The player is created in surfaceCreated, once videoView's surface exists.
        videoView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "video player, surfaceCreated, mStatus= " + mStatus + ", File= " +tempFile.getAbsolutePath());

        try {
            mediaPlayer = new MediaPlayer();

            // On API 15 and below the source is set from a file descriptor. The stream is closed
            // as soon as setDataSource returns.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                FileInputStream fileInputStream = new FileInputStream(tempFile.getAbsolutePath());
                mediaPlayer.setDataSource(fileInputStream.getFD());
                fileInputStream.close();

            } else {
                mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            }

            mediaPlayer.setDisplay(holder);
            mediaPlayer.setOnErrorListener(this);
            // Prepares in the background, and onPrepared then starts the clip and loops it until
            // it is paused or reset.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Logger.d(TAG, "onPrepared");
                    if (mp != null) {
                        mp.start();
                        mp.setLooping(true);
                    }
                }
            });

        } catch (IllegalStateException e) {
            e.printStackTrace();
            notifyUpdateUI(MSG_INIT_VIDEO_PLAYER_FAIL);

        } catch (RuntimeException e) {
            e.printStackTrace();
            notifyUpdateUI(MSG_INIT_VIDEO_PLAYER_FAIL);

        } catch (IOException e) {
            e.printStackTrace();
            notifyUpdateUI(MSG_INIT_VIDEO_PLAYER_FAIL);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "video player, surfaceDestroyed");
        // The player is only paused here, and release happens in releaseMediaPlayer.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e(TAG, "Media player error, what= " + what + ", extra= " + extra);

        Toast.makeText(mContext, R.string.media_player_fail, Toast.LENGTH_SHORT).show();
        setTestResult(false);

        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        return true;
    }

    private void releaseMediaPlayer() {
        Logger.d(TAG, "releaseMediaPlayer");
        // The volume is restored before reset. Reset returns the player to its idle state, and the
        // next surfaceCreated builds a new instance.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    private void showInitMediaPlayerFail() {
        Toast.makeText(mContext, R.string.play_video_fail, Toast.LENGTH_SHORT).show();
    }

    private void deleteTempFile(){
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    /**
     * If the preview is visible, the result is held until its surface is destroyed, with the
     * preview hidden and a progress bar shown meanwhile. Otherwise the result is set at once.
     */
    private void setResult(boolean result){
        Logger.d(TAG, "setResult, result= " + result + ", previewView= "+mSurfaceV.getVisibility());
        if(mSurfaceV.getVisibility() == View.VISIBLE){
            mSurfaceV.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            setTestResultRunnable = new SetTestResultRunnable(result);

        }else{
            setTestResult(result);
        }
    }

    /**
     * Only the reference is dropped, so the next initCamera opens the camera again through
     * mHandler.
     */
    private void releaseCamera() {
        if (camera != null) {
            Logger.d(TAG, "releaseCamera");
            camera = null;
        }
    }

    /**
     * Carries a deferred result until MSG_SURFACE_DESTROYED posts it.
     */
    private class SetTestResultRunnable implements Runnable {

        boolean result;

        SetTestResultRunnable(boolean result) {
            this.result = result;
        }

        @Override
        public void run() {
            Logger.d(TAG, "setTestResult in Runnable");
            setTestResult(result);
        }
    }

    /**
     * Recording length in seconds for the subclass's test case, read at each onTestStart.
     */
    abstract int getRecordTime();
}
