/*
 * Runs an interactive test of the device's hardware keys. onCreate lists the keys the device
 * reports having, and onTestStart registers a receiver for system-dialog-close broadcasts, binds
 * the list to the adapter and arms the timeout. Key-down events while testing and recent-apps or
 * global-actions broadcasts all go through setPressed, which ticks the matching row and passes the
 * test once every row is ticked; the timeout fails it. onTestStop unregisters the receiver, clears
 * every tick and cancels the timeout, while saveInstance and restoreInstance carry ticks through
 * JSON, with the static mAppSwitched flag covering an app switch.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysicalKeysTest extends BaseTestCase
{
    private final long TEST_TIMEOUT = 30L;
    private final String TAG = getClass().getSimpleName();
    private List<KeyItem> mData;
    private KeyListAdapter mAdapter = null;
    /**
     * Static, so it is shared by every instance of this class: the receiver sets it on a
     * recent-apps broadcast, restoreInstance reads and clears it, and onTestStart clears it.
     */
    private static boolean mAppSwitched = false;
    private CloseActionReceiver mReceiver = null;

    /**
     * onResume drops any pending message with this id, and doUpdateUI shows the home-pressed toast
     * when one arrives.
     */
    private final int MSG_RESUME_TOAST = 1;

    public PhysicalKeysTest(Context context)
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
        return R.string.physical_keys_test;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.icon_keyboard_button;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.physical_keys_test_step1);
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_keytest_physicalkeys;
    }

    /**
     * Writes one object per row, in list order, under "keys". A JSONException is printed and
     * swallowed, so the state may lack "keys".
     */
    public void saveInstance(JSONObject state)
    {
        JSONArray keysRet = new JSONArray();
        try
        {
            for (KeyItem key : mData)
            {
                JSONObject k = new JSONObject();
                k.put("keyCode", key.keyCode);
                k.put("tested", key.tested);
                k.put("name", key.name);

                keysRet.put(k);
            }

            state.put("keys", keysRet);


        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Replaces the list that onCreate built with the saved rows. If a JSONException occurs
     * partway, mData keeps the rows restored so far and mAppSwitched stays set.
     */
    public void restoreInstance(JSONObject data)
    {
        try
        {
            JSONArray keysRet = data.getJSONArray("keys");
            mData = new ArrayList<>();
            for(int i=0;i<keysRet.length();i++)
            {
                JSONObject k = keysRet.getJSONObject(i);
                KeyItem key = new KeyItem(k.getInt("keyCode"),k.getString("name"));
                // Recent App key not save the key status, so restore it when resumed after an app switch
                if(mAppSwitched && k.getInt("keyCode") == KeyEvent.KEYCODE_APP_SWITCH) {
                    key.tested = mAppSwitched;
                } else {
                    key.tested = k.getBoolean("tested");
                }

                mData.add(key);
            }
            // Cleared after one restore so a later restore uses the saved value again.
            mAppSwitched = false;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate()
    {
        super.onCreate();

        // Rows are added in a fixed order (volume up, volume down, back, menu, app switch), and
        // only for keys the device reports, so the list can be empty.
        mData = new ArrayList<>();

        if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_UP)) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_UP, getString(R.string.physical_keys_volume_up)));
        }
        if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_VOLUME_DOWN))
        {
            mData.add(new KeyItem(KeyEvent.KEYCODE_VOLUME_DOWN, getString(R.string.physical_keys_volume_down)));
        }
        if(hasBackKey())
        {
            mData.add(new KeyItem(KeyEvent.KEYCODE_BACK,getString(R.string.physical_keys_back)));
        }

        // Before Honeycomb hasMenuKey stays true and deviceHasKey alone decides; from Honeycomb
        // on, the menu row also needs a permanent menu key.
        boolean hasMenuKey = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ViewConfiguration configuration = ViewConfiguration.get(mContext);
            hasMenuKey = configuration.hasPermanentMenuKey();
        }
        if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_MENU) && hasMenuKey) {
            mData.add(new KeyItem(KeyEvent.KEYCODE_MENU, getString(R.string.physical_keys_menu)));
        }

        if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH))
        {
            mData.add(new KeyItem(KeyEvent.KEYCODE_APP_SWITCH, getString(R.string.physical_keys_switch)));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.d(TAG,"onResume");
        // If the activity resumes before a queued toast fires, the toast is never shown.
        removeMessage(MSG_RESUME_TOAST);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.d(TAG,"onPause");
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);
        switch (msg.what)
        {
            case MSG_RESUME_TOAST:
                Toast.makeText(mContext,mContext.getString(R.string.physical_keys_home_pressed, mContext.getString(R.string.app_name)),Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * If the key map reports no back key, API 17 and above fall back to the screen-size check;
     * below 17 the result is false.
     */
    private boolean hasBackKey()
    {
        boolean bRet = false;
        if(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
        {
            bRet = true;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            bRet = checkTouchKeyByRealSize();
        }
        return bRet;
    }

    // Same real and usable height means no on-screen navigation bar, so the keys are hardware/touch keys
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean checkTouchKeyByRealSize()
    {
        Display disp;
        Point realSize;
        Point scrSize;
        boolean bRet = false;

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null)
        {
            return bRet;
        }


        disp = wm.getDefaultDisplay();
        realSize = new Point();
        scrSize = new Point();


        // getRealSize covers the whole display and getSize excludes system decor. Example: real
        // height 1920 and usable height 1794 gives false; both 1920 gives true. Only heights are
        // compared.
        disp.getRealSize(realSize);
        disp.getSize(scrSize);

        if(realSize.y == scrSize.y)
        {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Scans the whole list without breaking, because it must both tick the match and check whether
     * every row is now ticked. It returns true when the press should be consumed. With an empty
     * list, testDone stays true and any call passes the test.
     */
    private boolean setPressed(int keyCode)
    {
        boolean bRet = false;
        boolean testDone = true;
        for(KeyItem key : mData)
        {
            if(keyCode == key.keyCode)
            {
                if(!key.tested) {
                    bRet = true;
                    key.tested = true;
                    // mAdapter exists only after onTestStart, which is also when key handling and
                    // the receiver start calling this method.
                    mAdapter.notifyDataSetChanged();
                } else if(key.keyCode == KeyEvent.KEYCODE_MENU) { // support menu key press
                    bRet = true;
                }
            }

            if(!key.tested)
            {
                testDone = false;
            }
        }

        if(testDone)
        {
            setTestResult(true);
        }

        return bRet;
    }

    @Override
    protected void onTestStart()
    {
        // The broadcast carries a "reason" extra, and the receiver turns that into a setPressed
        // call.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mReceiver = new CloseActionReceiver();
        // Registered on mActivity, so onTestStop must unregister it there.
        mActivity.registerReceiver(mReceiver,filter);

        ListView lvKeys = (ListView) findViewById(R.id.lv_keys_result);
        mAdapter = new KeyListAdapter();
        lvKeys.setAdapter(mAdapter);
        mAppSwitched = false;

        setTimeout(TEST_TIMEOUT);
    }

    @Override
    protected void onTestStop()
    {
        super.onTestStop();

        if(mReceiver != null)
        {
            try
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // mReceiver is never nulled, so a second stop reaches this catch and only logs.
                mActivity.unregisterReceiver(mReceiver);
            }
            catch(IllegalArgumentException e)
            {
                Logger.e(TAG,"onTestStop, error= "+e.toString());
            }
        }

        // Clears the ticks so the next run starts from zero; the adapter is not refreshed here.
        if(mData != null)
        {
            for(KeyItem key : mData)
            {
                key.tested = false;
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
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        boolean bRet = false;
        // Outside TESTING the base class decides; during a test the result of setPressed tells the
        // caller whether the key was consumed.
        if (getTestState() == TEST_STATE.TESTING)
        {
            Logger.d(TAG, "Key pressed " + keyCode);
            bRet = setPressed(keyCode);
        }
        else
        {
            bRet = super.handleKeyDown(keyCode,event);
        }
        return bRet;
    }

    /**
     * Rows are disabled, so the list only displays results. Every call reads mData live, so
     * notifyDataSetChanged and a restored list both show up.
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
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder = null;

            if(convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a non-null root, inflate attaches the row to that new RelativeLayout and
                // returns the RelativeLayout, which becomes the recycled row view.
                convertView = inflater.inflate(R.layout.list_item_physicalkeys_result,new RelativeLayout(mContext));
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.imgTested = (ImageView) convertView.findViewById(R.id.img_tested);

                // The holder stored in the tag lets recycled rows skip findViewById.
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            KeyItem key = mData.get(pos);

            if(key != null)
            {
                viewHolder.tvName.setText(key.name);
                if(key.tested)
                {
                    viewHolder.imgTested.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.imgTested.setVisibility(View.GONE);
                }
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
     * One row of the result list; setPressed sets tested, and onTestStop or a restore resets it.
     */
    private class KeyItem
    {
        KeyItem(int keyCode, String name)
        {
            this.keyCode = keyCode;
            this.name = name;
        }

        int keyCode = 0;
        public String name = null;
        boolean tested = false;
    }

    /**
     * Maps close-system-dialog reasons to key codes and feeds them to setPressed.
     */
    private class CloseActionReceiver extends BroadcastReceiver
    {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if(strAction.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if(reason != null)
                {
                    Logger.d(TAG,"Event: "+strAction+",reason:"+reason);
                    if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS))
                    {
                        setPressed(KeyEvent.KEYCODE_APP_SWITCH);
                        // Set after the tick so restoreInstance can re-apply it if the state is
                        // restored after the switch.
                        mAppSwitched = true;
                    }
                    else if(reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS))
                    {
                        // KEYCODE_POWER is not among the rows onCreate adds, so this ticks
                        // nothing, but it still runs the completion check.
                        setPressed(KeyEvent.KEYCODE_POWER);
                    }
                }
            }
        }
    }
}
