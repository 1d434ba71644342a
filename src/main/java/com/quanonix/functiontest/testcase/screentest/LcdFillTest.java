/*
 * Walks the screen through a fixed sequence of solid fill colors and asks the operator to confirm
 * each one. onTestStart goes fullscreen, paints the first color and posts a delayed
 * MSG_CONFIRM_BTN, and doUpdateUI turns that message into a confirm prompt worded for the current
 * color. Pass advances to the next color and posts the message again, fail ends the test, and
 * retry repaints the same color and posts it again. Passing the last color records success, while
 * onTestStop restores the window and drops any pending prompt message.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class LcdFillTest extends BaseTestCase {

    /**
     * Delay in milliseconds between painting a color and showing its confirm prompt, which gives
     * the operator 1.5 s to inspect the bare screen.
     */
    private final int displayMSecond = 1500;
    private final int MSG_CONFIRM_BTN = 1;
    private View mViewBg = null;
    private RelativeLayout mConfirmLayout = null;
    /**
     * Color currently on screen; gotoNext advances it by ordinal and retry repaints it.
     */
    private LcdFillTest.FillColor mCurrColor;
    private Button btnRetry;


    public LcdFillTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    protected void onCreate() {
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        mCurrColor = FillColor.WHITE;
        // Fullscreen and a hidden action bar let the fill cover as much of the display as the
        // window allows.
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button) findViewById(R.id.btn_confirm_middle);
        initColor();

        // show color screen
        Message msg = new Message();
        // The prompt is delayed so the color is first seen without the confirm buttons over it.
        msg.what = MSG_CONFIRM_BTN;
        notifyUpdateUI(msg, displayMSecond);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_CONFIRM_BTN:
                showConfirmLayout();
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStop() {
        super.onTestStop();
        mActivity.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();
        // Drops a pending prompt message so no confirm layout appears after the test has stopped.
        removeMessage(MSG_CONFIRM_BTN);
    }

    //gotoNext every color
    private void gotoNext() {
        FillColor[] fillColors = FillColor.values();
        // Advances through the enum's declaration order. WHITE (0) moves to RED (1), but at BLACK
        // (4) the check 4 + 1 < 5 fails, so the test passes without posting another prompt.
        if (mCurrColor.ordinal() + 1 < fillColors.length) {
            mCurrColor = fillColors[mCurrColor.ordinal() + 1];
            mViewBg.setBackgroundColor(mCurrColor.bgColor);
        } else {
            setTestResult(true);
            return;
        }
        Message msg = new Message();
        msg.what = MSG_CONFIRM_BTN;
        notifyUpdateUI(msg, displayMSecond);
    }

    private void initColor() {
        mCurrColor = FillColor.values()[0];
        mViewBg.setBackgroundColor(mCurrColor.bgColor);
    }

    /**
     * Shows the confirm layout for the current color and wires its buttons: pass calls gotoNext,
     * fail records a failure, and retry restarts the display of the same color. The prompt string
     * and listeners go to the base class's four-argument overload.
     */
    private void setConfirmLayout(int promptId, int textColor) {
        mConfirmLayout.setVisibility(View.VISIBLE);

        final View.OnClickListener passListener = new View.OnClickListener() {
            public void onClick(View v) {
                gotoNext();
                btnRetry.setVisibility(View.GONE);
            }
        };
        final View.OnClickListener failListener = new View.OnClickListener() {
            public void onClick(View v) {
                setTestResult(false);
            }
        };
        //Retry button
        btnRetry.setVisibility(View.VISIBLE);
        // Retry hides the buttons, repaints the current color and schedules the prompt again,
        // leaving mCurrColor unchanged so the sequence resumes from the same color.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRetry.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.GONE);
                mViewBg.setBackgroundColor(mCurrColor.bgColor);
                // show color screen
                Message msg = new Message();
                msg.what = MSG_CONFIRM_BTN;
                notifyUpdateUI(msg, displayMSecond);
            }
        });
        setConfirmLayout(mContext.getString(promptId),
                textColor, passListener, failListener);
    }

    private void showConfirmLayout() {
        setConfirmLayout(mCurrColor.textResId, mCurrColor.textColor);
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_fill_test_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_FILL_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_pantalla_c;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_fill_test;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdfill;
    }

    /**
     * Colors in test order. Each carries its fill, its prompt string and a text color that
     * contrasts with the fill: black on white and green, white on red, blue and black.
     */
    private enum FillColor {
        WHITE(Color.WHITE, R.string.lcd_fill_test__confirm_white, Color.BLACK),
        RED(Color.RED, R.string.lcd_fill_test__confirm_red, Color.WHITE),
        GREEN(Color.GREEN, R.string.lcd_fill_test__confirm_green, Color.BLACK),
        BLUE(Color.BLUE, R.string.lcd_fill_test__confirm_blue, Color.WHITE),
        BLACK(Color.BLACK, R.string.lcd_fill_test__confirm_black, Color.WHITE);

        public int bgColor;
        public int textResId;
        public int textColor;

        FillColor(int bgColor, int textResId, int textColor) {
            this.bgColor = bgColor;
            this.textResId = textResId;
            this.textColor = textColor;
        }

    }
}
