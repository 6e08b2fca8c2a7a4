/*
 * Defines a back-camera capture test on top of BaseCameraCaptureTest. It supplies the test-case
 * enum, name, icon and description, and sets the confirm and instruction string IDs in onCreate.
 * The base class handles capture, decoding and the pass, fail and retake choice.
 */
package com.quanonix.mobileinspector.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class BackCameraBlackCaptureTest extends BaseCameraCaptureTest {

    private final String TAG = this.getClass().getSimpleName();

    public BackCameraBlackCaptureTest(Context c) {
        super(c);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        // This enum is neither a white nor a front case, so the base class shows a white confirm
        // button and rotates the photo by the reported orientation without mirroring it.
        return TestCaseManager.TEST_CASE.BACK_CAMERA_BLACK_CAPTURE_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        // FEATURE_CAMERA is the back-facing camera feature; the front tests check
        // FEATURE_CAMERA_FRONT instead.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate() {
        // The base class reads these IDs in showPreviewView and showImage, and they stay -1 until
        // this runs.
        mConfirmID = R.string.camera_black_photo_comfirm;
        mInstructionID = R.string.camera_black_photo_act1;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_b;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_black2;
    }

}
