/*
 * Tests Bluetooth by running device discovery and passing as soon as one device is found, or
 * failing after a 10-second timeout. onCreate fetches the default adapter and registers one
 * receiver for device-found and adapter-state broadcasts, so it must run before onPrepare, which
 * reads the adapter. If Bluetooth is off, onPrepare asks the user to enable it and holds the test.
 * The receiver then calls onPrepareReady once the adapter reports enabled. onTestStart begins
 * discovery, and onTestStop cancels it, turns Bluetooth back off if the test turned it on, and
 * unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTest extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private ProgressBar mProgressBar = null;
    private TextView tvAction = null;

    // main
    private BluetoothReceiver mReceiver = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Devices reported by discovery; stays null until onTestStart, so device-found broadcasts
     * arriving during preparation are ignored by the receiver.
     */
    private List<BluetoothDevice> mData = null;
    /**
     * Whether Bluetooth was already on when onPrepare ran; onTestStop uses it to turn the radio
     * off only when the test itself caused it to be enabled.
     */
    private boolean mPreviousBTStatus = false;

    /**
     * Request code for the enable-Bluetooth prompt, matched in handleOnActivityResult.
     */
    private final int REQUEST_ENABLE_BT = 1;

    public BluetoothTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    @Override
    public int getNameId() {
        return R.string.bluetooth;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_bluetooth_c;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BLUETOOTH;
    }

    @Override
    public String getDescription() {
        return getString(R.string.bluetooth_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_radiotest_bluetooth;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    protected void onCreate() {
        // main
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // register discovery receiver
        mReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onTestStop, so the receiver lives for the whole
        // test, including preparation.
        mActivity.registerReceiver(mReceiver, filter);
    }

    @Override
    protected boolean onPrepare() {
        boolean bReadyToGo = true;
        mPreviousBTStatus = mBluetoothAdapter.isEnabled();

        // check current bluetooth status
        if (!mPreviousBTStatus) {
            // turn on bluetooth
            Intent intentTurnOnBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Returning false keeps the test in preparation; BluetoothReceiver calls
            // onPrepareReady once the adapter reports it is enabled.
            mActivity.startActivityForResult(intentTurnOnBT, REQUEST_ENABLE_BT);

            bReadyToGo = false;
        }

        return bReadyToGo;
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // profile: bluetooth should be turn on, or apply test fail.
        // for bluetooth fail
        if (requestCode == REQUEST_ENABLE_BT && bProfileTest) {
            // Outside profile tests this method takes no action when the user cancels the prompt.
            if (resultCode == Activity.RESULT_CANCELED) {
                setTestResult(false);
            }
        }
    }

    @Override
    protected void onTestStart() {
        mData = new ArrayList<BluetoothDevice>();

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        tvAction = (TextView) findViewById(R.id.tv_action);

        if (mBluetoothAdapter != null) {
            // start discovery
            mBluetoothAdapter.startDiscovery();
        }

        // Discovery must report a device within 10 seconds, otherwise onTestTimeout marks the test
        // failed.
        setTimeout(10); //10 sec
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        mProgressBar.setVisibility(View.GONE);
        tvAction.setVisibility(View.GONE);
        setTestResult(false);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // require to deactivate bt
        if (!mPreviousBTStatus && mBluetoothAdapter.isEnabled()) {
            // Uses the state captured in onPrepare, so a radio the user already had on stays on
            // after the test.
            mBluetoothAdapter.disable();
        }

        if (mReceiver != null) {
            try {
            mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ex) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is logged rather than rethrown.
                Logger.e(TAG, "onTestStop error, " + ex.toString());
            }
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();

            // One found device is enough: the first non-null device makes the size check pass and
            // records success.
            if (action.equals(BluetoothDevice.ACTION_FOUND) && mData != null) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {
                    mData.add(device);
                }

                if (mData.size() > 0) {
                    // for auto testing
                    setTestResult(true);
                    mProgressBar.setVisibility(View.GONE);
                    tvAction.setVisibility(View.GONE);
                }

            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && getTestState() == TEST_STATE.STARTING
                    && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                // for bluetooth on
                onPrepareReady();
            }
        }
    }
}
