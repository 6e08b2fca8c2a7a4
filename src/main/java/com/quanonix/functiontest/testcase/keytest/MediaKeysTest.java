/*
 * Checks the headset media button while a wired headset is plugged in. onPrepare refuses to go on
 * without a wired headset. onTestStart builds the list of expected keys, which holds only the
 * headset hook and only if the device reports it, and starts a 60 timeout. Each key pressed during
 * testing goes from handleKeyDown to setKey, which ticks the matching row and, once every row is
 * ticked, queues MSG_END_TEST so that doUpdateUI sets a pass. A timeout fails the test unless it
 * has already stopped, and onTestStop clears the ticks and cancels the timeout.
 */
package com.quanonix.functiontest.testcase.keytest;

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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class MediaKeysTest extends BaseTestCase {

    private final String TAG = this.getClass().getSimpleName();
    private final int MSG_END_TEST = 0x1;
    private final int TIMEOUT_SEC = 60;

    private List<KeyItem> mData;
    private KeyListAdapter mAdapter = null;

    private AudioManager mAudioManager;

    public MediaKeysTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.media_button;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_headset;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MEDIA_KEYS_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.media_button_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_mediakeys;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // Kept for the headset check in onPrepare; the list starts empty and is filled in
        // onTestStart.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mData = new ArrayList<>();
    }

    @Override
    protected boolean onPrepare() {
        // When no wired headset is on, shows a short warning toast and returns false.
        if(mAudioManager.isWiredHeadsetOn()){
            return true;
        }else{
            Toast.makeText(mContext, R.string.headset_warning2, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Keys arriving outside TESTING are ignored; false is returned in every case, so this
        // method never reports the key as consumed.
        if (getTestState() == TEST_STATE.TESTING) {
            setKey(keyCode);
        }
        return false;
    }

    /**
     * Marks the first row whose keyCode matches, redraws the list, then checks all rows. Example:
     * with the list [HEADSETHOOK], pressing HEADSETHOOK ticks it, allTested stays true and
     * MSG_END_TEST is queued with delay 200. Pressing a volume key matches nothing, the row stays
     * unticked and allTested becomes false.
     */
    private void setKey(int keycode) {
        boolean allTested = true;

        for (KeyItem item : mData) {
            if (item.keyCode == keycode) {
                item.tested = true;
                break;
            }
        }
        mAdapter.notifyDataSetChanged();

        for (KeyItem item : mData) {
            if (!item.tested) {
                allTested = false;
            }
        }
        // With an empty list allTested stays true, so any key pressed while testing ends the test
        // as passed.
        if (allTested) {
            notifyUpdateUI(MSG_END_TEST, 200);
        }
    }

    @Override
    protected void onTestStart() {
        // The row is added only when the key character map reports a headset hook key; otherwise
        // the list stays empty.
        if (KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HEADSETHOOK)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_HEADSETHOOK, mContext.getString(R.string.media_key_headsethook)));
        }

        ListView lvKeys = (ListView) findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeys.setAdapter(mAdapter);

        setTimeout(TIMEOUT_SEC);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        // Guarded against a null list; resetting the flags means the next run starts with no
        // ticks.
        if (mData != null) {
            for (KeyItem item : mData) {
                item.tested = false;
            }
        }

        cancelTimeout();
    }

    @Override
    protected void onTestTimeout() {
        // A timeout that arrives after the test has stopped leaves the result alone; this override
        // does not call super.
        if (this.getTestState() != TEST_STATE.STOPPED) {
            setTestResult(false);
        }
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);

        switch (obj.what) {
            case MSG_END_TEST:
                setTestResult(true);
                break;
        }
    }

    private class KeyItem {
        int keyCode = 0;
        public String name = null;
        boolean tested = false;

        KeyItem(int keyCode, String name) {
            this.keyCode = keyCode;
            this.name = name;
        }
    }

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
                // As in HomeKeyTest, the row is inflated into a new RelativeLayout, and that
                // wrapper is what gets recycled together with its ViewHolder tag.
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
                // The tick shows only once the key has been pressed during this run.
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
}
