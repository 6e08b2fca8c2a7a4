package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Second front camera video test. It differs from FrontCameraVideoTest only in enum, name, icon
 * and record time.
 */
public class FrontCameraVideoTest2 extends BaseCameraVideoTest
{
    private final String TAG = getClass().getSimpleName();

    public FrontCameraVideoTest2(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        // The *_TEST2 front variant selects camera 1 and shows the retry button.
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST2;
    }

    @Override
    public int getNameId() {
        return R.string.front_video_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_front_video_test;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_video_act1);
    }

    @Override
    public boolean checkSupported() {
        // The test applies only when the device reports a front camera.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the confirm view, which reads it for its text.
        mConfirmID = R.string.camera_video_confirm;
    }

    @Override
    protected int getRecordTime() {
        // Four seconds, where FrontCameraVideoTest uses five.
        return 4;
    }
}
