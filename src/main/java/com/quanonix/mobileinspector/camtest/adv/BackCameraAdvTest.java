/*
 * Sets up the shared advanced camera test for the back camera. It supplies its own test case,
 * description text, icon and name, and queues three items: zoom, touch focus and flash. The base
 * class tests these items in that order.
 */
package com.quanonix.mobileinspector.camtest.adv;

import android.content.Context;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.LinkedList;

public class BackCameraAdvTest extends BaseCameraAdvTest {
    private final String TAG = this.getClass().getSimpleName();

    public BackCameraAdvTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BACK_CAMERA_ADV_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_picture_act1);
    }

    @Override
    public void onCreate() {
        // The queue is rebuilt on each create. The base class removes items from the head with
        // pollFirst, so the user sees them in exactly this order.
        items = new LinkedList<>();
        items.add(eAdvCamItems.BACK_CAMERA_ZOOM_TEST);
        items.add(eAdvCamItems.BACK_CAMERA_TOUCH_TEST);
        items.add(eAdvCamItems.BACK_CAMERA_FLASH_TEST);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_camera_picture_adv_b;
    }

    @Override
    public int getNameId() {
        return R.string.b_camera_adv;
    }
}
