package com.quanonix.functiontest.testcase.camtest.whitebalance;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.camtest.preview.BaseCameraPreviewTest;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.List;

/**
 * White balance check: the live preview with a button that steps through the camera's white
 * balance modes; the operator answers whether the colours changed with each one. The preview,
 * the camera and the Yes/No answer come from BaseCameraPreviewTest; subclasses give the enum.
 */
abstract class BaseCameraWhiteBalanceTest extends BaseCameraPreviewTest {
    private static final String TAG = BaseCameraWhiteBalanceTest.class.getSimpleName();

    BaseCameraWhiteBalanceTest(Context context) {
        super(context);
    }

    @Override
    public String getDescription() {
        return getString(R.string.camera_white_balance_act1);
    }

    @Override
    public void onCreate() {
        // Prompt text that BaseCameraPreviewTest.onTestStart shows.
        mConfirmID = R.string.cam_confirm_white_balance;
    }

    @Override
    protected void onTestStart() {
        super.onTestStart();
        instructionView.setVisibility(View.VISIBLE);
        instructionView.setText(R.string.camera_white_balance_act1);
        takePicButton.setVisibility(View.VISIBLE);
        takePicButton.setText(R.string.white_balance_next);
        takePicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextWhiteBalance();
            }
        });
    }

    /**
     * Sets the mode after the current one in the camera's list, wrapping to the first; a current
     * mode missing from the list also gives the first. A camera with fewer than two modes can't
     * show a change, so the check ends as not supported. Before the preview has a camera a press
     * does nothing.
     */
    private void nextWhiteBalance() {
        if (camera == null) {
            return;
        }
        Camera.Parameters p = camera.getParameters();
        List<String> modes = p.getSupportedWhiteBalance();
        if (modes == null || modes.size() < 2) {
            Logger.d(TAG, "white balance modes: " + modes);
            setTestNotSupport();
            return;
        }
        String mode = modes.get((modes.indexOf(p.getWhiteBalance()) + 1) % modes.size());
        Logger.d(TAG, "setWhiteBalance " + mode);
        p.setWhiteBalance(mode);
        camera.setParameters(p);
        instructionView.setText(getString(R.string.white_balance_mode, mode));
    }
}
