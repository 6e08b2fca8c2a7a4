/*
 * Describes the back-camera advanced camera test by supplying its test enum, name, icon and
 * description resources. It reports the test as supported when the device declares a rear camera.
 * On creation it fills the inherited items list with the zoom, touch and flash checks, in that
 * order.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.LinkedList;

/**
 * Clase para la Cam. Advanced Test
 */

public class BackCameraAdvTest extends BaseCameraAdvTest {
    private final String TAG = getClass().getSimpleName();

    public BackCameraAdvTest(Context c) {
        super(c);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_ADV_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.b_camera_adv;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_adv_b;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        // FEATURE_CAMERA means a camera facing away from the screen, so front-only devices report
        // this test as unsupported.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void onCreate() {
        // A new list is built on each call, so calling onCreate again replaces the items instead
        // of adding duplicates.
        items = new LinkedList<>();

        items.add(eAdvCamItems.BACK_CAMERA_ZOOM_TEST);
        items.add(eAdvCamItems.BACK_CAMERA_TOUCH_TEST);
        items.add(eAdvCamItems.BACK_CAMERA_FLASH_TEST);
    }
}
