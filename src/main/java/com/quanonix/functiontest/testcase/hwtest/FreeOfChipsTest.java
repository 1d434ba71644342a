/*
 * Runs a manual free-of-chips check that the operator answers. onTestStart shows a confirm layout
 * with the free_of_chips_confirm prompt. The first listener records a pass and the second records
 * a failure. There is no timeout or hardware access, and checkSupported returns true, so the test
 * is offered on every device.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FreeOfChipsTest extends BaseTestCase {

    private static final String TAG = "FreeOfChipsTest";

    public FreeOfChipsTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.free_of_chips;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_free_of_chips;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FREE_OF_CHIPS;
    }

    @Override
    public String getDescription() {
        return getString(R.string.free_of_chips_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_freeofchips;
    }

    @Override
    protected void onTestStart() {
        // The first listener passed to setConfirmLayout records a pass, the second a failure; the
        // result depends only on which one the operator presses.
        setConfirmLayout(getString(R.string.free_of_chips_confirm),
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
