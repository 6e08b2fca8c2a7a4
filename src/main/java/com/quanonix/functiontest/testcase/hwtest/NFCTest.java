/*
 * Passes when an NFC tag is read during the test, and fails on timeout or when the user cancels
 * the request to turn NFC on. onCreate builds a broadcast PendingIntent for ACT_BROADCAST_NFC.
 * Foreground dispatch with null filters and tech lists sends any discovered tag to that intent,
 * and mReceiver turns its arrival into a pass. startNFCTest, called from onTestStart and onResume,
 * either starts listening with a timeout or asks the user to enable NFC. onPause removes the
 * receiver and the dispatch.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * NFCTest test class.
 */
public class NFCTest extends BaseTestCase {

    private static final String TAG = NFCTest.class.getSimpleName();
    /**
     * Ties the PendingIntent built in onCreate to the IntentFilter in registerReceiver. Both must
     * use this same value, or tag reads never reach mReceiver.
     */
    private static final String ACT_BROADCAST_NFC = "act.broadcast.nfc";

    /**
     * Passed to setTimeout each time listening starts, and onTestTimeout below turns the timeout
     * into a fail.
     */
    private static final int TIMEOUT_SEC = 60;

    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    private AlertDialog alertDialog;

    /**
     * BroadcastReceiver when broadcast is triggered.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACT_BROADCAST_NFC)) {
                setTestResult(true);
            }
        }
    };

    /**
     * Constructor.
     */
    public NFCTest(Context context) {
        super(context);
    }


    @Override
    public boolean checkSupported() {
        // Returns false on devices without the NFC system feature, where
        // NfcAdapter.getDefaultAdapter returns null.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.nfc_antenna;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_nfc;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.NFC;
    }

    @Override
    public String getDescription() {
        return getString(R.string.nfc_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_nfc;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Initialize NFCAdapter.
        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        Intent nfcIntent = new Intent(ACT_BROADCAST_NFC);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this one before the new
        // one is made. Tag discoveries are then delivered as a broadcast with this action.
        mPendingIntent = PendingIntent.getBroadcast(mActivity, 0, nfcIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onPause() {
        // Unregister Intent dispatch.
        unregisterReceiver();
        // mAdapter is null without NFC hardware, so dispatch is disabled only when an adapter
        // exists.
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    @Override
    protected void onResume() {
        Logger.d(TAG, "onResume");
        // NFC is rechecked on every resume. Once the user has enabled NFC from the settings screen
        // opened by the dialog, this call dismisses the dialog and starts listening.
        startNFCTest();

        // Enable to intercept all NFC scans while the app runs.
        if (mAdapter != null && isNFCOn()) {
            mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");
        startNFCTest();
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Show failed when test is timeout.
        setTestResult(false);
    }

    /**
     * To check nfc is enabled on device.
     *
     * @return boolean
     */
    private boolean isNFCOn() {
        // Precondition: mAdapter is non-null. The adapter's current state is read on every call,
        // so a change made in settings is seen at the next check.
        return mAdapter.isEnabled();
    }

    private void startNFCTest() {
        // With NFC on, any open settings dialog is closed, then the receiver and dispatch are
        // registered and setTimeout gets 60. With NFC off, only the dialog is shown, and no
        // timeout is set.
        if (isNFCOn()) {
            dismissDialog();
            // Only wait for NFC for 1 min.
            registerReceiver();
            setTimeout(TIMEOUT_SEC);
        } else {
            showWirelessSettingsDialog();
        }
    }

    /**
     * Register the receiver before starting the scanner.
     */
    private void registerReceiver() {
        Logger.d(TAG, "registerReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_BROADCAST_NFC);
        mActivity.registerReceiver(mReceiver, filter);
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, null, null);
    }

    /**
     * Unregister the receiver when application stop scanning or user wants to exit without scanning.
     */
    private void unregisterReceiver() {
        Logger.d(TAG, "unregisterReceiver");

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as when onPause runs before NFC was on. That case is only logged.
        try {
            mActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "unregisterReceiver, error= " + e.toString());
        }
    }

    /**
     * Show dialog to request user turning on NFC.
     */
    private void showWirelessSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.nfc_disable_dialog_title);
        builder.setMessage(R.string.nfc_disable_dialog_message);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                // ACTION_NFC_SETTINGS exists from JELLY_BEAN on, so older releases open the
                // general wireless settings screen instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                } else {
                    intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                }
                mActivity.startActivity(intent);
            }
        };

        DialogInterface.OnClickListener onClickListenerCancel = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling fails the case at once, since no timeout was set while NFC was off.
                setTestResult(false);
            }
        };

        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListenerCancel);
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

}
