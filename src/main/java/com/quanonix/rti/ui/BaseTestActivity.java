/*
 * Gives each test screen a TestCaseManager, built in onCreate from this activity and a new
 * SupportedTestCaseSet, so subclasses such as TestSummaryActivity can read it once their call to
 * super.onCreate returns.
 */
package com.quanonix.rti.ui;

import android.os.Bundle;

import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BaseTestActivity extends android.support.v7.app.AppCompatActivity {
    private final static String LOG_TAG = BaseTestActivity.class.getSimpleName();
    protected TestCaseManager testCaseManager;

    private void initTestCaseManager() {
        if (testCaseManager == null) {
            testCaseManager = new TestCaseManager(this, new SupportedTestCaseSet());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTestCaseManager();
    }
}
