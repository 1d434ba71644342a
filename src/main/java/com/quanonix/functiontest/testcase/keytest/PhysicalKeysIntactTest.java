/*
 * Defines a manual test case in which the operator inspects the physical keys and answers a yes/no
 * prompt. The BaseTestCase parent takes the name, icon, description and layout from the getters
 * here. When the test starts, onTestStart shows a confirm layout whose two buttons record the
 * result.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class PhysicalKeysIntactTest extends BaseTestCase {

    private static final String TAG = "PhysicalKeysIntactTest";

    public PhysicalKeysIntactTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.physical_keys_intact;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_physical_keys_intact_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_INTACT_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.physical_keys_intact_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_physical_keys_intact;
    }

    @Override
    protected void onTestStart() {
        // The first listener records a pass and the second a fail, so the result comes only from
        // the operator's choice and not from any key event.
        setConfirmLayout(getString(R.string.physical_keys_intact_confirm), new View.OnClickListener() {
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
     * Returns true unconditionally, so this test is offered on every device.
     */
    @Override
    public boolean checkSupported() {
        return true;
    }
}
