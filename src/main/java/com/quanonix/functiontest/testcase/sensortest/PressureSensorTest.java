/*
 * Checks automatically that a barometric pressure sensor delivers a positive reading before the
 * test's timeout. onCreate looks up the system sensor manager and the default pressure sensor,
 * which onTestStart and onTestStop then use, so onCreate must run first. onTestStart finds the
 * value view, shows zero and registers this object as the listener. Each onSensorChanged call
 * stores the newest reading in mPressureValue and shows it rounded. When the timeout fires, the
 * result depends only on that last stored value, and onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.math.BigDecimal;

public class PressureSensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = PressureSensorTest.class.getSimpleName();

    /**
     * Passed to setTimeout in onTestStart; the base class decides the unit.
     */
    private final long TEST_TIMEOUT = 5;

    private SensorManager mSensorM;
    private Sensor mSensor;
    private TextView tvPressure;
    /**
     * Stays 0 until the first sensor event arrives, so a run that gets no event fails at timeout.
     */
    private float mPressureValue = 0;

    public PressureSensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        SensorManager sensorM =(SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorM.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // A null sensor means the device has no default pressure sensor, so the case is reported
        // as unsupported.
        boolean ret = sensor != null ;
        sensorM.unregisterListener((SensorEventListener)null, sensor);
        return ret;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.pressure_sensor;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_pressure_sensor;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PRESSURE_SENSOR_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.pressure_sensor_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_pressure_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);
        tvPressure = (TextView)findViewById(R.id.tv_pressure_value);
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(0)));
        // Registered only after tvPressure is found, because onSensorChanged writes to that view.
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
        // Passes only for a last reading above 0, so no event at all, or a reading of 0, fails.
        if (mPressureValue > 0)
            setTestResult(true);
        else
            setTestResult(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mPressureValue = event.values[0];
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(event.values[0])));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Rounds half up to three decimals, working from the float's decimal string rather than its
     * binary value. For example, 12.3456f becomes "12.3456" and then "12.346", and 0 becomes
     * "0.000".
     */
    private static String round(float d) {
        BigDecimal bd1 = new BigDecimal(Float.toString(d));
        bd1 = bd1.setScale(3, BigDecimal.ROUND_HALF_UP);
        return bd1.toString();
    }
}
