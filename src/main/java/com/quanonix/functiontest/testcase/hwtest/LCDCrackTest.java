/*
 * A manual check whose result is the user's answer to a confirmation prompt. The base class calls
 * onTestStart, which installs the prompt with two listeners. The other overrides only supply the
 * enum key, name, icon, description, layout and support flag that the base class uses to list and
 * show the test.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * LCDCrackTest.
 * asks the user to confirm whether the LCD is cracked.
 *
 */
public class LCDCrackTest extends BaseTestCase {
    private static final String TAG = LCDCrackTest.class.getSimpleName();

    public LCDCrackTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {
        // The first listener passes true to setTestResult and the second passes false. No device
        // state is read, so only the user's tap decides the result.
        setConfirmLayout(getString(R.string.lcd_crack_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_CRACK;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_crack;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_lcd_cracked;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_crack_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_lcd_crack;
    }

    @Override
    public boolean checkSupported() {
        // Offered on every device, since nothing on the hardware is queried.
        return true;
    }

}
