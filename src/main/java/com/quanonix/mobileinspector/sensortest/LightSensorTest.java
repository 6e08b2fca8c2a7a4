/*
 * Checks the ambient light sensor by asking the user to cover and uncover it PASS_TIMES times.
 * onSensorChanged shows each reading and counts a cycle when a reading at or below
 * LIGHT_SENSOR_OFF_THRESOLD is followed by a brighter one; the test passes once the count reaches
 * PASS_TIMES. onTestStart posts a delayed MSG_TIMEOUT. If doUpdateUI receives it, automatic
 * counting stops and onSetActionTitle(true) switches to a manual check, where the user confirms or
 * rejects the shown value. onTestStop removes the pending message and unregisters the listener.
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

public class LightSensorTest extends BaseTestCase implements SensorEventListener {
  private final static String TAG = "LightSensorTest";

  private final long TEST_TIMEOUT = 30;
  private static final int MSG_TIMEOUT = 16;

  /**
   * Readings in lux at or below this count as covered.
   */
  private final int LIGHT_SENSOR_OFF_THRESOLD = 50;
  /**
   * Number of cover-and-uncover cycles needed for an automatic pass.
   */
  private final int PASS_TIMES = 2;

  private SensorManager mSensorM;
  private Sensor mSensor;
  private int mCurrentTime;
  private TextView tvAction, tvValue;
  private ImageView imgLight;
  private LinearLayout layoutValue;

  /**
   * True while the last reading was covered; a bright reading counts a cycle only when this is
   * set.
   */
  boolean lighton = false;
  /**
   * Once true, readings only update the value text, and the result comes from the confirm buttons.
   */
  boolean bManualVerify=false;


  public LightSensorTest(Context context) {
    super(context);
  }

  @Override
  public TestCaseManager.TEST_CASE getEnum() {
    return TestCaseManager.TEST_CASE.LIGHT_SENSOR_TEST;
  }

  @Override
  public int getNameId() {
    return R.string.light_sensor;
  }

  @Override
  public String getDescription() {
    return getString(R.string.light_sensor_step1);
  }

  @Override
  public int getIcon() {
    return R.drawable.icono_light_sensor;
  }

  @Override
  public int getPhaseNumber() {
    return 2;
  }

  @Override
  public boolean checkSupported() {
    return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT);
  }

  @Override
  public int getTestingLayout() {
    return R.layout.layout_sensortest_light_sensor;
  }

  @Override
  public void onCreate() {
    mCurrentTime = 0;
    mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    mSensor = mSensorM.getDefaultSensor(Sensor.TYPE_LIGHT);
  }

  @Override
  protected void onTestStart() {
    // Reset the count and mode so a rerun starts at zero cycles in automatic mode.
    mCurrentTime = 0;
    lighton = false;
    bManualVerify = false;
    tvAction = (TextView) findViewById(R.id.tv_action);
    tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES));

    imgLight = (ImageView) findViewById(R.id.img_light);
    imgLight.setImageResource(R.drawable.light_off);
    layoutValue = (LinearLayout) findViewById(R.id.layout_light_sensor_value);
    tvValue = (TextView) findViewById(R.id.tv_light_sensor_value);
    mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    Message msg = new Message();
    msg.what = MSG_TIMEOUT;
    // Schedules the switch to manual checking 30 * 1000 after start, unless onTestStop removes the
    // message first.
    notifyUpdateUI(msg,30*1000);
  }

  @Override
  protected void onTestStop() {
    super.onTestStop();
    removeMessage(MSG_TIMEOUT);
    try {
      mSensorM.unregisterListener(this, mSensor);
    } catch (IllegalArgumentException e) {
    }
  }

  @Override
  protected void doUpdateUI(Message msg) {
    super.doUpdateUI(msg);
    if (msg.what == MSG_TIMEOUT){
      // no automatic pass in time: fall back to manual confirmation
      bManualVerify = true;
      onSetActionTitle(true);
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    tvValue.setText(mContext.getString(R.string.light_sensor_value, event.values[0]));

    if (!bManualVerify){
      // Readings 300, 20, 300, 10, 400: the first 300 counts nothing since lighton is false, the
      // second 300 makes the count 1, and 400 makes it 2 and passes.
      if (event.values[0] <= LIGHT_SENSOR_OFF_THRESOLD) {
        imgLight.setImageResource(R.drawable.light_on);
        lighton = true;
      } else {
        imgLight.setImageResource(R.drawable.light_off);
        // The count stops at PASS_TIMES, so later cycles do not push the progress text past it.
        if (mCurrentTime < PASS_TIMES && lighton){
          mCurrentTime ++;
          onSetActionTitle(bManualVerify);
        }

        if (mCurrentTime == PASS_TIMES)
          setTestResult(true);

        lighton = false;
      }
    }

  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * With false it refreshes the progress text; with true it hides the bulb image, shows the raw
   * value and offers buttons that pass or fail the test.
   */
  private void onSetActionTitle(boolean verifyll){
    if (!verifyll){
      tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES));
    }else {
      imgLight.setVisibility(View.GONE);
      layoutValue.setVisibility(View.VISIBLE);
      tvAction.setText(R.string.light_sensor_fail_info);

      bManualVerify = true;
      setConfirmLayout(mContext.getString(R.string.light_sensor_confirm), new View.OnClickListener() {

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






}
