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

/**
 * Passes when the device charges from a computer over USB within 30 seconds. AC power only shows a
 * warning, and a timeout records a failure.
 */
public class ComputerUsbTest extends BaseTestCase {
    // Constant
    private static final int TIMEOUT_SEC = 30;

    // Field
    private final String TAG = getClass().getSimpleName();
    private View viewUSBTest ;
    private View viewAcUsbStatus;
    private View viewPcUsbStatus;

    private ChargerReceiver mChargerReceiver = null;
    /**
     * Starts false; onCreate sets it when a charger is already plugged in, and the
     * power broadcasts keep it up to date afterwards.
     */
    private boolean mIsConnected = false;

    private boolean bPC;

    public ComputerUsbTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.COMPUTER_USB_PLUG_TEST;
    }

    @Override
    public boolean checkSupported() {
        //check if the test case supported by the device and return.
        return true;
    }

    @Override
    public String getDescription() {
        //return the string description.
        return getString(R.string.pc_usb_plug_step1);
    }

    @Override
    public int getNameId() {
        //return the string resource ID.
        return R.string.pc_usb_plug;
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
     * Looks at the charge status, not the plug type; only charging or full counts.
     */
    private boolean isConnected(int status) {
        Logger.d(TAG, "isConnected, status: " + status);

        return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    /**
     * Return true if the device is connect to any charger.
     */
    private boolean isConnected() {
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * Return true if the device is connect to USB.
     * @return isUsbConnected
     */
    private boolean isUsbConnected() {
        // Reads the sticky battery broadcast without registering a receiver. A missing plug extra
        // reads as -1, which is not USB.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return (plugged == BatteryManager.BATTERY_PLUGGED_USB);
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

        if (isConnected()) {
            mIsConnected = true;
        }

    }

    @Override
    protected boolean onPrepare() {
        // The start is allowed unless a charger was seen connected and the current source
        // is not USB. In that case a warning is shown and the start is refused.
        if (!mIsConnected) {
            return true;                        //If not connected from start, allow to start case.
        } else if (isUsbConnected()){ //Connected: allow to start only when it is USB.
            return true;
        } else {
            Toast.makeText(mContext, mContext.getText(R.string.usb_warning), Toast.LENGTH_SHORT).show();
            return !mIsConnected;
        }
    }

    @Override
    protected void onTestStart() {
        //Set timer and init UI
        setTimeout(TIMEOUT_SEC);
        init();
    }

    @Override
    protected void onTestStop() {
        if (mChargerReceiver != null) {
            try {
                // IllegalArgumentException means the receiver was not registered; it is logged and
                // ignored.
                mContext.unregisterReceiver(mChargerReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error, " + e.toString());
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
        // If no USB charging was seen, updateStatus(true) has just ended the test as failed.
        super.onTestTimeout();
    }

    private void init() {
        viewUSBTest = findViewById(R.id.layout_usb_test);
        viewAcUsbStatus = findViewById(R.id.view_ac_usb_status);
        viewPcUsbStatus = findViewById(R.id.view_pc_usb_status);

        viewAcUsbStatus.setEnabled(false);
        viewPcUsbStatus.setEnabled(false);

        findViewById(R.id.tv_ac).setVisibility(View.GONE);
        viewAcUsbStatus.setVisibility(View.GONE);

        bPC = false;
        // USB plugged in at start passes at once. Unlike the receiver, this does not check that
        // the battery is charging.
        if (isUsbConnected()) {
            bPC = true;
            updateStatus(true);
        }
    }

    private void updateStatus(boolean isTimeout) {
        //Only when still TESTING can do these step.
        if (getTestState() == BaseTestCase.TEST_STATE.TESTING) {
            // bPC is only set while TESTING, so a result cannot be recorded outside the test.
            if (bPC && !viewPcUsbStatus.isEnabled()) {
                viewPcUsbStatus.setEnabled(true);
            }

            //End by all finish or timeout.
            if (bPC || isTimeout) {
                endTest();
            }
        }
    }

    private void endTest() {
        viewUSBTest.setVisibility(View.GONE);

        if (bPC) {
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

            // The battery broadcast is sticky, so it also arrives right after registration. It
            // only counts while TESTING.
            switch (action) {
                case Intent.ACTION_POWER_CONNECTED:
                    mIsConnected = true;

                    break;

                case Intent.ACTION_POWER_DISCONNECTED:
                    mIsConnected = false;

                    break;

                case Intent.ACTION_BATTERY_CHANGED:
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                    Logger.d(TAG, "UsbTest, plugged: " + plugged);

                    // USB that is plugged in but not charging (status neither CHARGING nor FULL)
                    // is ignored, so such a source never passes.
                    if ((getTestState() == TEST_STATE.TESTING) && isConnected(status)) {
                        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                            //AC connected
                            Toast.makeText(mContext, R.string.pc_usb_error, Toast.LENGTH_SHORT).show();
                        }

                        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                            bPC = true;
                            updateStatus(false);
                        }
                    }

                    break;
            }
        }
    }
}
