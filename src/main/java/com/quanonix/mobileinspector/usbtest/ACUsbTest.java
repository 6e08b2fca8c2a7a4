/*
 * Checks that the device gets plugged into an AC charger within 30 seconds. onCreate registers
 * ChargerReceiver for power and battery broadcasts and notes whether any charger is already
 * plugged; onPrepare uses that to refuse a start while a non-AC charger is attached. onTestStart
 * arms the timeout and sets up the views, passing at once if AC is already plugged. After that, an
 * AC battery broadcast during testing passes the test, a timeout fails it, and onTestStop
 * unregisters the receiver and cancels the timer.
 */
package com.quanonix.mobileinspector.usbtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class ACUsbTest extends BaseTestCase {
    // Constant
    private static final int TIMEOUT_SEC = 30;

    // Field
    private final String TAG = getClass().getSimpleName();
    private View viewUSBTest ;
    private View viewAcUsbStatus;
    private View viewPcUsbStatus;

    private ChargerReceiver mChargerReceiver = null;
    /**
     * Starts true and is cleared by onCreate when no AC or USB charger is plugged; the power
     * connected and disconnected broadcasts keep it current until onPrepare reads it.
     */
    private boolean mIsConnected = true;

    /**
     * Set when AC power is seen, by init or by the receiver while testing; endTest turns it into
     * the test result.
     */
    private boolean bAC;

    public ACUsbTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.AC_USB_PLUG_TEST;
    }

    @Override
    public boolean checkSupported() {
        //check if the test case supported by the device and return.
        return true;
    }

    @Override
    public String getDescription() {
        //return the string description.
        return getString(R.string.ac_usb_plug_step1);
    }

    @Override
    public int getNameId() {
        //return the string resource ID.
        return R.string.ac_usb_plug;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_usb;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_usbtest;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    /**
     * Return true if the device is connect to any charger.
     */
    public boolean isConnected() {
        // Passing a null receiver only reads the sticky battery broadcast. A missing plug extra
        // gives -1, which matches neither charger type, so the method returns false.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * Return true if the device is connect to AC.
     * @return isAcConnect
     */
    public boolean isAcConnected() {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return (plugged == BatteryManager.BATTERY_PLUGGED_AC);
    }

    @Override
    public void onCreate() {
        //Register receiver.
        mChargerReceiver = new ChargerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(mChargerReceiver, intentFilter);

        // For example, a phone on a USB cable keeps this true, so onPrepare later takes its
        // warning branch.
        if (!isConnected()) {
            mIsConnected = false;
        }

    }

    @Override
    protected boolean onPrepare() {
        if (!mIsConnected) {
            return true;                        //If not connected from start, allow to start case.
        } else if (isAcConnected()){ //Connected: allow to start only when it is AC.
            return true;
        } else {
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
            // Reached only when mIsConnected is true, so this always refuses the start: a charger
            // is attached and it is not AC.
            return !mIsConnected;
        }
    }

    @Override
    protected void onTestStart() {
        //Set timer and init UI
        setTimeout(TIMEOUT_SEC);
        // init may end the test right away when AC is already plugged; otherwise the receiver or
        // the 30-second timeout ends it.
        init();
    }

    @Override
    protected void onTestStop() {
        if (mChargerReceiver != null) {
            try {
                mContext.unregisterReceiver(mChargerReceiver);
            } catch (IllegalArgumentException e) {
                //For unregister the receiver before registered.
            }
        }
        cancelTimeout();
        super.onTestStop();
    }

    @Override
    protected void onTestTimeout() {
        //Update the UI.
        updateStatus(true);
        // updateStatus runs before the base handler and acts only while the state is still
        // TESTING; with bAC false it records a failure.
        super.onTestTimeout();
    }

    private void init() {
        viewUSBTest = findViewById(R.id.layout_usb_test);
        viewAcUsbStatus = findViewById(R.id.view_ac_usb_status);
        viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);

        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);

        findViewById(R.id.tv_pc).setVisibility(View.GONE);
        // Only the AC status row is shown, since this case checks AC alone; the shared layout also
        // has a PC row.
        viewPcUsbStatus.setVisibility(View.GONE);

        bAC = false;
        if (isAcConnected()) {
            bAC = true;
            // With bAC already true, updateStatus ends the test with a pass whatever the timeout
            // flag says.
            updateStatus(true);
        }
    }

    private void updateStatus(boolean isTimeout) {
        //Only when still TESTING can do these step.
        if (getTestState() == BaseTestCase.TEST_STATE.TESTING) {
            if (bAC && !viewAcUsbStatus.isEnabled()) {
                viewAcUsbStatus.setEnabled(true);
            }

            //End by all finish or timeout.
            if (bAC || isTimeout) {
                endTest();
            }
        }
    }

    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);

        if (bAC) {
            setTestResult(true);
        } else {
            setTestResult(false);
        }
    }

    class ChargerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "UsbTest: " + action);
            if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                mIsConnected = true;
            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                mIsConnected = false;
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Battery broadcasts arrive on plug changes and also on level changes, so each one
                // is judged by its plug type; -1 is used when the extra is missing.
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                    if (getTestState() == TEST_STATE.TESTING) {
                        bAC = true;
                        updateStatus(false);
                    }
                } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    // A USB source only shows a warning; the test keeps waiting for AC or the
                    // timeout.
                    if (getTestState() == TEST_STATE.TESTING) {
                        //pc connected
                        Toast.makeText(mContext, R.string.ac_usb_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
