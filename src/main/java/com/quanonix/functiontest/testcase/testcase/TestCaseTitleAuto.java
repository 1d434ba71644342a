/*
 * Title row TestCaseManager places above the automatic group. It reports itself as automatic and
 * takes its label from the auto_test string.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;

public class TestCaseTitleAuto extends TestCaseTitle {

    TestCaseTitleAuto(Context context) {
        super(context);
    }

    @Override
    public int getNameId() {
        return R.string.auto_test;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

}
