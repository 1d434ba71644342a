/*
 * Runs a manual engraving check that the operator answers. onTestStart shows a confirm layout with
 * the engraving_test_confirm prompt. The first listener records a pass and the second records a
 * failure. There is no timeout or hardware access, and checkSupported returns true, so the test is
 * offered on every device.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class EngravingTest extends BaseTestCase {

    private static final String TAG = "EngravingTest";

    public EngravingTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.engraving_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_engraving;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ENGRAVING_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.engraving_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_engraving;
    }

    @Override
    protected void onTestStart() {
        // The first listener passed to setConfirmLayout records a pass, the second a failure; the
        // result depends only on which one the operator presses.
        setConfirmLayout(getString(R.string.engraving_test_confirm),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }

                });
    }

    /**
     * Performs no hardware check; the test is always offered.
     */
    @Override
    public boolean checkSupported() {
        return true;
    }
}
