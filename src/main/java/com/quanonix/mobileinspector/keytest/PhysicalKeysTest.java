/*
 * Runs an interactive check of the device's hardware keys. onCreate lists only the keys the device
 * reports, and onTestStart registers a system-dialog receiver, binds the list adapter and starts
 * the timeout. Key-down events while testing and recent-apps broadcasts both go through
 * setPressed, which ticks keys off and passes the test once every listed key is ticked. The static
 * mAppSwitched flag carries a recent-apps press across saveInstance/restoreInstance, since the
 * test's own state is rebuilt from JSON. onTestStop undoes the registration and clears every tick,
 * so a restart begins fresh.
 */
package com.quanonix.mobileinspector.keytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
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

public class PhysicalKeysTest extends BaseTestCase {
    private final long TEST_TIMEOUT = 30;
    private final String TAG = getClass().getSimpleName();
    /**
     * Keys that can be ticked off, in display order; each item's tested flag drives both the
     * adapter's check icon and the pass condition in setPressed.
     */
    private List<KeyItem> mData;
    private KeyListAdapter mAdapter = null; 

    private CloseActionRecevier mRecevier = null;
    /**
     * Static so it is shared by all instances and outlives any one of them: set by the receiver
     * when the recent-apps screen opens, read and cleared by restoreInstance, and cleared again by
     * onTestStart.
     */
    private static boolean mAppSwitched = false;

    private final int MSG_RESUME_TOAST = 1;

