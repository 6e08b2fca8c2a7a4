package com.quanonix.functiontest.testcase.testcase;

import java.util.Set;

/**
 * The app's choice of test cases: TestCaseManager builds only those this list accepts.
 */
public interface ISupportedTestCaseList {
    Set<TestCaseManager.TEST_CASE> initSupportedTestCase(TestCaseManager.TEST_CASE[] list);

    boolean hasTestCase(TestCaseManager.TEST_CASE tc);
}
