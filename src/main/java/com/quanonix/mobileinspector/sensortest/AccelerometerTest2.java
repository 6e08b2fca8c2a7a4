/*
 * Runs an accelerometer check in which the user must produce a range of more than 10.0 in linear
 * acceleration along X, then Y, then Z. onCreate must run before onTestStart, which registers the
 * listener, shows a short countdown during the INIT step and arms the timeout. Each sensor event
 * runs a low-pass filter to estimate gravity, subtracts it, and widens the recorded maximum or
 * minimum for the current axis in acc; updateStatus then compares max minus min with the threshold
 * and advances the step. doUpdateUI drives the countdown through repeated MSG_UPDATE_TIMER
 * messages and switches to X_AXIS when it runs out; the timeout fails the test if FINISH is not
 * handled first.
 */
package com.quanonix.mobileinspector.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.HashMap;

public class AccelerometerTest2 extends BaseTestCase implements SensorEventListener {

    /**
     * INIT is the countdown period; sensor events then still update the gravity filter but record
     * no extremes, because no axis branch matches it.
     */
    private enum TEST_STEP {
        INIT,
        X_AXIS,
        Y_AXIS,
        Z_AXIS,
        FINISH
    }

    private static final String TAG = AccelerometerTest2.class.getSimpleName();
    private static final int MSG_UPDATE_TIMER = 1;

    /**
     * Keys into acc; each axis has a maximum and a minimum slot, both starting at 0.0.
     */
    private static final int ACC_MAX_X = 0;
    private static final int ACC_MIN_X = 1;
    private static final int ACC_MAX_Y = 2;
    private static final int ACC_MIN_Y = 3;
    private static final int ACC_MAX_Z = 4;
    private static final int ACC_MIN_Z = 5;

    private final long ACC_TEST_TIMEOUT = 60L;
    /**
     * Required range per axis, compared with strict greater-than: max 6.2 and min -4.1 give 10.3
     * and pass, while a range of exactly 10.0 does not.
     */
    private final float ACC_THRESOULD = 10.0f;
    /**
     * Starting value of mCountDown; with 3 the counter shows 3, 2, 1, 0 before the X_AXIS step
     * begins.
     */
    private final int INIT_SENSOR_TIME = 3;

    private LinearLayout mLayout;
    private TextView mAction;
    private TextView tvCountdown;
    private View layoutCountdown;
    private View viewXStatus;
    private View viewYStatus;
    private View viewZStatus;

    private ImageView imgAcceDevice;

    private TextView tvXAxis;
    private TextView tvYAxis;
    private TextView tvZAxis;

    /**
     * Decremented by each MSG_UPDATE_TIMER message; it goes below zero exactly once, which ends
     * the countdown.
     */
    private int mCountDown;
    private TEST_STEP mStep;

    /**
     * Running extremes of linear acceleration for each axis, keyed by the ACC_* constants.
     */
    private HashMap<Integer, Float> acc;

    private Sensor mSensor;
    private SensorManager mSensorManager;

    /**
     * Filter state: gravity holds the smoothed estimate and linear_acceleration the latest reading
     * minus that estimate.
     */
    private float[] gravity = new float[3];
    private float[] linear_acceleration = new float[3];

    public AccelerometerTest2(Context context) {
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
        return getString(R.string.accelerometer2_test_step1);
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public void onCreate() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // acc is created here and its extremes are cleared again in onTestStart. The gravity arrays
        // are not cleared, so the gravity estimate carries over if the same instance is started again.
        acc = new HashMap<>();
        acc.put(ACC_MAX_X, 0.0f);
        acc.put(ACC_MIN_X, 0.0f);
        acc.put(ACC_MAX_Y, 0.0f);
        acc.put(ACC_MIN_Y, 0.0f);
        acc.put(ACC_MAX_Z, 0.0f);
        acc.put(ACC_MIN_Z, 0.0f);
    }

