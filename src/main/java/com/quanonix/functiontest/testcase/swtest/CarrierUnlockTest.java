/*
 * Manual test that asks the user to confirm the carrier unlock and records that answer as the
 * result, with no device check of its own.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class CarrierUnlockTest extends BaseTestCase {
    private static final String TAG = "CarrierUnlockTest";
    public CarrierUnlockTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.carrier_unlock;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_carrier_network_unlocked;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.CARRIER_UNLOCK;
    }

    @Override
    public String getDescription() {
        return getString(R.string.carrier_unlock_step1);
    }

    /**
     * Manual, so the result waits until someone answers the confirmation prompt.
     */
    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getTestingLayout() {
        // Uses the same layout resource as ActivationRemovedTest.
        return R.layout.layout_swtest_activation_removed;
    }

    @Override
    protected void onTestStart() {
        // setConfirmLayout takes the prompt text and two listeners. The first sets the result to
        // passed and the second to failed, so swapping them would invert every outcome.
        setConfirmLayout(getString(R.string.carrier_unlock_confirm), new View.OnClickListener() {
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
}
