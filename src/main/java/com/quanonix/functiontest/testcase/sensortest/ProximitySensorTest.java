/*
 * Checks a proximity sensor by counting how often its reading rises back to the highest value
 * seen, as when an object is moved toward and then away from it. onCreate gets the sensor manager
 * and the default proximity sensor. onTestStart resets the counter and the baseline, shows zero
 * and registers the listener. Each onSensorChanged call updates the shown distance, tracks the
 * previous and maximum readings, and passes the test once PROXIMITY_TEST_TIME rises have been
 * counted. If the timeout fires first the test fails, and onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class ProximitySensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = ProximitySensorTest.class.getSimpleName();

    private final long TEST_TIMEOUT = 30;
    /**
     * Number of counted rises to the maximum that a pass requires.
     */
    private final int PROXIMITY_TEST_TIME = 2;

    private SensorManager mSensorM;
    private Sensor mSensor;
    private TextView tvProx;
    private TextView tvAction;

    private int testTime = 0;
    /**
     * A negative value marks that no baseline reading has been taken yet.
     */
    private float mLastValue = -1;
    private float mMaxValue = 0;
    /**
     * True when the latest reading was strictly greater than the one before it.
     */
    private boolean bUP = false;


    public ProximitySensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Support is decided by the system feature the device declares, not by looking up the
        // sensor.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    @Override
    public int getNameId() {
        return R.string.proximity_sensor;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_proximity_sensor;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PROXIMITY_SENSOR_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.proximity_sensor_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_proximity_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        // The counter and the baseline are reset here, so a rerun of this instance takes its first
        // reading as a new baseline.
        testTime = 0;
        mLastValue = -1;

        setTimeout(TEST_TIMEOUT);
        tvProx = (TextView)findViewById(R.id.tv_proximity_dist);
        tvAction = (TextView)findViewById(R.id.tv_action);

        tvProx.setText(mContext.getResources().getString(R.string.cm,0.0f));
        tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));

        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mSensorM != null) {
            try {
                mSensorM.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Any timeout is a failure, because onSensorChanged sets the pass as soon as enough rises
        // are counted.
        setTestResult(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.d(TAG, "onSensorChanged, value= " + event.values[0]);
        tvProx.setText(mContext.getResources().getString(R.string.cm,event.values[0]));

        // Ignore an initial zero reading before any baseline has been recorded
        if (mLastValue < 0 && event.values[0] == 0) return;

        // The first nonzero reading, for example 5, becomes both the baseline and the first
        // maximum.
        if (mLastValue < 0) {
            mMaxValue = event.values[0];
            mLastValue = event.values[0];
        } else {
            // The maximum is raised before the rise check, so a rise to a new high, such as 3 then
            // 8, also equals it and counts.
            if (event.values[0] > mMaxValue) {
                mMaxValue = event.values[0];
            }
            if (mLastValue < event.values[0]) {
                bUP = true;
                mLastValue = event.values[0];
            } else {
                bUP = false;
                mLastValue = event.values[0];
            }

            // A rise that ends at the maximum is counted. With readings 5, 0, 5, 0, 5, the counter
            // reaches 1 on the second 5 and 2 on the third, which passes. A repeated 5 does not
            // count, because equal values are not a rise.
            if (bUP && mLastValue == mMaxValue) {
                testTime++;
                tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));
            }

            if (testTime == PROXIMITY_TEST_TIME) {
                setTestResult(true);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
