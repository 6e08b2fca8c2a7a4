/*
 * Checks the vibration motor, using the accelerometer when possible and asking the user otherwise.
 * The test moves through PREPARE, INIT_SENSOR and TESTING. PREPARE waits about six seconds for the
 * device to lie flat, INIT_SENSOR records baseline g-force magnitudes over a countdown, and
 * TESTING starts a repeating vibration and compares new samples with that baseline. Countdowns run
 * as MSG_UPDATE_TIMER messages through doUpdateUI and sensor events through onSensorChanged, and
 * both drive the shared eState. If the device never lies flat or lacks an accelerometer, the user
 * decides with confirm buttons, and setResult keeps only the first answer.
 */
package com.quanonix.functiontest.testcase.vibrationtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VibrationTest extends BaseTestCase implements SensorEventListener{
    private final String TAG        				= this.getClass().getSimpleName();

    private SensorManager sensorManager	 			= null;
    private Sensor accelerometerSensor				= null;
    private Vibrator vibrator 						= null;

    private RelativeLayout layoutPrepare			= null;
    private TextView tvAction						= null;
    private TextView tvTesting 						= null;
    private TextView tvCountdown 					= null;

    /**
     * Countdown lengths in seconds for startTimer, and each countdown ends one tick after it shows
     * 0, so 5 gives about six seconds of waiting.
     */
    private final int WAITING_DEVICE_ON_TABLE       = 5;
    private final int INIT_SENSOR_TIME              = 3;
    /**
     * Detection passes when the testing variance exceeds 3 times the baseline variance or the mean
     * g-force moves by more than 0.02 g.
     */
    private final float VARIANCE_THRESHOLD          = 3;
    private final float AVERAGE_THRESHOLD           = 0.02f;
    private int countDownSec        				= 0;
    private int samplePoint         				= 0;
    private final int MSG_UPDATE_TIMER 				= 1;
    private final int MSG_PUT_TABLE_TIME 			= 2;
    /**
     * Set only in PREPARE when the device is flat, and isAutoDetection requires it.
     */
    private boolean bOnTable        				= false;
    /**
     * Seconds passed to setTimeout when vibration starts: 30 in a profile test and 15 otherwise.
     */
    private int timeout             				= 0;
    /**
     * With repeat index 0, vibrate waits 200 ms, vibrates 1000 ms and repeats from the start until
     * cancel.
     */
    private long[] pattern 							= {200,1000};
    private enum STATE{
        PREPARE, INIT_SENSOR, TESTING,
    };
    private STATE eState = 							STATE.PREPARE;
    /**
     * Guards setResult so that only the first pass or fail is recorded, and cleanData resets it.
     */
    private boolean bDone = 						false;
    /**
     * g-force magnitudes, collected during INIT_SENSOR for the baseline and during TESTING for
     * comparison.
     */
    private List<Float> gDataArraySample 			= new ArrayList<Float>();
    private List<Float> gDataArrayTesting 			= new ArrayList<Float>();
    /**
     * Baseline mean and variance, computed once in getAccelerometerData when vibration starts.
     */
    private float mAvg0 = 							0;
    private float mVar0 = 							0;

    public VibrationTest(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean checkSupported() {
        //check vibration feature for API level 11 or plus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            return vibrator.hasVibrator();
        }
        else{
            // hasVibrator is not available below API 11, so support is assumed there.
            return true;
        }
    }

    @Override
    public int getNameId() {
        return R.string.vibration;
    }

    @Override
    public int getIcon() {
        return R.drawable.boton_vibrador;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.VIBRATION;
    }

    @Override
    public String getDescription() {
        return getString(R.string.vibration_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_vibrationtest;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // onPause set eState to PREPARE, so a resumed test restarts from the flat-device wait with
        // a newly registered sensor listener.
        if(getTestState()==TEST_STATE.TESTING){
            initSensor();
            test(eState);
        }
        // stopVibrate nulls the vibrator on pause, so it is fetched again here.
        initVibrator();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        // Forces a restart from PREPARE on resume once the timer, sensor and vibration have all
        // been stopped.
        eState = STATE.PREPARE;
        removeMessage(MSG_UPDATE_TIMER);
        unregisterSensor();
        stopVibrate();
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");
        bDone = false;
        initLayout();
        initSensor();
        initVibrator();
        if(bProfileTest){
            timeout = 30;
        }
        else{
            timeout = 15;
        }
        test(STATE.PREPARE);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        removeMessage(MSG_UPDATE_TIMER);
        unregisterSensor();
        stopVibrate();
    }

    @Override
    protected void onTestTimeout() {
        Logger.d(TAG, "onTestTimeout");
        showConfirmBtn();
    }

    @Override
    protected void doUpdateUI(Message obj){
        super.doUpdateUI(obj);
        switch(obj.what){
            case MSG_UPDATE_TIMER:{
                // Counts down and reschedules itself every second while the count is not negative,
                // and the tick that reaches -1 moves to TESTING. Example: startTimer(3) shows 3,
                // then 2, 1 and 0, and the fourth tick starts the vibration.
                countDownSec--;
                if(countDownSec>=0){
                    updateCountDownCounter(countDownSec);
                    Message msg = prepareMessage(MSG_UPDATE_TIMER);
                    notifyUpdateUI(msg, 1000);
                }
                else{
                    // Reached from either countdown: after INIT_SENSOR sampling, or from PREPARE
                    // when the device never lay flat, in which case bOnTable is false and the
                    // manual buttons are used.
                    test(STATE.TESTING);
                }
                break;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copies the event values before use.
        float g[] = event.values.clone();

        //original data
        double normG = Math.sqrt(g[0]*g[0] + g[1]*g[1] + g[2]*g[2]);

        //calculate g-force, the unit of accelerometer is gravitational acceleration g = 9.80665 m/s^2
        float gX = g[0] / SensorManager.GRAVITY_EARTH;
        float gY = g[1] / SensorManager.GRAVITY_EARTH;
        float gZ = g[2] / SensorManager.GRAVITY_EARTH;
        // Magnitude in units of g, about 1.0 for a device at rest.
        float gForce = (float) Math.sqrt(gX*gX+gY*gY+gZ*gZ);

        switch(eState){
            case PREPARE:{
                //check the device is on table
                int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2] / (float)normG)));
                Logger.d(TAG,"onSensorChanged, state= PREPARE, inclination= "+inclination);
                // Within 10 degrees of face up or face down counts as flat, and the PREPARE timer
                // is cancelled so that only the INIT_SENSOR countdown runs.
                if(inclination<10 || inclination>170){
                    Logger.d(TAG,"device is flat");
                    bOnTable = true;
                    removeMessage(MSG_UPDATE_TIMER);
                    test(STATE.INIT_SENSOR);
                }
                else{
                    Logger.d(TAG,"device is not flat");
                    bOnTable = false;
                }
                break;
            }
            case INIT_SENSOR:{
                // Each event during the countdown adds one baseline sample.
                gDataArraySample.add(gForce);
                break;
            }
            case TESTING:{
                Logger.d(TAG, "TESTING, data size= "+gDataArrayTesting.size()+", gForce= "+gForce);
                gDataArrayTesting.add(gForce);
                if(isAutoDetection()){
                    // Detection waits until the testing list holds at least 80% as many samples as
                    // the baseline; for example, 200 baseline samples set this at 160.
                    if(gDataArrayTesting.size()>0 && gDataArrayTesting.size()>=getSamplePointLength()){
                        detectVibration();
                    }
                }
                else{
                    // Without auto detection, the buttons are shown on every event.
                    showConfirmBtn();
                }
                break;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void initLayout() {
        Logger.d(TAG, "initLayout");
        layoutPrepare = (RelativeLayout) findViewById(R.id.layout_prepare);
        tvAction = (TextView) findViewById(R.id.tv_action);
        tvTesting = (TextView) findViewById(R.id.tv_testing);
        tvCountdown = (TextView) findViewById(R.id.tv_countdown);
    }

    private void initSensor() {
        Logger.d(TAG, "initSensor");
        if(hasAccelerometer()){
            sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // Registered at the fastest rate, so the sample count per countdown depends on the
            // hardware.
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    private boolean hasAccelerometer()
    {
        PackageManager manager = mContext.getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    private void unregisterSensor() {
        Logger.d(TAG, "unregisterSensor");
        // sensorManager stays null when there is no accelerometer, so nothing is unregistered.
        if(sensorManager!=null){
            try{
                sensorManager.unregisterListener(this, accelerometerSensor);
            }catch(IllegalArgumentException e){
                //avoid java.lang.IllegalArgumentException: Listener not registered
                e.getStackTrace();
            }
        }
    }

    private void initVibrator(){
        Logger.d(TAG, "initVibrator");
        if(vibrator==null){
            vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private void startVibrate(){
        Logger.d(TAG, "start Vibrate");
        showTestingLayout();
        if(isAutoDetection()){
            // The baseline is computed before vibrate is called, so the vibration never affects
            // it.
            getAccelerometerData();
        }
        else{
            showConfirmBtn();
        }
        vibrator.vibrate(pattern, 0);
        // When this fires, onTestTimeout shows the confirm buttons for a manual answer.
        setTimeout(timeout);
    }

    private void stopVibrate(){
        if(vibrator!=null){
            Logger.d(TAG, "stopVibrate");
            vibrator.cancel();
            // Set to null, so initVibrator must fetch a new one before the next startVibrate.
            vibrator = null;
        }
    }

    private void test(STATE state){
        Logger.d(TAG, "test, state= "+state.toString());
        switch(state){
            case PREPARE:{
                eState = STATE.PREPARE;
                showPrepareLayout();
                startTimer(WAITING_DEVICE_ON_TABLE);
                break;
            }
            case INIT_SENSOR:{
                eState = STATE.INIT_SENSOR;
                // Clears both sample lists and bDone before the baseline countdown.
                cleanData();
                showCountDownLayout();
                startTimer(INIT_SENSOR_TIME);
                break;
            }
            case TESTING:{
                eState = STATE.TESTING;
                startVibrate();
                break;
            }
        }
    }

    private void showPrepareLayout()
    {
        layoutPrepare.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.vibration_action1);
        tvCountdown.setVisibility(View.VISIBLE);
        tvTesting.setVisibility(View.GONE);

        View btnLayout = findViewById(R.id.layout_btn);
        // Hides the confirm buttons until a result is needed.
        btnLayout.setVisibility(View.GONE);
    }

    private void showCountDownLayout()
    {
        layoutPrepare.setVisibility(View.VISIBLE);
        tvAction.setText(R.string.init_sensor);
        tvCountdown.setVisibility(View.VISIBLE);
        tvTesting.setVisibility(View.GONE);
    }

    private void startTimer(int second){
        countDownSec = second;
        updateCountDownCounter(second);
        Message msg = new Message();
        msg.what = MSG_UPDATE_TIMER;
        notifyUpdateUI(msg, 1000);
    }

    private void updateCountDownCounter(int second){
        tvCountdown.setText(String.valueOf(second));
    }

    private void showTestingLayout()
    {
        layoutPrepare.setVisibility(View.GONE);
        tvTesting.setVisibility(View.VISIBLE);
    }

    private boolean isAutoDetection()
    {
        Logger.d(TAG, "isAutoDetection, Accelerometer: "+hasAccelerometer()+", is on table: "+bOnTable);
        return (hasAccelerometer() && bOnTable);
    }

    private void showConfirmBtn()
    {
        Logger.d(TAG, "showConfirmBtn");
        // Looked up in mActivity rather than through findViewById.
        RelativeLayout layout = (RelativeLayout) mActivity.findViewById(R.id.layout_btn);
        if(layout!=null) {
            layout.setVisibility(View.VISIBLE);

            setConfirmLayout(getString(R.string.vibration_test_result1),
                    new OnClickListener(){
                        public void onClick(View v) {
                            setResult(true);
                        }
                    },
                    new OnClickListener() {
                        public void onClick(View v) {
                            setResult(false);
                        }
                    });
        }
        else{
            // With no button layout present, the test is recorded as passed without asking,
            // outside the bDone guard.
            setTestResult(true);
        }
    }


    private void setResult(boolean pass){
        // Ignores later calls, so the buttons, detection and repeated sensor events cannot
        // overwrite the first result.
        if(bDone==false){
            bDone = true;
            setTestResult(pass);
        }
    }

    private void getAccelerometerData(){
        Logger.d(TAG, "getAccelerometerData, sample data length= "+gDataArraySample.size());

        // Uses the middle of the baseline, away from the samples taken at the edges of the
        // countdown.
        List<Float> list = getSubList(gDataArraySample);
        mVar0 = getVariance(list);
        mAvg0 = getAverage(list);
    }

    private void detectVibration()
    {
        Logger.d(TAG, "detectVibration");
        if(eState==STATE.TESTING){
            List<Float> tmpList = getSubList(gDataArrayTesting);
            float v1 = getVariance(tmpList);
            float a1 = getAverage(tmpList);
            // Ratio of testing variance to baseline variance. Example: a baseline of 0.0001 and a
            // testing value of 0.0005 give 5, above 3, so the test passes.
            float v_diff = v1 / mVar0;
            // Shift in mean g-force; for example, a move from 1.000 to 1.030 gives 0.03, above
            // 0.02.
            float a_diff = Math.abs(a1 - mAvg0);

            Logger.d(TAG, "detectVibration: vdiff= "+v_diff+", adiff= "+a_diff);
            if(v_diff > VARIANCE_THRESHOLD || a_diff > AVERAGE_THRESHOLD)
            {
                setResult(true);
            }
            else{
                // Clears the testing samples and falls back to the manual buttons.
                gDataArrayTesting.clear();
                // Sampling continues in TESTING, so detection runs again once the list refills to
                // the sample length while the buttons stay available.
                showConfirmBtn();
            }
        }
    }

    private  List<Float> getSubList(List<Float> list) {
        Logger.d(TAG, "getSubList");
        // tempList refers to the same list, so the reverse reorders the caller's list in place.
        List<Float> tempList = list;
        Collections.reverse(tempList);
        if(tempList.size()>=getSamplePointLength()){
            // Takes a window of getSamplePointLength() entries centred on the middle; for example,
            // 200 entries and a length of 160 give subList(20, 180). A testing list at exactly its
            // threshold size, such as 160, yields the whole list.
            tempList = tempList.subList(tempList.size() / 2 - getSamplePointLength() / 2, tempList.size() / 2 + getSamplePointLength() / 2);
        }
        else{
            // Otherwise drops five entries from each end.
            tempList = tempList.subList(5, tempList.size()-5);
        }
        return tempList;
    }

    private int getSamplePointLength(){
        // 80% of the baseline count, truncated; for example, 203 samples give 162.
        return (int)(gDataArraySample.size()*0.8);
    }

    private float getVariance(List<Float>  list){
        float total = 0;
        float X = 0;
        float ave = 0;
        //calculate the total
        Iterator <Float> itF = list.iterator();
        while(itF.hasNext()){
            total += itF.next();
        }
        // Population variance: the sum of squared distances from the average is divided by the
        // count, not by the count minus one.
        ave = total / list.size();

        //calculate the var
        itF = list.iterator();
        while(itF.hasNext()){
            float x = itF.next();
            X += Math.pow(x - ave, 2);
        }

        return X / list.size();
    }

    private float getAverage(List<Float> list){
        float total = 0;
        Iterator <Float> itF = list.iterator();
        while(itF.hasNext()){
            float n = itF.next();
            total += n;
        }
        return total / list.size();
    }

    private void cleanData()
    {
        Logger.d(TAG, "cleanData");
        gDataArrayTesting.clear();
        gDataArraySample.clear();
        // Reset here as well as in onTestStart.
        bDone = false;
    }
}
