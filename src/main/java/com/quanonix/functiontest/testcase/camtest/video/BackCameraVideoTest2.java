/*
 * Configures a second back-camera video case on BaseCameraVideoTest. It shares its description and
 * confirm string with BackCameraVideoTest, but has its own enum, name and icon, and a record time
 * of 4 instead of 5. checkSupported needs the general camera feature.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BackCameraVideoTest2 extends BaseCameraVideoTest {

    private final String TAG = this.getClass().getSimpleName();

    public BackCameraVideoTest2(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST2;
    }

    @Override
    public int getNameId() {
        return R.string.back_video_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_back_video_test;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_video_act1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate() {
        // Calling the parent before setting mConfirmID means this value is the one left in place
        // after setup.
        super.onCreate();
        mConfirmID = R.string.camera_video_confirm;
    }

    @Override
    protected int getRecordTime() {
        // This is the only setting besides the enum, name and icon that sets this case apart from
        // BackCameraVideoTest, which returns 5.
        return 4;
    }

}
