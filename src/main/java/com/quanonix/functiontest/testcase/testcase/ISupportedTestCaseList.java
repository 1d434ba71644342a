package com.quanonix.functiontest.testcase.testcase;

import java.util.Set;

/**
 * Lookup of supported cases keyed by TestCaseManager.TEST_CASE; the returned set has no
 * duplicates.
 */
public interface ISupportedTestCaseList {
    // init supported test case
    Set<TestCaseManager.TEST_CASE> initSupportedTestCase(TestCaseManager.TEST_CASE[] testcases);

    // check test case is support
    boolean hasTestCase(TestCaseManager.TEST_CASE testCase);
}
