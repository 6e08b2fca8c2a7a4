/*
 * Counts how often the user covers and then uncovers the light sensor, passing after two full
 * cycles. If the time limit expires first, it falls back to a manual pass/fail choice. onTestStart
 * binds the views, resets the count and flags, registers for light events and posts a delayed
 * MSG_TIMEOUT. onSensorChanged drives the counting until doUpdateUI receives that message and
 * turns bManualVerify on; after that, readings are only displayed. onTestStop removes the pending
 * message and unregisters the listener.
 */
package com.quanonix.functiontest.testcase.sensortest;

import android.annotation.SuppressLint;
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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Light Sensor Test
 */
public class LightSensorTest extends BaseTestCase implements SensorEventListener {
	private static final String TAG = LightSensorTest.class.getSimpleName() ;
    private final long TEST_TIMEOUT = 30 ; // 30sec.
    /**
     * Readings at or below 50 count as covered (the light_on image is shown), and readings above
     * it count as uncovered.
     */
    private final int LIGHT_SENSOR_OFF_THRESOLD = 50 ;
    /**
     * Number of covered-then-uncovered cycles needed to pass; also shown in the action text as the
     * target.
     */
    private final int PASS_TIMES = 2 ;
    private int testTime = 0 ;

	/**
	 * Message code for the delayed timeout posted in onTestStart and handled in doUpdateUI.
	 */
	private static final int MSG_TIMEOUT = 16;
    private int mCurrentTime ;

	private Sensor mSensor ;
	private SensorManager mSensorM ;

	private ImageView imgLight ;
	private LinearLayout layoutValue ;
	private TextView tvAction ;
	private TextView tvValue ;
	/**
	 * Set by a covered reading and cleared by the next uncovered one, so each cycle raises the
	 * count once.
	 */
	boolean lighton = false ;
    /**
     * Once true, onSensorChanged stops counting, and only the user's confirm choice sets the
     * result.
     */
    boolean bManualVerify = false ;
    private float mLastValue= -1;
    private float mMaxValue = 0 ;
    private boolean bUP = false ;

	public LightSensorTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT) ;
	}

	@Override
	public int getNameId() {
		return R.string.light_sensor ;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_light_sensor ;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LIGHT_SENSOR_TEST ;
	}

	@Override
	public String getDescription() {
		return getString(R.string.light_sensor_step1) ;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_sensortest_light_sensor ;
	}

	@Override
	public void onCreate() {
		Logger.d(TAG, "onCreate");
        
        // mCurrentTime is also reset in onTestStart, so a restart of the same instance starts a
        // fresh count.
        mCurrentTime = 0 ;
		mSensorM = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE) ;
		mSensor =  mSensorM.getDefaultSensor(Sensor.TYPE_LIGHT) ;
	}
	
	@Override
    @SuppressLint("NewApi")
	protected void onTestStart() {
		Logger.d(TAG, "onTestStart") ;
		// Views must be bound before the action text and image below are set.
		initInstance() ;
        mCurrentTime = 0 ;
        lighton = false ;
        bManualVerify = false ;
        tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES)) ;
        imgLight.setImageResource(R.drawable.light_off) ;
        
		mSensorM.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL) ;
		
		float maxRange = mSensor.getMaximumRange() ;
		Logger.d(TAG, "onTestStart, max range is " + maxRange ) ;
        
        Message msg = new Message() ;
        msg.what = MSG_TIMEOUT ;
        // The delay is TEST_TIMEOUT * 1000, that is 30000 for the 30-second limit.
        notifyUpdateUI(msg, TEST_TIMEOUT * 1000);
	}
	
	@Override
	protected void onTestStop() {
		super.onTestStop();

        // Removing the pending timeout keeps doUpdateUI from switching a stopped test into manual
        // mode.
        removeMessage(MSG_TIMEOUT) ;
		try{
			mSensorM.unregisterListener(this, mSensor) ;
		} catch (IllegalArgumentException e) {
			Logger.e(TAG, "onTestStop, error= " + e.toString()) ;
		} 
	}

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);

        switch(obj.what) {
            // The timeout ends automatic counting and shows the manual confirm controls.
            case MSG_TIMEOUT:
                bManualVerify = true ;
                onSetActionTitle(bManualVerify) ;
                break ;
        }
    }

    private void initInstance() {
        tvAction = (TextView) findViewById(R.id.tv_action) ;
        imgLight = (ImageView) findViewById(R.id.img_light) ;
        layoutValue = (LinearLayout) findViewById(R.id.layout_light_sensor_value) ;
        tvValue = (TextView) findViewById(R.id.tv_light_sensor_value) ;
        testTime = 0 ;
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		Logger.d(TAG, "onSensorChanged, value= " + event.values[0]) ;
        // The value is shown even in manual mode so the user can judge the sensor by eye.
        tvValue.setText(mContext.getString(R.string.light_sensor_value, event.values[0])) ;
		if (!bManualVerify) {
            // With readings 300, 20, 310, 15, 290: 20 sets lighton, 310 raises the count to 1, 15
            // sets lighton again, and 290 raises it to 2. That equals PASS_TIMES, so a pass is
            // reported. A bright reading without a covered one before it leaves the count
            // unchanged.
            if (event.values[0] <= LIGHT_SENSOR_OFF_THRESOLD) {
                imgLight.setImageResource(R.drawable.light_on);
                lighton = true;
            } else {
                imgLight.setImageResource(R.drawable.light_off);
                // The count never goes past PASS_TIMES.
                if (mCurrentTime < PASS_TIMES) {
                    if (lighton) {
                        mCurrentTime++;
                        onSetActionTitle(bManualVerify);
                    }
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
     * false only refreshes the count text. true switches to manual mode: it hides the light image,
     * shows the live value, and offers confirm buttons that report a pass or a fail.
     */
    private void onSetActionTitle(boolean bFiTuneGuide){
        if (!bFiTuneGuide){
            tvAction.setText(mContext.getString(R.string.light_sensor_action, mCurrentTime, PASS_TIMES)) ;
        }else{
            imgLight.setVisibility(View.GONE);
            layoutValue.setVisibility(View.VISIBLE);
            tvAction.setText(R.string.light_sensor_fail_info) ;
            bManualVerify = true ;
            setConfirmLayout(mContext.getString(R.string.light_sensor_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTestResult(true);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTestResult(false);
                }
            });
        }
    }
	

}
