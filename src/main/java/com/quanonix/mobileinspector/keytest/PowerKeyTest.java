/*
 * Checks the power key by watching for its side effects rather than a key event. Either a
 * power-menu close-dialogs broadcast or regaining window focus while testing posts
 * MSG_RECEIVE_POWER_KEY. doUpdateUI handles it by ticking the power item, refreshing the one-row
 * list and queuing MSG_EXIT, which passes the test. A half-second ready flag set after onTestStart
 * keeps early focus changes from counting, and the base timeout fails the test if nothing arrives.
 */
package com.quanonix.mobileinspector.keytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class PowerKeyTest extends BaseTestCase {
    private final long TEST_TIMEOUT = 30;
    private final String TAG = getClass().getSimpleName();
    private List<KeyItem> mData;
	/**
	 * Stays false until 500 after onTestStart, gating onWindowFocusChanged; it is never set back
	 * to false in this class.
	 */
	private boolean ready = false;
    private CloseActionRecevier mRecevier = null;
    private KeyListAdapter mAdapter = null; 
    
    private final int MSG_RECEIVE_POWER_KEY = 1;
    private final int MSG_EXIT = 2;

    public PowerKeyTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.POWER_KEY_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.power_key_step1);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        mData = new ArrayList<KeyItem>();
        // If the device reports no power key, the list stays empty, and MSG_RECEIVE_POWER_KEY then
        // ticks nothing and queues no MSG_EXIT.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_POWER)) {
            mData.add(new KeyItem(getString(R.string.physical_keys_power)));
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mTestState == TEST_STATE.TESTING && ready) {
            notifyUpdateUI(MSG_RECEIVE_POWER_KEY);
        }
    }

    @Override
    protected void onTestStart() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mRecevier = new CloseActionRecevier();
        mActivity.registerReceiver(mRecevier, filter);
        ListView lvKeysResult = (ListView)findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeysResult.setAdapter(mAdapter);
        setTimeout(TEST_TIMEOUT);
        // Handler() binds to the calling thread's Looper, so ready is set on the same thread that
        // ran onTestStart.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ready = true;
            }
        }, 500);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (mRecevier != null) {
            try {
                mActivity.unregisterReceiver(mRecevier);
            } catch(IllegalArgumentException exception) {
                // exception ignored.
            }
        }
        // ready and the items' tested flags are not reset here, so a second start in the same
        // instance begins with them as left.
        cancelTimeout();
    }
    
    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }
    
    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch(msg.what) {
            case MSG_RECEIVE_POWER_KEY : {
                // Both the broadcast and focus paths post this message, possibly more than once;
                // only an item still untested is changed, so MSG_EXIT is queued once per untested
                // item, which is at most one.
                for (KeyItem item : mData) {
                    if (!item.tested) {
                        item.tested = true;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                        // The 1000 delay leaves the ticked row on screen before MSG_EXIT reports
                        // the pass.
                        notifyUpdateUI(MSG_EXIT, 1000);
                    }
                }
                break;
            }
            case MSG_EXIT : {
                setTestResult(true);
                break;
            }
        }
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_powerkey;
    }

    @Override
    public int getNameId() {
        return R.string.power_key;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_powerkey;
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
        public String name = null;
        public boolean tested = false;
        
        public KeyItem(String name) {
            this.name = name;
        }
    }
    
    private class CloseActionRecevier extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    Logger.d(TAG, "Event: " + action + ",reason:" + reason);
                    // Only the power-menu reason counts here; other close reasons, such as recent
                    // apps, are logged and ignored.
                    if (reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS)) {
                        notifyUpdateUI(MSG_RECEIVE_POWER_KEY);
                    }
                }
            }
        }
    }
    
    
}
