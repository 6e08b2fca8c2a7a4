/*
 * Binds the shared capture flow of BaseCameraCaptureTest to BACK_CAMERA_BLACK_CAPTURE_TEST. From
 * that value the base uses camera id 0, rotates the photo without mirroring and passes white to
 * setConfirmLayout. The test counts as supported whenever the device reports FEATURE_CAMERA.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraBlackCaptureTest extends BaseCameraCaptureTest {

    public BackCameraBlackCaptureTest(Context context) {
        super(context);
    }

    //implement by sub class
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_BLACK_CAPTURE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_black2;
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
        // The base shows the instruction id over the live preview and the confirm id above the
        // pass, fail and retake buttons, so both must be set here.
        mConfirmID = R.string.camera_black_photo_comfirm;
        mInstructionID = R.string.camera_black_photo_act1;
    }

}
