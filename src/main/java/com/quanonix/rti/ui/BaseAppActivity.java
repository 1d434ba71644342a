/*
 * Base activity that, after the parent's onCreate runs, gives subclasses a TestCaseManager built
 * from this activity and a SupportedTestCaseList, kept in the protected testCaseManager field.
 */
package com.quanonix.rti.ui;

import android.os.Bundle;

import com.quanonix.functiontest.testcase.testcase.BaseTestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BaseAppActivity extends BaseTestActivity
{
	private static final String TAG = "BaseAppActivity";
	protected TestCaseManager testCaseManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initTestCaseManager();
	}

	private void initTestCaseManager()
	{
		// The null check keeps an existing manager from being replaced by a second call.
		if (testCaseManager == null)
			testCaseManager = new TestCaseManager(this, new SupportedTestCaseList());
	}
}
