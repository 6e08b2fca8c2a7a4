/*
 * Front-camera black preview test. It is supported only when the device reports a front camera.
 * All display and answer handling comes from BaseCameraPreviewTest, which this class supplies with
 * its test enum, description text and the prompt chosen in onCreate.
 */
package com.quanonix.mobileinspector.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class FrontCameraBlackTest extends BaseCameraPreviewTest {
    private final String TAG = this.getClass().getSimpleName();

    public FrontCameraBlackTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_BLACK_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.front_cam_black_test_step1);
    }

    @Override
    public boolean checkSupported() {
        PackageManager pm = mContext.getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        // Selects the black-screen prompt. BaseCameraPreviewTest reads mConfirmID in onTestStart,
        // so it has to be set before the test starts.
        mConfirmID = R.string.cam_confirm_black;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_camerafront;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_black1;
    }

}
