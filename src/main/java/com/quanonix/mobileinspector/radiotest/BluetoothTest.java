/*
 * Checks that Bluetooth works by running a device discovery and passing as soon as one device is
 * reported. onCreate registers a broadcast receiver for discovery results and adapter state
 * changes. onPrepare either proceeds at once or asks the user to enable Bluetooth, and the
 * receiver resumes the test through onPrepareReady once the adapter reports enabled. onTestStart
 * begins discovery with a timeout of 10, and onTestTimeout fails the test if nothing was found.
 * onTestStop cancels discovery, turns Bluetooth back off if it was off before the test, and
 * unregisters the receiver.
 */
package com.quanonix.mobileinspector.radiotest;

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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class BluetoothTest extends BaseTestCase {

    private final String TAG = getClass().getSimpleName();
    private ProgressBar    mProgressBar = null;
    private TextView       tvAction     = null;
    private BluetoothReceiver       mReceiver       = null;
    private BluetoothAdapter        mBluetoothAdapter = null;
    private List<BluetoothDevice>   mData           = null;
    /**
     * Adapter state captured in onPrepare so onTestStop can restore it; false means the test
     * turned Bluetooth on and must turn it off again.
     */
    private boolean                 mPreviousBTStatus = false;

    private final int REQUEST_ENABLE_BT = 1;

    public BluetoothTest (Context context) {
        super(context);
    }

    @Override
    public boolean isAutoTestCase () {
        return true;
    }

    @Override
    public boolean checkSupported () {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum () {
        return TestCaseManager.TEST_CASE.BLUETOOTH;
    }

    @Override
    public String getDescription () {
        return this.getString(R.string.bluetooth_test_step1);
    }

    @Override
    protected void onCreate () {

        mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();
        mReceiver           = new BluetoothReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mActivity.registerReceiver(mReceiver, filter);
    }

    @Override
    protected boolean onPrepare () {

        mPreviousBTStatus = mBluetoothAdapter.isEnabled();
        if (!mPreviousBTStatus){
            Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Returning false holds the test in preparation; it continues only when the receiver
            // sees the adapter become enabled while the test is STARTING.
            mActivity.startActivityForResult(turnOn, REQUEST_ENABLE_BT);
            return false;
        }
        else{
            return true;
        }
    }

    @Override
    protected void handleOnActivityResult (int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT){
            Logger.d(TAG, "REQUEST_ENABLE_BT "+ requestCode +", "+ resultCode);

            // Only profile runs record a failure when the user refuses; otherwise the test stays
            // waiting for the adapter.
            if (bProfileTest){
                if (resultCode == Activity.RESULT_CANCELED){
                    setTestResult(false);
                }
            }
        }
    }

    @Override
    protected void onTestStart () {

        // The receiver ignores discovery results while this list is null, so devices reported
        // before the test starts are not counted.
        mData           = new ArrayList<BluetoothDevice>();
        mProgressBar    = (ProgressBar)   findViewById(R.id.progressbar);
        tvAction        = (TextView)      findViewById(R.id.tv_action);

        if (mBluetoothAdapter != null){
            mBluetoothAdapter.startDiscovery();
        }
        setTimeout(10);
    }

    @Override
    protected void onTestTimeout () {
        super.onTestTimeout();
        mProgressBar.setVisibility(View.GONE);
        tvAction.setVisibility(View.GONE);
        setTestResult(false);
    }

    @Override
    protected void onTestStop () {
        super.onTestStop();

        if (mBluetoothAdapter != null){
            mBluetoothAdapter.cancelDiscovery();
        }
        // Bluetooth is only turned off when it was off before the test, so an adapter the user had
        // already enabled stays on.
        if (!mPreviousBTStatus){
            if (mBluetoothAdapter.isEnabled()){
                mBluetoothAdapter.disable();
            }
        }
        if (mReceiver != null){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so a repeated stop does not crash.
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                //ignore
            }
        }
    }

    @Override
    public int getIcon () {
        return com.quanonix.mobileinspector.R.drawable.icono_bluetooth_c;
    }


    @Override
    public int getNameId () {
        return com.quanonix.mobileinspector.R.string.bluetooth;
    }

    @Override
    public int getPhaseNumber () {
        return 1;
    }

    @Override
    public int getTestingLayout () {
        return R.layout.layout_radiotest_bluetooth;
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context content, final Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothDevice.ACTION_FOUND) && mData != null) {
                Logger.d(TAG, "bluretooth scan result found");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null){
                    mData.add(device);
                }
                // The first device found passes the test and hides the progress views; later
                // results only grow the list.
                if (mData.size() > 0) {
                    setTestResult(true);
                    mProgressBar.setVisibility(View.GONE);
                    tvAction.setVisibility(View.GONE);
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Only reacts while the test is still STARTING, which is the wait after onPrepare
                // asked to enable Bluetooth; state changes at other times are ignored.
                if (getTestState() == TEST_STATE.STARTING){
                    if (mBluetoothAdapter != null){
                        Logger.d(TAG, "bluretooth state changed "+ mBluetoothAdapter.isEnabled());
                        if (mBluetoothAdapter.isEnabled()){
                            onPrepareReady();
                        }
                    }
                }
            }
        }
    }
}
