/*
 * Tests the cellular radio by listing network type, phone type and signal strength, rebuilt from
 * each signal-strength callback, and letting the user confirm pass or fail. onPrepare stops when
 * airplane mode is on, sending the user to its settings. It also stops when neither a network type
 * in the accepted range nor a SIM is present. After airplane mode is turned off in a profile or
 * multiple test, a connectivity receiver waits for an active network and posts MSG_PREPARED_READY,
 * which dismisses the progress dialog and calls onPrepareReady. During the test a
 * self-rescheduling UI message animates dots every 2 seconds, and onTestStop removes the message,
 * listener and receiver.
 */
package com.quanonix.functiontest.testcase.radiotest;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class RFTest extends BaseTestCase {
	private final String TAG = getClass().getSimpleName();

	// message action
	private static final int MSG_UPDATE_TIMER = 16;
	/**
	 * Message codes handled in doUpdateUI: MSG_UPDATE_TIMER drives the dot animation, and
	 * MSG_PREPARED_READY ends preparation once a network is active.
	 */
	private static final int MSG_PREPARED_READY = 17;

	/**
	 * Request code for the airplane-mode settings screen, matched in handleOnActivityResult.
	 */
	private static final int ACTION_AIRPLANE_MODE = 1;
    // main
	private ConnectionChangeReceiver mConnectionReceiver = null;
	private TelephonyManager mTelMgr = null;
	/**
	 * Row source for the value list; created in onTestStart and refreshed by mListener after each
	 * rebuild of mData.
	 */
	private NetworkStatusAdapter mAdapter = null;
    private TextView tvAction = null;
	/**
	 * Text currently shown in tvAction; grows by one dot per timer tick.
	 */
	private String mAction = null;
    /**
     * Rows shown by NetworkStatusAdapter; cleared and refilled on every signal-strength callback.
     */
    private List<ListItem> mData = new ArrayList<ListItem>();
    /**
     * Set when the reported network type is LTE; the signal row then shows the value parsed by
     * getLteSignal instead of the GSM or CDMA values.
     */
    private boolean bLTE;
    /**
     * Tick counter for the dot animation, cycling from 1 to 6.
     */
    private int dot;


	private ProgressDialog progressDialog;

	public RFTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public int getNameId() {
        return R.string.rf_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.radio;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.RF;
    }

    @Override
    public String getDescription() {
        return getString(R.string.rf_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_radiotest_rf;
    }

    @Override
	protected void onCreate() {
		// main
		mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

    @Override
	protected boolean onPrepare() {
    	// Starts false, so the test proceeds only when airplane mode is off and a network type or
    	// a SIM is present.
    	boolean bReadyToGo = false;

    	if (Assistant.isAirplaneModeOn(mContext)) {
    		Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
    		// set test result false if profile test
    		if (bProfileTest) setTestResult(false);
			// The settings screen returns through handleOnActivityResult with request code
			// ACTION_AIRPLANE_MODE.
			mActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS), ACTION_AIRPLANE_MODE);
		} else {
			 // Either a network type in the accepted range or a SIM card is enough to proceed.
			 if (isNetworkTypeAvailable() || Assistant.isSIMCardExist(mContext)) {
				 bReadyToGo = true;
			 } else {
				 Toast.makeText(mContext, R.string.rf_test_sim_error, Toast.LENGTH_SHORT).show();
    			// set test result false if profile test
    			if (bProfileTest || bMultipleTest) setTestResult(false);
			}
    	}

    	return bReadyToGo;
    }

    @Override
    protected void onTestStart() {
    	// Each signal-strength callback to mListener rebuilds mData and refreshes the list.
    	mTelMgr.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    	// bind ui
    	mAdapter = new NetworkStatusAdapter();
    	ListView lvValues = (ListView) findViewById(R.id.lv_rf_values);
    	lvValues.setAdapter(mAdapter);

    	tvAction = (TextView) findViewById(R.id.tv_action);
		mAction = mContext.getString(R.string.rf_test_testing);
		// Sends the first tick immediately; doUpdateUI schedules every later tick itself.
		Message msg = new Message();
		msg.what = MSG_UPDATE_TIMER;
		notifyUpdateUI(msg);

    	// The result comes from the user's confirm or deny button.
    	showConfirmBtn();
    }

    @Override
	protected void onTestStop() {
		super.onTestStop();

		// Removing the pending tick ends the self-rescheduling animation loop.
		removeMessage(MSG_UPDATE_TIMER);

		// remove listener
		if (mTelMgr != null) {
			mTelMgr.listen(mListener, PhoneStateListener.LISTEN_NONE);
		}

		if (mConnectionReceiver != null) {
			// The receiver exists only if handleOnActivityResult registered it, so the null check
			// skips the unregister otherwise.
			mContext.unregisterReceiver(mConnectionReceiver);
		}
	}

	@Override
	protected void doUpdateUI(Message message) {
		super.doUpdateUI(message);

		switch (message.what) {
			case MSG_UPDATE_TIMER:
				// Trace from dot = 0: ticks 1 to 5 each append a dot, and tick 6 restores the base
				// text and resets dot to 0. One cycle is therefore six ticks, or 12 seconds.
				dot++;
				if (dot <= 5)
					mAction += ".";
				else {
					mAction = mContext.getString(R.string.rf_test_testing);
					dot = 0;
				}

				tvAction.setText(mAction);
				// send update message
				Message msg = prepareMessage(MSG_UPDATE_TIMER);
				// Each tick schedules the next one 2000 ms later until onTestStop removes it.
				notifyUpdateUI(msg, 2000);
				break;

			case MSG_PREPARED_READY:
				// close progress dialog
				stopProgressDialog();
				// start test
				onPrepareReady();
				break;
		}
	}

	@Override
	protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ACTION_AIRPLANE_MODE) {
			// Still in airplane mode after returning from settings, so the test fails.
			if (Assistant.isAirplaneModeOn(mContext)) {
				setTestResult(false);
			} else if (bProfileTest || bMultipleTest) {
				// show progress dialog
				showProgressDialog();
				// set timeout for mobile wifi connection
				setTimeout(60);
				// The receiver completes preparation when an active network appears. The 60-second
				// timeout bounds the wait.
				mConnectionReceiver = new ConnectionChangeReceiver();
		        IntentFilter filter = new IntentFilter();
		        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		        mContext.registerReceiver(mConnectionReceiver, filter);
			}
		}
	}

	private void showConfirmBtn() {
		setConfirmLayout(getString(R.string.rf_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) { setTestResult(true); }
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) { setTestResult(false); }
			});
	}

	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.rf_test), mContext.getString(R.string.please_wait));
	}

	private void stopProgressDialog() {
		// progressDialog is created in handleOnActivityResult before the receiver that leads here
		// is registered.
		progressDialog.dismiss();
	}

	private int getLteSignal(String s){
        // Splits SignalStrength.toString() on spaces and parses the token at index 9 when there
        // are more than 10 tokens. Fewer tokens or a non-numeric token give -1.
        String[] sll = s.split(" ");
		try {
			if(sll.length > 10) {
				return Integer.valueOf(sll[9]);
			}
		} catch(Exception e) {
            e.printStackTrace();
        }
		return -1;
	}

	private int getGSMRSSI(int ss) {
		// Converts the GSM signal value to dBm as 2 × value − 113; for example, 15 gives 30 − 113
		// = −83.
		return ss*2-113;
	}

	private class ListItem {
		private String title = null;
		private String value = null;

		/**
		 * The title is resolved from a string resource at construction; the value is displayed as
		 * given.
		 */
		private ListItem(int resTitle, String value) {
			this.title = getString(resTitle);
			this.value = value;
		}
	}

	private class NetworkStatusAdapter extends BaseAdapter {
		@Override
		public boolean areAllItemsEnabled() {
			// Every row reports itself disabled, so the list is display-only and rows cannot be
			// selected or clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int i) {
			return false;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int i) {
			return mData.get(i);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ViewHolder holder = null;

			// A row is inflated only when no recycled view is passed in. Its TextViews are cached
			// in a ViewHolder tag so recycled rows skip findViewById.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root, inflate attaches the row to the new RelativeLayout and
				// returns that RelativeLayout, so v is the wrapper.
				v = vi.inflate(R.layout.list_item_rf_result, new RelativeLayout(mContext));

				holder = new ViewHolder();
				holder.tvTitle = (TextView) v.findViewById(R.id.tv_title);
				holder.tvValue = (TextView) v.findViewById(R.id.tv_value);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			ListItem info = mData.get(pos);
			if (info != null) {
				holder.tvTitle.setText(info.title);
				holder.tvValue.setText(info.value);
			}

			return v;
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvValue;
		}
	}

	/**
	 * Indexed directly by TelephonyManager.getNetworkType(), as PHONE_TYPE is by getPhoneType(). A
	 * value past the end throws ArrayIndexOutOfBoundsException, which is caught in mListener.
	 */
	private String[] NETWORK_TYPE = {"UNKNOWN","GPRS","EDGE","UMTS",
		"CDMA","EVDO_0","EVDO_A","1xRTT","HSDPA","HSUPA","HSPA","IDen","EVDO_B","LTE","EHRPD","HSPAP","GSM"};
	private String[] PHONE_TYPE = {"UNKNOWN","GSM","CDMA","SIP"};

  	private PhoneStateListener mListener = new PhoneStateListener() {
  		@Override
  		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
  			int gsmdbm = getGSMRSSI(signalStrength.getGsmSignalStrength());
  			int lteSignal = getLteSignal(signalStrength.toString());
            Logger.d(TAG,"signal: GSM:" + signalStrength.getGsmSignalStrength()
                    +",  LTE:"+lteSignal
                    + ", CDMA:" + signalStrength.getCdmaDbm()
                    +", EVDO:"+signalStrength.getEvdoDbm());

  			// Cleared on every callback, so the list shows only the latest reading.
  			mData.clear();

  			// signal type
            try {
                // If the network-type lookup is out of range, the exception also skips the
                // phone-type row. The signal rows below are still built.
                mData.add(new ListItem(R.string.rf_test_network_type, NETWORK_TYPE[mTelMgr.getNetworkType()]));
                mData.add(new ListItem(R.string.rf_test_phone_type, PHONE_TYPE[mTelMgr.getPhoneType()]));
            } catch (ArrayIndexOutOfBoundsException e) {
                Logger.e(TAG, "PhoneStateListener error: " + e.toString());
            }

  			// signal strength
  			if (mTelMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
  				bLTE = true;
  			}

  			// PHONE_TYPE_NONE and any other phone type add no signal row.
  			switch (mTelMgr.getPhoneType()) {
  			case TelephonyManager.PHONE_TYPE_GSM:
  				if (bLTE)
                    mData.add(new ListItem(R.string.rf_test_signal_dbm, lteSignal+" dbm"));
  				else
  					mData.add(new ListItem(R.string.rf_test_signal_dbm, gsmdbm + ", " + getGSMRSSI(signalStrength.getGsmSignalStrength()) + " dbm"));
  				break;
  			case TelephonyManager.PHONE_TYPE_CDMA:
  				if (bLTE)
                    mData.add(new ListItem(R.string.rf_test_signal_dbm, lteSignal+" dbm"));
  				else
  					mData.add(new ListItem(R.string.rf_test_signal_dbm, signalStrength.getCdmaDbm() + ", " + signalStrength.getEvdoDbm() + " dbm"));
  				break;
  			case TelephonyManager.PHONE_TYPE_NONE:
  			default:
  				break;
  			}

  			mAdapter.notifyDataSetChanged();
  		}
  	};

	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any active network of any type counts as ready; the message is then handled in
			// doUpdateUI, which ends preparation.
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetInfo != null) {
				Message msg = new Message();
				msg.what = MSG_PREPARED_READY;
				notifyUpdateUI(msg);
			}
		}
	}

	private boolean isNetworkTypeAvailable() {
		// An unknown type and any type above HSPAP count as unavailable.
		return mTelMgr != null && mTelMgr.getNetworkType() >= TelephonyManager.NETWORK_TYPE_GPRS
				&& mTelMgr.getNetworkType() <= TelephonyManager.NETWORK_TYPE_HSPAP;
	}
}
