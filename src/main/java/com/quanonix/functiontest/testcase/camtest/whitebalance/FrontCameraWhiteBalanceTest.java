/*
 * Front camera counterpart of BackCameraWhiteBalanceTest, differing only in the enum, name, icon
 * and the system feature it requires; all test behaviour is inherited.
 */
package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Front camera white balance check. The base class supplies the preview, the mode button and the
 * pass and fail buttons.
 */
public class FrontCameraWhiteBalanceTest extends BaseCameraWhiteBalanceTest {

    private final String TAG = this.getClass().getSimpleName();

    public FrontCameraWhiteBalanceTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_BALANCE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_white_balance;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_camerafront;
    }

    @Override
    public boolean checkSupported() {
        // Checks FEATURE_CAMERA_FRONT instead of the back test's FEATURE_CAMERA, so a device
        // without a front camera reports this check as unsupported.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }
}
