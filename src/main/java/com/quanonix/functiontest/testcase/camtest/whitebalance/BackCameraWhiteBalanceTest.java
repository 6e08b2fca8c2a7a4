package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Back camera white balance check. The base class supplies the preview, the mode button and the
 * pass and fail buttons.
 */
public class BackCameraWhiteBalanceTest extends BaseCameraWhiteBalanceTest {

    private final String TAG = this.getClass().getSimpleName();

    public BackCameraWhiteBalanceTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_BALANCE_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_white_balance;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camarappal_c;
    }

    @Override
    public boolean checkSupported() {
        // This feature names the back-facing camera, so a device with only a front camera reports
        // false.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
