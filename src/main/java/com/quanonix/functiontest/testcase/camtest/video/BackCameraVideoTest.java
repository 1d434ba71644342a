/*
 * Back-camera video case built on AbstractVideoCameraTest. It is offered when the device reports
 * FEATURE_CAMERA, a back-facing camera. It supplies its enum, icon, name and the shared
 * camera_video_act1 step text, and sets the camera_video_confirm prompt. The recording length
 * comes from getRecordTime, which returns 5 here.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraVideoTest extends AbstractVideoCameraTest {
    private final String TAG = getClass().getSimpleName();

    public BackCameraVideoTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_record_b;
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_video;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_video_act1);
    }


    @Override
    public void onCreate() {
        // The base setup runs first, and only then is the prompt id assigned.
        super.onCreate();
        mConfirmID = R.string.camera_video_confirm;
    }

    /**
     * Read by AbstractVideoCameraTest as the record time. BackCameraVideoTest2 uses 4 for the same
     * camera.
     */
    @Override
    protected int getRecordTime() {
        return 5;
    }


}
