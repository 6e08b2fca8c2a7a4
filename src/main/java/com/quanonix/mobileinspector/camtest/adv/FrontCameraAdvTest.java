/*
 * Sets up the shared advanced camera test for the front camera. It supplies its own test case,
 * icon and name and queues only zoom and touch focus, with no flash item.
 */
package com.quanonix.mobileinspector.camtest.adv;

import android.content.Context;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.LinkedList;

public class FrontCameraAdvTest extends BaseCameraAdvTest {

    private final String TAG = this.getClass().getSimpleName();

    public FrontCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FRONT_CAMERA_ADV_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public void onCreate() {
        // Because getEnum returns the front test case, the base class flips captured pictures
        // vertically and applies the front rotation mapping to these items.
        items = new LinkedList<>();
        items.add(eAdvCamItems.FRONT_CAMERA_ZOOM_TEST);
        items.add(eAdvCamItems.FRONT_CAMERA_TOUCH_TEST);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_adv_f;
    }

    @Override
    public int getNameId() {
        return R.string.f_camera_adv;
    }

}
