/*
 * Configures the shared capture flow for a black-scene photo with the front camera. It is offered
 * only when the front camera feature is reported.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraBlackCaptureTest extends CameraCaptureBaseTest {
    
    private final String TAG = getClass().getSimpleName();
                
    public FrontCameraBlackCaptureTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT );
    }
    
    @Override
    public String getDescription() {
        return getString( R.string.camera_picture_act1 );
    }    

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        // As one of the three front enums, this makes the base class pick the front facing id,
        // flip the decoded image vertically and remap its rotation. The confirm text stays white.
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_f;
    }
    
    @Override
    public int getNameId() {
        return R.string.front_camera_black2;
    }
    
    @Override
    public void onCreate() {
        mConfirmID = R.string.camera_black_photo_comfirm;
        mInstructionID = R.string.camera_black_photo_act1;
    }    
    
}
