/*
 * Back-camera video test. It is supported only when the device reports a camera. The countdown,
 * recording and playback flow all come from BaseCameraVideoTest, which starts the camera for this
 * class's test case enum.
 */
package com.quanonix.mobileinspector.camtest.video;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class BackCameraVideoTest extends BaseCameraVideoTest {
    private final String TAG = this.getClass().getSimpleName();

    public BackCameraVideoTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_VIDEO_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_video_act1);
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
        // Picks the prompt shown beside the playback. The base reads mConfirmID in confirmView,
        // once recording has finished.
        mConfirmID = R.string.camera_video_confirm;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_record_b;
    }

    @Override
    public int getNameId() {
        return R.string.back_camera_video;
    }

}
