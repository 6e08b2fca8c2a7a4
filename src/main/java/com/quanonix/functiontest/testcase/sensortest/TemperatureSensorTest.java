/*
 * Checks a temperature sensor automatically and lets the tester switch the shown value between
 * Celsius and Fahrenheit. On newer platform levels it uses the ambient temperature sensor type,
 * otherwise the older temperature type, and checkSupported and onCreate make the same choice.
 * onTestStart sets the unit to Celsius, draws the current value, wires both unit buttons to one
 * click listener and registers for sensor events. Every sensor event and every button click goes
 * through updateTemperature, which formats mTemp in the chosen unit. At timeout the test passes
 * only if mTemp is above 0, and onTestStop unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.math.BigDecimal;

/**
 * Description: Temperature Sensor Test Case
 */
public class TemperatureSensorTest extends BaseTestCase implements SensorEventListener {
    private static final String TAG = TemperatureSensorTest.class.getSimpleName();

    private final long TEST_TIMEOUT = 10;

    private SensorManager mSensorM;
    private Sensor mSensor;

    private TextView tvTemperature;
    private Button btnC;
    private Button btnF;
    /**
     * True shows Celsius; it is set to true on every start and changed only by the unit buttons.
     */
    private boolean bCelsius;
    /**
     * Latest raw sensor reading in Celsius; it stays 0 until an event arrives.
     */
    private float mTemp = 0;
    private View.OnClickListener clickListener;

    public TemperatureSensorTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        SensorManager sensorM =(SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = null;
        if (supportAmbientTemp()) {
            sensor = sensorM.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        } else {
            sensor = sensorM.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }
        // Null means no sensor of the chosen type exists, so the case is reported as unsupported.
        boolean ret = sensor != null;
        try {
            sensorM.unregisterListener((SensorEventListener)null, sensor);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "checkSupported error: " + e.toString());
        }
        return ret;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public int getNameId () {
        return R.string.temperature_sensor;
    }

    @Override
    public int getIcon () {
        return R.drawable.icono_temperature;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum () {
        return TestCaseManager.TEST_CASE.TEMPERATURE_SENSOR_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.temperature_sensor_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_temperature_sensor;
    }

    @Override
    public void onCreate() {
        mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (supportAmbientTemp()) {
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        } else {
            mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        setTimeout(TEST_TIMEOUT);
        bCelsius = true;

        tvTemperature = (TextView)findViewById(R.id.tv_temperature);

        // Drawn before the listener is registered, so the view shows a value before the first
        // event arrives.
        updateTemperature();

        btnC = (Button)findViewById(R.id.btn_celsius);
        btnF = (Button)findViewById(R.id.btn_fahrenheit);

        clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Any view other than the Celsius button, here the Fahrenheit button, selects
                // Fahrenheit. The display is then redrawn from the stored reading without waiting
                // for a sensor event.
                bCelsius = (v.getId() == R.id.btn_celsius);
                updateTemperature();
            }
        };

        btnC.setOnClickListener(clickListener);
        btnF.setOnClickListener(clickListener);

        // Registered last because onSensorChanged calls updateTemperature, which needs
        // tvTemperature to be found first.
        mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mSensorM != null) {
            try {
                mSensorM.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop, error= " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A reading of 0 or below, or no reading at all, fails.
        if (mTemp > 0)
            setTestResult(true);
        else
            setTestResult(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mTemp = event.values[0];
        updateTemperature();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Converts only for display, so mTemp keeps the Celsius reading. For example, 0 shows as
     * "0.000" in Celsius, and 0 × 1.8 + 32 = 32 shows as "32.000" in Fahrenheit. Rounding is half
     * up to three decimals, taken from the float's decimal string.
     */
    private void updateTemperature() {
        float value = mTemp;
        int unit = R.string.temperature_celsius;
        if (!bCelsius) {
            value = mTemp * 1.8f + 32;
            unit = R.string.temperature_fahrenheit;
        }
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(3, BigDecimal.ROUND_HALF_UP);

        tvTemperature.setText(mContext.getResources().getString(unit, bd.toString()));
    }

    /**
     * Ice Cream Sandwich is the platform level from which this code uses the ambient temperature
     * type.
     */
    private static boolean supportAmbientTemp() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

}
