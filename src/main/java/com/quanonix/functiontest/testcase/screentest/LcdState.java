/*
 * Runs a screen state check in which the user confirms a full-screen white fill and then a black
 * one. Each confirm prompt appears 1.5 seconds after the colour is painted. The delayed
 * MSG_CONFIRM_BTN from notifyUpdateUI reaches doUpdateUI, which builds the buttons for the current
 * colour. Pass advances through the enum and reports a pass after the last colour. Fail reports a
 * failure at once. Retry repaints the current colour and schedules the buttons again. onTestStop
 * restores the window and cancels any pending message.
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

public class LcdState extends BaseTestCase {
    private Button btnRetry;
	
    /**
     * gotoNext steps through these constants by ordinal, so their declaration order is the test
     * order. Each one sets a text colour that contrasts with its fill.
     */
    private enum TESTCOLOR
    {
        WHITE		(Color.WHITE			, R.string.lcd_state_confirm, Color.BLACK   	 ),
        BLACK		(Color.BLACK			, R.string.lcd_state_confirm, Color.WHITE   	 );
        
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
     * Milliseconds each fill stays on screen without buttons before the prompt appears.
     */
    private final int displayMSecond = 1500;
    /**
     * The same what code is used for scheduling, for dispatch in doUpdateUI and for removal in
     * onTestStop.
     */
    private final int MSG_CONFIRM_BTN = 1;

    private View mViewBg = null;
    private RelativeLayout mConfirmLayout = null;

    public LcdState(Context context) {
        super(context);
    }

    // ///////////////////////////////////////////
    // override and implement
    // ///////////////////////////////////////////

    @Override
    public int getNameId() {
        return R.string.lcd_state;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_lcd_state;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_STATE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_state_step1);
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
        // Views are resolved before initColor so that mViewBg is set when it is painted.
        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button) findViewById(R.id.btn_confirm_middle);
        initColor();
        Message msg = new Message();
        msg.what = MSG_CONFIRM_BTN;
        // Schedules the first prompt. Nothing is clickable until this message arrives.
        notifyUpdateUI(msg, displayMSecond);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.unsetFullScreen();
        mActivity.showActionBar();
        // Prevents a delayed prompt from being shown after the test has stopped.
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
                // Advances to the next colour or, after the last one, sets a passing result.
                gotoNext();
                
                btnRetry.setVisibility(View.GONE);
            }
        };

        OnClickListener fail = new OnClickListener(){

            @Override
            public void onClick(View v) {
                // A failure on any colour ends the test immediately.
                LcdState.this.setTestResult(false);
            }
        };

        
        // Retry shows the current color again and re-schedules the confirm buttons.
        btnRetry.setVisibility(View.VISIBLE);
        // Reassigned every time the prompt is built. It hides the buttons, repaints mCurrColor and
        // reschedules the prompt, and leaves the step index unchanged.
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
        
        
        // The base-class overload receives the prompt string, its colour and the pass and fail
        // listeners.
        setConfirmLayout(mContext.getString(confirmStrId), txtColor, ok, fail);

    }

    private void initColor(){
        // Resets to the first declared colour, WHITE.
        mCurrColor = TESTCOLOR.values()[0];

        mViewBg.setBackgroundColor(mCurrColor.color);

    }

    private void gotoNext() {
        TESTCOLOR[] testcolors = TESTCOLOR.values();
        // Example: from WHITE at ordinal 0, 0 + 1 < 2, so BLACK is shown next. From BLACK, 1 + 1 <
        // 2 fails and the result is set to passed.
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

        // Builds the prompt from the current colour's string and text colour.
        setConfirmLayout(mCurrColor.strId, mCurrColor.textColor);

    }
}
