/*
 * Checks that three on-screen buttons can be held down at once. All three buttons share one touch
 * listener, which records a pressed flag per button id in touchMap. Below API 11 the flags come
 * from the results of a MultitouchButtonHandler; otherwise they come from the raw MotionEvents.
 * After every touch, checkTouchMap looks for any false flag, and when none remain the buttons are
 * frozen as pressed and MSG_END passes the test 500 ms later. A 10-second timeout set at start
 * fails the test if that never happens.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class MultipleTouchTest extends BaseTestCase {

    private static final String TAG = MultipleTouchTest.class.getSimpleName();

    private final int MSG_END = 1;
    /**
     * Seconds handed to the base class's setTimeout; onTestTimeout then records a failure.
     */
    private final int TIMEOUT_SEC = 10;

    private MultitouchButtonHandler multitouch_handler = null;
    private SparseBooleanArray touchMap;
    private Button btn1, btn2, btn3;

    public MultipleTouchTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // The test is offered only on devices that report the multitouch touchscreen feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    private void checkTouchMap() {
        // A touch arriving after the test has stopped must not post MSG_END again.
        if (mTestState == TEST_STATE.STOPPED) return;

        // indexOfValue(false) is -1 only when all three entries are true, that is, when every
        // button is pressed at the same time.
        if (touchMap.indexOfValue(false) == -1) {
            // Disabling the buttons and forcing them pressed freezes the success state on screen
            // while MSG_END is pending.
            btn1.setEnabled(false);
            btn2.setEnabled(false);
            btn3.setEnabled(false);
            btn1.setPressed(true);
            btn2.setPressed(true);
            btn3.setPressed(true);
            Message msg = new Message();
            msg.what = MSG_END;
            notifyUpdateUI(msg, 500);
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_END:
                setTestResult(true);
                break;
        }
    }

    @Override
    public String getDescription() {
        return getString(R.string.multiple_touch_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MULTI_TOUCH_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_multiple_touch;
    }

    @Override
    public int getNameId() {
        return R.string.multiple_touch;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_multiple_touch;
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    private void init() {
        // touchMap is rebuilt on each start, so flags from an earlier run never carry over.
        touchMap = new SparseBooleanArray();

        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);
        btn3 = (Button) findViewById(R.id.btn3);

        // Below API 11 the buttons are registered with MultitouchButtonHandler and its results
        // drive touchMap. From API 11 on it stays null and the listener reads the events directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            multitouch_handler = new MultitouchButtonHandler();
            multitouch_handler.addMultiTouchView(btn1);
            multitouch_handler.addMultiTouchView(btn2);
            multitouch_handler.addMultiTouchView(btn3);
        }

        // All three ids start false, so checkTouchMap cannot pass until each one has been set true
        // by a touch.
        touchMap.put(btn1.getId(), false);
        touchMap.put(btn2.getId(), false);
        touchMap.put(btn3.getId(), false);

        btn1.setOnTouchListener(listener);
        btn2.setOnTouchListener(listener);
        btn3.setOnTouchListener(listener);
    }

    private View.OnTouchListener listener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (multitouch_handler != null) {
                MultitouchButtonHandlerResult result = multitouch_handler.onTouchEvent(v, event);
                // Results of the multitouch handler
                if (result == null || result.view == null) {
                    // A missing result or view consumes the event and skips both the touchMap
                    // update and the check.
                    return true;
                }
                // up and move release the button, down presses it
                if (result.event_type == MotionEvent.ACTION_UP || result.event_type == MotionEvent.ACTION_MOVE) {
                    touchMap.put(result.view.getId(), false);
                } else if (result.event_type == MotionEvent.ACTION_DOWN) {
                    touchMap.put(result.view.getId(), result.view.isPressed());
                }
            } else {
                // "button" ups
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    touchMap.put(v.getId(), false);
                }
                // "button" downs and drags
                else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Down and move events record the button's current pressed state rather than a
                    // plain true, so each flag follows the button's own state.
                    touchMap.put(v.getId(), v.isPressed());
                }
            }
            checkTouchMap();
            // Returning false leaves the event to the button's normal touch handling, which keeps
            // its pressed state current.
            return false;
        }
    };

    @Override
    protected void onTestStart() {
        init();
        // Starts the 10-second limit once the buttons and touchMap are ready.
        setTimeout(TIMEOUT_SEC);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Drops a queued MSG_END so no pass is recorded after the test has stopped.
        removeMessage(MSG_END);
        if (multitouch_handler != null) {
            // Detaches the buttons from the handler if one was created, matching the registration
            // in init.
            multitouch_handler.removeMultiTouchView(btn1);
            multitouch_handler.removeMultiTouchView(btn2);
            multitouch_handler.removeMultiTouchView(btn3);
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }
}
