/*
 * Checks the proximity sensor by counting how many times the user moves a hand away from it; two
 * counts pass and the timeout fails. onCreate finds the default proximity sensor. onTestStart
 * resets the counter and baseline, arms the timeout, sets up both labels and registers for events.
 * onSensorChanged keeps the last and highest readings and raises the count each time a reading
 * rises back to the highest value seen. onTestStop cancels the timeout and unregisters.
 */
package com.quanonix.mobileinspector.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class ProximitySensorTest extends BaseTestCase implements SensorEventListener {

    private static final String TAG = "ProximitySensorTest";

    private final long TEST_TIMEOUT = 30;
    /**
     * This is the number of counted rises that ends the test with a pass.
     */
    private final int PROXIMITY_TEST_TIME = 2;
    private int testTime = 0;

    private SensorManager mSensorM;
    private Sensor mSensor;
    private TextView tvProx, tvAction;
    /**
     * A negative value means no baseline has been taken yet in this run.
     */
    private float mLastValue = -1.0f;
    /**
     * This is the highest reading seen, which counts as "far". A rise counts only when it reaches
     * this value.
     */
    private float mMaxValue = 0.0f;
    /**
     * This is true when the latest reading was above the one before it.
     */
    private boolean bUP = false;

    public ProximitySensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Support is judged by the declared system feature, not by looking up the sensor.
        PackageManager localPackageManager = mContext.getPackageManager();
        return localPackageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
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
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    protected void onTestStart() {
        // The pass counter and the baseline are reset for a new run, so its first reading is a new
        // baseline.
        testTime = 0;
        mLastValue = -1.0f;
        setTimeout(TEST_TIMEOUT);
        tvProx = (TextView) findViewById(R.id.tv_proximity_dist);
        tvAction = (TextView) findViewById(R.id.tv_action);
        tvProx.setText(mContext.getResources().getString(R.string.cm, 0f));
        tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));
        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        cancelTimeout();
        if (mSensorM != null) {
            try {
                mSensorM.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    //==========================================================================
    // Test Timeout
    //==========================================================================
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Passing is decided only in onSensorChanged, so reaching the timeout always records a
        // failure.
        setTestResult(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.d(TAG, "onSensorChanged, value= " + event.values[0]);
        tvProx.setText(mContext.getResources().getString(R.string.cm, event.values[0]));
        // While there is no baseline, a 0 reading (object near) is skipped, so the baseline is
        // always a nonzero reading.
        if ((mLastValue < 0) && (event.values[0] == 0)) {
            return;
        } else if (mLastValue < 0) {
            mMaxValue = event.values[0];
            mLastValue = event.values[0];
        } else {
            if (event.values[0] > mMaxValue) {
                mMaxValue = event.values[0];
            }
            // An equal or lower reading sets bUP to false, so only a strict rise can be counted.
            if (mLastValue < event.values[0]) {
                bUP = true;
                mLastValue = event.values[0];
            } else {
                bUP = false;
                mLastValue = event.values[0];
            }
            // This counts only a rise that lands on the maximum. For example, the readings 5, 0,
            // 5, 0, 5 take 5 as the baseline, count 1 at the second 5 and 2 at the third 5, which
            // is a pass.
            if (bUP == true && mLastValue == mMaxValue) {
                testTime++;
                tvAction.setText(mContext.getResources().getString(R.string.proximity_sensor_action, testTime));
            }
            // This is checked after every event that follows the baseline, not only when the count
            // changes.
            if (testTime == PROXIMITY_TEST_TIME)
                setTestResult(true);
        }
    }

    @Override
    public int getIcon() {

        return R.drawable.icono_proximity_sensor;
    }

    @Override
    public int getNameId() {
        return R.string.proximity_sensor;
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_proximity_sensor;
    }
}
