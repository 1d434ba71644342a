/*
 * Front-camera preview case that uses the cam_confirm_white prompt. It supplies the
 * FRONT_CAMERA_WHITE_TEST enum, icon, name and step text. BaseCameraPreviewTest opens the camera
 * and shows the two-button confirmation, and onTestStart picks black text for this enum.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraWhiteTest extends BaseCameraPreviewTest {
    private final String TAG = getClass().getSimpleName();

    public FrontCameraWhiteTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_camerafront;
    }

    @Override
    public boolean checkSupported() {
        // Requires a front-facing camera, so devices with only a back camera do not offer this
        // case.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_white1;
    }

    @Override
    public String getDescription() {
        return getString(R.string.front_cam_white_test_step1);
    }


    @Override
    public void onCreate() {
        // Must be set before onTestStart, which reads mConfirmID to build the prompt.
        mConfirmID = R.string.cam_confirm_white;
    }
}
