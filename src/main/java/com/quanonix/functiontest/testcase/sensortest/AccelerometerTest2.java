/*
 * Runs an accelerometer check in which the device is moved along X, then Y, then Z. Each axis
 * passes once the spread between the largest and smallest linear acceleration seen on it exceeds
 * 10. onTestStart binds the views, registers this listener and starts a countdown of
 * MSG_UPDATE_TIMER messages handled in doUpdateUI; only when the countdown runs out does startTest
 * set the timeout and the X step. Each sensor event low-pass filters the reading to estimate
 * gravity and subtracts that estimate. It then tracks the max and min for the current axis in acc
 * and calls updateStatus to advance or report. A timeout fails the test.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * 測量步驟:
 * X軸、Y軸、Z軸依序測試
 *      線性加速度最大值與最小值之差超過閥值才算通過
 *
 * 減除重力，segment動態重力
 *
 */
public class AccelerometerTest2 extends BaseTestCase implements SensorEventListener {

    private static final String TAG = AccelerometerTest2.class.getSimpleName();

    private final long  ACC_TEST_TIMEOUT     = 60;
    /**
     * Compared with max minus min on one axis. A swing from -4.1 to +6.2 gives 10.3 and passes,
     * while one from -4 to +5 gives 9 and does not.
     */
    private final float ACC_THRESHOLD        = 10.0f;
    /**
     * Starting value of mCountDown. The countdown shows this value and each lower one down to zero
     * before the test begins.
     */
    private final int   INIT_SENSOR_TIME     = 3;

    private static final int MSG_UPDATE_TIMER       = 1;

    /**
     * Keys into acc, giving each axis one max slot and one min slot.
     */
    private static final int ACC_MAX_X = 0;
    private static final int ACC_MIN_X = 1;
    private static final int ACC_MAX_Y = 2;
    private static final int ACC_MIN_Y = 3;
    private static final int ACC_MAX_Z = 4;
    private static final int ACC_MIN_Z = 5;

    private SensorManager mSensorManager;
    private Sensor         mSensor;

    private TextView    tvCountdown;
    private ImageView   imgAcceDevice;
    /**
     * Running extremes of linear acceleration, keyed by the ACC_ constants. They are set to zero
     * in onCreate, so a max is never below zero and a min never above it.
     */
    private SparseArray<Float>    acc;
    /**
     * Remaining countdown value, decremented in doUpdateUI.
     */
    private int         mCountDown;

    private TextView tvXAxis;
    private TextView tvYAxis;
    private TextView tvZAxis;


    private TextView mAction;
    private LinearLayout mLayout;

    private View viewXStatus;
    private View viewYStatus;
    private View viewZStatus;

    private View layoutCountdown;

    private TEST_STEP mStep;

    /**
     * INIT covers the countdown. During it, events update the gravity estimate but no extremes are
     * recorded.
     */
    private enum TEST_STEP{
        INIT,
        X_AXIS,
        Y_AXIS,
        Z_AXIS,
        FINISH
    }

    public AccelerometerTest2(Context ctx){
        super(ctx);
        // Both arrays start at zero, so the gravity estimate needs several events to approach the
        // real value.
        gravity = new float[3];
        linear_acceleration = new float[3];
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
        return getString(R.string.accelerometer2_test_step1);
    }

    @Override
    public int getTestingLayout(){
        return R.layout.layout_sensortest_acc2;
    }

    @Override
    public void onCreate(){
        mSensorManager      = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mSensor             = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        acc                 = new SparseArray<>();
        acc.put(ACC_MAX_X, 0.0f);
        acc.put(ACC_MIN_X, 0.0f);
        acc.put(ACC_MAX_Y, 0.0f);
        acc.put(ACC_MIN_Y, 0.0f);
        acc.put(ACC_MAX_Z, 0.0f);
        acc.put(ACC_MIN_Z, 0.0f);
    }

