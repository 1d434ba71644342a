/*
 * Runs a two-stage multitouch check: first two buttons must be held at once, then three.
 * init(stage) rebuilds the buttons inside a MultipleTouchViewGroup and replaces the stage timeout
 * message. A shared touch listener tracks which button ids are down and calls doNextTest when the
 * stage is satisfied; doNextTest vibrates and either starts the three-button stage or posts
 * MSG_END. A two-button timeout fails the test, while a three-button timeout still passes after a
 * toast, because two simultaneous touches were already shown.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanonix.functiontest.util.FuncLog;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.HashSet;

public class MultipleTouchTest2 extends BaseTestCase {

    private static final String TAG = MultipleTouchTest2.class.getSimpleName();

    /**
     * These codes serve both as stage timeouts (the two FAIL codes) and as the delayed pass
     * (MSG_END). removeTimeout and onTestStop cancel them by these codes.
     */
    private final int MSG_TWO_BUTTON_FAIL = 0;
    private final int MSG_THREE_BUTTON_FAIL = 1;
    private final int MSG_END = 2;
    private final int TIMEOUT_SEC = 10;

    /**
     * Defines a stage. Its count is both the number of buttons built and, below API 11, the
     * pointer count needed to pass.
     */
    enum ButtonCount {
        TWO_BUTTON(2),
        THREE_BUTTON(3);

        private int count;

        ButtonCount(int c) {
            count = c;
        }

        public int getCount() {
            return count;
        }
    }

    private ArrayList<Button> btnArrayList;
    private HashSet<Integer> touchSet;
    private MultipleTouchViewGroup viewGroup;
    private ButtonCount step;

    public MultipleTouchTest2(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            // There is no break here: a three-button timeout shows the toast and then falls into
            // MSG_END, recording a pass because the two-button stage already succeeded.
            case MSG_THREE_BUTTON_FAIL:
                showTwoButtonToast();
            case MSG_END:
                setTestResult(true);
                break;
            case MSG_TWO_BUTTON_FAIL:
                setTestResult(false);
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
        return R.layout.layout_screentest_multiple_touch2;
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    private void init(ButtonCount stage) {
        step = stage;
        // Cancelling the previous stage's timeout first stops the 10 s two-button failure from
        // firing during the three-button stage.
        removeTimeout();
        setTimeout(step);

        btnArrayList = new ArrayList<>();
        touchSet = new HashSet<>();
        // Clearing the group and both collections restarts ids and tracked touches from zero for
        // each stage.
        viewGroup.removeAllViews();

        for (int i = 0; i < stage.getCount(); i++) {
            viewGroup.addView(getButton());
        }
    }

    private int getBtnSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FuncLog.debug(TAG, "getBtnSize, screen size= " + metrics.widthPixels + "* " + metrics.heightPixels);
        // Buttons are square, with a side one third of the shorter screen edge. A 1080 x 1920
        // display gives 360 px, so three buttons fit across the narrow side.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
    }

    private Button getButton() {
        Button btn = new Button(mContext);

        int btnSide = getBtnSize();
        int btnHeight = getBtnSize();
        btn.setLayoutParams(new LinearLayout.LayoutParams(btnSide, btnHeight));

        // The id is the list size before the add below, so ids run 0, 1, 2 and match list
        // positions; touchSet stores these ids.
        btn.setId(btnArrayList.size());
        FuncLog.debug(TAG, "getButton, id= " + btn.getId());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(mContext.getResources().getDrawable(R.drawable.btn_touch_point));
        } else {
            btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_touch_point));
        }

        btn.setOnTouchListener(btnTouchListener);

        btnArrayList.add(btn);

        return btn;
    }

    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            FuncLog.debug(TAG, "onTouch, id= " + v.getId() +
                    ", pressed= " + v.isPressed() +
                    ", point index= " + event.getPointerCount() +
                    ", event action= " + event.getAction() +
                    ", action index= " + event.getActionIndex() +
                    ", masked " + event.getActionMasked());

            // From API 11, each button's own DOWN and UP events add and remove its id in touchSet.
            // Below that, the stage passes as soon as one down event reports as many pointers as
            // the stage has buttons.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchSet.remove(v.getId());
                } else if (event.getAction() == MotionEvent.ACTION_DOWN && !touchSet.contains(v.getId())) {
                    touchSet.add(v.getId());
                    if (isAllBtnClick()) {
                        FuncLog.debug(TAG, "All pressed");
                        doNextTest(step);
                    }
                }
            } else {
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                    touchSet.remove(v.getId());
                } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (event.getPointerCount() == step.getCount()) {
                        FuncLog.debug(TAG, "All pressed");
                        doNextTest(step);
                    }
                }
            }
            // Returning false lets the button's default touch handling continue.
            return false;
        }
    };

    private boolean isAllBtnClick() {
        // The stage is complete when every built button's id is in touchSet. For example, two
        // buttons and touchSet {0, 1} give 2 == 2.
        return btnArrayList.size() == touchSet.size();
    }

    /**
     * Called from the touch listener with the current step; the vibration signals that the stage
     * was met.
     */
    private void doNextTest(ButtonCount stage) {
        vibrate();
        if (stage == ButtonCount.TWO_BUTTON) {
            init(ButtonCount.THREE_BUTTON);
        } else {
            finish();
        }
    }

    private void showTwoButtonToast() {
        Toast.makeText(mContext, R.string.multiple_touch_two_supported, Toast.LENGTH_SHORT).show();
    }

    private void finish() {
        Message msg = new Message();
        msg.what = MSG_END;
        // MSG_END is handled 500 ms later in doUpdateUI, where it records the pass.
        notifyUpdateUI(msg, 500);
    }

    private void removeTimeout() {
        removeMessage(MSG_TWO_BUTTON_FAIL);
        removeMessage(MSG_THREE_BUTTON_FAIL);
    }

    private void setTimeout(ButtonCount stage) {
        if (stage == ButtonCount.TWO_BUTTON) {
            Message msg = new Message();
            msg.what = MSG_TWO_BUTTON_FAIL;
            // The 10 s limit is expressed in milliseconds: 10 * 1000 = 10000.
            notifyUpdateUI(msg, TIMEOUT_SEC * 1000);
        } else {
            Message msg = new Message();
            msg.what = MSG_THREE_BUTTON_FAIL;
            notifyUpdateUI(msg, TIMEOUT_SEC * 1000);
        }
    }

    @Override
    protected void onTestStart() {
        viewGroup = (MultipleTouchViewGroup) findViewById(R.id.id_view_group);

        init(ButtonCount.TWO_BUTTON);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Stops a stage timeout or a queued MSG_END from setting a result after the test ended.
        removeTimeout();
        removeMessage(MSG_END);
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }

    private void vibrate() {
        FuncLog.debug(TAG, "vibrate");
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }

}
