/*
 * Runs a screen fill check that paints a full-screen background white and then black, and shows
 * confirm buttons 1.5 seconds after each colour is painted. onTestStart sets full screen, finds
 * the views, paints the first colour and posts a delayed MSG_CONFIRM_BTN through notifyUpdateUI.
 * doUpdateUI turns that message into the confirm layout, using the current colour's prompt and
 * text colour. Pass moves to the next colour and posts the message again, or reports a pass after
 * the last colour; fail reports a failure; retry repaints the current colour and posts the message
 * again. mCurrColor is the shared step state read by every handler.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class LcdFillTest3 extends BaseTestCase {
    private Button btnRetry;
	
    /**
     * Colours are shown in declaration order because gotoNext walks ordinals, so adding a constant
     * adds a step and reordering changes the sequence.
     */
    private enum TESTCOLOR
    {
        
    	
        /**
         * Each constant pairs the fill colour with a contrasting text colour so the prompt stays
         * readable on that fill.
         */
        WHITE		(Color.WHITE			, R.string.lcd_fill_test3_confirm, Color.BLACK   	 ),
        BLACK		(Color.BLACK			, R.string.lcd_fill_test3_confirm, Color.WHITE   	 );
        
        
        public int color;
        public int textColor;
        public int strId;
        TESTCOLOR(int color,int id ,int txtColor)
        {
            this.color = color;
            this.strId = id;
            this.textColor = txtColor;
        }
    }

    private TESTCOLOR mCurrColor;

    /**
     * Delay in milliseconds between painting a colour and showing the buttons, so the user first
     * sees the plain fill.
     */
    private final int displayMSecond = 1500;
    /**
     * onTestStop cancels the pending message by this what code, so the code must stay the same in
     * both places.
     */
    private final int MSG_CONFIRM_BTN = 1;

    private View mViewBg = null;
    private RelativeLayout mConfirmLayout = null;

    public LcdFillTest3(Context context) {
        super(context);
    }

    // ///////////////////////////////////////////
    // override and implement
    // ///////////////////////////////////////////

    @Override
    public int getNameId() {
        return R.string.lcd_fill_test3;
    }

    @Override
    public int getIcon() {

        return R.drawable.icono_lcd_dead_pixels_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_FILL_TEST3;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_fill_test3_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdfill;
    }
    
    @Override
    protected void onTestStart() {
        mCurrColor = TESTCOLOR.WHITE;

        mActivity.setFullScreen();
  		mActivity.hideActionBar();
        // The views must be looked up before initColor, which paints mViewBg.
        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button) findViewById(R.id.btn_confirm_middle);
        initColor();
        Message msg = new Message();
        msg.what = MSG_CONFIRM_BTN;
        // The buttons appear only when this message reaches doUpdateUI, 1500 ms later.
        notifyUpdateUI(msg, displayMSecond);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.unsetFullScreen();
        mActivity.showActionBar();
        // Drops a confirm message that is still pending, so no buttons appear after the test has
        // stopped.
        removeMessage(MSG_CONFIRM_BTN);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_CONFIRM_BTN:
                showConfirmLayout();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    // /////////////////////////////////////////////////////////////////////////
    // private method
    private void setConfirmLayout(int confirmStrId, int txtColor){

        // Show buttons.
        mConfirmLayout.setVisibility(View.VISIBLE);

        // setting click listener.
        OnClickListener ok = new OnClickListener(){

            @Override
            public void onClick (View v) {
                // gotoNext either paints the next colour and schedules its buttons, or sets a
                // passing result after the last colour.
                gotoNext();

                btnRetry.setVisibility(View.GONE);
            }
        };

        OnClickListener fail = new OnClickListener(){

            @Override
            public void onClick(View v) {
                // One failing colour ends the whole test as failed.
                LcdFillTest3.this.setTestResult(false);
            }
        };

        
        // Retry shows the current color again and re-schedules the confirm buttons.
        btnRetry.setVisibility(View.VISIBLE);
        // The listener is replaced each time the buttons are shown. It hides both button areas,
        // repaints the same colour and waits another 1500 ms, without changing the step.
        btnRetry.setOnClickListener(new OnClickListener(){

			@Override 
			public void onClick(View v) {
				btnRetry.setVisibility(View.GONE);
				mConfirmLayout.setVisibility(View.GONE);
				
				mViewBg.setBackgroundColor(mCurrColor.color);
				Message msg = new Message();
                msg.what = MSG_CONFIRM_BTN;
                notifyUpdateUI(msg, displayMSecond);
			}});
        
        
        // Hands the resolved prompt text, text colour and both listeners to the four-argument
        // overload from the base class.
        setConfirmLayout(mContext.getString(confirmStrId), txtColor, ok, fail);

    }

    private void initColor(){
        // Always restarts at the first declared constant, WHITE.
        mCurrColor = TESTCOLOR.values()[0];

        mViewBg.setBackgroundColor(mCurrColor.color);

    }

    private void gotoNext() {
        TESTCOLOR[] testcolors = TESTCOLOR.values();
        // Example: at WHITE (ordinal 0) with two constants, 1 < 2, so the step moves to BLACK. At
        // BLACK, 2 < 2 is false, so the test passes.
        if( (mCurrColor.ordinal() + 1) < testcolors.length) {

            mCurrColor = testcolors[ mCurrColor.ordinal() + 1];
            mViewBg.setBackgroundColor(mCurrColor.color);

            Message msg = new Message();
            msg.what = MSG_CONFIRM_BTN;
            notifyUpdateUI(msg, displayMSecond);
        }
        else{
            setTestResult(true);
        }
    }

    private void showConfirmLayout() {

        // The prompt and its text colour come from the colour that is currently shown.
        setConfirmLayout(mCurrColor.strId, mCurrColor.textColor);

    }
}
