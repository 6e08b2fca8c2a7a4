/*
 * Checks that the device can turn on Wi-Fi and find at least one access point. onTestStart leads
 * to checkLocation, which either asks the user to enable location or calls startTest. startTest
 * posts MSG_ENABLE_WIFI when Wi-Fi is off or MSG_SCAN_WIFI when it is on, and doUpdateUI sends
 * these to enableWIFI, scanWIFI or locationOff. One WifiResultReceiver, registered with a shared
 * filter, turns the enabled broadcast into a scan and a non-empty scan result into a pass. A
 * timeout fails the test, and onTestStop turns Wi-Fi back off when it was off before the test.
 */
package com.quanonix.mobileinspector.radiotest;

import android.app.AlertDialog;
import android.app.Service;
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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class WifiTest extends BaseTestCase{
	private final String TAG = this.getClass().getSimpleName();
	private final int MSG_ENABLE_WIFI = 0;
	private final int MSG_SCAN_WIFI = 1;
	private final int MSG_LOCATION_DISABLED = 2;
	
	private WifiManager mWifiMgr;
	private ProgressBar mProgressBar = null;
	private TextView tvAction = null;
	/**
	 * Shared by both registrations, so actions accumulate: after enableWIFI and then scanWIFI, it
	 * matches both state-change and scan-results broadcasts.
	 */
	private IntentFilter filter;
	/**
	 * Holds the latest scan results. It is replaced on each scan broadcast and read on the UI
	 * thread to decide the pass.
	 */
	private List<ScanResult> mData = new ArrayList<ScanResult>();
	private WifiResultReceiver mReceiver = null;
	/**
	 * Whether Wi-Fi was on before the test. When false, onTestStop switches Wi-Fi off again.
	 */
	private boolean mPreviousWifiStatus = false;

	public WifiTest(Context context) {
		super(context);
	}

	@Override
	public boolean isAutoTestCase(){
		return true;
	}
	
	@Override
	public boolean checkSupported(){
		PackageManager pm = mContext.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_WIFI);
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
	public int getIcon() {
		return R.drawable.icono_wifi_c;
	}

	@Override
	public int getNameId() {
		return R.string.wifi;
	}

	@Override
	public int getPhaseNumber() {
		return 1;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_radiotest_wifi;
	}
	
	@Override
	protected void onTestStart() {
		mWifiMgr = (WifiManager) mActivity.getApplicationContext().getSystemService(Service.WIFI_SERVICE);
		// Starts as true so that a stop before startTest has read the real state never switches
		// Wi-Fi off.
		mPreviousWifiStatus = true;
		
		filter = new IntentFilter();
		mReceiver = new WifiResultReceiver();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		tvAction = (TextView) findViewById(R.id.tv_action);

		// Above LOLLIPOP_MR1, the test starts only when the GPS or network location provider is
		// enabled. Otherwise the location dialog is shown first.
		checkLocation();
	}

	@Override
	protected void onTestTimeout() {
		// Any timeout fails the test, whether it came while waiting for Wi-Fi to turn on or while
		// waiting for scan results.
		super.onTestTimeout();
		mProgressBar.setVisibility(View.GONE);
		tvAction.setVisibility(View.GONE);
		setTestResult(false);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		// The receiver is unregistered only in the STOPPED state. An IllegalArgumentException from
		// a receiver that was never registered is swallowed in unregisterReceiver.
		if(getTestState() == TEST_STATE.STOPPED)
			unregisterReceiver();
		if(mPreviousWifiStatus == false && mWifiMgr != null)
			mWifiMgr.setWifiEnabled(false);
	}
	
	private void unregisterReceiver(){
		if(mReceiver != null)
			try{
				mContext.unregisterReceiver(mReceiver);
			}catch(IllegalArgumentException e){
				
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks location on return, for example from the location settings opened by the
		// dialog, so the test can go on once a provider is enabled.
		if(getTestState() == TEST_STATE.TESTING){
			checkLocation();
		}
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);

		switch (msg.what) {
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

	private void checkLocation() {
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			// Without a location service the method returns without starting the test or showing
			// the dialog.
			if (locationManager == null) {
				return;
			}
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				mProgressBar.setVisibility(View.GONE);
				Message message = new Message();
				message.what = MSG_LOCATION_DISABLED;
				notifyUpdateUI(message);
			} else {
				startTest();
			}
		} else {
			startTest();
		}
	}

	private void startTest() {
		// Records the real state before anything is changed, so onTestStop can restore it.
		mPreviousWifiStatus = mWifiMgr.isWifiEnabled();
		if(mPreviousWifiStatus == false) {
			Message message = new Message();
			message.what = MSG_ENABLE_WIFI;
			notifyUpdateUI(message);
		} else {
			Message message = new Message();
			message.what = MSG_SCAN_WIFI;
			notifyUpdateUI(message);
		}		
	}
	
	private void enableWIFI(){
		// Each phase restarts the timeout, so enabling and scanning each get their own window of
		// 10.
		cancelTimeout();
		tvAction.setText(R.string.wifi_enableing);
		if(mProgressBar.getVisibility()==View.GONE)
			mProgressBar.setVisibility(View.VISIBLE);
		
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mReceiver, filter);
		
		setTimeout(10);
		// The enabled state is polled every 100 ms off the UI thread. The loop ends when Wi-Fi
		// reports enabled or the test is no longer testing. Progress comes from the
		// WIFI_STATE_CHANGED broadcast, not from this thread.
		new Thread(new  Runnable() {
			@Override
			public void run() {
				mWifiMgr.setWifiEnabled(true);
				
				do{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
				}while(!mWifiMgr.isWifiEnabled() && getTestState() == TEST_STATE.TESTING);
			}
		}).start();
	}

	private void scanWIFI(){
		cancelTimeout();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// When Wi-Fi was already on, this is the first registration. After enableWIFI, the
		// receiver is registered again with the filter now holding both actions.
		mContext.registerReceiver(mReceiver, filter);

		tvAction.setText(R.string.scan_wifi_device);
		if(mProgressBar.getVisibility()==View.GONE)
			mProgressBar.setVisibility(View.VISIBLE);
		
		// The pass comes only from the scan-results broadcast. If no broadcast with results
		// arrives before the timeout, the test fails.
		mWifiMgr.startScan();
		setTimeout(10);
	}
	
	/**
	 * Handles both registered actions. Wi-Fi reaching the enabled state moves the test on to
	 * scanning, and scan results decide the pass.
	 */
	private class WifiResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if (action == null)
				return;

			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				List<ScanResult> results = mWifiMgr.getScanResults();
				Logger.d(TAG, "Wifi scan result=" + results.size());

				// mData is replaced rather than appended, so only the latest scan is judged.
				mData.clear();
				mData.addAll(results);

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty result list does nothing, so the test waits for another scan
						// broadcast or for the timeout.
						if (mData.size() > 0) {
							mProgressBar.setVisibility(View.GONE);
							tvAction.setVisibility(View.GONE);
							setTestResult(true);
						}
					}
				});
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Intermediate states such as WIFI_STATE_ENABLING are only logged. Only
				// WIFI_STATE_ENABLED posts MSG_SCAN_WIFI.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE , WifiManager.WIFI_STATE_UNKNOWN);
				Logger.d(TAG, "onReceive, "+intent.getAction()+", "+state );
				if(state == WifiManager.WIFI_STATE_ENABLED){
					Message mg = new Message();
					mg.what = MSG_SCAN_WIFI;
					notifyUpdateUI(mg);
				}
			}
		}

	}

	private void locationOff() {
		mProgressBar.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getString(R.string.location_off_title));
		builder.setMessage(mContext.getString(R.string.location_off_content));
		// Not cancelable, so the user must choose. Yes opens location settings and leaves the test
		// running for onResume to re-check, and No fails the test.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mActivity.startActivity(intent);
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setTestResult(false);
			}
		});
		builder.show();
	}
}
