/*
 * Runs a two-stage touch test in one view group: first a DrawSquareView, then a DrawXView.
 * onTestStart goes full screen, hides the action bar and queues MSG_INIT_TOUCH_VIEW after 500. The
 * square view's callback queues MSG_INIT_DRAW_VIEW after 100, which swaps the views, restarts the
 * timeout and gives the X view the shared DrawEngine. The X view's callback queues MSG_END with
 * true, which becomes the result, and a timeout in either stage fails the test. The three message
 * codes must stay distinct so that doUpdateUI can tell the stages apart.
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

public class TouchScreenTest4 extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private final int MSG_INIT_TOUCH_VIEW = 1;
    private final int MSG_INIT_DRAW_VIEW = 2;
    private final int MSG_END = 3;
    /**
     * Each stage gets its own countdown of this length.
     */
    private final int TIMEOUT = 15;
    private DrawViewGroup viewGroup;
    private DrawSquareView drawSquareView;
    private DrawXView drawXView;

    public TouchScreenTest4(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private void delayInitDrawXView() {
        Message msg = new Message();
        msg.what = MSG_INIT_DRAW_VIEW;
        notifyUpdateUI(msg, 100);
    }

    private void delayInitTouchView() {
        Message msg = new Message();
        msg.what = MSG_INIT_TOUCH_VIEW;
        notifyUpdateUI(msg, 500);
    }

    private void endTest(boolean result) {
        Message msg = new Message();
        msg.what = MSG_END;
        // Boxes the result into msg.obj, which doUpdateUI unboxes and reports.
        msg.obj = result;
        notifyUpdateUI(msg, 500);
    }

    private void initDrawXView() {
        FuncLog.debug(TAG, "initDrawView");
        // The first stage's countdown is cancelled before a new one starts, so the drawing stage
        // gets the full TIMEOUT.
        cancelTimeout();
        setTimeout(TIMEOUT);
        // The square view is removed, so the group holds only the X view.
        viewGroup.removeView(drawSquareView);
        drawXView = new DrawXView(mContext);
        viewGroup.addView(drawXView);
        // The view takes the shared engine; init resets it before any touch is handled.
        drawXView.init(DrawEngineSingleton.getInstance().getDrawEngine(),
                new EndCallback() {
                    @Override
                    public void onEnd() {
                        endTest(true);
                    }
                });
    }

    private void initTouchView() {
        // Countdown for the first stage, which initDrawXView later replaces.
        setTimeout(TIMEOUT);
        drawSquareView = new DrawSquareView(mContext);
        // This view's end does not finish the test; it only schedules the second stage.
        drawSquareView.init(new EndCallback() {
            @Override
            public void onEnd() {
                delayInitDrawXView();
            }
        });
        viewGroup.addView(drawSquareView);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_INIT_TOUCH_VIEW:
                initTouchView();
                break;
            case MSG_INIT_DRAW_VIEW:
                initDrawXView();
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
        return TestCaseManager.TEST_CASE.TOUCH_SCREEN2;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen_and_p;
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        // viewGroup is set before queueing, since both stages add their views to it.
        viewGroup = (DrawViewGroup) findViewById(R.id.id_view_group);
        delayInitTouchView();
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
        // A timeout in either stage gives a failing result.
        setTestResult(false);
    }

}
