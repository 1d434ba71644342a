/*
 * Lists the headset test states, each paired with a text label that getStatus returns; the adapter
 * hides rows whose status is TEST_REMOVED.
 */
package com.quanonix.functiontest.testcase.headsettest;

enum TestStatus {
    TEST_PASS("SUCCESS"),
    TEST_FAIL("FAIL"),
    TEST_NA("NA"),
    TEST_NOT_TEST("NOT_TEST"),
    TEST_UNKNOWN("UNKNOWN"),
    TEST_REMOVED("REMOVED");

    String status;

    TestStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }
}
