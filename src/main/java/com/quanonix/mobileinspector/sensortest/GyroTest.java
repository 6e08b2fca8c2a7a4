/*
 * Checks the gyroscope by asking the user to rotate the device about X, then Y, then Z.
 * onSensorChanged shows the three rates and sets the current axis's flag when its rate reaches
 * GYRO_THRESHOLD. It then calls updateStatus, which lights that axis's indicator and moves to the
 * next step through setTestStep. A timeout calls updateStatus(true), which shows the result page
 * as a fail. onCreate must run first so the sensor manager exists when onTestStart registers the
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class GyroTest extends BaseTestCase implements SensorEventListener{
  private final static String TAG = "GyroTest";

  private enum TEST_STEP{
    X_AXIS,
    Y_AXIS,
    Z_AXIS,
    FINISH
  }

  private final long GYRO_TEST_TIMEOUT = 60;
  /**
   * Smallest absolute rate on the axis under test, in radians per second as Android reports
   * gyroscope values.
   */
  private final float GYRO_THRESHOLD = 5f;

  private SensorManager mSensorManager;
  private Sensor mSensor;
  private TEST_STEP mStep;
  /**
   * Per-axis pass flags, cleared at each start; only the flag of the current step can be set.
   */
  private boolean bX = false, bY= false, bZ = false;
  private LinearLayout mLayout;
  private TextView mAction;
  private TextView tvXStatus, tvYStatus, tvZStatus;
  private View viewXStatus, viewYStatus,viewZStatus;
  private ImageView imgGyroGuide;

  public GyroTest(Context context) {
    super(context);
  }

  @Override
  public TestCaseManager.TEST_CASE getEnum() {
    return TestCaseManager.TEST_CASE.GYRO_TEST;
  }

  @Override
  public int getNameId() {
    return R.string.gyroscope;
  }

  @Override
  public String getDescription() {
    return getString(R.string.gyro_test_step1);
  }

  @Override
  public int getIcon() {
    return R.drawable.icono_gyro;
  }

  @Override
  public int getPhaseNumber() {
    return 1;
  }

  @Override
  public boolean checkSupported() {
    // Supported only when the device declares the gyroscope feature.
    return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
  }

  @Override
  public int getTestingLayout() {
    return R.layout.layout_sensortest_gyro;
  }

  @Override
  public void onCreate() {
    mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

  }

  @Override
  protected void onTestStart() {
    bX =false;
    bY =false;
    bZ =false;
    mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    mLayout = (LinearLayout) findViewById(R.id.layout_gyro_test);
    mAction = (TextView) findViewById(R.id.tv_action);
    viewXStatus = findViewById(R.id.view_x_status);
    viewYStatus = findViewById(R.id.view_y_status);
    viewZStatus = findViewById(R.id.view_z_status);
    tvXStatus = (TextView) findViewById(R.id.tv_xaxis);
    tvYStatus = (TextView) findViewById(R.id.tv_yaxis);
    tvZStatus = (TextView) findViewById(R.id.tv_zaxis);
    imgGyroGuide = (ImageView) findViewById(R.id.img_gyro_guide);
    viewXStatus.setEnabled(false);
    viewYStatus.setEnabled(false);
    viewZStatus.setEnabled(false);
    // Start at X; this also sets the prompt and guide image, so those views must be looked up
    // first.
    setTestStep(TEST_STEP.X_AXIS);
    setTimeout(GYRO_TEST_TIMEOUT);
  }

  @Override
  protected void onTestStop() {
    super.onTestStop();
    if (mSensorManager != null){
      try {
        // An IllegalArgumentException from unregistering is caught so the stop path does not
        // throw.
        mSensorManager.unregisterListener(this, mSensor);
      }catch (IllegalArgumentException e){
      }
    }
  }

  @Override
  protected void onTestTimeout() {
    super.onTestTimeout();
    updateStatus(true);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    tvXStatus.setText(String.valueOf(event.values[0]));
    tvYStatus.setText(String.valueOf(event.values[1]));
    tvZStatus.setText(String.valueOf(event.values[2]));
    // Only the current axis is tested, e.g. values {-6.2, 0.1, 0.3} during X_AXIS set bX since
    // |-6.2| ≥ 5, while the same reading during Y_AXIS sets nothing.
    if (getTestStep() == TEST_STEP.X_AXIS){
      if (Math.abs(event.values[0]) >= GYRO_THRESHOLD)
        bX = true;

    }else if (getTestStep() == TEST_STEP.Y_AXIS){
      if (Math.abs(event.values[1]) >= GYRO_THRESHOLD)
        bY = true;

    }else if (getTestStep() == TEST_STEP.Z_AXIS){
      if (Math.abs(event.values[2]) >= GYRO_THRESHOLD)
        bZ = true;
    }
    updateStatus(false);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  private void updateStatus(boolean timeout){
    if (!timeout){
      // Each call moves at most one step; once Z passes the step becomes FINISH, and the pass is
      // reported on the following sensor event.
      if (getTestStep() == TEST_STEP.X_AXIS){
        if (bX){
          viewXStatus.setEnabled(true);
          setTestStep(TEST_STEP.Y_AXIS);
        }
      }else if (getTestStep() == TEST_STEP.Y_AXIS){
        if (bY){
          viewYStatus.setEnabled(true);
          setTestStep(TEST_STEP.Z_AXIS);
        }
      }else if (getTestStep() == TEST_STEP.Z_AXIS){
        if (bZ){
          viewZStatus.setEnabled(true);
          setTestStep(TEST_STEP.FINISH);
        }
      }else if (getTestStep() == TEST_STEP.FINISH){
        showResultPage(true);
      }
    }else {
      showResultPage(false);
    }

  }

  /**
   * Hides the guide image and the test layout before recording the result.
   */
  private void showResultPage(boolean status){
    imgGyroGuide.setVisibility(View.GONE);
    mLayout.setVisibility(View.GONE);
    setTestResult(status);
  }

  private void setTestStep(TEST_STEP step){
    // FINISH only updates mStep; the prompt and image keep the Z-axis content.
    mStep = step;
    if (step == TEST_STEP.X_AXIS){
      mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.x_axis)));
      imgGyroGuide.setImageResource(R.drawable.gyro_axis_x);
    }else if (mStep == TEST_STEP.Y_AXIS){
      mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.y_axis)));
      imgGyroGuide.setImageResource(R.drawable.gyro_axis_y);
    }else if (mStep == TEST_STEP.Z_AXIS){
      mAction.setText(mContext.getString(R.string.gyro_action, mContext.getString(R.string.z_axis)));
      imgGyroGuide.setImageResource(R.drawable.gyro_axis_z);
    }

  }

  private TEST_STEP getTestStep(){
    return mStep;
  }


}
