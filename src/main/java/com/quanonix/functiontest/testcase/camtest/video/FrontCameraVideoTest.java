/*
 * Front-camera variant of the video test. It reports FRONT_CAMERA_VIDEO_TEST, so the base class
 * uses camera id 1 when more than one camera exists. It records for five seconds and shows no
 * retry button.
 */
package com.quanonix.functiontest.testcase.camtest.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FrontCameraVideoTest extends BaseCameraVideoTest
{
    private final String TAG = getClass().getSimpleName();

    public FrontCameraVideoTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_VIDEO_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.front_camera_video;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_record_f;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_video_act1);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate so the confirm buttons have a prompt string.
        mConfirmID = R.string.camera_video_confirm;
    }

    @Override
    protected int getRecordTime() {
        return 5;
    }
}
