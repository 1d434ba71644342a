/*
 * Manual check of touch-key backlights. It is offered only on JELLY_BEAN_MR1 or later, and only
 * when the display reserves no height for a navigation bar. onTestStart shows a yes/no prompt, and
 * the buttons record a pass or a fail.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class TouchKeyBacklightTest extends BaseTestCase {

	public TouchKeyBacklightTest(Context context) {
		super(context);
	}

	// Touch keys are assumed when the display has no on-screen navigation bar.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean checkTouchKeyByRealSize() {
		boolean result = false;
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Point p = new Point();
			Point pFull = new Point();

			// getRealSize fills p with the full panel size, and getSize fills pFull with the area
			// left for apps. Equal heights mean nothing is reserved. For example, 1920 real
			// against 1794 usable gives false.
			wm.getDefaultDisplay().getRealSize(p);
			wm.getDefaultDisplay().getSize(pFull);
			result = (p.y == pFull.y);
		}
		return result;
	}

	@Override
	public boolean checkSupported() {
		// getRealSize exists only from JELLY_BEAN_MR1, so older devices report the test as
		// unsupported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return checkTouchKeyByRealSize();
		}
		return false;
	}

	@Override
	public String getDescription() {
		return getString(R.string.touch_key_backlight_test_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	public int getNameId() {
		return R.string.touch_key_backlight;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_keytest_touchkey;
	}

	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {

		// Reports Back as handled only while the test state is TESTING; any other key or state
		// returns false.
		return keyCode == KeyEvent.KEYCODE_BACK && getTestState() == TEST_STATE.TESTING;
	}

	@Override
	protected void onTestStart() {
		View.OnClickListener yesListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setTestResult(true);
			}
		};

		View.OnClickListener noListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestResult(false);
			}
		};

		// The result depends only on the user's answer: yes passes, no fails.
		setConfirmLayout(getString(R.string.touch_key_backlight_test_result), yesListener, noListener);

	}

}
