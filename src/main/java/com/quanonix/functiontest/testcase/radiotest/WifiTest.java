/*
 * Runs an automatic Wi-Fi test that passes once a scan finds at least one access point. On start,
 * checkLocation checks location services on API 23 and later. If both providers are off, it shows
 * a dialog that can open location settings, and handleOnActivityResult then resumes the test.
 * startTest then either turns Wi-Fi on and waits for the ENABLED broadcast, or scans at once. Each
 * step is posted with notifyUpdateUI and run in doUpdateUI, and one receiver is registered for
 * each step's action. A timeout fails the test. onTestStop unregisters the receiver and switches
 * Wi-Fi off when mPreviousWifiStatus says it was off.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class WifiTest extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    /**
     * The what codes are posted through notifyUpdateUI and dispatched in doUpdateUI, so these
     * three values must stay distinct.
     */
    private final int MSG_ENABLE_WIFI = 0;
    private final int MSG_SCAN_WIFI = 1;
    private final int MSG_LOCATION_DISABLED = 2;
    /**
     * Request code for the location-settings screen. handleOnActivityResult continues the test
     * only for this code and fails it for any other.
     */
    private final int ACTION_ENABLE_LOCATION = 0x10;

    private ProgressBar mProgressBar = null;
    private TextView tvAction = null;
    private WifiManager mWifiMgr;
    /**
     * Replaced in full by each scan-results broadcast. Only its size is used, to decide the pass.
     */
    private List<ScanResult> mData = new ArrayList<ScanResult>();
    /**
     * A single receiver handles both the state-change and the scan-result actions. onTestStart
     * creates a new one for each run, and onTestStop unregisters it.
     */
    private WifiResultReceiver mReceiver = null;
    /**
     * Wi-Fi state read in onTestStart and startTest. onTestStop switches Wi-Fi off only when this
     * is false.
     */
    private boolean mPreviousWifiStatus = false;
    /**
     * Makes checkLocation do its work once per run. onTestStart resets it.
     */
    private boolean checkLocation = false;

    /**
     * Broadcast receiver to get scan result
     */
    private class WifiResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context content, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = mWifiMgr.getScanResults();

                // Cleared before copying so results from an earlier scan cannot count. An empty
                // result list leaves mData empty, and the test keeps waiting for another broadcast
                // or the timeout.
                mData.clear();
                for (ScanResult result : results) {
                    mData.add(result);
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero results neither pass nor fail here; the timeout decides the
                        // outcome.
                        if (mData.size() > 0) {
                            mProgressBar.setVisibility(View.GONE);
                            tvAction.setVisibility(View.GONE);
                            setTestResult(true);
                        }
                    }
                });
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int extraWifiState =
                        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                // Only ENABLED moves the test on, to scanning. Other states are ignored, so Wi-Fi
                // that never finishes enabling ends in onTestTimeout.
                switch (extraWifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        Message msg = new Message();
                        msg.what = MSG_SCAN_WIFI;
                        notifyUpdateUI(msg);
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                    default:
                        break;
                }
            }
        }
    }

    public WifiTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // The test is offered only on devices that report the Wi-Fi system feature.
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    @Override
    public int getNameId() {
        return R.string.wifi;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_wifi_c;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.WIFI;
    }

    @Override
    public String getDescription() {
        return getString(R.string.wifi_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_radiotest_wifi;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    protected void onCreate() {
        // mWifiMgr is fetched in onCreate. onTestStart and onTestStop check it for null, while
        // startTest, enableWIFI and scanWIFI use it directly.
        Logger.d(TAG, "onCreate");

        // get wifi manager
        mWifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);

        // Message codes other than the three listed are ignored.
        switch (obj.what) {
            case MSG_ENABLE_WIFI:
                enableWIFI();
                break;
            case MSG_SCAN_WIFI:
                scanWIFI();
                break;
            case MSG_LOCATION_DISABLED:
                locationOff();
                break;
        }
    }

    @Override
    protected void onTestStart() {
        Logger.d(TAG, "onTestStart");

        // A new instance per run, so the unregister in onTestStop matches the instance registered
        // in this run.
        mReceiver = new WifiResultReceiver();

        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        tvAction = (TextView) findViewById(R.id.tv_action);
        checkLocation = false;
        // This snapshot stays in effect if the test never reaches startTest, for example when the
        // user declines the location dialog. startTest reads the state again.
        mPreviousWifiStatus = mWifiMgr != null && mWifiMgr.isWifiEnabled();

        // checkLocation reaches startTest either at once or after the location-settings screen
        // returns.
        checkLocation();
    }

    /**
     * Reached when Wi-Fi did not come on or no non-empty scan result arrived before the timeout
     * set in enableWIFI or scanWIFI.
     */
    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        Logger.d(TAG, "onTestTimeout");

        // These views come from onTestStart, so they exist by the time a timeout can fire.
        mProgressBar.setVisibility(View.GONE);
        tvAction.setVisibility(View.GONE);

        setTestResult(false);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        Logger.d(TAG, "onTestStop");

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, for example if the test stops while the location dialog is open. The
            // exception is caught so that the Wi-Fi restore below still runs.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.getStackTrace();
        }

        // Wi-Fi is switched off only when it was off before the test turned it on. A device that
        // already had Wi-Fi on keeps it on.
        if (!mPreviousWifiStatus && mWifiMgr != null) {
            mWifiMgr.setWifiEnabled(false);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "handleOnActivityResult, requestCode= " + requestCode + ", resultCode= " + resultCode);

        // Any return from the settings screen continues, whatever resultCode is. Location is not
        // checked again, because startTest does not look at it.
        if (requestCode == ACTION_ENABLE_LOCATION) {
            startTest();
        } else {
            setTestResult(false);
        }
    }

    private void checkLocation() {
        if (!checkLocation) {
            Logger.d(TAG, "checkLocation");

            checkLocation = true;

            // Only releases newer than LOLLIPOP_MR1 (API 23 and up) are checked, since these need
            // location on for scan results. Older releases go straight to startTest.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                LocationManager lman = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

                // Location counts as on if either the GPS or the network provider is enabled.
                boolean isLocationEnabled = lman.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || lman.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!isLocationEnabled) {
                    mProgressBar.setVisibility(View.GONE);
                    Message msg = new Message();
                    msg.what = MSG_LOCATION_DISABLED;
                    notifyUpdateUI(msg);
                } else {
                    startTest();
                }
            } else {
                startTest();
            }
        }
    }

    private void startTest() {
        Logger.d(TAG, "startTest");

        // get current wifi status
        mPreviousWifiStatus = mWifiMgr.isWifiEnabled();
        // When Wi-Fi is off it is turned on first, and the ENABLED broadcast then starts the scan.
        // When it is already on, the scan starts at once. mPreviousWifiStatus is rewritten just
        // above, so it holds the state from right before this step.
        if (!mPreviousWifiStatus) {
            Message msg = new Message();
            msg.what = MSG_ENABLE_WIFI;
            notifyUpdateUI(msg);
        } else {
            Message msg = new Message();
            msg.what = MSG_SCAN_WIFI;
            notifyUpdateUI(msg);
        }

    }

    private void enableWIFI() {
        Logger.d(TAG, "enableWIFI");

        IntentFilter wifiFilter = new IntentFilter();
        tvAction.setText(R.string.wifi_enableing);
        if (mProgressBar.getVisibility() == View.GONE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        // Only state changes are registered here. The scan action is added when scanWIFI registers
        // the same receiver.
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, wifiFilter);

        // Fails the test if Wi-Fi does not come on; scanWIFI replaces this timeout.
        setTimeout(10);
        // if wifi is off, open it
        new Thread(new Runnable() {
            @Override
            public void run() {
                // setWifiEnabled runs off the UI thread. The loop below only waits, polling every
                // 100 ms until Wi-Fi reports enabled or the test leaves TESTING. The move to
                // scanning comes from the broadcast, not from this thread.
                mWifiMgr.setWifiEnabled(true);

                do {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (!mWifiMgr.isWifiEnabled() && getTestState() == TEST_STATE.TESTING);
            }
        }).start();
    }

    private void scanWIFI() {
        Logger.d(TAG, "scanWIFI");

        IntentFilter wifiFilter = new IntentFilter();
        // Results come back through the SCAN_RESULTS_AVAILABLE_ACTION branch of the receiver.
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // if wifi is open, scan wifi device
        mContext.registerReceiver(mReceiver, wifiFilter);

        tvAction.setText(R.string.scan_wifi_device);
        if (mProgressBar.getVisibility() == View.GONE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // If no scan starts, no results broadcast arrives, and the timeout set next fails the
        // test.
        mWifiMgr.startScan();
        setTimeout(10);

    }

    private void locationOff() {
        Logger.d(TAG, "locationOff");

        mProgressBar.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.location_off_title));
        builder.setMessage(mActivity.getString(R.string.location_off_content));
        // The dialog cannot be cancelled, so the test waits until the user picks one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The return from the settings screen arrives in handleOnActivityResult with
                // ACTION_ENABLE_LOCATION, which calls startTest.
                mActivity.startActivityForResult(intent, ACTION_ENABLE_LOCATION);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining fails the test at once, without touching Wi-Fi.
                setTestResult(false);
            }
        });
        builder.show();
    }
}
