/*
 * Back-camera preview case that uses the cam_confirm_white prompt. It supplies the
 * BACK_CAMERA_WHITE_TEST enum, icon, name and step text. BaseCameraPreviewTest opens the camera
 * and shows the two-button confirmation, and onTestStart picks black text for this enum.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraWhiteTest extends BaseCameraPreviewTest {
    private final String TAG = getClass().getSimpleName();

    public BackCameraWhiteTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camarappal_c;
    }

    @Override
    public boolean checkSupported() {
        // FEATURE_CAMERA stands for a back-facing camera, so the case is offered only on devices
        // that report one.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_white1;
    }

    @Override
    public String getDescription() {
        return getString(R.string.back_cam_white_test_step1);
    }


    @Override
    public void onCreate() {
        // Must be set before onTestStart, which reads mConfirmID to build the prompt.
        mConfirmID = R.string.cam_confirm_white;
    }
}
