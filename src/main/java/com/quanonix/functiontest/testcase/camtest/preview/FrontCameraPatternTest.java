/*
 * Sets up the shared preview test for the front camera with the pattern prompt. checkSupported
 * requires the front-camera feature, so devices without one skip it. onCreate chooses the pattern
 * confirm string, and BaseCameraPreviewTest draws it in its default white text.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraPatternTest extends BaseCameraPreviewTest {

    private final String TAG = this.getClass().getSimpleName();

    public FrontCameraPatternTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_pattern1;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_camerafront;
    }

    @Override
    public String getDescription() {
        return getString(R.string.front_cam_pattern_test_step1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        // onTestStart in the base class reads this ID for the prompt text, so it must be assigned
        // before the test starts.
        mConfirmID = R.string.cam_confirm_pattern;
    }
}
