/*
 * Binds the shared capture flow of BaseCameraCaptureTest to BACK_CAMERA_WHITE_CAPTURE_TEST. From
 * that value the base uses camera id 0 and unmirrored rotation. This is one of the two cases for
 * which showImageView passes black instead of white to setConfirmLayout. The test is supported
 * whenever FEATURE_CAMERA is present.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraWhiteCaptureTest extends BaseCameraCaptureTest {
    private final String TAG = getClass().getSimpleName();

    public BackCameraWhiteCaptureTest(Context context) {
        super(context);
    }



    //implement by sub class
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_CAPTURE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_white2;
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
        // The base reads these ids when it builds the preview and confirm screens.
        mConfirmID = R.string.camera_white_photo_comfirm;
        mInstructionID = R.string.camera_white_photo_act1;
    }
}
