/*
 * Runs a touch screen test in which five image buttons must be touched in a fixed order: left top,
 * right top, left bottom, right bottom, then centre. A touch on each button hides it and shows
 * only the next one through setVisibleImage. Touching the centre hides all five and marks the test
 * passed. onTestStart enters full screen, hides the action bar, fetches the vibrator and makes
 * this class the touch listener of every button; onTestStop undoes the screen changes and cancels
 * vibration.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class TouchScreenTest extends BaseTestCase implements
		View.OnTouchListener {

	private final String TAG = getClass().getSimpleName();
	private Vibrator mVibrator;
	/**
	 * One bit per button for setVisibleImage; MASK_DONE matches none of them, so passing it hides
	 * all five.
	 */
	private int MASK_LEFT_TOP = 0x01;
	private int MASK_RIGHT_TOP = 0x02;
	private int MASK_LEFT_BOTTOM = 0x04;
	private int MASK_RIGHT_BOTTOM = 0x08;
	private int MASK_CENTER = 0x10;
	private int MASK_DONE = 0x20;

	private ImageView mBtnLeftTop;
	private ImageView mBtnRightTop;
	private ImageView mBtnLeftBottom;
	private ImageView mBtnRightBottom;
	private ImageView mBtnCenter = null;
	/**
	 * Set at test start from hasVibrate; onTouch vibrates only when it is true.
	 */
	private boolean bVibrate = false;

	@SuppressLint("NewApi")
	private boolean hasVibrate() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			return ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).hasVibrator();
		} else { //before 11
			return false;
		}
	}

	public TouchScreenTest(Context mContext) {
		super(mContext);
	}

	private void setVisibleImage(int mask) {
		// A button is visible only when its bit is set. Example: mask 0x04 leaves only the left
		// bottom button visible. INVISIBLE, unlike GONE, keeps every button's place in the layout,
		// and invisible views get no touches, which keeps the order.
		mBtnLeftTop.setVisibility((MASK_LEFT_TOP & mask) != 0 ? View.VISIBLE
				: View.INVISIBLE);
		mBtnRightTop.setVisibility((MASK_RIGHT_TOP & mask) != 0 ? View.VISIBLE
				: View.INVISIBLE);
		mBtnLeftBottom
				.setVisibility((MASK_LEFT_BOTTOM & mask) != 0 ? View.VISIBLE
						: View.INVISIBLE);
		mBtnRightBottom
				.setVisibility((MASK_RIGHT_BOTTOM & mask) != 0 ? View.VISIBLE
						: View.INVISIBLE);
		mBtnCenter.setVisibility((MASK_CENTER & mask) != 0 ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	public String getDescription() {
		return getString(R.string.touch_screen_test_step1);
	}

	@Override
	public int getNameId() {
		return R.string.touch_screen;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_screen;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_touchscren;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.TOUCH_SCREEN;
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStart() {

		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
			mActivity.getSupportActionBar().hide();
        }

		// hasVibrate reports false below API 11, where Vibrator.hasVibrator is not available.
		bVibrate = hasVibrate();
		if (bVibrate) {
			mVibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
		}

		// All five buttons share this listener, and onTouch tells them apart by view id, so their
		// ids in the layout must differ.
		mBtnLeftTop = (ImageView) findViewById(R.id.btn_left_top);
		mBtnLeftTop.setOnTouchListener(this);
		mBtnRightTop = (ImageView) findViewById(R.id.btn_right_top);
		mBtnRightTop.setOnTouchListener(this);
		mBtnLeftBottom = (ImageView) findViewById(R.id.btn_left_bottom);
		mBtnLeftBottom.setOnTouchListener(this);
		mBtnRightBottom = (ImageView) findViewById(R.id.btn_right_bottom);
		mBtnRightBottom.setOnTouchListener(this);
		mBtnCenter = (ImageView) findViewById(R.id.btn_center);
		mBtnCenter.setOnTouchListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onTestStop() {
		super.onTestStop();

		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
			mActivity.getSupportActionBar().show();
        }

		if (mVibrator != null)
			mVibrator.cancel();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (bVibrate) {
			// Vibrates for 50 ms on every event passed to this listener, not only on first
			// contact.
			mVibrator.vibrate(50);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// From API 14, where getToolType exists, only a finger as the first pointer advances
			// the sequence; other tools still vibrate but change nothing. Older releases take the
			// else branch, which has no tool check.
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
				if (v.getId() == mBtnLeftTop.getId()) {
					// Each button reveals the next one: left top shows right top, right top shows
					// left bottom, left bottom shows right bottom, right bottom shows the centre.
					setVisibleImage(MASK_RIGHT_TOP);
				} else if (v.getId() == mBtnRightTop.getId()) {
					setVisibleImage(MASK_LEFT_BOTTOM);
				} else if (v.getId() == mBtnLeftBottom.getId()) {
					setVisibleImage(MASK_RIGHT_BOTTOM);
				} else if (v.getId() == mBtnRightBottom.getId()) {
					setVisibleImage(MASK_CENTER);
				} else if (v.getId() == mBtnCenter.getId()) {
					setVisibleImage(MASK_DONE);
					// Touching the centre is the only path to a result in this class.
					setTestResult(true);
				}
			}
		} 
		else {
			if (v.getId() == mBtnLeftTop.getId()) {
				setVisibleImage(MASK_RIGHT_TOP);
			} else if (v.getId() == mBtnRightTop.getId()) {
				setVisibleImage(MASK_LEFT_BOTTOM);
			} else if (v.getId() == mBtnLeftBottom.getId()) {
				setVisibleImage(MASK_RIGHT_BOTTOM);
			} else if (v.getId() == mBtnRightBottom.getId()) {
				setVisibleImage(MASK_CENTER);
			} else if (v.getId() == mBtnCenter.getId()) {
				setVisibleImage(MASK_DONE);
				setTestResult(true);
			}
		}

		// Returning false leaves the event unconsumed, so the ImageView's own touch handling still
		// runs.
		return false;
	}
}
