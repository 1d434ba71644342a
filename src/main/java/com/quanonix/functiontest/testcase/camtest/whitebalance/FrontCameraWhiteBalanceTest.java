/*
 * Front-camera variant of the white-balance test. It is offered only when the package manager
 * reports FEATURE_CAMERA_FRONT. Its getEnum value makes the base class pick camera index 1 when
 * more than one camera exists, flip the picture vertically and remap the rotation angles. It
 * supplies the name, icon, description and prompt strings.
 */
package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

public class FrontCameraWhiteBalanceTest extends BaseWhiteBalanceTest {
    
    private final String TAG = getClass().getSimpleName();
    
    public FrontCameraWhiteBalanceTest(Context context) {
        super(context);
    }
    
    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);
    }
    
    @Override
    public int getNameId() {
        return R.string.front_camera_wb;
    }
    
    @Override
    public int getIcon() {
        return R.drawable.icono_front_cam_wb_test;
    }
    
    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }
    
    @Override
    public TEST_CASE getEnum() {
        return TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST;
    }
    
    @Override
    public void onCreate() {
        // Uses the same confirm and instruction strings as the back test; the base class reads
        // them when it builds the preview and review screens.
        mConfirmID = R.string.white_balance_confirm;
        mInstructionID = R.string.white_balance_action;
    }
}
