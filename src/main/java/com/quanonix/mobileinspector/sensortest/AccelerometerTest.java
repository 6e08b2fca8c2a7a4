/*
 * Runs an accelerometer check that walks the user through the X, Y and Z axes in that order,
 * requiring a raw reading of at least +9.0 and at most -9.0 on each axis before moving on.
 * onCreate must run before onTestStart, since it obtains the sensor manager and sensor that
 * onTestStart registers this listener with. Each sensor event shows the three raw values, records
 * which direction of the current axis has crossed the threshold, and calls updateStatus, which
 * lights the matching indicators and advances the step. The test passes on the first event after
 * all three axes are done, and fails if the timeout fires first; onTestStop unregisters the
 * listener.
 */
package com.quanonix.mobileinspector.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class AccelerometerTest extends BaseTestCase implements SensorEventListener {

    /**
     * Steps are visited strictly in declaration order; onTestStart sets X_AXIS and from then on
     * only updateStatus moves mStep forward.
     */
    private enum TEST_STEP {
        X_AXIS,
        Y_AXIS,
        Z_AXIS,
        FINISH
    }

    /**
     * Compared against raw readings in both signs: 9.5 sets the positive flag, -9.0 sets the
     * negative flag (the comparison is inclusive), and 4.0 sets neither.
     */
    private final float ACC_THRESHOLD = 9.0f;
    /**
     * Passed to setTimeout when the test starts; if it expires before the FINISH branch runs,
     * onTestTimeout fails the test.
     */
    private final long ACC_TEST_TIMEOUT = 30L;

    private LinearLayout mLayout;

    private TextView mAction;

    private View viewXStatus_p;
    private View viewYStatus_p;
    private View viewZStatus_p;

    private View viewXStatus_n;
    private View viewYStatus_n;
    private View viewZStatus_n;

    private TextView tvXAxis;
    private TextView tvYAxis;
    private TextView tvZAxis;

    /**
     * Positive-direction flags, one per axis; once set they stay set until onTestStart clears
     * them, so the two directions may be reached in separate events and in either order.
     */
    private boolean bX_p;
    private boolean bY_p;
    private boolean bZ_p;

    /**
     * Negative-direction counterparts of the flags above, with the same lifetime.
     */
    private boolean bX_n;
    private boolean bY_n;
    private boolean bZ_n;

    private TEST_STEP mStep;

    private Sensor mSensor;
    private SensorManager mSensorManager;


    public AccelerometerTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        PackageManager pm = mContext.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.ACCELEROMETER_TEST;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_acelerometros_c;
    }

    @Override
    public int getNameId() {
        return R.string.accelerometer;
    }

    @Override
    public String getDescription() {
        return getString(R.string.accelerometer_test_step1);
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    protected void onTestStart() {

        // All six flags are cleared so a restarted test does not inherit directions reached in an
        // earlier run.
        bX_p = false;
        bY_p = false;
        bZ_p = false;
        bX_n = false;
        bY_n = false;
        bZ_n = false;

        mLayout = (LinearLayout) findViewById(R.id.layout_acc_test);
        mAction = (TextView) findViewById(R.id.tv_action);
        viewXStatus_p = findViewById(R.id.view_x_status_p);
        viewYStatus_p = findViewById(R.id.view_y_status_p);
        viewZStatus_p = findViewById(R.id.view_z_status_p);
        viewXStatus_n = findViewById(R.id.view_x_status_n);
        viewYStatus_n = findViewById(R.id.view_y_status_n);
        viewZStatus_n = findViewById(R.id.view_z_status_n);

        // A disabled indicator means that direction has not been reached yet; updateStatus enables
        // each one once its flag is true.
        viewXStatus_p.setEnabled(false);
        viewYStatus_p.setEnabled(false);
        viewZStatus_p.setEnabled(false);
        viewXStatus_n.setEnabled(false);
        viewYStatus_n.setEnabled(false);
        viewZStatus_n.setEnabled(false);
        tvXAxis = (TextView) findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView) findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView) findViewById(R.id.tv_zaxis);

        // The listener is registered only after every view it touches has been looked up, since
        // onSensorChanged writes to the axis TextViews.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        setTimeout(ACC_TEST_TIMEOUT);

        setTestStep(TEST_STEP.X_AXIS);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        // mSensorManager is assigned only in onCreate, so it is null if that never ran; an
        // IllegalArgumentException from unregistering is ignored so stopping still completes.
        if (mSensorManager != null) {
            try {
                mSensorManager.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                // do nothing
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Passing true skips all step logic and reports a failed result.
        updateStatus(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        tvXAxis.setText(String.valueOf(event.values[SensorManager.DATA_X]));
        tvYAxis.setText(String.valueOf(event.values[SensorManager.DATA_Y]));
        tvZAxis.setText(String.valueOf(event.values[SensorManager.DATA_Z]));

        // Only the axis of the current step is checked, and the else-if means one event can mark
        // at most one direction; readings on other axes, and all readings in FINISH, change no
        // flags.
        if (getTestStep() == TEST_STEP.X_AXIS) {
            if (event.values[SensorManager.DATA_X] >= ACC_THRESHOLD) {
                bX_p = true;
            } else if (event.values[SensorManager.DATA_X] <= -ACC_THRESHOLD) {
                bX_n = true;
            }
        } else if (getTestStep() == TEST_STEP.Y_AXIS) {
            if (event.values[SensorManager.DATA_Y] >= ACC_THRESHOLD) {
                bY_p = true;
            } else if (event.values[SensorManager.DATA_Y] <= -ACC_THRESHOLD) {
                bY_n = true;
            }
        } else if (getTestStep() == TEST_STEP.Z_AXIS) {
            if (event.values[SensorManager.DATA_Z] >= ACC_THRESHOLD) {
                bZ_p = true;
            } else if (event.values[SensorManager.DATA_Z] <= -ACC_THRESHOLD) {
                bZ_n = true;
            }
        }
        // Called on every event, including those in FINISH, which is how the pass result gets
        // reported once the last axis is done.
        updateStatus(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * With isTimeout false, it enables the indicator for each flag already set on the current axis
     * and advances one step once both directions of that axis are set; with true, it hides the
     * test layout and fails.
     */
    private void updateStatus(boolean isTimeout) {
        if (!isTimeout) {
            if (getTestStep() == TEST_STEP.X_AXIS) {
                if (bX_p) {
                    viewXStatus_p.setEnabled(true);
                }
                if (bX_n) {
                    viewXStatus_n.setEnabled(true);
                }
                if (bX_p && bX_n) {
                    setTestStep(TEST_STEP.Y_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Y_AXIS) {
                if (bY_p) {
                    viewYStatus_p.setEnabled(true);
                }
                if (bY_n) {
                    viewYStatus_n.setEnabled(true);
                }
                if (bY_p && bY_n) {
                    setTestStep(TEST_STEP.Z_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Z_AXIS) {
                if (bZ_p) {
                    viewZStatus_p.setEnabled(true);
                }
                if (bZ_n) {
                    viewZStatus_n.setEnabled(true);
                }
                // Reaching FINISH here does not report the result yet; the next sensor event
                // enters the FINISH branch below.
                if (bZ_p && bZ_n) {
                    setTestStep(TEST_STEP.FINISH);
                }
            } else if (getTestStep() == TEST_STEP.FINISH) {
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
        } else {
            mLayout.setVisibility(View.GONE);
            setTestResult(false);
        }
    }

    /**
     * FINISH has no branch, so the instruction text keeps showing the Z-axis prompt.
     */
    private void setTestStep(TEST_STEP step) {
        mStep = step;

        if (mStep == TEST_STEP.X_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.x_axis)));
        } else if (mStep == TEST_STEP.Y_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.y_axis)));
        } else if (mStep == TEST_STEP.Z_AXIS) {
            mAction.setText(mContext.getString(R.string.accelerometer_action, mContext.getString(R.string.z_axis)));
        }
    }

    private TEST_STEP getTestStep() {
        return mStep;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_acc;
    }
}
