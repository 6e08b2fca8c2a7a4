/*
 * Passes once the accelerometer, gyroscope and magnetometer have each been exercised during one
 * run; after the time limit it offers only a skip button that reports a fail. onTestStart
 * registers all three sensors through initSensor and clears the per-run state. onSensorChanged
 * routes each event by its sensor to a handler, which enables that sensor's status view when its
 * goal is met. The goals are: gravity-free acceleration spread above 20 on every axis, gyroscope
 * speed of at least 10 on each axis at some moment, and compass azimuth visiting all 18 20-degree
 * sectors. checkFinish reads the enabled state of all three views and, when all are on, vibrates,
 * plays the notification sound and reports a pass.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Motion Sensor Test
 */
public class MotionSensorsTest extends BaseTestCase implements SensorEventListener {
	
	private static final String TAG = MotionSensorsTest.class.getSimpleName() ;
	private static final int MSG_UPDATE_TIMER = 1 ;
	
	private final long TEST_TIMEOUT = 30 ;
	/**
	 * Required spread between the highest and lowest gravity-free reading on each axis; X ranging
	 * from -9 to +12 gives 21, which passes.
	 */
	private final float ACC_THRESHOLD = 20.0f ;
	/**
	 * Each axis must reach 10 at some time, not at the same time. gX, gY and gZ are cleared at
	 * each start.
	 */
	private final float GYRO_THRESHOLD = 10.0f ;
	
	private Sensor magnetSensor ;
	private Sensor gyroSensor, accSensor ;
	private SensorManager mSensorManager ;
	private boolean gX, gY, gZ ;
	/**
	 * Low-pass estimate of gravity, built up in handleAccelerometerSensor and also used as the
	 * accelerometer input to the rotation matrix.
	 */
	private float[] gravity = new float[3];
	
	private View accStatus ;
	private View gyroStatus ;
	private View magnStatus ;
	
	/**
	 * Running max and min per axis, keyed by the ACC_ constants and reset to 0 at each start.
	 */
	private SparseArray<Float> acc ;
	
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	
	/**
	 * One flag per 20-degree azimuth sector; the compass goal is met when all 18 are set.
	 */
	private boolean[] mRotateArea = new boolean[18] ;

	/**
	 * Rotation-matrix work waits until both the accelerometer and the magnetometer have reported
	 * at least once.
	 */
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet  = false;
	
	private static final int ACC_MAX_X = 0 ;
	private static final int ACC_MIN_X = 1 ;
	private static final int ACC_MAX_Y = 2 ;
	private static final int ACC_MIN_Y = 3 ;
	private static final int ACC_MAX_Z = 4 ;
	private static final int ACC_MIN_Z = 5 ;
	private LinearLayout layoutConfirm ;
	
