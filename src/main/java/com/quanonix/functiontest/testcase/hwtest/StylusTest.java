/*
 * Checks that a stylus can touch five targets in a fixed order: top-left, top-right, bottom-left,
 * bottom-right, then the centre. onTestStart switches the window to fullscreen, routes touches on
 * every target ImageView to onTouch, and first asks whether the device has a stylus. Answering no
 * marks the test unsupported, and answering yes hides the question panel. Each stylus touch on a
 * target calls setVisibleImage with the next target's bit, so only that target stays shown, and
 * touching the centre passes the test. The timeout fails the test, and onTestStop undoes the
 * window changes.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class StylusTest extends BaseTestCase implements View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();
    private final int TIMEOUT_SEC = 60;

    /**
     * Bit flags read by setVisibleImage, one per target view. MASK_DONE matches none of the five
     * checks, so passing it hides every target.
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

    private RelativeLayout layoutBtn = null;
    private Vibrator mVibrator;
    /**
     * True only when hasVibrate found a vibrator at start. onTouch checks it before using
     * mVibrator, which stays null otherwise.
     */
    private boolean bVibrate = false;

    public StylusTest(Context context) {
        super(context);
    }

    /**
     * hasVibrator exists only from Honeycomb (API 11), so older releases report no vibrator rather
     * than calling it.
     */
    @SuppressLint("NewApi")
    private boolean hasVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            return vibrator.hasVibrator();
        } else {
            return false;
        }
    }

    /**
     * Shows each target whose bit is set in mask and makes the rest INVISIBLE, which keeps their
     * place in the layout. For example, mask 0x02 leaves only the top-right target showing.
     */
    private void setVisibleImage(int mask) {
        mBtnLeftTop.setVisibility((mask & MASK_LEFT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightTop.setVisibility((mask & MASK_RIGHT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnLeftBottom.setVisibility((mask & MASK_LEFT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightBottom.setVisibility((mask & MASK_RIGHT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnCenter.setVisibility((mask & MASK_CENTER) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean checkSupported() {
        // getToolType, used in onTouch, needs API 14, which this requires.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    @Override
    public String getDescription() {
        return this.getString(R.string.stylus_test_step1);
    }


    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.STYLUS;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_stylus;
    }

    @Override
    public int getNameId() {
        return (R.string.stylus_test);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_stylus;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        // Fullscreen and the hidden action bar are both undone in onTestStop, so these calls must
        // stay paired with that code.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }

        bVibrate = hasVibrate();
        if (bVibrate) {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

        mBtnLeftTop = (ImageView) this.findViewById(R.id.btn_left_top);
        mBtnLeftTop.setOnTouchListener(this);

        mBtnRightTop = (ImageView) this.findViewById(R.id.btn_right_top);
        mBtnRightTop.setOnTouchListener(this);

        mBtnLeftBottom = (ImageView) this.findViewById(R.id.btn_left_bottom);
        mBtnLeftBottom.setOnTouchListener(this);

        mBtnRightBottom = (ImageView) this.findViewById(R.id.btn_right_bottom);
        mBtnRightBottom.setOnTouchListener(this);

        mBtnCenter = (ImageView) this.findViewById(R.id.btn_center);
        mBtnCenter.setOnTouchListener(this);

        layoutBtn = (RelativeLayout) this.findViewById(R.id.layout_btn);

        // Yes hides the question panel so the targets can be used. No ends the test as not
        // supported.
        setConfirmLayout(getString(R.string.stylus_supported),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutBtn.setVisibility(View.GONE);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestNotSupport();
                    }
                });

        // If the centre is not touched within TIMEOUT_SEC, onTestTimeout fails the test.
        setTimeout(TIMEOUT_SEC);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onTestStop() {
        super.onTestStop();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }
        // mVibrator is set only when a vibrator was found, so it is checked for null before any
        // running vibration is cancelled.
        if (null != mVibrator) {
            mVibrator.cancel();
        }
    }

    @Override
    protected void onTestTimeout() {
        this.setTestResult(false);
    }


    @Override
    @SuppressLint("NewApi")
    public boolean onTouch(View v, MotionEvent event) {
        boolean isStylus = false;
        // A 50 ms pulse is given for every event delivered here, whether it comes from a stylus or
        // not.
        if (bVibrate) {
            mVibrator.vibrate(50);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Only pointer 0 is checked, so a multi-touch event counts as a stylus when its first
            // pointer is one.
            isStylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
        } else {
            // Without tool types, a contact whose touch-major size is under 1.0 is treated as a
            // stylus.
            isStylus = !(event.getTouchMajor() >= 1.0);
        }
        if (isStylus) {
            if (v.getId() == mBtnLeftTop.getId()) {
                // Touching the first target also hides the question panel, just as the yes answer
                // does.
                layoutBtn.setVisibility(View.GONE);
                setVisibleImage(MASK_RIGHT_TOP);
            } else if (v.getId() == mBtnRightTop.getId()) {
                setVisibleImage(MASK_LEFT_BOTTOM);
            } else if (v.getId() == mBtnLeftBottom.getId()) {
                setVisibleImage(MASK_RIGHT_BOTTOM);
            } else if (v.getId() == mBtnRightBottom.getId()) {
                setVisibleImage(MASK_CENTER);
            } else if(v.getId() == mBtnCenter.getId()) {
                // Touching the centre hides all targets and passes the test.
                setVisibleImage(MASK_DONE);
                setTestResult(true);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
