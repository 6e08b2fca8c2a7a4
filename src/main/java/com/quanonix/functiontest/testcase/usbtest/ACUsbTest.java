/*
 * Runs a pass/fail check that the device is charged from an AC adapter rather than a computer USB
 * port. onCreate registers a ChargerReceiver for battery broadcasts. onTestStart arms a 30-second
 * timeout, warns with a toast if USB power is already present, hides the PC-status views, and
 * passes at once if AC is already plugged. While testing, an AC battery broadcast sets bAC and
 * ends the test as a pass, a USB one only shows an error toast, and a timeout with bAC still false
 * ends it as a fail. onTestStop unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.usbtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class ACUsbTest extends BaseTestCase {
    private final String TAG        = this.getClass().getSimpleName();
    private static final int TIMEOUT_SEC = 30;
    /**
     * Set only when EXTRA_PLUGGED equals the AC value, and endTest turns it directly into the
     * result.
     */
    private boolean bAC;
    private View viewUSBTest;
    private View viewAcUsbStatus;
    private ChargerReceiver mChargerReceiver = null;

    public ACUsbTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.ac_usb_plug;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_usb;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.AC_USB_PLUG_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ac_usb_plug_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_usbtest;
    }

    private boolean isUSBConnected() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so this is a one-time poll.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int usbCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // Only the exact USB value counts, and a missing extra yields -1 and so false.
        return usbCharge == BatteryManager.BATTERY_PLUGGED_USB;
    }

    private boolean isAcConnected() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);

        int acCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return acCharge == BatteryManager.BATTERY_PLUGGED_AC;
    }

    @Override
    public void onCreate() {
        mChargerReceiver = new ChargerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Only ACTION_BATTERY_CHANGED is handled in onReceive; the power connected and
        // disconnected actions arrive but fall through the switch.
        mContext.registerReceiver(mChargerReceiver, filter);
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");
        setTimeout(TIMEOUT_SEC);
        // Runs before init, so the warning toast appears even when init ends the test at once.
        checkUSBConnection();
        // init must come before any updateStatus call, because updateStatus and endTest use the
        // views it looks up.
        init();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if(mChargerReceiver!=null){
            try{
                mContext.unregisterReceiver(mChargerReceiver);
            }catch(IllegalArgumentException e){
                Logger.e(TAG, "onTestStop error, "+e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        // With bAC still false, end=true makes updateStatus call endTest and record a fail; this
        // runs before super.onTestTimeout.
        updateStatus(true);
        super.onTestTimeout();
    }

    private void checkUSBConnection() {
        if(isUSBConnected()){
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        viewUSBTest = findViewById(R.id.layout_usb_test);
        viewAcUsbStatus = findViewById(R.id.view_ac_usb_status);
        View viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);//don't use this view

        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);
        findViewById(R.id.tv_pc).setVisibility(View.GONE);
        viewPcUsbStatus.setVisibility(View.GONE);

        bAC = false;
        if(isAcConnected()){
            bAC = true;
            updateStatus(true);
        }
    }

    private void updateStatus(boolean end) {
        // Acts only while the test is TESTING, so a broadcast or timeout arriving in any other
        // state changes nothing.
        if(getTestState()==TEST_STATE.TESTING){
            if(bAC && viewAcUsbStatus.isEnabled()==false){
                viewAcUsbStatus.setEnabled(true);
            }
            // A connected AC adapter ends the test as a pass, while end alone, from the timeout,
            // ends it as a fail.
            if(bAC || end ){
                endTest();
            }
        }
    }

    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);
        if(bAC){
            setTestResult(true);
        }
        else{
            setTestResult(false);
        }
    }

    class ChargerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch(action){
                case Intent.ACTION_BATTERY_CHANGED:{
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    // Uses the broadcast's own extra instead of polling again, and acts only while
                    // testing.
                    if(plugged==BatteryManager.BATTERY_PLUGGED_AC){
                        if(getTestState()==TEST_STATE.TESTING){
                            bAC = true;
                            updateStatus(false);
                        }
                    }
                    else if(plugged==BatteryManager.BATTERY_PLUGGED_USB){//receive pc plug intent
                        if(getTestState()==TEST_STATE.TESTING){
                            Toast.makeText(mContext, R.string.ac_usb_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        }
    }
}
