package com.quanonix.functiontest.testcase.camtest;

/**
 * Signals that the preview surface exists and the camera can be configured.
 */
public interface initCameraCallback {
    public void onSurfaceCreated();
}
