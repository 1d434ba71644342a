/*
 * Runs a short two-color screen check in which the display is filled white, then black, and the
 * operator confirms each fill. A delayed MSG_CONFIRM_BTN, handled in doUpdateUI, raises a prompt
 * for the color on screen. Pass moves to the next color, fail ends the test, and retry repaints
 * the same color and schedules the prompt again. Confirming black records a pass, and onTestStop
 * clears fullscreen, shows the action bar and cancels a pending prompt.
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

public class LcdFillTest2 extends BaseTestCase {

    /**
     * 1500 ms pass between a fill appearing and its prompt being shown, at start and again after
     * each pass or retry.
     */
    private final int displayMSecond = 1500;
    private final int MSG_CONFIRM_BTN = 1;
    private View mViewBg = null;
    private RelativeLayout mConfirmLayout = null;
    /**
     * Current fill; gotoNext reads its ordinal and retry repaints it.
     */
    private LcdFillTest2.ReducedFillColor mCurrColor;
    private Button btnRetry;

    public LcdFillTest2(Context context) {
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
        mCurrColor = ReducedFillColor.WHITE;
        // Fullscreen, plus a hidden action bar on API 11 and later, keeps window decorations off
        // the filled area.
        mActivity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button) findViewById(R.id.btn_confirm_middle);

        // initColor paints the first ReducedFillColor before the first prompt is scheduled, so
        // mViewBg must already be found above.
        initColor();

        // show color screen
        Message msg = new Message();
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
        // Cancels a queued prompt message so the confirm layout is not raised once the test has
        // stopped.
        removeMessage(MSG_CONFIRM_BTN);
    }


    //gotoNext color
    private void gotoNext() {
        ReducedFillColor[] fillColors = ReducedFillColor.values();
        // With two constants, WHITE (ordinal 0) gives 0 + 1 < 2 and switches to BLACK. At BLACK, 1
        // + 1 < 2 is false, so a pass is recorded and no further prompt is posted.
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
        mCurrColor = ReducedFillColor.values()[0];
        mViewBg.setBackgroundColor(mCurrColor.bgColor);
    }


    /**
     * Makes the confirm layout visible and binds its pass, fail and retry actions. The prompt text
     * and listeners are handed to the base class's four-argument setConfirmLayout.
     */
    private void setConfirmLayout(int promptId, int textColor) {
        mConfirmLayout.setVisibility(View.VISIBLE);

        final View.OnClickListener passListener = new View.OnClickListener() {
            public void onClick(View v) {
                gotoNext();
                // The retry button is hidden once pass is pressed; the next prompt, if there is
                // one, shows it again.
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
        // Retry keeps mCurrColor, hides the prompt and the retry button, repaints the fill and
        // posts MSG_CONFIRM_BTN again, so the same color is inspected a second time.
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
        return TestCaseManager.TEST_CASE.LCD_FILL_TEST2;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_screen_condition;
    }

    @Override
    public int getNameId() {
        return R.string.screen_condition;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdfill;
    }

    /**
     * Fill sequence in declaration order: white with black prompt text, then black with white
     * prompt text.
     */
    private enum ReducedFillColor {
        WHITE(Color.WHITE, R.string.lcd_fill_test__confirm_white, Color.BLACK),
        BLACK(Color.BLACK, R.string.lcd_fill_test__confirm_black, Color.WHITE);

        public int bgColor;
        public int textResId;
        public int textColor;

        ReducedFillColor(int bgColor, int textResId, int textColor) {
            this.bgColor = bgColor;
            this.textResId = textResId;
            this.textColor = textColor;
        }

    }
}
