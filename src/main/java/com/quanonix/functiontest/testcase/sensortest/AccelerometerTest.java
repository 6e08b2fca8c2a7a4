/*
 * Runs an accelerometer check that walks the X, Y and Z axes in turn, moving on only after the
 * current axis has given at least one reading at or above +9 and one at or below -9. onTestStart
 * clears the six direction flags, binds the views, registers this listener and sets the X step.
 * Each onSensorChanged sets flags for the current axis only and then calls updateStatus, which
 * lights indicator views and advances the shared mStep through setTestStep. A timeout hides the
 * test layout and fails the test however far it got.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * 測量步驟:
 * X軸、Y軸、Z軸依序測試
 *      正方向閥值與負方向閥值皆有測試才算通過
 *
 */
public class AccelerometerTest extends BaseTestCase implements SensorEventListener {

    private static final String TAG = AccelerometerTest.class.getSimpleName();

    /**
     * Compared with each raw reading in both directions. A device at rest reads about 9.8 on the
     * axis pointing up, so turning each axis up and then down can reach both +9 and -9.
     */
    private final float ACC_THRESHOLD        = 9f;
    /**
     * Handed to setTimeout in onTestStart; when it fires, onTestTimeout fails the test.
     */
    private final long  ACC_TEST_TIMEOUT     = 30;

    private SensorManager mSensorManager;
    private Sensor         mSensor;

    private TextView tvXAxis;
    private TextView tvYAxis;
    private TextView tvZAxis;


    private TextView mAction;
    private LinearLayout mLayout;

    private View viewXStatus_p;
    private View viewYStatus_p;
    private View viewZStatus_p;

    private View viewXStatus_n;
    private View viewYStatus_n;
    private View viewZStatus_n;

    /**
     * Positive-direction flags, one per axis. Once set they stay set until onTestStart clears
     * them, so the two directions of an axis can be reached at different moments.
     */
    private boolean bX_p = false;
    private boolean bY_p = false;
    private boolean bZ_p = false;

    /**
     * Negative-direction counterparts of the flags above. An axis passes only when both of its
     * flags are true.
     */
    private boolean bX_n = false;
    private boolean bY_n = false;
    private boolean bZ_n = false;

    private TEST_STEP mStep;

    /**
     * Axes are tested in declaration order. FINISH means all three axes passed, and the next
     * sensor event records the pass.
     */
    private enum TEST_STEP{
        X_AXIS,
        Y_AXIS,
        Z_AXIS,
        FINISH
    }

    public AccelerometerTest(Context ctx){
        super(ctx);
    }

    @Override
    public boolean checkSupported(){
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
    }

