/*
 * Sub-test states, each carrying the string that getStatus returns for the reported JSON results.
 */
package com.quanonix.functiontest.testcase.mediatest;

public enum AudioTestStatus {
    TEST_NOT_TEST("NOT_TEST"), TEST_PASS("SUCCESS"), TEST_FAIL("FAIL"), TEST_UNKNOWN(
            "UNKNOWN");

    String status;

    AudioTestStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
