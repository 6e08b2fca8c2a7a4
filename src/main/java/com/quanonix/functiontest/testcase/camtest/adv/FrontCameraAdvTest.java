/*
 * Configures the front-camera version of the advanced test, queuing the zoom item and then the
 * touch-focus item.
 */
package com.quanonix.functiontest.testcase.camtest.adv;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.util.LinkedList;

public class FrontCameraAdvTest extends BaseCameraAdvTest{
    private final String TAG = getClass().getSimpleName();
    
    public FrontCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    public TEST_CASE getEnum() {
        return TEST_CASE.FRONT_CAMERA_ADV_TEST;
    }

    @Override
    public int getNameId() {
        return R.string.f_camera_adv;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_adv_f;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public boolean checkSupported() {
        // Devices without a front camera never offer this test.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onCreate() {
        // A new queue is built on each creation because the base class empties the list with
        // pollFirst during a run. The order of the adds sets the order of the checks.
        items = new LinkedList<eAdvCamItems>();
        items.add(eAdvCamItems.FRONT_CAMERA_ZOOM_TEST);
        items.add(eAdvCamItems.FRONT_CAMERA_TOUCH_TEST);
    }

}
