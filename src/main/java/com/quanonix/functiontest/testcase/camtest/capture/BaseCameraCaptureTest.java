/*
 * Runs a camera capture test. It shows a live preview with a take-picture button, then swaps to
 * the captured image with three confirm buttons that record pass, record fail, or return to the
 * preview. The camera is obtained through mHandler.initCamera, whose callbacks store the Camera,
 * turn an open error into a fail, and notify the UI when the surface is destroyed. When a result
 * is recorded while the preview surface is visible, the surface is hidden first and setTestResult
 * is deferred until doUpdateUI sees the surface-destroyed message. onPause and onResume hide the
 * surface and restart the preview, using the pause flag.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.camtest.BaseCameraCaptureActionTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * 對應的相機進行拍攝圖片測試</br>
 * 測試者確認後 結束此測試 會返回一個結果 為 pass or fail
 */
abstract class BaseCameraCaptureTest extends BaseCameraCaptureActionTest {

    private static final String TAG = BaseCameraCaptureTest.class.getSimpleName();

    /**
     * Message code sent from onSurfaceDestroyed through notifyUpdateUI and matched in doUpdateUI
     * to release a deferred result.
     */
    private final int MSG_SURFACE_DESTROYED = 1;
    /**
     * String resource ids that subclasses must set, since startPreview reads mInstructionID and
     * showConfirmBtn reads mConfirmID; -1 is only the unset default.
     */
    protected int mConfirmID = -1;
    protected int mInstructionID = -1;

    /**
     * True only when onPause actually hid a visible surface, so onResume restarts the preview only
     * in that case.
     */
    private boolean pause;
    /**
     * Non-null only after setResult ran while the surface was visible; it holds the result that
     * waits for the surface-destroyed message.
     */
    private SetTestResultRunnable setTestResultRunnable;

    BaseCameraCaptureTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI() {
        startPreview();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        // Posting through a new Handler runs setTestResult after the current message has finished
        // being handled, instead of inside it.
        if (msg.what == MSG_SURFACE_DESTROYED && setTestResultRunnable != null) {
            new Handler().post(setTestResultRunnable);
        }
    }

    /**
     * 相機初始化
     */
    @Override
    protected void initCamera() {
        // An already held camera is kept, so repeated calls do not open the camera again.
        if (camera == null) {
            Logger.d(TAG, "initCamera");

            mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
                @Override
                public void onSurfaceCreated(Camera cam) {
                    camera = cam;
                }

                @Override
                public void onSurfaceUpdated(Camera.Parameters params) {
                }

                @Override
                public void onSurfaceDestroyed() {
                    Logger.d(TAG, "onSurfaceDestroyed");
                    notifyUpdateUI(MSG_SURFACE_DESTROYED);
                }

                @Override
                public void onCameraError() {
                    Toast.makeText(mContext, "Start Camera error", Toast.LENGTH_SHORT).show();
                    // A camera that fails to start is recorded as a fail through the same path as
                    // the fail button.
                    setResult(false);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSurfaceV != null && mSurfaceV.getVisibility() == View.VISIBLE) {
            mSurfaceV.setVisibility(View.GONE);
            pause = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pause) {
            pause = false;
            startPreview();
        }
    }

    @Override
    protected void startPreview() {
        Logger.d(TAG, "showPreviewView");
        showPreviewLayout(View.VISIBLE);
        // Hides the captured image and the confirm buttons, so that retaking a picture returns to
        // a clean preview.
        imageView.setVisibility(View.GONE);
        threeButtonLayout.setVisibility(View.GONE);
        instructionView.setText(mInstructionID);
        takePicButton.setEnabled(true);
        takePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    /**
     * 拍照後呈現圖片讓測試者確認
     */
    @Override
    protected void enableImageLayout() {
        Logger.d(TAG, "enableImageLayout");
        imageView.setVisibility(View.VISIBLE);
        showPreviewLayout(View.GONE);
        showConfirmBtn();
    }

    private void showPreviewLayout(int visibility) {
        mSurfaceV.setVisibility(visibility);
        instructionView.setVisibility(visibility);
        takePicButton.setVisibility(visibility);
    }

    private void showConfirmBtn() {
        threeButtonLayout.setVisibility(View.VISIBLE);
        int color;
        // The label color depends on the test case: both white capture tests get black, and every
        // other case gets white.
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST) {
            color = Color.BLACK;
        } else {
            color = Color.WHITE;
        }
        // The three listeners are, in order, pass, fail and retake; the retake listener goes back
        // to the live preview.
        setConfirmLayout(getString(mConfirmID), color
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setResult(false);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPreview();
                    }
                });
    }

    private void setResult(boolean result) {
        Logger.d(TAG, "setResult, result= " + result);

        /* SurfaceDestroyed will called after setResult */
        if (mSurfaceV.getVisibility() == View.VISIBLE){
            mSurfaceV.setVisibility(View.GONE);    //To call surfaceDestroyed early
            // The progress bar stays visible while the surface is torn down and the deferred
            // result is waiting.
            progressBar.setVisibility(View.VISIBLE);
            setTestResultRunnable = new SetTestResultRunnable(result);
        }else{
            // The surface is already hidden, for example after enableImageLayout, so no destroy
            // callback is awaited and the result is set at once.
            setTestResult(result);
        }
    }

    /**
     * Carries the chosen result from setResult until the surface-destroyed message posts it.
     */
    private class SetTestResultRunnable implements Runnable {
        boolean result;
        SetTestResultRunnable(boolean result){
            this.result = result;
        }

        @Override
        public void run() {
            Logger.d(TAG, "setTestResult in Runnable");
            setTestResult(result);
        }
    }
}
