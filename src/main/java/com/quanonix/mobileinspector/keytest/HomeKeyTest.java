/*
 * Checks the home key by watching for a close-system-dialogs broadcast whose reason is the home
 * key, then for the window getting focus back. onTestStart registers CloseActionReceiver, binds
 * the result list, starts a 30-second timeout and creates a HomeKeyHandler whose not-supported
 * callback ends the test as not supported. The receiver only sets homeKeyPressed;
 * onWindowFocusChanged acts on it. When focus is lost it shows a delayed toast and, up to API 28,
 * sends a resume broadcast; when focus returns during testing it marks the key tested.
 * updateStatus then asks for MSG_EXIT, which doUpdateUI turns into a pass.
 */
package com.quanonix.mobileinspector.keytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class HomeKeyTest extends BaseTestCase
{
	private final long TEST_TIMEOUT = 30;
	private final String TAG = this.getClass()
	                              .getSimpleName();
	private final int MSG_RESUME_TOAST = 1;
	private final int MSG_EXIT = 2;

	private class KeyItem
	{
		public String name = null;
		public boolean tested = false;

		public KeyItem(String n)
		{
			name = n;
		}
	}

	/**
	 * Flag shared between CloseActionReceiver, which sets it, and onWindowFocusChanged, which
	 * clears it after marking the key tested.
	 */
	private boolean homeKeyPressed = false;
	private CloseActionReceiver mReceiver = null;
	private List<KeyItem> mData;
	private KeyListAdapter mAdapter = null;
	private HomeKeyHandler homeKeyHandler;

	@Override
	public boolean checkSupported()
	{
		return true;
	}


	@Override
	public TestCaseManager.TEST_CASE getEnum()
	{
		return TestCaseManager.TEST_CASE.HOME_KEY_TEST;
	}


	@Override
	public String getDescription()
	{
		return getString(R.string.home_key_step1);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus)
		{
			// Only a focus return while testing counts. The flag is cleared so that a later focus
			// change does not mark the key again.
			if (mTestState == TEST_STATE.TESTING && homeKeyPressed)
			{
				setPressed();
				homeKeyPressed = false;
			}
		}
		else
		{
			// Focus is lost with the flag already set. The toast is queued with 500 as its delay
			// argument, and onResume removes it if it is still pending.
			if (homeKeyPressed)
			{
				Logger.d(TAG, "send broadcast resume");
				notifyUpdateUI(MSG_RESUME_TOAST, 500);
				sendResumeBroadcast();
			}
		}
	}


	private void sendResumeBroadcast()
	{
		// The resume broadcast is sent only up to API 28 (Android P), matching the action and
		// toast texts chosen by getActionString and getToastMessage.
		if (isSupportResume())
		{
			Intent i = new Intent("com.quanonix.mobileinspector.resume");
			mContext.sendBroadcast(i);
		}
	}


	public HomeKeyTest(Context context)
	{
		super(context);
	}


	@Override
	protected void onCreate()
	{
		super.onCreate();

		// The list holds a single home key row. setPressed and updateStatus loop over the list, so
		// any added rows would all be marked together.
		mData = new ArrayList<>();
		KeyItem key = new KeyItem(getString(R.string.physical_keys_home));
		mData.add(key);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Drops a resume toast still waiting in the queue, then re-posts MSG_EXIT if the key is
		// already marked.
		removeMessage(MSG_RESUME_TOAST);
		updateStatus();
	}


	@Override
	protected void onTestStart()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		mReceiver = new CloseActionReceiver();
		mActivity.registerReceiver(mReceiver, filter);

		ListView listview = (ListView) findViewById(R.id.lv_keys_result);
		listview.setAdapter(mAdapter = new KeyListAdapter());

		TextView tv = (TextView) findViewById(R.id.tv_action);
		tv.setText(getActionString());

		setTimeout(TEST_TIMEOUT);

		// The handler receives the activity and the parent view. Only a NotSupport state is acted
		// on, with a toast and a not-supported result.
		homeKeyHandler = new HomeKeyHandler(mActivity, findViewById(R.id.parentView), supportedState -> {
			if (supportedState instanceof SupportedState.NotSupport) {
				Toast.makeText(mContext, R.string.home_key_not_support_notice, Toast.LENGTH_SHORT).show();
				setTestNotSupport();
			}
		});
	}


	private String getActionString()
	{
		if (isSupportResume())
		{
			return mContext.getString(R.string.home_key_action, mContext.getString(R.string.app_name));
		}
		else
		{
			return mContext.getString(R.string.home_key_action1, mContext.getString(R.string.app_name));
		}
	}


	private boolean isSupportResume() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			return true;
		}
		return false;
	}


	@Override
	protected void onTestStop()
	{
		super.onTestStop();
		if (mReceiver != null)
		{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, so a repeated stop is ignored here.
			try
			{
				mActivity.unregisterReceiver(mReceiver);
			}
			catch (IllegalArgumentException e)
			{}
		}
		cancelTimeout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// homeKeyHandler is null until onTestStart has run.
		if (homeKeyHandler != null) {
			homeKeyHandler.close();
		}
	}

	@Override
	protected void onTestTimeout()
	{
		super.onTestTimeout();
		setTestResult(false);
	}


	@Override
	protected void doUpdateUI(Message msg)
	{
		super.doUpdateUI(msg);
		switch (msg.what)
		{
			case MSG_RESUME_TOAST:
				Toast toast = Toast.makeText(mContext, getToastMessage(), Toast.LENGTH_LONG);
				toast.show();
				break;

			case MSG_EXIT:
				setTestResult(true);
				break;
			default:
				break;
		}
	}

	private String getToastMessage() {
		if (isSupportResume()) {
			return mContext.getString(R.string.physical_keys_home_pressed, mContext.getString(R.string.app_name));
		} else {
			return mContext.getString(R.string.physical_keys_home_pressed1, mContext.getString(R.string.app_name));
		}
	}

	private void setPressed()
	{
		for (KeyItem item : mData)
		{
			item.tested = true;
		}

		updateStatus();
	}


	/**
	 * Each tested item refreshes the list and asks for MSG_EXIT with 1000 as the delay argument.
	 * mAdapter is set in onTestStart, before setPressed can mark any item tested.
	 */
	private void updateStatus()
	{
		for (KeyItem item : mData)
		{
			if (item.tested == true)
			{
				mAdapter.notifyDataSetChanged();
				notifyUpdateUI(MSG_EXIT, 1000);
			}
		}
	}


	private class KeyListAdapter extends BaseAdapter
	{
		public KeyListAdapter()
		{
		}


		@Override
		public int getCount()
		{
			return mData.size();
		}


		@Override
		public Object getItem(int pos)
		{
			return mData.get(pos);
		}


		@Override
		public long getItemId(int pos)
		{
			return pos;
		}


		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}


		/**
		 * Rows are display-only: no row can be selected or clicked.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}


		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With a non-null root and no attach flag, inflate attaches the item to the new
				// RelativeLayout and returns that wrapper. convertView is therefore the wrapper,
				// and the holder is stored on it.
				convertView = inflater.inflate(R.layout.list_item_physicalkeys_result, new RelativeLayout(mContext));

				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.imgTested = (ImageView) convertView.findViewById(R.id.img_tested);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			KeyItem item = mData.get(pos);
			if (item != null)
			{
				holder.tvName.setText(item.name);
				if (item.tested)
					holder.imgTested.setVisibility(View.VISIBLE);
				else
					holder.imgTested.setVisibility(View.GONE);
			}

			return convertView;
		}

		class ViewHolder
		{
			TextView tvName;
			ImageView imgTested;
		}
	}

	private class CloseActionReceiver extends BroadcastReceiver
	{
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";


		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
			{
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				// Broadcasts without a reason extra are ignored. Only the home key reason sets the
				// flag; other reasons are just logged.
				if (reason != null)
				{
					Logger.d(TAG, "Event: " + action + ",reason:" + reason);
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
					{
						homeKeyPressed = true;
					}
				}
			}
		}
	}


	@Override
	public int getIcon()
	{
		return R.drawable.icono_homekey;
	}


	@Override
	public int getNameId()
	{
		return R.string.home_key;
	}


	@Override
	public int getPhaseNumber()
	{
		return 1;
	}


	@Override
	public int getTestingLayout()
	{
		return R.layout.layout_keytest_homekey;
	}
}
