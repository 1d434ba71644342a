/*
 * A manual test decided by the user's answer to a confirmation prompt, with no device query.
 * onTestStart installs the prompt and its two listeners. The remaining overrides mark it as not
 * automatic and give the base class its enum key, resources and support flag.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class SIMTrayTest extends BaseTestCase {
    @SuppressWarnings("unused")
    private static final String TAG = SIMTrayTest.class.getSimpleName();

    public SIMTrayTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {
        // The first listener records true and the second records false; the result waits on that
        // tap.
        setConfirmLayout(getString(R.string.sim_tray_confirm), new View.OnClickListener() {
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
     * Not automatic, since a person has to answer the prompt.
     */
    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SIM_TRAY;
    }

    @Override
    public int getNameId() {
        return R.string.sim_tray;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sim_tray;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sim_tray_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_sim_tray;
    }


    @Override
    public boolean checkSupported() {
        return true;
    }

}
