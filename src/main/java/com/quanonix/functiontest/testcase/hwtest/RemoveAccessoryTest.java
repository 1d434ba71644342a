/*
 * A manual test whose result is the user's answer to a confirmation prompt. When the base class
 * starts the test, onTestStart installs the prompt text with two listeners. The other overrides
 * only supply the enum key, name, icon, description, layout and support flag.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class RemoveAccessoryTest extends BaseTestCase {
    private static final String TAG = RemoveAccessoryTest.class.getSimpleName();

    public RemoveAccessoryTest(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {
        // The first listener passes true to setTestResult and the second passes false. The test
        // reads no device state, so only the user's choice decides it.
        setConfirmLayout(getString(R.string.remove_accessory_confirm), new View.OnClickListener() {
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
        return TestCaseManager.TEST_CASE.REMOVE_ACCESSORY;
    }

    @Override
    public int getNameId() {
        return R.string.remove_accessory;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_remove_all_attached;
    }

    @Override
    public String getDescription() {
        return getString(R.string.remove_accessory_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_remove_accessory;
    }


    @Override
    public boolean checkSupported() {
        // Always supported, as nothing on the device is queried.
        return true;
    }

}
