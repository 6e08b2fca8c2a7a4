/*
 * Passes when any NFC tag is detected within sixty seconds and fails on timeout. onCreate gets the
 * default adapter and a PendingIntent that broadcasts a private action. onPrepare holds the start
 * while NFC is off and offers the settings page, and onResume finishes preparation once NFC is
 * back on. During the test, foreground dispatch with no filters routes every tag scan to that
 * broadcast, whose receiver sets the pass. onPause and onResume turn dispatch off and on with the
 * activity.
 */
package com.quanonix.mobileinspector.hwtest;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class NFCTest extends BaseTestCase {
    private static final String TAG = "NFCTest";

    /**
     * Seconds passed to setTimeout; when it runs out, onTestTimeout records a fail.
     */
    private final static int TIMEOUT_SEC = 60;

    /**
     * Private action carried by mPendingIntent; the receiver reacts only to this action.
     */
    private static final String ACT_BROADCAST_NFC = "act.broadcast.nfc";

    NfcAdapter mAdapter;

    NdefMessage[] msgs;
    AlertDialog alertDialog;

    private PendingIntent mPendingIntent;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACT_BROADCAST_NFC))
                setTestResult(true);
        }
    };

    public NFCTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // This checks only that the feature exists; whether NFC is switched on is handled in
        // onPrepare.
        return (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))?true:false;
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
    protected boolean onPrepare() {
        // mAdapter is set in onCreate. Returning false does not start the test; onResume later
        // calls onPrepareReady when NFC is on and the state is still STARTING.
        if (!mAdapter.isEnabled()) {
            showWirelessSettingsDialog();
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        mAdapter = NfcAdapter.getDefaultAdapter(mActivity);

        Intent intent = new Intent(ACT_BROADCAST_NFC);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this action, so only this
        // instance's intent is live.
        mPendingIntent =
                PendingIntent.getBroadcast(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onTestStart() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACT_BROADCAST_NFC);
        // The receiver is registered before dispatch is enabled, so a tag read right away still
        // reaches it.
        mActivity.registerReceiver(mReceiver, filter);

        // Null filters and tech lists act as a wildcard, so any tag fires the pending broadcast.
        mAdapter.enableForegroundDispatch(mActivity, mPendingIntent,
                null,
                null);

        setTimeout(TIMEOUT_SEC);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        // Unregister only while TESTING, the state in which onTestStart registered the receiver.
        // onDestroy catches the case where the receiver is already gone.
        if (TEST_STATE.TESTING == mTestState) {
            mActivity.unregisterReceiver(mReceiver);
        }
    }

    @Override
    protected  void onTestTimeout() {
        super.onTestTimeout();

        setTestResult(false);
    }

    @Override
    protected void onResume() {
        if (null != mAdapter) {
            // This is the return path from the settings page: NFC now on and the test still
            // STARTING means preparation can finish.
            if (mAdapter.isEnabled() && TEST_STATE.STARTING == mTestState) {
                onPrepareReady();
            }

            mAdapter.enableForegroundDispatch(mActivity, mPendingIntent,
                    null,
                    null);
        }
    }

    @Override
    protected void onPause() {
        if (null != mAdapter) {
            mAdapter.disableForegroundDispatch(mActivity);
        }
    }

    @Override
    protected void onDestroy() {
        if(mReceiver!=null) {
            try{
                mActivity.unregisterReceiver(mReceiver);
            }catch(IllegalArgumentException e){}
        }
    }

    /**
     * Offers to open the NFC (or wireless) settings page when NFC is turned off
     */
    @SuppressWarnings("deprecation")
    private void showWirelessSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.nfc_disable_dialog_title);
        builder.setMessage(R.string.nfc_disable_dialog_message);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;

                // ACTION_NFC_SETTINGS exists from Jelly Bean on; older versions get the general
                // wireless settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                }
                else {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }

                mActivity.startActivity(intent);
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        };

        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);


        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_nfc;
    }

    @Override
    public int getNameId() {
        return R.string.nfc_antenna;
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_nfc;
    }

    @Override
    public boolean isAutoTestCase(){
        return false;
    }
}
