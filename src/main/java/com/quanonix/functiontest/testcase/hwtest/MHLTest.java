/*
 * A manual check whose result is the user's answer to a confirmation prompt. The base class calls
 * onTestStart, which installs the prompt with a listener recording true and one recording false.
 * The remaining overrides give the test its enum key, resources and flags.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class MHLTest extends BaseTestCase {
    @SuppressWarnings("unused")
    private static final String TAG = MHLTest.class.getSimpleName();

    public MHLTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {
        setConfirmLayout(getString(R.string.mhl_functionality_confirm), new View.OnClickListener() {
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

    /**
     * Marked as not automatic because the result depends on a person pressing one of the prompt's
     * buttons.
     */
    @Override
    public boolean isAutoTestCase() {
        return false;
    }


    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MHL;
    }

    @Override
    public int getNameId() {
        return R.string.mhl_functionality;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_mhl;
    }

    @Override
    public String getDescription() {
        return getString(R.string.mhl_functionality_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_mhl;
    }

    /**
     * Always reported as supported; no check for the hardware is made.
     */
    @Override
    public boolean checkSupported() {
        return true;
    }

}
