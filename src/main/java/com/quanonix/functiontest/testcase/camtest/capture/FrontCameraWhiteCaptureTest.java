/*
 * Binds the shared capture flow of BaseCameraCaptureTest to FRONT_CAMERA_WHITE_CAPTURE_TEST. The
 * base then opens camera id 1 unless the device has at most one camera, and flips and remaps the
 * photo rotation as for the other front cases. This is one of the two cases for which
 * setConfirmLayout gets black. Support depends on FEATURE_CAMERA_FRONT.
 */
package com.quanonix.functiontest.testcase.camtest.capture;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraWhiteCaptureTest extends BaseCameraCaptureTest {
    private final String TAG = getClass().getSimpleName();

    public FrontCameraWhiteCaptureTest(Context context) {
        super(context);
    }




    //implement by sub class
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_CAPTURE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_white2;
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
        // The base shows the instruction id over the preview and the confirm id with the result
        // buttons.
        mConfirmID = R.string.camera_white_photo_comfirm;
        mInstructionID = R.string.camera_white_photo_act1;
    }
}
