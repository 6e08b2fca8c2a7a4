/*
 * Back-camera white preview test. It is supported only when the device reports a camera. All
 * display and answer handling comes from BaseCameraPreviewTest, which this class supplies with its
 * test enum, description text and the prompt chosen in onCreate.
 */
package com.quanonix.mobileinspector.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class BackCameraWhiteTest extends BaseCameraPreviewTest {
    private final String TAG = this.getClass().getSimpleName();

    public BackCameraWhiteTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.back_cam_white_test_step1);
    }

    @Override
    public boolean checkSupported() {
        PackageManager pm = mContext.getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        // Selects the white-screen prompt, read in onTestStart. The BACK_CAMERA_WHITE_TEST enum
        // also makes the base draw it in black text.
        mConfirmID = R.string.cam_confirm_white;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camarappal_c;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_white1;
    }

}
