/*
 * Abstract base for the camera test screens, built on the shared layout_camtest layout. When a
 * test starts, onTestStart binds every view from that layout, creates the camera handler, hides
 * the zoom control and runs the subclass's initCamera, then asks the subclass to show its camera
 * UI. onPause passes the pause on to the handler once one exists. Subclasses provide initCamera
 * and showCameraUI and use the protected views and handler.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;

public abstract class BaseCameraTest extends BaseTestCase {
	private static final String TAG = "BaseCameraTest";

	protected RelativeLayout mCameraLayout = null;
	protected AutoFitSurfaceView mSurfaceV = null;
	protected AutoFitSurfaceView videoView = null;
	protected TextView instructionView = null;
	protected RelativeLayout twoButtonLayout = null;
	protected RelativeLayout threeButtonLayout = null;
	protected Button takePicButton = null;
	protected ImageView imageView = null;
	protected LinearLayout actionLayout = null;
	protected LinearLayout actionLayoutLine1 = null;
	protected View recordingPoint = null;
	protected TextView tvAction, tvCountdown;
	protected Button btnRetry = null;
	protected ZoomControls btnZoom;
	protected ImageButton btnFlash;

	protected FocusSquareView viewFocusSquare;

	/**
	 * Built in initInstance through CameraHandler, whose constructor always creates a
	 * CameraHandler2.
	 */
	protected BaseCameraHandler mHandler = null;
	/**
	 * Set by the subclasses' initCameraCallback while a preview surface exists, null otherwise.
	 */
	protected Camera camera = null;
	protected int mConfirmID = -1;

	public BaseCameraTest(Context context) {
		super(context);
	}

	@Override
	protected void onTestStart() {
		Logger.d(TAG, "onTestStart");
		// initInstance has to finish first, because showCameraUI in a subclass reads the views and
		// handler it assigns.
		initInstance();
		showCameraUI();
	}

	protected abstract void showCameraUI();

	@Override
	protected void onPause() {
		super.onPause();
		// mHandler stays null until the test starts, so a pause before then has nothing to
		// release.
		if(mHandler != null) {
			mHandler.onPause();
		}
	}

	protected abstract void initCamera();

	/**
	 * Views and mHandler are assigned before initCamera so the subclass override can use them.
	 */
	private void initInstance() {
		mCameraLayout = (RelativeLayout)findViewById(R.id.layout_camera_preview);
		mSurfaceV = (AutoFitSurfaceView) findViewById(R.id.cam_preview);
		videoView = (AutoFitSurfaceView)findViewById(R.id.cam_video);
		instructionView = (TextView)findViewById(R.id.tv_instruction);
		imageView = (ImageView) findViewById(R.id.cam_pic);
		twoButtonLayout = (RelativeLayout)findViewById(R.id.layout_2btn);
		threeButtonLayout = (RelativeLayout)findViewById(R.id.layout_3btn);
		takePicButton = (Button)findViewById(R.id.btn_take_pic);
		actionLayout = (LinearLayout)findViewById(R.id.lo_action);
		actionLayoutLine1 = (LinearLayout)findViewById(R.id.lo_action_line1);
		recordingPoint = findViewById(R.id.view_record_status);
		tvAction = (TextView)findViewById(R.id.tv_action);
		tvCountdown = (TextView)findViewById(R.id.tv_countdown);
		btnRetry = (Button)findViewById(R.id.btn_confirm_middle);
		btnZoom = (ZoomControls)findViewById(R.id.id_zoom_ctl);
		btnFlash = (ImageButton)findViewById(R.id.btn_flash);
		viewFocusSquare = (FocusSquareView)findViewById(R.id.focusView);
		// The handler is created after all views are bound and before initCamera, so a subclass's
		// initCamera can reach both.
		mHandler = new CameraHandler(mContext).getHandler();

		// Zoom stays hidden until a subclass shows it.
		btnZoom.setVisibility(View.GONE);
		// Runs last, after the zoom control is hidden, so a subclass that makes zoom visible here
		// is not overridden.
		initCamera();
	}

	/**
	 * Not final, so a subclass with more phases can return a larger count.
	 */
	public int getPhaseNumber() {
		return 1;
	}

	@Override
	public final int getTestingLayout() {
		return R.layout.layout_camtest;
	}

}
