/*
 * Camera flash check run as one test case. It is offered only when the device reports a flash, and
 * it asks the shared camera handler to open the camera for the FLASH_TEST case. It then hides the
 * preview surface and lets the operator record the outcome with two buttons. initCamera runs the
 * handler setup with empty surface callbacks, so no Camera reference is kept here. showCameraUI
 * then shrinks the surface and builds the confirm prompt, whose buttons pass true or false to
 * setTestResult.
 */
package com.quanonix.functiontest.testcase.camtest.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Flash test
 *
 */
public class FlashTest extends BaseCameraTest {

    private final String TAG = getClass().getSimpleName();

    public FlashTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FLASH_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_flash_c;
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public int getNameId() {
        return R.string.flash_result;
    }

    @Override
    public String getDescription() {
        return getString(R.string.flash_step1);
    }


    @Override
    protected void initCamera() {
        // The enum tells the handler which case is opening the camera. Both callbacks are left
        // empty because nothing in this class uses the Camera object afterwards.
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated(Camera camera) {
            }

            @Override
            public void onSurfaceDestroyed() {
            }
        });
    }

    @Override
    protected void showCameraUI() {
        ViewGroup.LayoutParams params = mSurfaceV.getLayoutParams();
        // Shrink the preview surface to 1x1 so it is effectively hidden
        params.height = 1;
        params.width = 1;
        // The edited params take effect only once they are set back on the view; changing the
        // returned object alone does not request a new layout.
        mSurfaceV.setLayoutParams(params);
        setConfirmLayout();
    }

    private void setConfirmLayout() {
        twoButtonLayout.setVisibility(View.VISIBLE);
        // Calls the inherited three-argument overload with the flash_confirm prompt. The first
        // listener reports a pass and the second a fail.
        setConfirmLayout(getString(R.string.flash_confirm),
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
}
