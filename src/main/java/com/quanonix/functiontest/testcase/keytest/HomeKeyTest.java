/*
 * Home presses are not delivered to apps as key events, so this test detects the Home key through
 * the broadcast sent when system dialogs close. onTestStart registers CloseActionReceiver, binds a
 * one-row list and starts a 30 timeout. A Home press reaches setPressed, which ticks the row,
 * queues a reminder toast and sends a resume broadcast. When the activity resumes during testing,
 * onResume drops the pending toast and updateStatus redraws the row and queues MSG_EXIT, which
 * doUpdateUI turns into a pass. onTestStop unregisters the receiver and cancels the timeout, and a
 * timeout marks the test failed.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class HomeKeyTest extends BaseTestCase {
    /**
     * Passed to setTimeout in onTestStart; when it elapses, onTestTimeout records a failure.
     */
    private final long TEST_TIMEOUT = 30;
    private final String TAG = this.getClass().getSimpleName();
    private List<KeyItem> mData;
    private CloseActionReceiver mReceiver = null;
    private KeyListAdapter mAdapter = null;
    /**
     * What codes queued through notifyUpdateUI and dispatched in doUpdateUI; MSG_RESUME_TOAST is
     * removed again by onResume if the app comes back first.
     */
    private final int MSG_RESUME_TOAST = 1;
    private final int MSG_EXIT = 2;

    public HomeKeyTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.home_key;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_homekey;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.HOME_KEY_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.home_key_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_homekey;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate() {
        super.onCreate();

        // A single row, the Home key; setPressed and updateStatus act once per row, so with this
        // one item each call queues at most one message.
        mData = new ArrayList<>();
        mData.add(new KeyItem(getString(R.string.physical_keys_home)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");
        // A resume before the test starts or after it ends is ignored. Removing MSG_RESUME_TOAST
        // here means the reminder only shows if the app is still in the background 500 after the
        // Home press.
        if (getTestState() == TEST_STATE.TESTING) {
            removeMessage(MSG_RESUME_TOAST);
            updateStatus();
        }
    }

    @Override
    protected void onTestStart() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new CloseActionReceiver();
        // Registered on the activity here and unregistered on the same activity in onTestStop.
        mActivity.registerReceiver(mReceiver, filter);

        ListView lvKeys = (ListView) findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeys.setAdapter(mAdapter);

        TextView tvAction = (TextView) findViewById(R.id.tv_action);
        tvAction.setText(mContext.getString(R.string.home_key_action,mContext.getString(R.string.app_name)));

        // Started last, once the receiver and the list are ready.
        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second stop; it is logged instead of propagated.
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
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
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);

        switch (obj.what) {
            case MSG_RESUME_TOAST:
                Toast.makeText(mActivity, mActivity.getString(R.string.physical_keys_home_pressed, mActivity.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
                break;
            case MSG_EXIT:
                setTestResult(true);
                break;
        }
    }

    /**
     * Runs on each Home press. Only a row that is not yet tested triggers the reminder toast
     * (delay 500) and the resume broadcast, so a second Home press adds nothing; the row is marked
     * tested afterwards either way.
     */
    private void setPressed() {
        Logger.d(TAG, "setPressed");

        for (KeyItem item : mData) {
            if (!item.tested) {
                notifyUpdateUI(MSG_RESUME_TOAST, 500);

                // A broadcast with this custom action; whatever answers it lies outside this
                // class.
                Intent intent = new Intent("com.quanonix.functiontest.resume");
                mActivity.sendBroadcast(intent);
            }
            item.tested = true;
        }
    }

    /**
     * Called from onResume during testing. For each tested row it redraws the list so the tick
     * shows and queues MSG_EXIT with delay 1000; if Home has not been pressed yet, nothing is
     * queued and the test keeps waiting.
     */
    private void updateStatus() {
        Logger.d(TAG, "updateStatus");

        for (KeyItem item : mData) {
            if (item.tested) {
                mAdapter.notifyDataSetChanged();
                notifyUpdateUI(MSG_EXIT, 1000);
            }
        }
    }

    private class KeyItem {

        public String name = null;
        boolean tested = false;

        KeyItem(String name) {
            this.name = name;
        }
    }

    /**
     * Rows are shown but disabled (isEnabled returns false), so tapping them does nothing; each
     * item id is simply its position.
     */
    private class KeyListAdapter extends BaseAdapter {
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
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
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating into a new RelativeLayout attaches the row to it, so convertView
                // becomes that wrapper; findViewById still reaches the children, and the
                // ViewHolder tag spares the lookup when a view is recycled.
                convertView = inflater.inflate(R.layout.list_item_physicalkeys_result, new RelativeLayout(mContext));

                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.imgTested = (ImageView) convertView.findViewById(R.id.img_tested);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            KeyItem item = mData.get(pos);
            if (item != null) {
                holder.tvName.setText(item.name);
                // The tick image stays GONE until the row is tested.
                if (item.tested) {
                    holder.imgTested.setVisibility(View.VISIBLE);
                } else {
                    holder.imgTested.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            ImageView imgTested;
        }
    }

    // Detects the Home key through the system-dialog close broadcast and its "reason" extra.
    private class CloseActionReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // Other dialog closes may carry no reason or a different one; only the exact value
                // "homekey" counts as a press.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        setPressed();
                    }
                }
            }
        }
    }
}
