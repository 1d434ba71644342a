/*
 * Manual power on/off test case in which the device state is never read and the operator decides
 * the result. onTestStart only shows a confirm prompt, and the operator's pass or fail tap is
 * passed to setTestResult. The other overrides return fixed metadata (description, enum key, icon,
 * name, layout) that the base class and TestCaseManager use to list and launch the case.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class PowerOnOffTest extends BaseTestCase {

    private static final String TAG = PowerOnOffTest.class.getSimpleName();

    public PowerOnOffTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public String getDescription() {
        return getString(R.string.power_on_off_step1);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.POWER_ON_OFF;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_power_on_off;
    }

    @Override
    public int getNameId() {
        return R.string.power_on_off;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_power_on_off;
    }

    /**
     * Returns false, so the case does not finish on its own and waits for the operator's answer.
     */
    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    protected void onTestStart() {
        // The first listener records a pass and the second records a fail.
        setConfirmLayout(getString(R.string.power_on_off_confirm),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        setTestResult(false);
                    }
                });
    }
}
