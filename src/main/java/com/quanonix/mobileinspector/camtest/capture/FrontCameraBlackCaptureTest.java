/*
 * Defines a front-camera capture test for the black case on top of BaseCameraCaptureTest. It
 * supplies the enum, name, icon, description and the black confirm and instruction string IDs. The
 * base class does capture, mirrored decoding and the result buttons.
 */
package com.quanonix.mobileinspector.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class FrontCameraBlackCaptureTest extends BaseCameraCaptureTest {

    private final String TAG = this.getClass().getSimpleName();

    public FrontCameraBlackCaptureTest(Context c) {
        super(c);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        // As a front enum, this makes the base class flip the photo vertically and add 180 degrees
        // to the orientation, so 90 becomes 270. The confirm button stays white.
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_CAPTURE_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        // Support requires the front-facing camera feature rather than FEATURE_CAMERA.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        // This replaces the -1 defaults that showPreviewView and showImage read.
        mConfirmID = R.string.camera_black_photo_comfirm;
        mInstructionID = R.string.camera_black_photo_act1;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_f;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_black2;
    }

}
