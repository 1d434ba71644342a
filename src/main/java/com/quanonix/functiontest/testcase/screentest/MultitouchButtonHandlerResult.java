package com.quanonix.functiontest.testcase.screentest;

import android.view.View;

public class MultitouchButtonHandlerResult {
	/**
	 * Null when the touch hit no registered view.
	 */
	public View view;
	//0 --> touch down
	//1 --> touch up
	//2 --> moving
	//3 --> cancel
	public int event_type;
}
