/*
 * Title row TestCaseManager places above the manual group. It reports itself as not automatic and
 * takes its label from the manual_test string.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;

public class TestCaseTitleManual extends TestCaseTitle {

    TestCaseTitleManual(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.manual_test;
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }

}
