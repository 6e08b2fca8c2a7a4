/*
 * Runs a pass/fail check that the device is charged from a computer USB port rather than an AC
 * adapter. onCreate registers a ChargerReceiver. onTestStart arms a 30-second timeout, hides the
 * AC-status views, warns by toast if AC power is present, and passes at once if USB is already
 * plugged. While testing, a battery broadcast whose status is charging or full ends the test as a
 * pass when the source is USB and shows an error toast when it is AC. A timeout with bPC still
 * false ends the test as a fail, and onTestStop unregisters the receiver.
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

public class ComputerUsbTest extends BaseTestCase {
    private final String TAG        = this.getClass().getSimpleName();
    private static final int TIMEOUT_SEC = 30;
    /**
     * Set only when the plug source is USB, and endTest turns it directly into the result.
     */
    private boolean bPC;
    private View viewUSBTest;
    private View viewPcUsbStatus;
    private ChargerReceiver mChargerReceiver = null;

    public ComputerUsbTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.pc_usb_plug;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_usb;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.COMPUTER_USB_PLUG_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.pc_usb_plug_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_usbtest;
    }

    // charging or full counts as connected
    private boolean isConnected(int status) {
        Logger.d(TAG, "isConnected, status: "+status);

        boolean ret = false;
        switch(status)
        {
            // Example: a broadcast with USB plugged but a discharging or not-charging status gives
            // false, so the receiver ignores it.
            case BatteryManager.BATTERY_STATUS_CHARGING:
            case BatteryManager.BATTERY_STATUS_FULL:
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    private boolean isACConnected() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver returns the current sticky battery intent without registering, so this
        // is a single poll.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int acCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return acCharge==BatteryManager.BATTERY_PLUGGED_AC;
    }

    private boolean isUsbConnected() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        // Compares against the USB plug value, and a missing extra yields -1 and so false.
        int acCharge = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return acCharge==BatteryManager.BATTERY_PLUGGED_USB;
    }

    @Override
    public void onCreate() {
        mChargerReceiver = new ChargerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Only ACTION_BATTERY_CHANGED is handled; the power connected and disconnected actions
        // reach onReceive and fall through the switch.
        mContext.registerReceiver(mChargerReceiver, filter);
    }

    @Override
    protected void onTestStart() {
        setTimeout(TIMEOUT_SEC);
        // init runs first because it looks up the views that updateStatus needs and resets bPC.
        // Run after checkUSBConnection, it would clear a pass already found and leave updateStatus
        // without its views.
        init();
        checkACConnection();
        checkUSBConnection();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if(mChargerReceiver!=null){
            try{
                mContext.unregisterReceiver(mChargerReceiver);
            }catch(IllegalArgumentException e){
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, such as on a repeated stop, so it is only logged.
                Logger.e(TAG, "onTestStop error, "+e.toString());
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        // Runs before super.onTestTimeout; with bPC still false, end=true makes updateStatus end
        // the test as a fail.
        updateStatus(true);
        super.onTestTimeout();
    }

    private void checkACConnection() {
        if(isACConnected()){
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkUSBConnection() {
            if(isUsbConnected()){
                // Passes at once, and unlike the receiver path this poll does not require a
                // charging or full status.
                bPC = true;
                updateStatus(true);
            }
    }

    private void init() {
        viewUSBTest = findViewById(R.id.layout_usb_test);
        View viewAcUsbStatus = findViewById(R.id.view_ac_usb_status); //don't use this view
        viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);
        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);
        findViewById(R.id.tv_ac).setVisibility(View.GONE);
        viewAcUsbStatus.setVisibility(View.GONE);
        bPC = false;
    }

    private void updateStatus(boolean end) {
        // Acts only while TESTING, so a broadcast or timeout in any other state changes nothing.
        if(getTestState()==TEST_STATE.TESTING){
            if(bPC && viewPcUsbStatus.isEnabled()==false){
                viewPcUsbStatus.setEnabled(true);
            }
            // A USB connection ends the test as a pass, while end alone, from the timeout, ends it
            // as a fail.
            if(bPC || end ){
                endTest();
            }
        }
    }

    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);
        if(bPC){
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
            Logger.d(TAG, "UsbTest: "+action);
            switch(action){
                case Intent.ACTION_BATTERY_CHANGED:{
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    Logger.d(TAG,"UsbTest, plugged: "+plugged);

                    // Both plug checks require TESTING and a charging or full status, so a source
                    // that is plugged but not charging is ignored.
                    if(getTestState()==TEST_STATE.TESTING && isConnected(status)){
                        if(plugged == BatteryManager.BATTERY_PLUGGED_AC ){
                            Toast.makeText(mContext, R.string.pc_usb_error, Toast.LENGTH_SHORT).show();
                        }
                        if(plugged==BatteryManager.BATTERY_PLUGGED_USB){//receive pc plug intent
                            bPC = true;
                            updateStatus(false);
                        }
                    }
                    break;
                }
            }
        }
    }
}
