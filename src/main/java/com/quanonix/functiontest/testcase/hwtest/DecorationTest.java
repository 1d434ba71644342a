/*
 * Shows the decoration layout and leaves the verdict to the tester. Nothing is read from the
 * device: onTestStart only sets up the confirm prompt, with one listener that reports true and one
 * that reports false.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

@SuppressWarnings("HardCodedStringLiteral")
public class DecorationTest extends BaseTestCase {
    private static final String TAG = DecorationTest.class.getSimpleName();
    public DecorationTest(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.decoration;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_decoration;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.DECORATION;
    }

    @Override
    public String getDescription() {
        return getString(R.string.decoration_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_decoration;
    }

    @Override
    public boolean checkSupported() {
        // Reports support in every case, because the test needs nothing beyond its layout.
        return true;
    }

    @Override
    protected void onTestStart() {
        // The result is reported only through these two clicks: the first calls
        // setTestResult(true) and the second calls setTestResult(false).
        setConfirmLayout(getString(R.string.decoration_confirm), new View.OnClickListener() {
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
}
