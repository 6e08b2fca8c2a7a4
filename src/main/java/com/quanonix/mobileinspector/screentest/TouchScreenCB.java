package com.quanonix.mobileinspector.screentest;

/**
 * TouchView calls this once, after every grid cell has been touched.
 */
public interface TouchScreenCB {
    void testDone();
}