    @Override
    protected void onTestStart() {
        mLayout = (LinearLayout) findViewById(R.id.layout_acc_test);
        mAction = (TextView) findViewById(R.id.tv_action);

        viewXStatus = findViewById(R.id.view_x_status);
        viewYStatus = findViewById(R.id.view_y_status);
        viewZStatus = findViewById(R.id.view_z_status);

        viewXStatus.setEnabled(false);
        viewYStatus.setEnabled(false);
        viewZStatus.setEnabled(false);

        tvXAxis = (TextView) findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView) findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView) findViewById(R.id.tv_zaxis);

        layoutCountdown = findViewById(R.id.layout_countdown);
        tvCountdown = (TextView) findViewById(R.id.tv_countdown);
        imgAcceDevice = (ImageView) findViewById(R.id.img_acce);

        // Clearing the extremes makes a restarted test begin each axis with a range of 0.
        for (Integer key : acc.keySet()) {
            acc.put(key, 0.0f);
        }
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // The step ends up as INIT a few lines below; doUpdateUI sets X_AXIS again when the
        // countdown finishes.
        setTestStep(TEST_STEP.X_AXIS);

        // Trace with 3: this shows 3; the first message, after 1000L, shows 2, the next shows 1,
        // the next shows 0 and reposts with 100L, and that last message takes the counter to -1,
        // hides the countdown and starts X_AXIS.
        mCountDown = INIT_SENSOR_TIME;
        updateCounter();
        Message obj = new Message();
        obj.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(obj, 1000L);
        setTestStep(TEST_STEP.INIT);

        // Armed here, so the countdown time counts toward ACC_TEST_TIMEOUT.
        setTimeout(ACC_TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Removing the pending timer message keeps doUpdateUI from switching to X_AXIS after the
        // test has stopped.
        removeMessage(MSG_UPDATE_TIMER);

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
        updateStatus(true);
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);

        if (obj.what == MSG_UPDATE_TIMER) {

            mCountDown--;
            if (mCountDown > 0) {
                updateCounter();
                notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 1000L);
            } else if (mCountDown == 0) {
                updateCounter();
                notifyUpdateUI(prepareMessage(MSG_UPDATE_TIMER), 100L);
            } else {
                // Runs once, when the counter passes zero; no further message is posted, so the
                // countdown ends here.
                layoutCountdown.setVisibility(View.GONE);
                setTestStep(TEST_STEP.X_AXIS);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event keeps 80 percent of the old estimate. From a zero start with a steady reading
        // of 9.8, the first event gives gravity 1.96 and linear 7.84, the second gravity 3.528 and
        // linear 6.272, so early linear values are mostly gravity; during INIT these are not
        // recorded.
        final float alpha = 0.8f;

        // Low-pass filter isolates gravity; subtracting it leaves the linear acceleration
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];

        // Because the maximum starts at 0 and uses >=, and the minimum starts at 0 and uses <, a
        // single reading updates at most one side, and max minus min grows only when a new peak
        // appears in either direction.
        if (getTestStep() == TEST_STEP.X_AXIS) {
            if (linear_acceleration[0] >= acc.get(ACC_MAX_X)) {
                acc.put(ACC_MAX_X, linear_acceleration[0]);
            } else if (linear_acceleration[0] < acc.get(ACC_MIN_X)) {
                acc.put(ACC_MIN_X, linear_acceleration[0]);
            }
        } else if (getTestStep() == TEST_STEP.Y_AXIS) {
            if (linear_acceleration[1] >= acc.get(ACC_MAX_Y)) {
                acc.put(ACC_MAX_Y, linear_acceleration[1]);
            } else if (linear_acceleration[1] < acc.get(ACC_MIN_Y)) {
                acc.put(ACC_MIN_Y, linear_acceleration[1]);
            }
        } else if (getTestStep() == TEST_STEP.Z_AXIS) {
            if (linear_acceleration[2] >= acc.get(ACC_MAX_Z)) {
                acc.put(ACC_MAX_Z, linear_acceleration[2]);
            } else if (linear_acceleration[2] < acc.get(ACC_MIN_Z)) {
                acc.put(ACC_MIN_Z, linear_acceleration[2]);
            }
        }
        updateStatus(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * With isTimeout false, it advances at most one step per call and then shows each axis's
     * max-minus-min range, not raw readings, in the axis TextViews; with true, it hides the layout
     * and fails.
     */
    private void updateStatus(boolean isTimeout) {
        if (!isTimeout) {
            if (getTestStep() == TEST_STEP.X_AXIS) {
                float gapX = acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X);
                if (gapX > ACC_THRESOULD) {
                    viewXStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Y_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Y_AXIS) {
                float gapY = acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y);
                if (gapY > ACC_THRESOULD) {
                    viewYStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Z_AXIS);
                }
            } else if (getTestStep() == TEST_STEP.Z_AXIS) {
                float gapZ = acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z);
                if (gapZ > ACC_THRESOULD) {
                    viewZStatus.setEnabled(true);
                    // Entering FINISH changes neither image nor text; the pass is reported by the
                    // FINISH branch on the next sensor event.
                    setTestStep(TEST_STEP.FINISH);
                }
            } else if (getTestStep() == TEST_STEP.FINISH) {
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }

            tvXAxis.setText(String.valueOf(acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X)));
            tvYAxis.setText(String.valueOf(acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y)));
            tvZAxis.setText(String.valueOf(acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z)));
        } else {
            mLayout.setVisibility(View.GONE);
            setTestResult(false);
        }
    }

    /**
     * FINISH has no branch, so the Z-axis image and prompt stay on screen.
     */
    private void setTestStep(TEST_STEP step) {
        mStep = step;

        if (mStep == TEST_STEP.INIT) {
            imgAcceDevice.setImageResource(R.drawable.device_axes);
            mAction.setText(mContext.getString(R.string.init_sensor));

        } else if (mStep == TEST_STEP.X_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_x);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.x_axis)));

        } else if (mStep == TEST_STEP.Y_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_y);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.y_axis)));

        } else if (mStep == TEST_STEP.Z_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_z);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.z_axis)));
        }
    }

    private TEST_STEP getTestStep() {
        return mStep;
    }

    private void updateCounter() {
        tvCountdown.setText(String.valueOf(mCountDown));
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_sensortest_acc2;
    }
}
