/*
 * Passes the power-key test when the system broadcasts a close-system-dialogs intent whose reason
 * is "globalactions", and fails if the timeout fires first. onCreate fills mData with at most one
 * item, and only when the device reports a power key. onTestStart registers the receiver, binds
 * the list adapter to mData and starts the timeout. The receiver only posts MSG_RECEIVE_POWER_KEY
 * through notifyUpdateUI; doUpdateUI then marks the item tested, refreshes the list and schedules
 * MSG_EXIT, which records the pass. onTestStop undoes both the registration and the timeout.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class PowerKeyTest extends BaseTestCase
{
    private final long TEST_TIMEOUT = 30;
    private final String TAG = getClass().getSimpleName();

    private CloseActionReceiver mReceiver = null;

    private List<KeyItem> mData;

    private KeyListAdapter mAdapter = null;

    /**
     * Message codes handled in doUpdateUI: the receiver posts MSG_RECEIVE_POWER_KEY, and
     * doUpdateUI posts MSG_EXIT itself after marking the key.
     */
    private final int MSG_RECEIVE_POWER_KEY = 1;
    private final int MSG_EXIT = 2;

    public PowerKeyTest(Context context)
    {
        super(context);
    }

    @Override
    public boolean checkSupported()
    {
        return true;
    }

    @Override
    public int getNameId()
    {
        return R.string.power_key;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.icono_powerkey;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.POWER_KEY_TEST;
    }


    @Override
    public String getDescription()
    {
        return getString(R.string.power_key_step1);
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_keytest_powerkey;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate()
    {
        super.onCreate();

        mData = new ArrayList<>();

        // Without a reported power key, mData stays empty, so a broadcast marks nothing and the
        // test can only end through the timeout, as a failure.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER))
            mData.add(new KeyItem(getString(R.string.physical_keys_power)));

    }

    @Override
    protected void onTestStart()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new CloseActionReceiver();
        mActivity.registerReceiver(mReceiver, filter);

        ListView lvKeys = (ListView) findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeys.setAdapter(mAdapter);

        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop()
    {
        super.onTestStop();

        // mReceiver is not cleared after unregistering, so a repeated stop unregisters it again;
        // the catch turns the resulting IllegalArgumentException into a log line.
        if (mReceiver != null)
        {
            try
            {
                mActivity.unregisterReceiver(mReceiver);
            }
            catch (IllegalArgumentException e)
            {
                Logger.e(TAG, "onTestStop, error= " + e.toString());
            }
        }
        cancelTimeout();
    }

    @Override
    protected void onTestTimeout()
    {
        super.onTestTimeout();
        setTestResult(false);
    }

    @Override
    protected void doUpdateUI(Message obj)
    {
        super.doUpdateUI(obj);

        switch (obj.what)
        {
            case MSG_RECEIVE_POWER_KEY:
                // Only untested items change. With one item, the first broadcast sets tested and
                // posts MSG_EXIT; a second broadcast finds tested already true and does nothing,
                // so no second MSG_EXIT is posted.
                for (KeyItem key : mData)
                {
                    if (!key.tested)
                    {
                        key.tested = true;
                        mAdapter.notifyDataSetChanged();
                        // The pass is recorded only when MSG_EXIT arrives, 1000 after this call,
                        // not at once.
                        notifyUpdateUI(MSG_EXIT, 1000);
                    }
                }
                break;
            case MSG_EXIT:
                setTestResult(true);
                break;
            default:
                break;
        }
    }

    /**
     * Read-only view over mData: every row is disabled, so rows ignore taps and selection, and
     * each row shows the key name with a tested icon.
     */
    private class KeyListAdapter extends BaseAdapter
    {

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return false;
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
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            // A view is inflated and its children cached in a ViewHolder tag only when convertView
            // is null; a recycled view reuses its cached holder.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root, inflate attaches the item to the new RelativeLayout and
                // returns that wrapper, so the findViewById calls below search inside it.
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

            KeyItem key = mData.get(position);
            if (key != null)
            {
                holder.tvName.setText(key.name);
                // Both branches set visibility because a recycled view may still show the icon
                // from an earlier row.
                if (key.tested)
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

    /**
     * Treats a close-system-dialogs broadcast with reason "globalactions" as the power-key press;
     * any other reason, or a missing one, is ignored.
     */
    private class CloseActionReceiver extends BroadcastReceiver
    {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS))
                {
                    notifyUpdateUI(MSG_RECEIVE_POWER_KEY);
                }
            }
        }
    }

    /**
     * One list row: its display name and whether the key has been seen during this test.
     */
    private class KeyItem
    {
        public String name = null;
        boolean tested = false;

        KeyItem(String name)
        {
            this.name = name;
        }
    }
}
