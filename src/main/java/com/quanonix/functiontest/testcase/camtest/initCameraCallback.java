package com.quanonix.functiontest.testcase.camtest;

import android.hardware.Camera;

/**
 * Hands over the opened camera once the preview surface exists, and tells when the surface is
 * gone so the holder drops the camera.
 */
public interface initCameraCallback {
    public void onSurfaceCreated(Camera cam);
    public void onSurfaceDestroyed();
}
