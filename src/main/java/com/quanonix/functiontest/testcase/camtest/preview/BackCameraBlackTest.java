/*
 * Sets up the shared preview test for the back camera with the black prompt. The enum, name, icon
 * and description identify the case. checkSupported requires the general camera feature. onCreate
 * picks the black confirm string, which BaseCameraPreviewTest.onTestStart shows in white text
 * because this enum is not one of the two white tests.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraBlackTest extends BaseCameraPreviewTest {

    private final String TAG = this.getClass().getSimpleName();

    public BackCameraBlackTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_BLACK_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_black1;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camarappal_c;
    }

    @Override
    public String getDescription() {
        return getString(R.string.back_cam_black_test_step1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate() {
        // The base class's onTestStart reads this ID for its prompt, so it must be set before that
        // runs.
        mConfirmID = R.string.cam_confirm_black;
    }
}
