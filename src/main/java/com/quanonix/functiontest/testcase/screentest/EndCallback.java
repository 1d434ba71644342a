/*
 * Callback handed to the test views, whose onEnd starts the test's next step.
 */
package com.quanonix.functiontest.testcase.screentest;

interface EndCallback {
    void onEnd();
};
