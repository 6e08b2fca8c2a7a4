/*
 * Flash test: it is unsupported when the device reports no camera flash. Otherwise it starts the
 * camera with its preview surface shrunk to one pixel and turns the light on once that surface
 * exists, and again on resume while testing. It then asks the user whether the flash lit and
 * records yes or no as the result.
 */
package com.quanonix.mobileinspector.camtest.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.camtest.BaseCameraTest;
import com.quanonix.mobileinspector.camtest.initCameraCallback;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class FlashTest extends BaseCameraTest {
    private final String TAG = this.getClass().getSimpleName();

    public FlashTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        PackageManager pm = mContext.getPackageManager();

        // The result is exactly whether the device reports the camera flash system feature.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            return false;
        }

        return true;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FLASH_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.flash_step1);
    }

    @Override
    protected void showCameraUI() {
        // Keeps the preview surface in the layout but cuts it to 1 by 1 pixel. turnonLight is
        // reached from the surface-created callback in initCamera and is passed this same surface.
        ViewGroup.LayoutParams params = mSurfaceV.getLayoutParams();
        params.height = 1;
        params.width = 1;
        mSurfaceV.setLayoutParams(params);
        setConfirmLayout();
    }

    @Override
    protected void initCamera() {
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated() {
                // The light goes on only after the camera's surface exists, not as soon as
                // initCamera is called.
                turnonLight();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Lights the flash again after resume, but only while the test state is TESTING, so a
        // finished test does not relight it.
        if (getTestState() == BaseTestCase.TEST_STATE.TESTING)
            turnonLight();
    }

    private void turnonLight() {
        mHandler.turnonLight(mSurfaceV);
    }

    private void setConfirmLayout() {
        twoButtonLayout.setVisibility(View.VISIBLE);
        // Yes passes the test and no fails it.
        setConfirmLayout(getString(R.string.flash_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setTestResult(false);
            }
        });
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_flash_c;
    }

    @Override
    public int getNameId() {
        return R.string.flash_result;
    }

}
