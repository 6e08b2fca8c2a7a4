package com.quanonix.functiontest.testcase.screentest;

/**
 * A touch view (DrawSquareView, DrawXView, TouchView) calls this once, after every cell it tracks
 * has been touched.
 */
public interface TouchScreenCB {
    void finish();
}
