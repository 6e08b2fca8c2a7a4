/*
 * Turns a pointer image to follow the device heading, computed from the latest accelerometer and
 * magnetometer readings, and lets the user confirm whether it behaved. Both sensors are registered
 * at game rate while the test runs and unregistered on pause; on resume they are registered again
 * only while the state is TESTING. onSensorChanged stores whichever reading arrived. Once each
 * sensor has reported at least once, every event shows the confirm buttons, cancels the timeout
 * and animates the pointer to the new angle, and the user's choice sets the result.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Rotates a compass pointer from accelerometer and magnetometer readings;
 * the result is confirmed by the user.
 */
public class CompassTest extends BaseTestCase implements SensorEventListener {

    private static final String TAG = CompassTest.class.getSimpleName();

    private ImageView mPointer;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Copies of the latest reading from each sensor. The flags below record whether each sensor
     * has reported at least once.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * 3x3 rotation matrix filled by getRotationMatrix, then read by getOrientation.
     */
    private float[] mR = new float[9];
    /**
     * Azimuth, pitch and roll in radians, as getOrientation writes them; only azimuth is used.
     */
    private float[] mOrientation = new float[3];
    /**
     * Angle the pointer was last left at, used as the start of the next animation.
     */
    private float mCurrentDegree = 0f;

    public CompassTest(Context ctx){
        super(ctx);
    }

    @Override
    public boolean checkSupported(){
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
    }

    @Override
    public int getNameId(){
        return R.string.compass;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_compass;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum(){
        return TestCaseManager.TEST_CASE.COMPASS;
    }

    @Override
    public String getDescription(){
        return getString(R.string.compass_step1);
    }

    @Override
    public int getTestingLayout(){
        return R.layout.layout_sensortest_compass;
    }

    @Override
    public void onCreate(){
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sensors are registered again on resume only if the test state is TESTING.
        if (getTestState() == TEST_STATE.TESTING){
            registerSensor();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both listeners are dropped on every pause, whatever the test state.
        mSensorManager.unregisterListener(this, mAccelerometer);
        mSensorManager.unregisterListener(this, mMagnetometer);
    }

    @Override
    protected void onTestStart(){
        registerSensor();

        mPointer = (ImageView)findViewById(R.id.pointer);
        // showConfirmBtn cancels this timeout once both sensors have reported. It only fails a test
        // where one sensor never delivers.
        setTimeout(15);
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }


    @Override
    protected void doUpdateUI(Message msgObj) {
        super.doUpdateUI(msgObj);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event is matched by reference against the two sensors taken in onCreate.
        if (event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }
        // Runs on every event once both flags are set, so the timeout is cancelled and the confirm
        // layout set again each time.
        if (mLastAccelerometerSet && mLastMagnetometerSet) {

            showConfirmBtn();

            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);

            SensorManager.getOrientation(mR, mOrientation);
            //values in radians
            float azimuthInRadians = mOrientation[0];

            //convert to degree
            float azimuthInDegree = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;

            // The degree value lies in [0, 360); an azimuth of -90 degrees gives (-90 + 360) % 360
            // = 270. Rotating by the negative azimuth, about the image centre, turns the pointer
            // against the device heading.
            RotateAnimation ra = new RotateAnimation(
                    mCurrentDegree,
                    -azimuthInDegree,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f);

            // Each move is animated over 250 ms.
            ra.setDuration(250);

            // Keeps the pointer at its end angle instead of snapping back when the animation ends.
            ra.setFillAfter(true);

            mPointer.startAnimation(ra);
            // Stored so the next animation starts where this one left the pointer.
            mCurrentDegree = -azimuthInDegree;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void registerSensor(){
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
    }


    private void showConfirmBtn(){
        cancelTimeout();

        // The first listener passes the test and the second fails it.
        setConfirmLayout(mContext.getResources().getString(R.string.compass_confirm)
                , new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
    }
}
