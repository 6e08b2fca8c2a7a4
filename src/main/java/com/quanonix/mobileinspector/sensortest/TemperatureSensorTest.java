/*
 * Checks the temperature sensor, shows the live reading in Celsius or Fahrenheit, and passes if a
 * positive Celsius value is stored when the timeout fires. The same version check picks the sensor
 * type in both checkSupported and onCreate, so support is judged on the sensor that will be used.
 * onTestStart resets the unit and reading, wires the two unit buttons to one click listener and
 * registers for events. Events and button clicks both go through updateTemperature, which reads
 * the shared fields mTemp and bC. onTestStop cancels the timeout and unregisters.
 */
package com.quanonix.mobileinspector.sensortest;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.math.BigDecimal;

public class TemperatureSensorTest extends BaseTestCase implements SensorEventListener {

    private static final String TAG = "TemperatureSensorTest";

    private final long TEST_TIMEOUT = 10;
    private SensorManager mSensorM;
    private Sensor mSensor;
    private TextView tvTemperature;
    private Button btnC, btnF;
    private View.OnClickListener clickListener;
    /**
     * The reading is always stored in Celsius as the sensor reports it; the Fahrenheit conversion
     * is done only for display.
     */
    private float mTemp = 0f;

    /**
     * True shows Celsius and false shows Fahrenheit. Each start sets it back to Celsius.
     */
    private boolean bC;

    public TemperatureSensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        SensorManager sensormanager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        // On newer platforms the ambient temperature type is used; on older ones the older
        // temperature type is used.
        if (supportAmbientTemp())
            sensor = sensormanager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        else
            sensor = sensormanager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        boolean value = sensor != null;
        // The IllegalArgumentException that unregisterListener may throw is caught, so a problem
        // there does not change the support result.
        try {
            sensormanager.unregisterListener(null, sensor);
        } catch (IllegalArgumentException ignored) {
        }
        return value;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TEMPERATURE_SENSOR_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.temperature_sensor_step1);
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (supportAmbientTemp())
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        else
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
    }

    @Override
    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);
        bC = true;
        mTemp = 0f;
        tvTemperature = (TextView) findViewById(R.id.tv_temperature);
        // Shows the stored reading before any event arrives: always 0 at the start of a run.
        updateTemperature();
        btnC = (Button) findViewById(R.id.btn_celsius);
        btnF = (Button) findViewById(R.id.btn_fahrenheit);
        // One listener serves both buttons. A new one is built at every start, and the buttons are
        // found again each time.
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any view other than the Celsius button switches to Fahrenheit.
                if (v.getId() == R.id.btn_celsius)
                    bC = true;
                else
                    bC = false;
                updateTemperature();
            }
        };
        btnC.setOnClickListener(clickListener);
        btnF.setOnClickListener(clickListener);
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
        // The stored Celsius value is judged regardless of the unit on screen, so a reading of 0
        // °C or below fails the test.
        if (mTemp > 0f)
            setTestResult(true);
        else
            setTestResult(false);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        mTemp = event.values[0];
        updateTemperature();
    }

    public void updateTemperature() {

        float temp = mTemp;
        int tempId;
        if (!bC) {
            // This converts to Fahrenheit. For example, 0 °C gives 0 × 1.8 + 32 = 32, shown as
            // "32.000".
            temp = mTemp * 1.8f + 32f;
            tempId = R.string.temperature_fahrenheit;
        } else
            tempId = R.string.temperature_celsius;
        // The float is rounded half-up to three decimals through its Float.toString text.
        String s = new BigDecimal(Float.toString(temp)).setScale(3, BigDecimal.ROUND_HALF_UP).toString();
        tvTemperature.setText(mContext.getResources().getString(tempId, s));
    }

    /**
     * ICE_CREAM_SANDWICH is the first release checked here as supporting the ambient temperature
     * type.
     */
    private static boolean supportAmbientTemp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return true;
        else
            return false;
    }

    public int getIcon() {

        return R.drawable.icono_temperature;
    }

    public int getNameId() {
        return R.string.temperature_sensor;
    }

    public int getPhaseNumber() {
        return 2;
    }

    public int getTestingLayout() {
        return R.layout.layout_sensortest_temperature_sensor;
    }

    /**
     * Marks this test as one that needs no user action to reach a result.
     */
    public boolean isAutoTestCase() {
        return true;
    }

}
