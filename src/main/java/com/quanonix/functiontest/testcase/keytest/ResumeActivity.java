/*
 * Closes itself in onCreate, so launching it only brings this app's task back to the front.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.app.Activity;
import android.os.Bundle;

public class ResumeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }

}
