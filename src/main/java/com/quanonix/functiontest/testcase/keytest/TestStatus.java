/*
 * Lists the four states a KeyItem can be in, each paired with a text label returned by getStatus.
 */
package com.quanonix.functiontest.testcase.keytest;

enum TestStatus {
    TEST_PASS("SUCCESS"),
    TEST_FAIL("FAIL"),
    TEST_NOT_TEST("NOT_TEST"),
    TEST_REMOVED("REMOVED");

    String status;

    TestStatus(String status){
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