    public PhysicalKeysTest(Context context) {
        super(context);
    }
    
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.physical_keys_test_step1);
    }
    
    @Override
    public void saveInstance(JSONObject obj) {
        try {
            JSONArray array = new JSONArray();
            if (mData != null && mData.size() > 0) {
                for (KeyItem item : mData) {
                    JSONObject j = new JSONObject();
                    j.put("keyCode", item.keyCode);
                    j.put("tested", item.tested);
                    j.put("name", item.name);
                    array.put(j);
                }
            }
            obj.put("keys", array);
        } catch (JSONException e) {
            e.printStackTrace();
        } 
    }
    
    @Override
    public void restoreInstance(JSONObject obj) {
        try {
            JSONArray array = obj.getJSONArray("keys");
            mData = new ArrayList<PhysicalKeysTest.KeyItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject value = array.getJSONObject(i);
                KeyItem item = new KeyItem(value.getInt("keyCode"), value.getString("name"));

                // Switch Key. Counts as tested once the recent apps screen was opened.
                if (mAppSwitched && value.getInt("keyCode") == KeyEvent.KEYCODE_APP_SWITCH) {
                    item.tested = mAppSwitched;
                }
                else {
                    item.tested = value.getBoolean("tested");
                }
                
                mData.add(item);
            }
            // Cleared after one use so a later restore does not wrongly tick the switch key again.
            mAppSwitched = false;
        } catch (JSONException e) {
            e.printStackTrace();
        } 
    }
    
    @Override
    protected void onCreate() {
        super.onCreate();
        mData = new ArrayList<KeyItem>();

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_UP, getString(R.string.physical_keys_volume_up)));
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_DOWN)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_DOWN, getString(R.string.physical_keys_volume_down)));
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_BACK, getString(R.string.physical_keys_back)));
        }

        boolean hasPermanentMenuKey = true; // Default to true before Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hasPermanentMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        }
        // Menu is listed only when the key exists and is also a permanent key, so a device that
        // maps Menu but shows it on screen does not require it.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU) && hasPermanentMenuKey) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_MENU, getString(R.string.physical_keys_menu)));
        }

        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_APP_SWITCH, getString(R.string.physical_keys_switch)));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any queued MSG_RESUME_TOAST, so that toast is not shown after the test is back in
        // the foreground.
        removeMessage(MSG_RESUME_TOAST);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch(msg.what) {
            case MSG_RESUME_TOAST: {
                Toast.makeText(mContext, mContext.getString(R.string.physical_keys_home_pressed, mContext.getString(R.string.app_name)), 
                        Toast.LENGTH_LONG).show();
                break;
            }
        }

    }

    /**
     * Marks the untested item with this keyCode and reports whether it did. Returning false for an
     * unlisted or already-ticked key leaves that press unconsumed. Passing is checked over the
     * whole list on every call: with [VOLUME_UP, BACK], pressing VOLUME_UP ticks it, but BACK is
     * still untested, so there is no result. Pressing BACK then finds both ticked and calls
     * setTestResult(true). An empty list passes on the first call.
     */
    private boolean setPressed(int keyCode) {
        boolean consume = false;
        boolean passTested = true;
        for (KeyItem item : mData) {
            if (keyCode == item.keyCode && !item.tested) {
                if (item.keyCode == KeyEvent.KEYCODE_APP_SWITCH && !item.tested) {
                    // Fires only on the first app-switch hit, because tested is still false at
                    // this point.
                    mContext.sendBroadcast(new Intent("com.quanonix.mobileinspector.resume"));
                }
                item.tested = true;
                consume = true;
                // mAdapter is created in onTestStart, so this path expects the test to have been
                // started first.
                mAdapter.notifyDataSetChanged();
            }

            if (!item.tested) {
                passTested = false;
            }
        }
        if (passTested) {
            setTestResult(true);
        }
        return consume;
    }

    @Override
    protected void onTestStart() {
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a reason extra; the receiver uses it to detect
        // recent-apps and power-menu presses that never arrive as key events.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mRecevier = new CloseActionRecevier();
        mActivity.registerReceiver(mRecevier, filter);
        ListView lvKeysResult = (ListView)findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeysResult.setAdapter(mAdapter);
        // Clears any stale recent-apps flag left by an earlier run before the new one begins.
        mAppSwitched = false;
        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mRecevier != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example after a stop that was not preceded by onTestStart; that
                // case is swallowed.
                mActivity.unregisterReceiver(mRecevier);
            } catch(IllegalArgumentException exception) {
                // exception ignored.
            }
        }
        if (mData != null) {
            for(KeyItem item : mData) {
                item.tested = false;
            }
        }
        cancelTimeout();
    }
    
    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }
    
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Only while testing are keys captured and consumed; in any other state the event goes to
        // the base class unchanged.
        if (getTestState() == TEST_STATE.TESTING) {
            Logger.d(TAG, "Key pressed " + keyCode);
            return setPressed(keyCode);
        }
        else {
            return super.handleKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_keyboard_button;
    }

    @Override
    public int getNameId() {
        return R.string.physical_keys;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_physicalkeys;
    }
    
    private class KeyListAdapter extends BaseAdapter {

        public KeyListAdapter() {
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
        public View getView(int pos, View cv, ViewGroup root) {
            ViewHolder holder = null;
            if (cv == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // inflate with a non-null root attaches the row to that fresh RelativeLayout and
                // returns the wrapper, so cv is the wrapper; findViewById below still reaches the
                // inflated children.
                cv = mInflater.inflate(R.layout.list_item_physicalkeys_result, new RelativeLayout(mContext));
                holder = new ViewHolder();
                holder.tvName = (TextView)cv.findViewById(R.id.tv_name);
                holder.imgTested = (ImageView)cv.findViewById(R.id.img_tested);
                cv.setTag(holder);
            }
            else {
                holder = (ViewHolder)cv.getTag();
            }

            KeyItem item = mData.get(pos);
            if (item != null) {
                holder.tvName.setText(item.name);
                if (item.tested) {
                    holder.imgTested.setVisibility(View.VISIBLE);
                }
                else {
                    holder.imgTested.setVisibility(View.GONE);
                }
            }

            return cv;
        }
        
        class ViewHolder {
            TextView tvName; 
            ImageView imgTested;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
    }
    
    private class KeyItem {
        public int keyCode = 0;
        public String name = null;
        public boolean tested = false;
        
        public KeyItem(int keycode, String name) {
            this.keyCode = keycode;
            this.name = name;
        }
    }
    
    private class CloseActionRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    Logger.d(TAG, "Event: " + action + ",reason:" + reason);
                    // Opening recent apps ticks the switch key and sets the static flag, so the
                    // tick survives if the test is later restored from JSON.
                    if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        setPressed(KeyEvent.KEYCODE_APP_SWITCH);
                        mAppSwitched = true;
                    }
                    else if (reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS)) {
                        // KEYCODE_POWER is never added to mData, so this call ticks nothing, but
                        // it still runs the all-keys check and can pass the test.
                        setPressed(KeyEvent.KEYCODE_POWER);
                    }
                }
            }
        }
    }
}