	public MotionSensorsTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		// All three sensor features are required, since each one has its own pass goal.
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
				 mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
				 mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS) ;
	}

	@Override
	public int getNameId() {
		return R.string.motion_sensor_test ;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_motiontest ;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.MOTION_SENSOR_TEST ;
	}

	@Override
	public String getDescription() {
		return getString(R.string.motion_sensor_test_step1) ;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_sensortest_motion ;
	}

	@Override
	public void onCreate() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE) ;
		gyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ;
		accSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ;
		magnetSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) ;
	}

	@Override
	protected void onTestStart() {
		
		initSensor() ;
		
		layoutConfirm = (LinearLayout) findViewById(R.id.id_figure8_confirm) ;
		
		setTimeout(TEST_TIMEOUT) ;
	}
	
	@Override
	protected void onTestStop() {
		super.onTestStop();
		
		removeMessage(MSG_UPDATE_TIMER) ;
		if (mSensorManager != null){
			try {
				mSensorManager.unregisterListener(this, accSensor) ;
				mSensorManager.unregisterListener(this, gyroSensor) ;
				mSensorManager.unregisterListener(this, magnetSensor) ;
			} catch(IllegalArgumentException e) {
				Logger.e(TAG, "onTestStop error, " + e.toString());
			}
		}
	 }

	@Override
	protected void onTestTimeout() {
		// Does not call super.onTestTimeout. It shows the confirm layout, whose skip button
		// reports a fail, and does not unregister any listener.
		layoutConfirm.setVisibility(View.VISIBLE) ;
		Button skip = (Button) findViewById(R.id.btn_skip) ;
		skip.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setTestResult(false) ;
			}
		});
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if (event.sensor == accSensor) {
			
			// This raw copy is then overwritten with gravity-free values in
			// handleAccelerometerSensor.
			System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
			mLastAccelerometerSet = true;
			
			handleAccelerometerSensor(event) ;
		} else if (event.sensor == gyroSensor) {
			
			handleGyroSensor(event) ;
		} else if (event.sensor == magnetSensor) {
			
			System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
			
			handleMagnSensor() ;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	private void initSensor() {
		
		mSensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_UI) ;
		mSensorManager.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_UI) ;
		mSensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_UI) ;
		
		accStatus = findViewById(R.id.view_a_status) ;								
		gyroStatus = findViewById(R.id.view_g_status) ;							
		magnStatus = findViewById(R.id.view_m_status) ;							
		
		accStatus.setEnabled(false);
		gyroStatus.setEnabled(false);
		magnStatus.setEnabled(false);
		
		// Max and min both start at 0, so the spread measured on each axis always includes zero.
		acc = new SparseArray<>() ;
		acc.put(ACC_MAX_X, 0.0f) ;
		acc.put(ACC_MIN_X, 0.0f) ;
		acc.put(ACC_MAX_Y, 0.0f) ;
		acc.put(ACC_MIN_Y, 0.0f) ;
		acc.put(ACC_MAX_Z, 0.0f) ;
		acc.put(ACC_MIN_Z, 0.0f) ;
		
		// A rerun must turn every axis and visit every sector again.
		gX = gY = gZ = false ;
		mRotateArea = new boolean[18] ;
	}
	
	
	private void handleAccelerometerSensor(SensorEvent event) {
		// Each new gravity value keeps 80% of the old estimate and adds 20% of the new reading; an
		// estimate of 9.0 and a reading of 10.0 give 9.2.
		final float alpha = 0.8f;
		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		// Remove the gravity contribution with the high-pass filter.
		mLastAccelerometer[0] = event.values[0] - gravity[0];
		mLastAccelerometer[1] = event.values[1] - gravity[1];
		mLastAccelerometer[2] = event.values[2] - gravity[2];
		
		// A value at or above the max updates only the max; the min is checked only otherwise.
		if (mLastAccelerometer[0] >= acc.get(ACC_MAX_X)) {
			acc.put(ACC_MAX_X, mLastAccelerometer[0]) ;
		} else if (mLastAccelerometer[0] < acc.get(ACC_MIN_X)) {
			acc.put(ACC_MIN_X, mLastAccelerometer[0]) ;
		}
		
		if (mLastAccelerometer[1] >= acc.get(ACC_MAX_Y)) {
			acc.put(ACC_MAX_Y, mLastAccelerometer[1]) ;
		} else if (mLastAccelerometer[1] < acc.get(ACC_MIN_Y)) {
			acc.put(ACC_MIN_Y, mLastAccelerometer[1]) ;
		}
		
		if (mLastAccelerometer[2] >= acc.get(ACC_MAX_Z)) {
			acc.put(ACC_MAX_Z, mLastAccelerometer[2]) ;
		} else if (mLastAccelerometer[2] < acc.get(ACC_MIN_Z)) {
			acc.put(ACC_MIN_Z, mLastAccelerometer[2]) ;
		}
		
		// All three axes must exceed the threshold together before the indicator turns on.
		if (acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X) > ACC_THRESHOLD &&
			acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y) > ACC_THRESHOLD &&
			acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z) > ACC_THRESHOLD) {
			
			accStatus.setEnabled(true) ;
			checkFinish() ;
		}
	}
	
	private void handleGyroSensor(SensorEvent event) {
		
		// Flags stay set once set, so each axis may pass on a different event.
		if (Math.abs(event.values[0]) >= GYRO_THRESHOLD) {
			gX = true ;
		}
		
		if (Math.abs(event.values[1]) >= GYRO_THRESHOLD) {
			gY = true ;
		}
		
		if (Math.abs(event.values[2]) >= GYRO_THRESHOLD) {
			gZ = true ;
		}
		
		if (gX && gY && gZ) {
			gyroStatus.setEnabled(true);
			checkFinish() ;
		}
	}
	
	private float[] mR = new float[9];
	private float[]  mOrientation = new float[3];
	
	private void handleMagnSensor() {
		
		if (mLastAccelerometerSet && mLastMagnetometerSet) {
			// Uses the low-pass gravity rather than the gravity-free mLastAccelerometer, because
			// the rotation matrix needs the direction of gravity.
			SensorManager.getRotationMatrix(mR, null, gravity, mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			float azimuthInRadians = mOrientation[0];
			
			// Adding 360 and taking the remainder maps the azimuth from -180..180 to 0..360. For
			// example, -0.5 rad is about -28.6 degrees, which gives 331.4, then int 331 and sector
			// 331 / 20 = 16.
			float azimuthInDegree = (float) (Math.toDegrees(azimuthInRadians) + 360.0) % 360.0f;
			
			int intDegree = (int) azimuthInDegree ;
			
			// one of 18 sectors, 20 degrees each
			int area = intDegree / 20 ;
			mRotateArea[area] = true ;
			
		}
		
		// Returns until every sector has been visited.
		for (boolean rotate : mRotateArea) {
			if (!rotate) 
				return ;
		}
		
		if (mRotateArea.length == 18) {
			magnStatus.setEnabled(true);
			checkFinish() ;
		}
	}
	
	private void checkFinish() {
		// Passes only when all three indicators are on; calls made while any of them is still off
		// do nothing.
		if (accStatus.isEnabled() && gyroStatus.isEnabled() && magnStatus.isEnabled()) {
			vibrate() ;
        	playSound() ;
			setTestResult(true) ;
		}
	}
	
	private void playSound() {
		// Any failure to play is caught and printed, so setTestResult in checkFinish still runs.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ;
			Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification) ;
			r.play() ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}
	
	private void vibrate() {
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE) ;
		// Vibrates for 1000 ms.
		v.vibrate(1000) ;
	}
	
}
