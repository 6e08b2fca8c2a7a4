/*
 * Walks the user through rotating the device about the X axis, then Y, then Z. The test passes
 * once the gyroscope reports an angular speed of at least 5 on each axis in its turn, and fails on
 * timeout. onTestStart clears the per-axis flags, registers for gyroscope events, binds the views
 * and enters the X step. Each onSensorChanged shows the three raw readings, sets the flag for the
 * current step's axis only, then calls updateStatus to advance the step. mStep is the state these
 * methods share, and the views must be bound before setTestStep writes to them.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Gyro (Gyroscope) Test
 */
public class GyroTest extends BaseTestCase implements SensorEventListener {

    /**
     * Steps run strictly in declared order; FINISH is reached after Z, and only from FINISH can a
     * pass be reported.
     */
    private enum TEST_STEP {
        X_AXIS,
        Y_AXIS,
        Z_AXIS,
        FINISH ;
    }

    private static final String TAG = GyroTest.class.getSimpleName() ;

    /**
     * Passed to setTimeout in onTestStart; when it expires, onTestTimeout reports a fail.
     */
    private final long GYRO_TEST_TIMEOUT = 60 ;
    /**
     * Compared with the absolute value of one axis reading, so turning either way counts: -6.1 on
     * X passes, 4.9 does not.
     */
    private final float GYRO_THRESHOLD = 5.0f ;
    private SensorManager mSensorManager ;
    private Sensor mSensor ;
    /**
     * Each flag is set only by onSensorChanged during its own axis step, and all three are cleared
     * at each start.
     */
    private boolean bX = false ;
    private boolean bY = false ;
    private boolean bZ = false ;
    private TEST_STEP mStep ;

    private TextView mAction ;
    private ImageView imgGyroGuide ;
    private TextView tvXStatus ;
    private TextView tvYStatus ;
    private TextView tvZStatus ;
    private View viewXStatus ;
    private View viewYStatus ;
    private View viewZStatus ;
    private LinearLayout mLayout ;

    public GyroTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // The test counts as unsupported when the device lacks the gyroscope feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE) ;
    }

    @Override
    public int getNameId() {
        return R.string.gyroscope ;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_gyro ;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GYRO_TEST ;
    }

    @Override
    public String getDescription() {
        return getString(R.string.gyro_test_step1) ;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_gyro ;
    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE) ;
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ;
    }

    @Override
    protected void onTestStart() {

        // Cleared before registering the listener so flags left from an earlier run cannot carry a
        // pass into this one.
        bX = false ;
        bY = false ;
        bZ = false ;

        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL) ;

        mLayout = (LinearLayout) findViewById(R.id.layout_gyro_test) ;
        mAction = (TextView) findViewById(R.id.tv_action) ;
        viewXStatus = findViewById(R.id.view_x_status) ;
        viewYStatus = findViewById(R.id.view_y_status) ;
        viewZStatus = findViewById(R.id.view_z_status) ;
        tvXStatus = (TextView) findViewById(R.id.tv_xaxis) ;
        tvYStatus = (TextView) findViewById(R.id.tv_yaxis) ;
        tvZStatus = (TextView) findViewById(R.id.tv_zaxis) ;
        imgGyroGuide = (ImageView) findViewById(R.id.img_gyro_guide) ;

        // Axis indicators start disabled; updateStatus enables each one as its axis is passed.
        viewXStatus.setEnabled(false);
        viewYStatus.setEnabled(false);
        viewZStatus.setEnabled(false);

        // Must follow the view lookups, since setTestStep writes the prompt text and the guide
        // image.
        setTestStep(TEST_STEP.X_AXIS);

        setTimeout(GYRO_TEST_TIMEOUT) ;
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mSensorManager != null) {
            try {
                // An IllegalArgumentException here is caught and logged, so stopping still
                // completes.
                mSensorManager.unregisterListener(this, mSensor) ;
            }catch(IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error, " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Passing true selects the fail path: updateStatus reports a failed result whatever the
        // current step is.
        updateStatus(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        tvXStatus.setText(String.valueOf(event.values[0])) ;
        tvYStatus.setText(String.valueOf(event.values[1])) ;
        tvZStatus.setText(String.valueOf(event.values[2])) ;

        // Only the axis of the current step is checked, so turning about Y while still on the X
        // step does not count toward Y.
        if (getTestStep() == TEST_STEP.X_AXIS) {
            if (Math.abs(event.values[0]) >= GYRO_THRESHOLD) {
                bX = true ;
            }
        } else if (getTestStep() == TEST_STEP.Y_AXIS) {
            if (Math.abs(event.values[1]) >= GYRO_THRESHOLD) {
                bY = true ;
            }

        } else if (getTestStep() == TEST_STEP.Z_AXIS) {
            if (Math.abs(event.values[2]) >= GYRO_THRESHOLD) {
                bZ = true ;
            }

        }

        // update the status
        updateStatus(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Advances at most one step per call. For example, on the X step an event with X = 6.2 sets
     * bX, so this enables the X indicator and moves to Y; Y is checked only on a later event.
     * Reaching FINISH does not report anything yet: the next sensor event lands in the FINISH
     * branch and reports a pass. end = true skips all of this and reports a fail.
     */
    private void updateStatus(boolean end){

        if (!end) {
            if (getTestStep() == TEST_STEP.X_AXIS) {
                if (bX) {
                    viewXStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Y_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Y_AXIS) {
                if (bY) {
                    viewYStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Z_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Z_AXIS) {
                if (bZ) {
                    viewZStatus.setEnabled(true);
                    setTestStep(TEST_STEP.FINISH);
                }
            }else if (getTestStep() == TEST_STEP.FINISH) {
                showResultPage(true);
            }
        } else {
            showResultPage(false);
        }
    }

    /**
     * Hides the guide image and the test layout before reporting the result.
     */
    private void showResultPage(boolean isPass){
        imgGyroGuide.setVisibility(View.GONE);
        mLayout.setVisibility(View.GONE);
        setTestResult(isPass);
    }

    /**
     * FINISH matches no branch, so the last prompt and image stay as they were.
     */
    private void setTestStep(TEST_STEP step){
        mStep = step ;
        if (mStep == TEST_STEP.X_AXIS) {
            mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.x_axis)));
            imgGyroGuide.setImageResource(R.drawable.gyro_axis_x);
        }else if (mStep == TEST_STEP.Y_AXIS) {
            mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.y_axis)));
            imgGyroGuide.setImageResource(R.drawable.gyro_axis_y);
        }else if (mStep == TEST_STEP.Z_AXIS) {
            mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.z_axis)));
            imgGyroGuide.setImageResource(R.drawable.gyro_axis_z);
        }
    }

    private TEST_STEP getTestStep(){
        return mStep ;
    }

}
