/*
 * Defines the advanced front-camera test, offered only when the package manager reports a front
 * camera. It supplies its description, icon, name and enum to the inherited test framework.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.LinkedList;

public class FrontCameraAdvTest extends BaseCameraAdvTest {

    private final String TAG = getClass().getSimpleName();

    public FrontCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_adv_f;
    }

    @Override
    public int getNameId() {
        return R.string.f_camera_adv;
    }

    @Override
    public void onCreate() {
        // Each onCreate call builds a fresh list, so the zoom check is queued before the touch
        // check and entries from an earlier call never accumulate.
        items = new LinkedList<>();
        items.add(eAdvCamItems.FRONT_CAMERA_ZOOM_TEST);
        items.add(eAdvCamItems.FRONT_CAMERA_TOUCH_TEST);
    }

}
