/*
 * Runs a variant of the physical-key test. It adds a touch-key backlight row confirmed through a
 * dialog, and always lists home and power. onCreate builds the rows, and onTestStart registers a
 * close-system-dialogs receiver, binds the adapter and arms the timeout. Key-down events and the
 * home, recent-apps and global-actions broadcasts go through setPressed. That method ticks rows,
 * schedules a home toast or the backlight dialog, and posts MSG_EXIT once every row is ticked;
 * doUpdateUI then passes the test, and the timeout fails it. onTestStop undoes the registration,
 * the ticks and the timeout, while saveInstance and restoreInstance carry ticks through JSON with
 * the static mAppSwitched flag.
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

public class PhysicalKeysTest2 extends BaseTestCase
{
    private final long TEST_TIMEOUT = 30L;
    private final String TAG = getClass().getSimpleName();
    private List<KeyItem> mData;
    private KeyListAdapter mAdapter = null;
    /**
     * Static, so it is shared by every instance of this class. The receiver sets it on a
     * recent-apps broadcast from Honeycomb on, restoreInstance reads and clears it, and
     * onTestStart clears it.
     */
    private static boolean mAppSwitched = false;
    private CloseActionReceiver mReceiver = null;

    /**
     * Code for the backlight row. setPressed matches it like any key code, so the confirm dialog's
     * positive button ticks it, and so would a key-down carrying the same code.
     */
    private static final int KEYCODE_BACK_LIGHT = 104;
    private final int MSG_RESUME_TOAST = 1;
    /**
     * Posted by setPressed with a 1000L delay once all rows are ticked; doUpdateUI passes the test
     * on receipt.
     */
    private final int MSG_EXIT = 2;

    public PhysicalKeysTest2(Context context)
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
        return R.string.physical_keys;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.icon_keyboard_button;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST2;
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
     * Replaces the list onCreate built with the saved rows. The app-switch override only matters
     * if a saved row has that code, and onCreate here never adds one.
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

        // Row order: volume up, volume down, back plus backlight (added as a pair), then home and
        // power, which are always added. The list is therefore never empty here.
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
            mData.add(new KeyItem(KEYCODE_BACK_LIGHT, getString(R.string.touch_key_backlight)));
        }

        mData.add(new KeyItem(KeyEvent.KEYCODE_HOME,getString(R.string.physical_keys_home)));
        mData.add(new KeyItem(KeyEvent.KEYCODE_POWER,getString(R.string.physical_keys_power)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Cancels a queued home toast, so it only shows if the activity has not resumed within the
        // 500L delay that setPressed uses.
        removeMessage(MSG_RESUME_TOAST);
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
            case MSG_EXIT:
                setTestResult(true);
                break;
        }
    }

    /**
     * Only the first press of a row counts: already-ticked rows return false and cause no side
     * effects. The loop never breaks, because it must also check whether every row is now ticked.
     */
    private boolean setPressed(int keyCode)
    {
        boolean bRet = false;
        boolean testDone = true;
        for(KeyItem key : mData)
        {
            if(keyCode == key.keyCode && !key.tested)
            {
                key.tested = true;
                bRet = true;
                if(key.keyCode == KeyEvent.KEYCODE_HOME) {
                    // Queues the toast and broadcasts the resume action together. If onResume runs
                    // before the delay ends, the toast is removed.
                    notifyUpdateUI(MSG_RESUME_TOAST, 500L);
                    mContext.sendBroadcast(new Intent("com.quanonix.functiontest.resume"));
                }
                else if(key.keyCode == KeyEvent.KEYCODE_BACK) {
                    // The backlight row can only be ticked after this dialog is shown, unless a
                    // key-down carries the same code.
                    showBackLightConfirm();
                }
                mAdapter.notifyDataSetChanged();
            }

            if(!key.tested)
            {
                testDone = false;
            }
        }

        // Every call made while all rows are ticked posts another MSG_EXIT, even if the call
        // ticked nothing.
        if(testDone) {
            notifyUpdateUI(MSG_EXIT, 1000L);
        }

        return bRet;
    }

    @Override
    protected void onTestStart()
    {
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

    // Asks the user whether the touch key backlight lit up; confirming marks it as tested
    private void showBackLightConfirm() {
        // Re-checks for a back key. The negative button does nothing and leaves the backlight row
        // unticked, so the test cannot complete through the dialog.
        if(hasBackKey()) {
            setConfirmLayout(getString(R.string.backlight_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPressed(KEYCODE_BACK_LIGHT);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * If the key map reports no back key, API 17 and above fall back to the screen-size check;
     * below 17 the result is false, and neither the back nor the backlight row is listed.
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
        // height 1920 and usable height 1794 gives false; equal heights give true. Only heights
        // are compared.
        disp.getRealSize(realSize);
        disp.getSize(scrSize);

        if(realSize.y == scrSize.y)
        {
            bRet = true;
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
     * Maps close-system-dialog reasons to key codes: homekey to home, recentapps to app switch,
     * globalactions to power.
     */
    private class CloseActionReceiver extends BroadcastReceiver
    {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if(strAction.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if(reason != null)
                {
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY))
                    {
                        // A home broadcast ticks the home row and runs its toast-and-resume side
                        // effects in setPressed.
                        setPressed(KeyEvent.KEYCODE_HOME);
                    }
                    else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS))
                    {
                        // Below Honeycomb a recent-apps broadcast is ignored. Above it, no row has
                        // this code, so only the flag has an effect.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            setPressed(KeyEvent.KEYCODE_APP_SWITCH);
                            mAppSwitched = true;
                        }
                    }
                    else if(reason.equals(SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS))
                    {
                        // Power is always listed here, so a global-actions broadcast ticks the
                        // power row.
                        setPressed(KeyEvent.KEYCODE_POWER);
                    }
                }
            }
        }
    }
}
