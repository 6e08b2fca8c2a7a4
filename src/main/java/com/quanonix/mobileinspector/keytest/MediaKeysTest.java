/*
 * Checks headset media keys by listing the keys to press and ticking each one off as its key-down
 * event arrives. onPrepare refuses to start without a wired headset. onTestStart adds the hook key
 * when the device reports it and starts a 60-second timeout, and handleKeyDown feeds setKey while
 * testing. Once every listed key is tested, setKey asks for MSG_END_TEST, which doUpdateUI turns
 * into a pass; a timeout fails the test. The key list can be saved to and rebuilt from JSON, and
 * onTestStop clears the tested flags so a later run starts over.
 */
package com.quanonix.mobileinspector.keytest;

import android.content.Context;
import android.media.AudioManager;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaKeysTest extends BaseTestCase
{
	private final String TAG = this.getClass().getSimpleName();

	private class KeyItem
	{
		public int keyCode = 0;
		public String name = null;
		public boolean tested = false;

		public KeyItem(int code, String n)
		{
			this.keyCode = code;
			name = n;
		}
	}

	private AudioManager mAudioManager;
	/**
	 * Keys to press, kept across stop and start; onTestStop only resets their tested flags.
	 */
	private List<KeyItem> mData;

	private KeyListAdapter mAdapter = null;

	private final int MSG_END_TEST = 1;
	private final int TIMEOUT_SEC = 60;

	@Override
	public TestCaseManager.TEST_CASE getEnum()
	{
		return TestCaseManager.TEST_CASE.MEDIA_KEYS_TEST;
	}


	@Override
	public String getDescription()
	{
		return getString(R.string.media_button_step1);
	}


	/*
	<json>
	[{"keyCode":nnn,"tested":bool,"name":string},
	..........]
	<json>
	*/
	@Override
	public void saveInstance(JSONObject instance)
	{
		// Writes every item, tested flag included, as one object in the "keys" array. On a
		// JSONException the instance gets no "keys" entry.
		try
		{
			JSONArray array = new JSONArray();

			for (KeyItem item : mData)
			{
				JSONObject json = new JSONObject();
				json.put("keyCode", item.keyCode);
				json.put("tested", item.tested);
				json.put("name", item.name);

				array.put(json);
			}
			instance.put("keys", array);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	@Override
	public void restoreInstance(JSONObject instance)
	{
		try
		{
			// The tested flag is not read back, so restored keys start untested. If "keys" is
			// missing, mData keeps its previous list; an error part-way through leaves a new,
			// partial list.
			JSONArray array = instance.getJSONArray("keys");
			mData = new ArrayList<KeyItem>();
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				KeyItem keyItem = new KeyItem(json.getInt("keyCode"), json.getString("name"));
				mData.add(keyItem);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	public MediaKeysTest(Context context)
	{
		super(context);
	}


	@Override
	protected void onCreate()
	{
		super.onCreate();
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mData = new ArrayList<KeyItem>();
	}


	@Override
	protected boolean onPrepare()
	{
		if (!mAudioManager.isWiredHeadsetOn())
		{
			Toast toast = Toast.makeText(mContext, R.string.headset_warning2, Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}

		return true;
	}


	@Override
	public boolean handleKeyDown(int keyCode, KeyEvent event)
	{
		// Key presses outside the TESTING state are ignored, and the method returns false for
		// every key.
		if (this.getTestState() == TEST_STATE.TESTING)
		{
			Logger.d(TAG, "Key pressed " + keyCode);
			setKey(keyCode);
		}
		return false;
	}


	private void setKey(int keycode)
	{

		// Only the first item with a matching code is marked. Unlisted keys mark nothing but still
		// refresh the list and rerun the check.
		for (KeyItem item : mData)
		{
			if (item.keyCode == keycode)
			{
				item.tested = true;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();

		// Completion needs every item tested. With an empty list the check holds at once, so any
		// key pressed while testing asks for MSG_END_TEST (200 as the delay argument).
		boolean bCompleted = true;
		for (KeyItem item : mData)
		{
			if (item.tested == false)
				bCompleted = false;
		}
		if (bCompleted == true)
		{
			notifyUpdateUI(MSG_END_TEST, 200);
		}
	}


	@Override
	protected void onTestStart()
	{
		// The hook key is listed only if the device reports it. The item is appended only when
		// it is not already listed.
		if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HEADSETHOOK) && !hasKey(KeyEvent.KEYCODE_HEADSETHOOK))
		{
			KeyItem item = new KeyItem(KeyEvent.KEYCODE_HEADSETHOOK, mContext.getString(R.string.media_key_headsethook));
			mData.add(item);
		}

		ListView listview = (ListView) findViewById(R.id.lv_keys_result);
		listview.setAdapter(mAdapter = new KeyListAdapter());
		setTimeout(TIMEOUT_SEC);
	}


	/**
	 * Keeps onTestStart from appending the hook key a second time, since mData survives onTestStop
	 * and may also come from restoreInstance.
	 */
	private boolean hasKey(int keyCode)
	{
		for (KeyItem item : mData)
		{
			if (item.keyCode == keyCode)
				return true;
		}
		return false;
	}


	@Override
	protected void onTestStop()
	{
		super.onTestStop();
		if (mData != null)
		{
			for (KeyItem item : mData)
			{
				item.tested = false;
			}
		}

		cancelTimeout();
	}


	@Override
	protected void onTestTimeout()
	{
		// A timeout that arrives after the test is stopped leaves the result alone.
		if (this.getTestState() != TEST_STATE.STOPPED)
		{
			setTestResult(false);
		}
	}


	@Override
	protected void doUpdateUI(Message msg)
	{
		super.doUpdateUI(msg);

		switch (msg.what)
		{
			case MSG_END_TEST:
				setTestResult(true);
				break;

			default:
				break;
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


		@Override
		public boolean isEnabled(int position)
		{
			// Rows are display-only and cannot be selected.
			return false;
		}


		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// inflate with a non-null root attaches the item to the new RelativeLayout and
				// returns that wrapper, which becomes convertView and carries the holder.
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


	@Override
	public boolean checkSupported()
	{
		return true;
	}


	@Override
	public int getIcon()
	{
		return R.drawable.icono_headset;
	}


	@Override
	public int getNameId()
	{
		return R.string.media_button;
	}


	@Override
	public int getPhaseNumber()
	{
		return 3;
	}


	@Override
	public int getTestingLayout()
	{
		return R.layout.layout_keytest_mediakeys;
	}
}
