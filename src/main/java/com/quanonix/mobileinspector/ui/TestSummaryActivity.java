/*
 * Shows the pass/fail result of each hardware test, lets the user rerun one test, and reports the
 * results to a server before the screen closes. The results arrive as a map in the "results"
 * intent extra, or come back from the saved instance state. They are kept in mData, which the list
 * adapter, the retest callback, processResult and the report builder all read. processResult must
 * run after every change to mData, because the end button checks the mFailItem count it sets. The
 * upload goes through UploadHandler messages: upload, then success or error, then exit after a
 * short delay.
 */
package com.quanonix.mobileinspector.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.mobileinspector.server.ServerAPI;
import com.quanonix.mobileinspector.server.ServerAPICallback;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import java.io.FileInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TestSummaryActivity extends Activity {
	private static final String TAG = "TestSummaryActivity";

	/**
	 * Key read from the JSON in FileAccess.TEMP_FILE; a true value turns on the remove-SIM prompt
	 * before reporting.
	 */
	private static final String GREENT_REMOVE_SIM_TAG = "SHOW_REMOVE_SIM_CARD_ICON";

	public static final String HASH_KEY_TEST_CASE = "TEST_CASE";
	public static final String HASH_KEY_RESULT = "RESULT";
	public static final int RESULT_FAIL = 2;
	public static final int ACT_RESULT_RETEST = 3;

	private static final int MSG_UPLOAD_TRANSACTION = 1;
	private static final int MSG_UPLOAD_TRANSACTION_SUCCESS = 2;
	private static final int MSG_EXIT = 3;
	private static final int MSG_ERROR = 4;

	private Context mContext;
	private TestSummaryActivity activity;
	private ListView lv;
	private ArrayList<TestResultItem> mData;
	private TestSummaryListAdapter mAdapter = null;
	private TestCaseManager mTestCaseManager = null;
	private TextView tvPass, tvFail;
	private Button btnEnd;
	private int mFailItem = 0;
	private ServerAPI serverAPI;
	private UploadHandler mHandler;
	private ProgressDialog progressDialog = null;
	/**
	 * Static, so it holds the most recently created instance of this activity; getView uses it as
	 * the constructor argument for each test case it builds.
	 */
	private static Context mStaticContext;// used to instantiate test cases for the list

	/**
	 * One row of the summary: a test case paired with its status. It is parceled as a single JSON
	 * string so the list survives onSaveInstanceState.
	 */
	private static class TestResultItem implements Parcelable {
		TEST_CASE testCase;
		Integer result = 0; // -1: pass, 2: fail

		TestResultItem(TEST_CASE testCase, Integer result) {
			this.testCase = testCase;
			this.result = result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			try {
				JSONObject json = new JSONObject();
				// The enum is serialized through its string form, and createFromParcel reads it
				// back by name with TEST_CASE.valueOf.
				json.put(HASH_KEY_TEST_CASE, testCase);
				json.put(HASH_KEY_RESULT, result);
				dest.writeString(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static final Parcelable.Creator<TestResultItem> CREATOR = new Parcelable.Creator<TestResultItem>() {
			public TestResultItem createFromParcel(Parcel in) {
				try {
					// Returns null if parsing fails or the test case has no hardware class, so the
					// restored list can hold null entries.
					JSONObject json = new JSONObject(in.readString());
					TEST_CASE testCase = TEST_CASE.valueOf(json
							.getString(HASH_KEY_TEST_CASE));
					Integer result = json.getInt(HASH_KEY_RESULT);
					Logger.d(TAG,
							"restoring TestResultItem: "
									+ testCase.getDeclaringClass());
					if (testCase.getHwClass() != null) {
						return new TestResultItem(testCase, result);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			public TestResultItem[] newArray(int size) {
				return new TestResultItem[size];
			}
		};
	}

	private class TestSummaryListAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView icon;
			TextView title;
			ImageView result;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int pos) {
			return mData.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Each time a row is bound, a new BaseTestCase is built through reflection only to read
		 * its icon and name id. If construction fails, the error is logged and the row keeps
		 * whatever a recycled view last showed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				// Because a non-null root is passed, inflate attaches the item layout to that new
				// RelativeLayout and returns the wrapper; findViewById still reaches the inner
				// views.
				convertView = inflater.inflate(
						R.layout.list_item_test_summary,
						new RelativeLayout(TestSummaryActivity.this
								.getApplicationContext()));
				holder.icon = (ImageView) convertView
						.findViewById(R.id.img_icon);
				holder.title = (TextView) convertView.findViewById(R.id.tv_name);
				holder.result = (ImageView) convertView
						.findViewById(R.id.img_result);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TestCaseManager.TEST_CASE testItem = mData.get(position).testCase;
			Integer result = mData.get(position).result;
			Class hwClass = testItem.getHwClass();
			try {
				BaseTestCase instance = (BaseTestCase) hwClass.getDeclaredConstructor(Context.class).newInstance(mStaticContext);
				holder.icon.setImageResource(instance.getIcon());
				holder.title.setText(getBaseContext().getString(instance.getNameId()));
				setResultImage(holder, result);
			} catch (Exception e) {
				Logger.e(TAG, "Exception: " + e);
			}
			return convertView;
		}

		/**
		 * The image is cleared first so a recycled row does not keep an earlier icon. A
		 * not-supported status hides the image, and any other unmatched status leaves it visible
		 * but blank.
		 */
		private void setResultImage(ViewHolder holder, Integer result) {
			holder.result.setVisibility(View.VISIBLE);
			holder.result.setImageDrawable(null);
			if (result == BaseTestCase.RESULT_OK)
				holder.result.setImageResource(R.drawable.ok);
			if (result == RESULT_FAIL)
				holder.result.setImageResource(R.drawable.error);
			if (result == BaseTestCase.RESULT_NOT_SUPPORT)
				holder.result.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		activity = this;
		mStaticContext = this;
		serverAPI = new ServerAPI();
		mHandler = new UploadHandler(serverAPI, this);

		setContentView(R.layout.layout_test_result_summary);
		mData = new ArrayList<>();
		lv = (ListView) findViewById(R.id.lv_result);

		tvPass = (TextView) findViewById(R.id.tv_summary_p);
		tvFail = (TextView) findViewById(R.id.tv_summary_n);

		// On a fresh start the rows are built from the intent map. On recreation the parceled list
		// is used instead.
		if (savedInstanceState == null) {
			mTestCaseManager = new TestCaseManager(mContext, new SupportedTestCaseList());
			List<BaseTestCase> testCases = mTestCaseManager.getTestCases();

			HashMap<Object, Object> hashMap;
			Serializable serializableExtra = getIntent().getSerializableExtra(
					"results");
			hashMap = (HashMap<Object, Object>) serializableExtra;
			Set<Object> keySet;
			TEST_CASE testcase;
			TestResultItem item;
			// The outer loop runs over the manager's test cases, so rows follow the manager's
			// order, not the map's. For example, with manager order [A, B, C] and a map {C: x, A:
			// y}, mData becomes [A(y), C(x)]. Map keys that are not TEST_CASE values, or that have
			// no hardware class, are skipped.
			for (BaseTestCase btc : testCases) {
				keySet = hashMap.keySet();
				for (Object key : keySet) {
					if (key instanceof TEST_CASE) {
						if (btc.getEnum() != null
								&& btc.getEnum().equals(key)) {
							testcase = (TEST_CASE) key;
							if (testcase.getHwClass() != null) {
								item = new TestResultItem(testcase,
										(Integer) hashMap.get(key));
								mData.add(item);
							}
						}
					}
				}
			}
		} else {
			mData = savedInstanceState.getParcelableArrayList("data");
		}

		mAdapter = new TestSummaryListAdapter();
		lv.setAdapter(mAdapter);
		// Tapping a row reruns only that test in TestActivity. It passes the previous status as
		// "lastStatus", and the new result returns through onActivityResult with request code
		// ACT_RESULT_RETEST.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				TestCaseManager.TEST_CASE testCase = mData.get(pos).testCase;
				if (testCase != null) {
					Intent intent = new Intent(getBaseContext(),
							TestActivity.class);
					ArrayList<BaseTestCase> testList = new ArrayList<BaseTestCase>();
					Logger.d(TAG,
							"Preparing test case into list "
									+ testCase.toString());
					try {
						testList.add((BaseTestCase) testCase.getHwClass().getDeclaredConstructor(Context.class).newInstance(mContext));
					} catch (Exception e) {
						Logger.e(TAG, "Exception: " + e);
					}
					intent.putParcelableArrayListExtra("test_case", testList);
					intent.putExtra("test_type", TestActivity.TEST_TYPE_PROFILE);
					intent.putExtra("retest", true);
					intent.putExtra("lastStatus", mData.get(pos).result);
					startActivityForResult(intent, ACT_RESULT_RETEST);
				}
			}
		});
		btnEnd = (Button) findViewById(R.id.btn_end);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SIM check applies only when nothing failed, a SIM is present and the
				// temp-file flag is set. Otherwise the report is sent at once.
				if (mFailItem == 0 && Assistant.isSIMCardExist(mContext)
						&& isShowRemoveSIMIcon()) {
					// A USB-plugged device only gets a warning toast; no report is sent until the
					// cable is removed and the button is pressed again.
					if (isConnected()) {
						Toast.makeText(mContext, R.string.usb_warning,
								Toast.LENGTH_SHORT).show();
					} else {
						if (Assistant.isSIMCardExist(mContext)) {
							new AlertDialog.Builder(mContext)
									.setMessage(R.string.remove_sim_card)
									.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dumpResultThenExit();
												}
											}).setNegativeButton(android.R.string.cancel, null)
									.setTitle(R.string.remove_sim_card_title)
									.setIcon(R.drawable.icono_warning).show();
						}

					}
				} else {
					dumpResultThenExit();
				}
			}
		});
		if (mData.size() > 0) {
			mAdapter.notifyDataSetChanged();
		}
		// Fills the pass/fail labels and sets mFailItem before the end button can be pressed.
		processResult();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Relies on TestResultItem's JSON parceling; onCreate reads the list back under the same
		// "data" key.
		outState.putParcelableArrayList("data", mData);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The returned map holds one test case under HASH_KEY_TEST_CASE and its new status under
		// HASH_KEY_RESULT. Only the first row with that test case is updated, and then the list
		// and counters are refreshed.
		if (requestCode == ACT_RESULT_RETEST && resultCode == RESULT_OK) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hashMap = (HashMap<String, Object>) data
					.getSerializableExtra("results");
			TestCaseManager.TEST_CASE result_testcase = (TestCaseManager.TEST_CASE)
					hashMap.get(HASH_KEY_TEST_CASE);
			Integer result_status = (Integer) hashMap.get(HASH_KEY_RESULT);

			for (TestResultItem testcase : mData) {
				if (testcase.testCase.equals(result_testcase)) {
					testcase.result = result_status;
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			processResult();
		}
	}

	/**
	 * Builds {"RESULT": overall, "RESULT_VALUE": {caseName: "SUCCESS"|"FAIL"}} and hands it to
	 * UploadHandler. For example, with A ok and B failed, RESULT is "FAIL" and RESULT_VALUE is {A:
	 * SUCCESS, B: FAIL}.
	 */
	private void dumpResultThenExit() {
		// Disabled so repeated taps cannot queue more uploads; the error dialog turns it back on
		// through enableBtn.
		btnEnd.setEnabled(false);
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			String description;
			boolean pass = true;
			for (TestResultItem item : mData) {
				TEST_CASE testcase = item.testCase;
				Integer status = item.result;
				// Statuses other than ok or fail, such as not-supported, leave description null
				// and are left out of the report.
				description = null;
				if (status == RESULT_FAIL) {
					description = "FAIL";
					pass = false;
				} else if (status == BaseTestCase.RESULT_OK) {
					description = "SUCCESS";
				}
				if (description != null) {
					json.put(testcase.name(), description);
				}
			}
			// If no row was ok or failed, data stays an empty object and is still sent.
			if (json.length() > 0) {
				String result = pass == false ? "FAIL" : "SUCCESS";
				data.put("RESULT", result);
				data.put("RESULT_VALUE", json);
			}
			// The progress dialog opens only on the upload path. The no-network path sends
			// MSG_ERROR with a plain string, which stopProgressDialog handles when no dialog
			// exists.
			if (Assistant.checkNetwork(mContext)) {
				progressDialog = ProgressDialog.show(mContext, mContext
						.getString(R.string.reporting), mContext
						.getString(R.string.please_wait));
				mHandler.sendMessage(mHandler.obtainMessage(
						MSG_UPLOAD_TRANSACTION, data));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, activity
						.getString(R.string.check_network)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Statuses that are neither ok nor fail count toward neither total.
	 */
	private void processResult() {
		int pass = 0, fail = 0;
		for (TestResultItem item : mData) {
			if (item.result == BaseTestCase.RESULT_OK) {
				pass++;
			} else if (item.result == RESULT_FAIL) {
				fail++;
			}
		}
		tvPass.setText(mContext.getString(R.string.pass) + ":" + String.valueOf(pass));
		tvFail.setText(mContext.getString(R.string.fail) + ":" + String.valueOf(fail));
		mFailItem = fail;
	}

	/**
	 * Passing a null receiver returns the last sticky battery broadcast without registering
	 * anything. Only USB power counts; AC or wireless charging returns false.
	 */
	private boolean isConnected() {
		Intent intent = mContext.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	}

	/**
	 * The back key does nothing, so the screen closes only through MSG_EXIT after a successful
	 * upload.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Returns false if the temp file is missing, unreadable or not JSON, or if the key is absent.
	 */
	private boolean isShowRemoveSIMIcon() {
		boolean show = false;
		FileInputStream fis;
		try {
			fis = FileAccess.readFile(mContext,
					FileAccess.TEMP_FILE);
			String fileText = FileUtils.convertStreamToString(fis);
			JSONObject jsonObj = new JSONObject(fileText);
			if (jsonObj.has(GREENT_REMOVE_SIM_TAG)
					&& Assistant.isTrue(jsonObj
							.getString(GREENT_REMOVE_SIM_TAG))) {
				show = true;
			}
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return show;
	}

	/**
	 * The activity is reached through a WeakReference looked up in each message. Upload callbacks
	 * come back through this handler as new messages.
	 */
	private static final class UploadHandler extends Handler {
		TestSummaryActivity activity;
		ServerAPI serverAPI;
		private WeakReference<Activity> mActivity;

		UploadHandler(ServerAPI server, TestSummaryActivity activity) {
			serverAPI = server;
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The callback sends a status other than HTTP 200 to networkError and a 200 body to
			// uploadTransationDone. Each of these posts the next message back to this handler.
			case MSG_UPLOAD_TRANSACTION:
				JSONObject data = (JSONObject) msg.obj;
				activity = (TestSummaryActivity) mActivity.get();
				ServerAPICallback.ServerResult result = new ServerAPICallback.ServerResult() {

					@Override
					public void onServerResult(int status, String result) {
						Logger.d(TAG, "result= " + result + ", status= "
								+ status);
						TestSummaryActivity activity = (TestSummaryActivity) mActivity
								.get();
						if (status != HttpURLConnection.HTTP_OK) {
							activity.networkError(status);
						} else {
							activity.uploadTransationDone(result);
						}
					}
				};
				serverAPI.reportTransaction(activity, data, result);
				break;
			case MSG_UPLOAD_TRANSACTION_SUCCESS:
				activity = (TestSummaryActivity) mActivity.get();
				activity.showSuccessToast();
				break;
			case MSG_EXIT:
				activity = (TestSummaryActivity) mActivity.get();
				activity.finish();
				break;
			case MSG_ERROR:
				activity = (TestSummaryActivity) mActivity.get();
				activity.stopProgressDialog();
				int networkResId = 0;
				int statusCode = -1;
				String message = null;
				// Error messages take one of two forms. A non-null obj is a ready text, as from
				// uploadTransationDone or the no-network path. Otherwise arg1 is a string resource
				// and arg2 an HTTP status, as sent by networkError.
				if (msg.obj != null) {
					message = (String) msg.obj;
				} else {
					networkResId = msg.arg1;
					statusCode = msg.arg2;
				}
				activity = (TestSummaryActivity) mActivity.get();
				AlertDialog.Builder errDialog = new AlertDialog.Builder(activity);
				errDialog.setTitle(R.string.upload_transaction_fail);
				// statusCode stays -1 for the text form, so only the networkError form is
				// formatted. For example, status 500 gives getString(login_fail_http_response,
				// 500).
				if (statusCode >= 0) {
					errDialog.setMessage(activity.getString(
							networkResId, statusCode));
				} else {
					errDialog.setMessage(message);
				}
				errDialog.setIcon(R.drawable.icono_warning);
				// Both OK and cancel turn the end button back on, so the user can retry the
				// upload.
				errDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								activity.enableBtn();
								dialog.dismiss();
							}
						});
				errDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								activity.enableBtn();
								dialog.dismiss();
							}
						});
				errDialog.show();
				break;
			}
		}
	}

	/**
	 * A 200 response whose JSON has an "error" field, or that does not parse as JSON, is still
	 * treated as a failure and shown through MSG_ERROR.
	 */
	private void uploadTransationDone(String result) {
		try {
			JSONObject jsonResult = new JSONObject(result);
			if (jsonResult.has("error")) {
				String message = jsonResult.getString("error");
				mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, message));
				return;
			}
			mHandler.sendMessage(mHandler.obtainMessage(MSG_UPLOAD_TRANSACTION_SUCCESS));
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, e.toString()));
		}
	}

	private void enableBtn() {
		btnEnd.setEnabled(true);
	}

	/**
	 * Uses the three-argument obtainMessage, so obj is null and MSG_ERROR takes the
	 * resource-and-status branch.
	 */
	private void networkError(int status) {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR,
				R.string.login_fail_http_response, status));
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	private void showSuccessToast() {
		stopProgressDialog();
		Toast.makeText(mContext, R.string.report_success, Toast.LENGTH_SHORT)
				.show();
		// Finishing waits one second so the success toast can appear before the screen closes.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_EXIT), 1000);
	}
}
