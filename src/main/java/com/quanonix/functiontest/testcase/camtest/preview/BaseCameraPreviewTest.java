/*
 * Shared flow for the camera preview cases. Subclasses supply the enum and set mConfirmID in
 * onCreate. initCamera hands the enum and surface to the camera handler, and the surface callbacks
 * keep the camera field in step with the surface's life. When the test starts, the two-button
 * layout is shown with the subclass prompt, and either button hides the camera layout and records
 * pass or fail.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public abstract class BaseCameraPreviewTest extends BaseCameraTest {
    private static final String TAG = BaseCameraPreviewTest.class.getSimpleName();

    public BaseCameraPreviewTest(Context context) {
        super(context);
    }

    @Override
    protected void initCamera() {
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated(Camera camera) {
                // The opened camera is kept in the inherited field only while the surface exists.
                // The destroy callback sets it back to null so no camera is held after the surface
                // goes away.
                BaseCameraPreviewTest.this.camera = camera;
            }

            @Override
            public void onSurfaceDestroyed() {
                BaseCameraPreviewTest.this.camera = null;
            }
        });
    }

    /**
     * Left empty because the preview surface stays at its normal size and the prompt is built in
     * onTestStart instead.
     */
    @Override
    protected void showCameraUI() {

    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        twoButtonLayout.setVisibility(View.VISIBLE);

        int textColor;
        // Black text goes to the two white cases and white text to all others; for example,
        // FRONT_CAMERA_BLACK_TEST gets Color.WHITE.
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_TEST || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_TEST) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }

        setConfirmLayout(getString(mConfirmID), textColor,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The camera layout is hidden before the result is set, on both the pass
                        // path and the fail path.
                        mCameraLayout.setVisibility(View.GONE);
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCameraLayout.setVisibility(View.GONE);
                        setTestResult(false);
                    }
                }
        );
    }
}
