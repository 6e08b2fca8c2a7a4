/*
 * Checks the vibration motor by comparing accelerometer readings taken while the device is still
 * with readings taken while it vibrates. initState registers the listener at the fastest rate and
 * starts a three-second countdown, which doUpdateUI drives through MSG_UPDATE_TIMER messages;
 * samples from the countdown set the baseline variance and average. startVibrate then loops the
 * pattern, moves sampling to the second list and arms a timeout that fails the test. Every 200
 * vibrating samples, detectVibration passes on a clear change or fails after three quiet windows,
 * and setResult reports only the first outcome.
 */
package com.quanonix.mobileinspector.vibrationtest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VibrationTest extends BaseTestCase implements SensorEventListener {
	private final String TAG = this.getClass().getSimpleName();

	private final static int STATE_INIT = 0;
	/**
	 * mState decides which sample list onSensorChanged appends to.
	 */
	private final static int STATE_VIBRATE = 1;

	/**
	 * Stops initState from running twice between pauses; onPause clears it so the next resume
	 * restarts the countdown.
	 */
	private boolean bInit = false;

	private final int INIT_SENSOR_TIME = 3; // seconds
	/**
	 * Ratio of vibrating variance to baseline variance: baseline 0.0001 and vibrating 0.0004 give
	 * 4, which passes.
	 */
	private final float VARIANCE_THRESHOLD = 3.0f;
	/**
	 * Absolute shift in mean g-force between baseline and vibrating windows.
	 */
	private final float AVERAGE_THRESHOLD = 0.020f;
	private final int SAMPLE_POINT = 200;
	private final int FAIL_TIME = 3;

	private Vibrator mVibrator = null;
	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null;

	private RelativeLayout mLayoutCountdown = null;
	private TextView mTvCountDown = null;
	private TextView mTvTesting = null;

	private final int MSG_UPDATE_TIMER = 1;
	private final int MSG_AUTO_TIMEOUT = 2;

	/**
	 * Waits 200 ms, vibrates for 1000 ms, and repeats from index 0 until cancelled.
	 */
	long pattern[] = { 200, 1000 };

	private int mState = STATE_INIT;
	private int mCountDown;
	private boolean bAccle = false;

	/**
	 * Seconds before MSG_AUTO_TIMEOUT fails the test, set on each start.
	 */
	int timeout;
	boolean bTimer = false;
	boolean bDone = false;

	/**
	 * Magnitudes in units of g, so a device at rest reads about 1.
	 */
	private List<Float> mSamplesBefore = new ArrayList<Float>();
	private List<Float> mSamplesAfter = new ArrayList<Float>();

	private float mAvg0 = 0;
	private float mVar0 = 0;
	private int mFail = 0;

	public VibrationTest(Context context) {
		super(context);
	}

    @Override
    public boolean checkSupported() {
        // hasVibrator exists only from Honeycomb on, so older devices are assumed to have a motor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrate = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            return vibrate.hasVibrator();
        }
        return true;
    }

    @Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.VIBRATION;
	}

	@Override
	public String getDescription() {
		return getString(R.string.vibration_test_step1);
	}

	@Override
	protected void onCreate() {
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		// Without this feature no samples arrive, and startVibrate asks the user to confirm
		// instead.
		if(mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) == true) {
			bAccle = true;
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onTestStart() {
		Logger.d(TAG, "onTestStart");
		if (bProfileTest) {
			timeout = 30; // profile test
		} else {
			timeout = 15; // auto test
		}
		if( bInit == false )
			initState();
	}

	@Override
	protected void onTestStop() {
		Logger.d(TAG, "onTestStop");
		// Pending timer and timeout messages are dropped only while the test is running.
		if (getTestState() == TEST_STATE.TESTING) {
			removeMessage(MSG_UPDATE_TIMER);
			removeMessage(MSG_AUTO_TIMEOUT);
		}
		if (mVibrator != null) {
			Logger.d(TAG, "device vibration stopped");
			mVibrator.cancel();
		}
		if (mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(this);
			} catch (IllegalArgumentException e) {
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if( bInit  == false)
			initState();
	}

	@Override
	protected void onPause() {
		super.onPause();
        Logger.d(TAG, "onPause");
        // Cleanup runs only while an activity is attached; clearing bInit lets onResume start
        // over.
        if( mActivity != null ) {
        	bInit = false;
        	if (mSensorManager != null) {
        		try {
        			mSensorManager.unregisterListener(this);
        		} catch (IllegalArgumentException e) {
        		}
        	}
        	bTimer = false;
        	removeMessage(MSG_UPDATE_TIMER);
        	removeMessage(MSG_AUTO_TIMEOUT);

        	if (mVibrator != null) {
        		Logger.d(TAG, "device vibration stopped");
        		mVibrator.cancel();
        	}
        }
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
		case MSG_UPDATE_TIMER:
			// mCountDown starts at 3: the ticks show 2 and 1 a second apart, 0 computes the
			// baseline and reschedules after 100 ms, and -1 hides the countdown and starts
			// vibrating.
			mCountDown--;
			if (mCountDown > 0) {
				updateCountDownCounter();
				Message message = prepareMessage(MSG_UPDATE_TIMER);
				notifyUpdateUI(message, 1000);
			} else if (mCountDown == 0) {
				updateCountDownCounter();
				Message message = prepareMessage(MSG_UPDATE_TIMER);
				Logger.d(TAG, "gArray_0, length= " + mSamplesBefore.size());
				// getSubList reverses mSamplesBefore in place and returns a view of it.
				List<Float> list = getSubList(mSamplesBefore);
				mVar0 = getVariance(list);
				mAvg0 = getAverage(list);
				notifyUpdateUI(message, 100);
			} else {
				mLayoutCountdown.setVisibility(View.GONE);
				startVibrate();
			}
			break;
		case MSG_AUTO_TIMEOUT:
			setResult(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		x = x / SensorManager.GRAVITY_EARTH;
		y = y / SensorManager.GRAVITY_EARTH;
		z = z / SensorManager.GRAVITY_EARTH;
		// Scaling each axis by gravity first makes the magnitude come out in g.
		float gForce = (float) Math.sqrt(x * x + y * y + z * z);
		Logger.d(TAG, "Accl " + gForce + "," + event.values[0] + ","
				+ event.values[1] + "," + event.values[2]);
		if (mState == STATE_INIT) {
			mSamplesBefore.add(gForce);
		} else {
			mSamplesAfter.add(gForce);
			// A window is judged once 200 samples have gathered after vibration starts.
			if (mSamplesAfter.size() >= SAMPLE_POINT) {
				detectVibration();
			}
		}
	}

	private void updateCountDownCounter() {
		mTvCountDown.setText(String.valueOf(mCountDown));
	}

	private void detectVibration() {
		if (mState == STATE_VIBRATE) {
			List<Float> list = getSubList(mSamplesAfter);
			float var = getVariance(list);
			float avg = getAverage(list);
			// A zero baseline variance makes this Infinity for any nonzero variance, which passes,
			// or NaN, which fails the comparison.
			float vDiff = var / mVar0;
			float aDiff = Math.abs(avg - mAvg0);
			Logger.d(TAG, "detectVibration: vdiff= " + vDiff + ", adiff= " + aDiff);

			if (vDiff > VARIANCE_THRESHOLD || aDiff > AVERAGE_THRESHOLD) {
				setResult(true);
			} else {
				mFail += 1;
				if (mFail >= FAIL_TIME) {
					setResult(false);
				}
				// Clearing the list makes the next window a fresh 200 samples.
				mSamplesAfter.clear();
			}
		}

	}

	// Reverses the samples in place and returns a window from their middle,
	// or the samples without the first and last five when there are few
	private List<Float> getSubList(List<Float> list) {
		// Reversing puts the newest samples first; 300 samples give indices 125 to 175, 50 samples
		// give indices 5 to 45, and fewer than 10 come back whole.
		Collections.reverse(list);
		if( list.size() >= 100 ) {
			return list.subList(list.size()/2-25, list.size()/2+25);
		}
		if( list.size() < 10 ) {
			return list;
		}

		return list.subList(5, list.size()-5);
	}

	/**
	 * Population variance, divided by n; an empty list gives NaN.
	 */
	private float getVariance(List<Float> list) {
		float avg = 0;
		Iterator<Float> it = list.iterator();
		while (it.hasNext())
			avg += it.next();
		avg /= list.size();
		float var = 0;
		it = list.iterator();
		while (it.hasNext())
			var += Math.pow(it.next() - avg, 2);
		var /= list.size();
		return var;
	}

	private float getAverage(List<Float> list) {
		float data = 0;
		Iterator<Float> it = list.iterator();
		while (it.hasNext())
			data += it.next();
		// An empty list gives 0/0, which is NaN.
		return data / list.size();
	}

	private void startVibrate() {
		Logger.d(TAG, "device vibrating");
		mTvTesting.setVisibility(View.VISIBLE);
		mState = STATE_VIBRATE;
		mVibrator.vibrate(pattern, 0);
		// The timeout is armed only once vibration begins, so the countdown does not count against
		// it.
		notifyUpdateUI(MSG_AUTO_TIMEOUT, timeout * 1000);
		// With no accelerometer the user reports whether the device vibrated.
		if( bAccle == false ) {
			setConfirmLayout(getString(R.string.vibration_test_result1), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(true);
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(false);
				}
			});
		}
	}

	private void initState() {
		// Runs only after the test has left the INIT state.
		if( getTestState() != TEST_STATE.INIT ) {
			bInit = true;
			// With no sensor instance the lists stay empty and the baseline comes from an empty
			// window.
			if(mAccelerometer != null )
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
			mState = STATE_INIT;
			bTimer = true;
			mSamplesBefore.clear();
			mSamplesAfter.clear();
			mFail = 0;
			// Views are looked up once and reused on later restarts.
			if (mLayoutCountdown == null)
				mLayoutCountdown = (RelativeLayout) mActivity.findViewById(R.id.layout_countdown);
			mLayoutCountdown.setVisibility(View.VISIBLE);
			mTvTesting = (TextView) findViewById(R.id.tv_testing);
			mTvTesting.setVisibility(View.GONE);
			if (mTvCountDown == null)
				mTvCountDown = (TextView) mActivity.findViewById(R.id.tv_countdown);
			mCountDown = INIT_SENSOR_TIME;
			updateCountDownCounter();
			Message msg = new Message();
			msg.what = MSG_UPDATE_TIMER;
			notifyUpdateUI(msg, 1000);
		}
	}

	private void setResult(boolean bResult) {
		// Later timeouts, windows or clicks are ignored once a result is set.
		if (bDone == false) {
			bDone = true;
			setTestResult(bResult);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.boton_vibrador;
	}

	@Override
	public int getNameId() {
		return R.string.vibration;
	}

	@Override
	public int getPhaseNumber() {
		return 1;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_vibrationtest;
	}

	@Override
	public boolean isAutoTestCase() {
		return true;
	}
}