    @Override
    public int getNameId(){
        return R.string.accelerometer;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_acelerometros_c;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum(){
        return TestCaseManager.TEST_CASE.ACCELEROMETER_TEST;
    }

    @Override
    public String getDescription(){
        return getString(R.string.accelerometer_test_step1);
    }

    @Override
    public int getTestingLayout(){
        return R.layout.layout_sensortest_acc;
    }

    @Override
    public void onCreate(){
        mSensorManager      = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor             = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onTestStart(){
        // Clearing the flags and disabling the indicators below lets a rerun start from nothing.
        bX_p = false;
        bY_p = false;
        bZ_p = false;
        bX_n = false;
        bY_n = false;
        bZ_n = false;
        
        mLayout = (LinearLayout)findViewById(R.id.layout_acc_test);
        
        mAction = (TextView)findViewById(R.id.tv_action);
        
        viewXStatus_p = findViewById(R.id.view_x_status_p);
        viewYStatus_p = findViewById(R.id.view_y_status_p);
        viewZStatus_p = findViewById(R.id.view_z_status_p);

        viewXStatus_n = findViewById(R.id.view_x_status_n);
        viewYStatus_n = findViewById(R.id.view_y_status_n);
        viewZStatus_n = findViewById(R.id.view_z_status_n);

        viewXStatus_p.setEnabled(false);
        viewYStatus_p.setEnabled(false);
        viewZStatus_p.setEnabled(false);

        viewXStatus_n.setEnabled(false);
        viewYStatus_n.setEnabled(false);
        viewZStatus_n.setEnabled(false);
        
        tvXAxis = (TextView)findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView)findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView)findViewById(R.id.tv_zaxis);

        // Events keep arriving at the normal rate until onTestStop unregisters this listener.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        setTimeout(ACC_TEST_TIMEOUT);

        setTestStep(TEST_STEP.X_AXIS);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mSensorManager != null){
            try {
                // An IllegalArgumentException from unregistering is only logged, so stopping still
                // completes.
                mSensorManager.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A timeout always fails, even if some axes have already passed.
        updateStatus(true);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // All three readings are shown live, whichever axis is being tested.
        tvXAxis.setText(String.valueOf(event.values[0]));
        tvYAxis.setText(String.valueOf(event.values[1]));
        tvZAxis.setText(String.valueOf(event.values[2]));

        if (getTestStep() == TEST_STEP.X_AXIS) {
            // Only the current axis is checked, and the else-if means one event sets at most one
            // flag. A reading of 9.5 sets the positive flag, -9.2 sets the negative one, and 4.0
            // sets neither.
            if (event.values[0] >= ACC_THRESHOLD){
                bX_p = true;
            }else if (event.values[0] <= -ACC_THRESHOLD){
                bX_n = true;
            }
        }else if (getTestStep() == TEST_STEP.Y_AXIS) {
            if (event.values[1] >= ACC_THRESHOLD){
                bY_p = true;
            }else if (event.values[1] <= -ACC_THRESHOLD){
                bY_n = true;
            }
        }else if (getTestStep() == TEST_STEP.Z_AXIS) {
            if (event.values[2] >= ACC_THRESHOLD){
                bZ_p = true;
            }else if (event.values[2] <= -ACC_THRESHOLD){
                bZ_n = true;
            }
        }
        // Called on every event, so the indicators and the step catch up as soon as a flag is set.
        updateStatus(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * With timeout false, enables the indicator for each direction already reached on the current
     * axis and advances the step once both are reached. Reaching FINISH only sets the step; the
     * pass is recorded by the following call. With timeout true, hides the layout and fails.
     */
    private void updateStatus(boolean timeout){
        if (!timeout){
            if (getTestStep() == TEST_STEP.X_AXIS){
                if (bX_p) viewXStatus_p.setEnabled(true);
                if (bX_n) viewXStatus_n.setEnabled(true);
                if (bX_p && bX_n){
                    setTestStep(TEST_STEP.Y_AXIS);
                }
            }else if (getTestStep() == TEST_STEP.Y_AXIS){
                if (bY_p) viewYStatus_p.setEnabled(true);
                if (bY_n) viewYStatus_n.setEnabled(true);
                if (bY_p && bY_n){
                    setTestStep(TEST_STEP.Z_AXIS);
                }
            }else if (getTestStep() == TEST_STEP.Z_AXIS){
                if (bZ_p) viewZStatus_p.setEnabled(true);
                if (bZ_n) viewZStatus_n.setEnabled(true);
                if (bZ_p && bZ_n){
                    setTestStep(TEST_STEP.FINISH);
                }
            }else if (getTestStep() == TEST_STEP.FINISH){
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
        }else{
             mLayout.setVisibility(View.GONE);
             setTestResult(false);
        }
    }

    /**
     * FINISH sets the step without changing the prompt text.
     */
    private void setTestStep(TEST_STEP step) {
        mStep = step;
        if (mStep == TEST_STEP.X_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.x_axis)));
        }else if(mStep == TEST_STEP.Y_AXIS){
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.y_axis)));
        }else if(mStep == TEST_STEP.Z_AXIS){
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.z_axis)));
        }
    }


    private TEST_STEP getTestStep(){
        return mStep;
    }
}
