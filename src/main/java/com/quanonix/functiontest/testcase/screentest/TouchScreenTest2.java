/*
 * Runs a touch screen test on a DrawSquareView added to the test's view group. onTestStart enters
 * full screen, hides the action bar and queues MSG_INIT_TOUCH_VIEW. doUpdateUI handles that
 * message by building the view and starting the timeout. When the view signals its end through
 * EndCallback, MSG_END carries true back to doUpdateUI, which sets a pass; onTestTimeout sets a
 * fail.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class TouchScreenTest2 extends BaseTestCase{
	private final String TAG = getClass().getSimpleName();
	private final int MSG_INIT_TOUCH_VIEW = 1;
	private final int MSG_END = 2;
	/**
	 * Passed to setTimeout when the drawing view is built, so the timeout starts then and not in
	 * onTestStart.
	 */
	private final int TIMEOUT = 15;

	public TouchScreenTest2(Context mContext) {
		super(mContext);
	}

	private void delayInitTouchView(){
		Message msg = new Message();
		msg.what = MSG_INIT_TOUCH_VIEW;
		// The view is built through the message queue with a delay of 500 rather than inside
		// onTestStart; doUpdateUI calls initTouchView when the message arrives.
		notifyUpdateUI(msg, 500);
	}

	private void endTest(boolean success){
		Message msg = new Message();
		msg.what = MSG_END;
		// The flag is autoboxed into msg.obj and unboxed again by the cast in doUpdateUI.
		msg.obj = success;
		notifyUpdateUI(msg, 100);
	}	

	private void initTouchView(){
		FuncLog.debug(TAG, "initTouchView");	

		setTimeout(TIMEOUT);

		DrawSquareView view = new DrawSquareView(mContext);		
		view.init(new EndCallback(){
			@Override
			public void onEnd(){
				endTest(true);
			}
		});
		((DrawViewGroup)findViewById(R.id.id_view_group)).addView(view);
	}

	@Override
	protected void doUpdateUI(Message msg){
		// The base class handles the message first, then this class's own codes.
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_INIT_TOUCH_VIEW:	
			initTouchView();
			break;		
		case MSG_END:	
			setTestResult((boolean)msg.obj);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	@Override
	public String getDescription() {
		return getString(R.string.touch_screen_p_step1);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.TOUCH_SCREEN;
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_screen;
	}

	@Override
	public int getNameId() {
		return R.string.touch_screen;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_touchscren2;
	}

	@Override
	protected void onTestStart() {
		FuncLog.debug(TAG, "onTestStart");	
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mActivity.getSupportActionBar().hide();
		}

		delayInitTouchView();
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		FuncLog.debug(TAG, "onTestStop");
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mActivity.getSupportActionBar().show();
		}
	}	

	@Override
	protected void onTestTimeout(){
		super.onTestTimeout();
		// If the drawing view has not signalled its end before the timeout, the test fails.
		setTestResult(false);

	}	
}
