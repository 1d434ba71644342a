/*
 * Runs a one-stage touch test in which the user draws on a DrawXView that fills the layout's view
 * group. onTestStart switches to full screen, hides the action bar and queues MSG_INIT_DRAW_VIEW
 * with a delay of 500. doUpdateUI then builds the view, starts the TIMEOUT countdown and hands the
 * view the shared DrawEngine and a callback. When the view ends, MSG_END carrying true is queued
 * and becomes the test result. If the timeout fires first, the result is false, and onTestStop
 * restores the window flags and the action bar.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.util.FuncLog;

public class TouchScreenTest3 extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    /**
     * Message codes handled in doUpdateUI, each set as a posted message's what.
     */
    private final int MSG_INIT_DRAW_VIEW = 1;
    private final int MSG_END = 2;
    /**
     * Passed to setTimeout when the draw view is created.
     */
    private final int TIMEOUT = 15;
    private DrawViewGroup viewGroup;
    private DrawXView drawXView;

    public TouchScreenTest3(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // The test is unsupported on devices without the touchscreen system feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private void delayInitDrawView() {
        Message msg = new Message();
        msg.what = MSG_INIT_DRAW_VIEW;
        notifyUpdateUI(msg, 500);
    }

    private void endTest(boolean result) {
        Message msg = new Message();
        msg.what = MSG_END;
        // The result is boxed into msg.obj and unboxed again in doUpdateUI.
        msg.obj = result;
        notifyUpdateUI(msg, 500);
    }

    private void initDrawView() {
        FuncLog.debug(TAG, "initDrawView");
        // The countdown starts only once the view is built, not at onTestStart.
        setTimeout(TIMEOUT);
        DrawXView view = new DrawXView(mContext);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(view);
        // The view takes the shared engine; init resets it, so nothing from an earlier run stays.
        view.init(DrawEngineSingleton.getInstance().getDrawEngine(),
                new EndCallback() {
                    @Override
                    public void onEnd() {
                        endTest(true);
                    }
                });
    }


    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        // After the superclass has seen the message, codes other than these two fall through the
        // switch untouched.
        switch (msg.what) {
            case MSG_INIT_DRAW_VIEW:
                initDrawView();
                break;
            case MSG_END:
                boolean result = (boolean) msg.obj;
                setTestResult(result);
                break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.touch_screen_p_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.XTOUCH;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen_p;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchscren2;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawXView != null) {
            drawXView = null;
        }
    }

    @Override
    protected void onTestStart() {
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getSupportActionBar is reached only on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        // Must be found before the delayed init message arrives, since initDrawView adds to this
        // group.
        viewGroup = (DrawViewGroup) findViewById(R.id.id_view_group);
        delayInitDrawView();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A timeout always gives a failing result.
        setTestResult(false);
    }

}
