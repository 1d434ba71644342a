/*
 * An AppCompatActivity base that keeps a TestCaseManager reference and leaves onCreate to the
 * superclass.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseTestActivity extends AppCompatActivity {
    private TestCaseManager testCaseManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