    @Override
    protected void onTestStart(){
        initInstance();

        // Registered before the countdown, so the gravity filter is already running when the X
        // step begins.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // The test timeout is not set here but in startTest, so the countdown does not use up test
        // time.
        startInitTimer();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Dropping any pending countdown message keeps a stopped test from reaching startTest
        // later.
        removeMessage(MSG_UPDATE_TIMER);
        if (mSensorManager != null){
            try {
                mSensorManager.unregisterListener(this, mSensor);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error, " + e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        updateStatus(true);
    }

    @Override
    protected void doUpdateUI(Message msgObj) {
        super.doUpdateUI(msgObj);

        switch (msgObj.what){
            case MSG_UPDATE_TIMER:
                // Pre-decrement. Starting from 3, the next messages show 2, 1 and 0, and the
                // fourth takes the count to -1 and starts the test.
                if (--mCountDown >= 0){
                    updateCounter();
                    // Re-posts the same message type with 1000 as the delay argument, chaining one
                    // tick per message.
                    Message msg = prepareMessage(MSG_UPDATE_TIMER);
                    notifyUpdateUI(msg, 1000);
                }else{
                    //countdown finished
                    startTest();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Low-pass-filtered estimate of gravity on each axis.
     */
    private float[] gravity;
    /**
     * Latest reading minus the gravity estimate on each axis.
     */
    private float[] linear_acceleration;
    @Override
    public void onSensorChanged(SensorEvent event) {
        // alpha is calculated as t / (t + dT)
        // with t, the low-pass filter's time-constant
        // and dT, the event delivery rate
        final float alpha = 0.8f;

        // gravity is calculated here
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        // Every axis uses the same update. With alpha 0.8 and a steady reading of 9.8, the
        // estimate goes 0, 1.96, 3.53 and keeps closing a fifth of the remaining gap per event.
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        // 減除重力，segment動態重力
        linear_acceleration[0] = event.values[0] - gravity[0];
        // With that steady 9.8, the first linear value is 9.8 - 1.96 = 7.84. The INIT countdown
        // lets the estimate settle before any extremes are recorded.
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];

        if (getTestStep() == TEST_STEP.X_AXIS) {
            // A value replaces the max when at or above it, otherwise the min when below it. Only
            // the axis of the current step is tracked.
            if (linear_acceleration[0] >= acc.get(ACC_MAX_X)){
                acc.put(ACC_MAX_X, linear_acceleration[0]);
            }else if (linear_acceleration[0] < acc.get(ACC_MIN_X)){
                acc.put(ACC_MIN_X, linear_acceleration[0]);
            }
        }else if (getTestStep() == TEST_STEP.Y_AXIS) {
            if (linear_acceleration[1] >= acc.get(ACC_MAX_Y)){
                acc.put(ACC_MAX_Y, linear_acceleration[1]);
            }else if (linear_acceleration[1] < acc.get(ACC_MIN_Y)){
                acc.put(ACC_MIN_Y, linear_acceleration[1]);
            }
        }else if (getTestStep() == TEST_STEP.Z_AXIS) {
            if (linear_acceleration[2] >= acc.get(ACC_MAX_Z)){
                acc.put(ACC_MAX_Z, linear_acceleration[2]);
            }else if (linear_acceleration[2] < acc.get(ACC_MIN_Z)){
                acc.put(ACC_MIN_Z, linear_acceleration[2]);
            }
        }
        // Runs in every step, including INIT, so the spread labels stay current.
        updateStatus(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Advances at most one step per call, enabling an axis's indicator once its spread exceeds
     * ACC_THRESHOLD. The pass itself is recorded on the call after the step becomes FINISH. After
     * every non-timeout call the labels show max minus min for each axis; on timeout the layout is
     * hidden and the test fails.
     */
    private void updateStatus(boolean timeout){
        if (!timeout){
            if (getTestStep() == TEST_STEP.X_AXIS){
                if (acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X) > ACC_THRESHOLD){
                    viewXStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Y_AXIS);
                }
            }else if (getTestStep() == TEST_STEP.Y_AXIS){
                if (acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y) > ACC_THRESHOLD){
                    viewYStatus.setEnabled(true);
                    setTestStep(TEST_STEP.Z_AXIS);
                }
            }else if (getTestStep() == TEST_STEP.Z_AXIS){
                if (acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z) > ACC_THRESHOLD){
                    viewZStatus.setEnabled(true);
                    setTestStep(TEST_STEP.FINISH);
                }
            }else if (getTestStep() == TEST_STEP.FINISH){
                mLayout.setVisibility(View.GONE);
                setTestResult(true);
            }
            tvXAxis.setText(String.valueOf(acc.get(ACC_MAX_X) - acc.get(ACC_MIN_X)));
            tvYAxis.setText(String.valueOf(acc.get(ACC_MAX_Y) - acc.get(ACC_MIN_Y)));
            tvZAxis.setText(String.valueOf(acc.get(ACC_MAX_Z) - acc.get(ACC_MIN_Z)));
        }else{
            mLayout.setVisibility(View.GONE);
            setTestResult(false);
        }
    }

    private void initInstance(){
        mLayout = (LinearLayout)findViewById(R.id.layout_acc_test);

        mAction = (TextView)findViewById(R.id.tv_action);

        viewXStatus = findViewById(R.id.view_x_status);
        viewYStatus = findViewById(R.id.view_y_status);
        viewZStatus = findViewById(R.id.view_z_status);

        viewXStatus.setEnabled(false);
        viewYStatus.setEnabled(false);
        viewZStatus.setEnabled(false);

        tvXAxis = (TextView)findViewById(R.id.tv_xaxis);
        tvYAxis = (TextView)findViewById(R.id.tv_yaxis);
        tvZAxis = (TextView)findViewById(R.id.tv_zaxis);

        layoutCountdown = findViewById(R.id.layout_countdown);

        tvCountdown = (TextView)findViewById(R.id.tv_countdown);
        imgAcceDevice = (ImageView)findViewById(R.id.img_acce);
    }
    
    /**
     * Shows the starting count at once, then posts the first tick. Setting INIT swaps in the
     * countdown image and prompt.
     */
    private void startInitTimer(){
        mCountDown = INIT_SENSOR_TIME;
        updateCounter();
        Message msg = new Message();
        msg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(msg, 1000);
        setTestStep(TEST_STEP.INIT);
    }

    private void startTest(){
        setTimeout(ACC_TEST_TIMEOUT);
        // Hides the finished countdown and switches to the X step.
        layoutCountdown.setVisibility(View.GONE);
        setTestStep(TEST_STEP.X_AXIS);
    }

    /**
     * Each axis step shows its own image and prompt; FINISH leaves both unchanged.
     */
    private void setTestStep(TEST_STEP step) {
        mStep = step;
        if (mStep == TEST_STEP.INIT){
            imgAcceDevice.setImageResource(R.drawable.device_axes);
            mAction.setText(mContext.getString(R.string.init_sensor));
        } else if (mStep == TEST_STEP.X_AXIS) {
            imgAcceDevice.setImageResource(R.drawable.acce_axis_x);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.x_axis)));
        }else if(mStep == TEST_STEP.Y_AXIS){
            imgAcceDevice.setImageResource(R.drawable.acce_axis_y);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.y_axis)));
        }else if(mStep == TEST_STEP.Z_AXIS){
            imgAcceDevice.setImageResource(R.drawable.acce_axis_z);
            mAction.setText(mContext.getString(R.string.accelerometer2_action, mContext.getString(R.string.z_axis)));
        }
    }

    private TEST_STEP getTestStep(){
        return mStep;
    }

    private void updateCounter(){
        tvCountdown.setText(String.valueOf(mCountDown));
    }
}
