/*
 * Binds the shared capture flow of BaseCameraCaptureTest to FRONT_CAMERA_PATTERN_CAPTURE_TEST.
 * With that value the base opens camera id 1 unless the device has at most one camera, mirrors the
 * photo vertically before rotating it, remaps the angle by 180 degrees and uses white in
 * setConfirmLayout. FEATURE_CAMERA_FRONT decides support.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraPatternCaptureTest extends BaseCameraCaptureTest {

    private final String TAG = getClass().getSimpleName();

    public FrontCameraPatternCaptureTest(Context context) {
        super(context);
    }



    //implement by sub class
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_pattern2;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_f;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        // These replace the -1 defaults read by showPreviewView and showImageView.
        mConfirmID = R.string.camera_pattern_photo_comfirm;
        mInstructionID = R.string.camera_pattern_photo_act1;
    }
}
