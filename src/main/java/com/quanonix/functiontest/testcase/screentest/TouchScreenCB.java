package com.quanonix.functiontest.testcase.screentest;

/**
 * TouchView calls this once, after every grid cell has been touched.
 */
public interface TouchScreenCB {
    void testDone();
}
