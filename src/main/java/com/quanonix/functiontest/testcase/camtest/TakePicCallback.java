/*
 * Reports a capture's outcome: the picture bytes with a rotation in degrees, a completed focus, or
 * a failed capture.
 */
package com.quanonix.functiontest.testcase.camtest;

public interface TakePicCallback {
    public void onTakePic(final byte[] byteArray, final int secondCamRotation);
    public void onFocus();
    public void onTakePicFail();
}
