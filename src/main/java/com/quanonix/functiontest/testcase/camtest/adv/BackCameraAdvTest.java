/*
 * Runs the advanced camera checks on the back camera. Support comes from the package manager's
 * camera feature flag. The base class draws on this class for the description, icon, name and
 * test-case constant.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.LinkedList;

public class BackCameraAdvTest extends BaseCameraAdvTest {

	private final String TAG = this.getClass().getSimpleName();

	public BackCameraAdvTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public String getDescription() {
		return getString(R.string.camera_picture_act1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.BACK_CAMERA_ADV_TEST;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_camera_picture_adv_b;
	}

	@Override
	public int getNameId() {
		return R.string.b_camera_adv;
	}

	@Override
	public void onCreate() {
		// The base class takes items from the front of this queue one at a time, so this order is
		// the order the user runs the zoom, touch-focus and flash checks. The queue is rebuilt on
		// each onCreate.
		items = new LinkedList<>();
		items.add(eAdvCamItems.BACK_CAMERA_ZOOM_TEST);
		items.add(eAdvCamItems.BACK_CAMERA_TOUCH_TEST);
		items.add(eAdvCamItems.BACK_CAMERA_FLASH_TEST);
	}

}
