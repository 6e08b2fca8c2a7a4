/*
 * Runs a flash check that the operator judges by eye. showCameraUI shrinks the preview surface and
 * shows two confirm buttons. initCamera asks the shared handler to open the camera for this test's
 * enum, and switches the light on from the surface-created callback. The operator's yes or no goes
 * straight to setTestResult, so the result rests only on what the operator saw.
 */
package com.quanonix.functiontest.testcase.camtest.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class FlashTest extends BaseCameraTest {
    private final String TAG = this.getClass().getSimpleName();

    public FlashTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Returns false on devices that declare no flash.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FLASH_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.flash_result;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_flash_c;
    }

    @Override
    public String getDescription() {
        return getString(R.string.flash_step1);
    }

    @Override
    protected void showCameraUI() {
        // A 1 by 1 size keeps the surface in the layout, so onSurfaceCreated below still runs and
        // turns the light on while no visible preview is shown.
        ViewGroup.LayoutParams params = mSurfaceV.getLayoutParams();
        params.height = 1;
        params.width = 1;
        mSurfaceV.setLayoutParams(params);
        // The buttons are shown here, not in onTestStart as the preview tests do.
        setConfirmLayout();
    }

    @Override
    protected void initCamera() {
        // Unlike the preview tests this class never keeps the Camera object; the light goes on
        // once the surface exists, and the handler turns it off when the surface goes.
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {

            @Override
            public void onSurfaceDestroyed() {

            }

            @Override
            public void onSurfaceCreated(Camera cam) {
                mHandler.turnonLight(mSurfaceV);
            }
        });
    }

    private void setConfirmLayout() {
        twoButtonLayout.setVisibility(View.VISIBLE);
        // The first listener passes the test and the second fails it; neither does any other
        // cleanup before reporting.
        setConfirmLayout(getString(R.string.flash_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }
}
