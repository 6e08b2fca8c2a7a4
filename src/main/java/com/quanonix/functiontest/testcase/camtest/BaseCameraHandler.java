/*
 * Declares the abstract contract a camera back-end fulfils for the function tests: setup, preview
 * capture, touch focus, stills, video recording, flash, zoom and advanced tests. CameraHandler
 * builds a CameraHandler2 and returns it typed as this class, so callers reach the camera only
 * through these methods.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.quanonix.functiontest.testcase.camtest.adv.BaseCameraAdvTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Declared abstract, so subclasses must also supply the SurfaceHolder callbacks for the preview
 * surface.
 */
public abstract class BaseCameraHandler implements SurfaceHolder.Callback {

	protected Context mContext = null;

	/**
	 * Returns void, so setup completion is reported only through the callback.
	 */
	public abstract void initCamera(TestCaseManager.TEST_CASE testType, AutoFitSurfaceView mTextureView, initCameraCallback _cb);

	public abstract void startCapture(TestCaseManager.TEST_CASE testType, AutoFitSurfaceView mTextureView);

	public abstract void touchFocus(MotionEvent event);

	/**
	 * Video
	 * @param cb
     */
	public abstract void startRecord(RecordingCallback cb);
	public abstract void onPauseRecording();
	public abstract void onResumeRecording();

	public abstract void onPause();
	public abstract void onResume();

	public abstract void takePicture(TakePicCallback tCallback);
	public abstract boolean supportFlash();
	public abstract boolean supportFocus();
	/**
	 * Flash
	 */
	public abstract void flashOn();
	public abstract void flashOff();
	public abstract void zoomIn();
	public abstract void zoomOut();
	public abstract boolean supportZoom();

	/**
	 * Advance Camera Test
	 * @param testType
	 * @param advItem
	 * @param mTextureView
     */
	public abstract void startAdvTest(TestCaseManager.TEST_CASE testType, BaseCameraAdvTest.eAdvCamItems advItem, AutoFitSurfaceView mTextureView);
	public abstract void turnonLight(AutoFitSurfaceView mTextureView);
}
