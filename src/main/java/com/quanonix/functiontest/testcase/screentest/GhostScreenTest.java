/*
 * Defines a manual screen test case whose name, icon, description and layout come from fixed
 * resources. It reports itself as supported on every device and as not automatic. When the test
 * starts it shows a confirmation prompt with two listeners, and the result is simply what the user
 * answers.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class GhostScreenTest extends BaseTestCase {

    private static final String TAG = "GhostScreenTest";

    public GhostScreenTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.ghost_screen;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_ghost_screen_touch;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GHOST_SCREEN_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ghost_screen_step1);
    }

    @Override
    public boolean checkSupported() {
        // No device check is made here, so support is always reported.
        return true;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_ghostscreen;
    }

    @Override
    protected void onTestStart() {
        // The first listener records a pass and the second a failure, so swapping them would
        // invert the reported result.
        setConfirmLayout(getString(R.string.ghost_screen_confirm),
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
                }
        );
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }
}
