/*
 * Binds the shared capture flow of BaseCameraCaptureTest to BACK_CAMERA_PATTERN_CAPTURE_TEST. From
 * that value the base picks camera id 0, turns the photo by the display orientation without any
 * flip, and passes white to setConfirmLayout. The test is supported whenever the device reports
 * FEATURE_CAMERA.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraPatternCaptureTest extends BaseCameraCaptureTest {
    private final String TAG = getClass().getSimpleName();

    public BackCameraPatternCaptureTest(Context context) {
        super(context);
    }



    //implement by sub class
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_PATTERN_CAPTURE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_pattern2;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_b;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate() {
        // These replace the -1 defaults that the base would otherwise hand to setText and
        // getString.
        mConfirmID = R.string.camera_pattern_photo_comfirm;
        mInstructionID = R.string.camera_pattern_photo_act1;
    }
}
