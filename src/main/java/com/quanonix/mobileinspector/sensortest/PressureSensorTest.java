/*
 * Runs a hands-free check of the device's pressure sensor and passes if a positive reading arrives
 * before the timeout. onCreate looks up the sensor manager and the default pressure sensor.
 * onTestStart arms the timeout, clears the stored reading, shows zero and registers this class for
 * sensor events. Each event stores the newest value and shows it. onTestTimeout judges the last
 * stored value, and onTestStop cancels the timeout and unregisters.
 */
package com.quanonix.mobileinspector.sensortest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.math.BigDecimal;

public class PressureSensorTest extends BaseTestCase implements SensorEventListener {

    private static final String TAG = "PressureSensorTest";

    /**
     * Passed to setTimeout in onTestStart; the test is judged only when this timeout fires.
     */
    private final long TEST_TIMEOUT = 5;
    private SensorManager mSensorM;
    private Sensor mSensor;
    /**
     * Holds the newest reading. It is reset to 0 at each start, so only a positive reading from
     * the current run can pass.
     */
    private float mPressureValue = 0f;
    private TextView tvPressure;

    public PressureSensorTest(Context context) {
        super(context);
    }

    /**
     * Reports support only when a default pressure sensor exists.
     */
    public boolean checkSupported() {
        SensorManager sensormanager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensormanager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        boolean value = sensor != null;
        sensormanager.unregisterListener(null, sensor);
        return value;
    }

    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PRESSURE_SENSOR_TEST;
    }

    public String getDescription() {
        return getString(R.string.pressure_sensor_step1);
    }

    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_PRESSURE);
    }

    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);
        // This reset is needed because the timeout check reads this field; without it a reading
        // left over from an earlier run could pass a sensor that now sends nothing.
        mPressureValue = 0f;
        tvPressure = (TextView) findViewById(R.id.tv_pressure_value);
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(0f)));
        // After this call, readings reach onSensorChanged until onTestStop unregisters.
        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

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
        // Only the last reading counts. A value of 0, a negative value or no event at all fails.
        if (mPressureValue > 0.0f)
            setTestResult(true);
        else
            setTestResult(false);
    }


    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {

        // values[0] is the pressure reading. Each event overwrites it, with no averaging.
        mPressureValue = event.values[0];
        tvPressure.setText(mContext.getResources().getString(R.string.hpa, round(event.values[0])));
    }

    /**
     * Goes through the float's decimal text, so the shown digits match Float.toString. Scale 3
     * with rounding mode 4 (half-up) gives three decimals: 0f gives "0.000" and 1013.25f gives
     * "1013.250".
     */
    public static String round(float paramFloat) {
        return new BigDecimal(Float.toString(paramFloat)).setScale(3, 4).toString();
    }

    public int getIcon() {

        return R.drawable.icono_pressure_sensor;
    }

    public int getNameId() {
        return R.string.pressure_sensor;
    }

    public int getPhaseNumber() {
        return 3;
    }

    public int getTestingLayout() {
        return R.layout.layout_sensortest_pressure_sensor;
    }

    public boolean isAutoTestCase() {
        return true;
    }

}
