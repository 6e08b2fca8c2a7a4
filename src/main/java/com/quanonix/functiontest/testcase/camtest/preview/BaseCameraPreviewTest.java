/*
 * Holds the flow shared by the six preview tests. initCamera opens the camera for the subclass's
 * enum on mSurfaceV, and keeps the Camera that comes back in the inherited camera field until the
 * surface is destroyed. onTestStart shows a two-button prompt built from the mConfirmID that each
 * subclass sets in onCreate. Either button hides the camera layout and records pass or fail.
 */
package com.quanonix.functiontest.testcase.camtest.preview;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import com.quanonix.functiontest.testcase.camtest.BaseCameraTest;
import com.quanonix.functiontest.testcase.camtest.initCameraCallback;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public abstract class BaseCameraPreviewTest extends BaseCameraTest {
    private static final String TAG = BaseCameraPreviewTest.class.getSimpleName();

    public BaseCameraPreviewTest(Context context) {
        super(context);
    }

    @Override
    protected void showCameraUI() {
    }

    @Override
    protected void initCamera() {
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {

            @Override
            public void onSurfaceDestroyed() {
                // Clearing the field here means later code sees null rather than a camera whose
                // surface is gone.
                camera = null;
            }

            @Override
            public void onSurfaceCreated(Camera cam) {
                camera = cam;
            }
        });
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        twoButtonLayout.setVisibility(View.VISIBLE);
        // White is the default. Only the two white tests switch to black: BACK_CAMERA_WHITE_TEST
        // gets Color.BLACK, while FRONT_CAMERA_PATTERN_TEST keeps Color.WHITE.
        int textColor = Color.WHITE;
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_TEST
                || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_TEST) {
            textColor = Color.BLACK;
        }
        setConfirmLayout(getString(mConfirmID),
                textColor,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both answers hide the camera layout before reporting, so the preview
                        // leaves the screen whichever button is pressed.
                        mCameraLayout.setVisibility(View.GONE);
                        setTestResult(true);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCameraLayout.setVisibility(View.GONE);
                        setTestResult(false);
                    }
                });
    }
}
