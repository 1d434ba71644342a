/*
 * A header row placed among test cases rather than a test. It always reports supported and does
 * nothing on start, and it returns 0 or null for layout, icon, description and enum, so callers
 * must treat these as absent.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

public abstract class TestCaseTitle extends BaseTestCase {

    public TestCaseTitle(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    protected void onTestStart() {

    }

    @Override
    public final int getTestingLayout() {
        return 0;
    }

    @Override
    public final int getIcon() {
        return 0;
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public final TestCaseManager.TEST_CASE getEnum() {
        return null;
    }

    protected boolean mIsAuto = false;
}
