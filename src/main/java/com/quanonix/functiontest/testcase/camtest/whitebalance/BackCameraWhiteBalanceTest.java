/*
 * Back-camera variant of the white-balance test. It is offered only when the package manager
 * reports FEATURE_CAMERA. Its getEnum value makes the base class use camera index 0, keep the
 * picture unflipped and use the display rotation unchanged. It supplies the name, icon,
 * description and prompt strings.
 */
package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

public class BackCameraWhiteBalanceTest extends BaseWhiteBalanceTest {
    
    private final String TAG = getClass().getSimpleName();
    
    public BackCameraWhiteBalanceTest(Context context) {
        super(context);
    }
    
    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }
    
    @Override
    public int getNameId() {
        return R.string.back_camera_wb;
    }
    
    @Override
    public int getIcon() {
        return R.drawable.icono_back_cam_wb_test;
    }
    
    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }
    
    @Override
    public TEST_CASE getEnum() {
        return TEST_CASE.BACK_CAMERA_WHITE_BALANCE_TEST;
    }
    
    @Override
    public void onCreate() {
        // Sets the string ids that the base class shows on the preview and review screens; both
        // stay -1 until this runs.
        mConfirmID = R.string.white_balance_confirm;
        mInstructionID = R.string.white_balance_action;
    }
    
}
