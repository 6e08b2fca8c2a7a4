/*
 * Shared flow for the camera preview tests. The camera is started for the subclass's test case and
 * its live preview is left as laid out. When the test starts, a yes/no prompt built from the
 * subclass's mConfirmID is shown, and either answer hides the camera layout and records the
 * result.
 */
package com.quanonix.mobileinspector.camtest.preview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.quanonix.mobileinspector.camtest.BaseCameraTest;
import com.quanonix.mobileinspector.camtest.initCameraCallback;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public abstract class BaseCameraPreviewTest extends BaseCameraTest {
    private final static String TAG = "BaseCameraPreviewTest";

    public BaseCameraPreviewTest(Context context) {
        super(context);
    }

    /**
     * Empty: the preview surface keeps its layout, unlike the flash test, which shrinks it.
     */
    @Override
    protected void showCameraUI() {
    }

    @Override
    protected void initCamera() {
        // No extra step runs once the surface exists; the live preview is what the user judges.
        mHandler.initCamera(getEnum(), mSurfaceV, new initCameraCallback() {
            @Override
            public void onSurfaceCreated() {

            }
        });
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();

        twoButtonLayout.setVisibility(View.VISIBLE);

        // Dark text over the white preview, light text otherwise
        int textColor;
        // For example, BACK_CAMERA_WHITE_TEST gets black text, while FRONT_CAMERA_BLACK_TEST or
        // either pattern test gets white.
        if (getEnum() == TestCaseManager.TEST_CASE.FRONT_CAMERA_WHITE_TEST || getEnum() == TestCaseManager.TEST_CASE.BACK_CAMERA_WHITE_TEST) {
            textColor = Color.BLACK;
        } else {
            textColor = Color.WHITE;
        }

        setConfirmLayout(getString(mConfirmID), textColor, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both answers hide the camera layout before recording the result, so the preview
                // goes away as soon as the user answers.
                mCameraLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mCameraLayout.setVisibility(View.GONE);
                setTestResult(false);
            }
        });
    }


}
