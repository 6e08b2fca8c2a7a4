/*
 * Runs a pass/fail check that the device reports charging. onTestStart builds a one-row list whose
 * value starts as the loading text, registers a receiver for battery-changed broadcasts, and binds
 * the adapter to the list view. Each broadcast rewrites that row with the status text and records
 * a pass when the status is charging or full. If the timeout passed to setTimeout elapses,
 * onTestTimeout records a failure. onTestStop unregisters the receiver and clears the field, so a
 * later start registers a fresh one.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.List;

public class BatteryChargeTest extends BaseTestCase {

    private static final String TAG = BatteryChargeTest.class.getSimpleName();

    /**
     * Passed to setTimeout when the test starts; when it elapses the base class calls
     * onTestTimeout, which fails the test.
     */
    private static final int TIMEOUT = 15;

    private BatteryListAdapter mAdapter;
    /**
     * Rows shown by the adapter, created in onTestStart. The receiver writes into it by ListIndex
     * position, so initListContents must fill it before the receiver is registered.
     */
    private List<ListContent> mData;
    /**
     * Non-null only between registration in onTestStart and onTestStop, which resets it so a
     * second stop skips unregistering.
     */
    private BroadcastReceiver mBatInfoReceiver;

    public BatteryChargeTest(Context activity) {
        super(activity);

        mData = null;
        mBatInfoReceiver = null;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.battery_charge;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_battery_charge;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BATTERY_CHARGE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.battery_charge_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_battery;
    }

    @Override
    protected void onTestStart() {
        ListView list;

        list = (ListView) findViewById(R.id.view_list);
        mData = new ArrayList<>();
        mAdapter = new BatteryListAdapter();

        // Add list items.
        initListContents();

        // Battery status intent filter.
        mBatInfoReceiver = new BatteryInfoReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current battery state to onReceive straight away. The rows and adapter are built before
        // this call so that first delivery finds them ready.
        mActivity.registerReceiver(
                mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        list.setAdapter(mAdapter);

        setTimeout(TIMEOUT);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        if (mBatInfoReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered. That is logged instead of propagated, and finally clears the field
                // in either case.
                mActivity.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            } finally {
                mBatInfoReceiver = null;
            }
        }
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();

        // Reaching the timeout means no broadcast reported charging or full, so the test fails.
        setTestResult(false);
    }

    // List contents row order.
    private enum ListIndex {
        /**
         * The index must equal the row's position as added in initListContents; here it is the
         * only row.
         */
        Status(0);

        private int index = 0;

        ListIndex(int index) {

            this.index = index;
        }

        public int toInt() {
            return index;
        }
    }

    /**
     * Adds the single status row, showing the loading text until the first broadcast overwrites
     * its value.
     */
    private void initListContents() {
        mData.add(new ListContent(getString(R.string.status),
                getString(R.string.loading)));
    }

    /**
     * Maps an EXTRA_STATUS value to display text. Any value not listed, including the -1 default
     * used when the extra is missing, gives the unknown text.
     */
    private String handleStatus(int value) {

        String rtn;

        switch (value) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                rtn = getString(R.string.battery_status_charging);
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                rtn = getString(R.string.battery_status_discharging);
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                rtn = getString(R.string.battery_status_notcharging);
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                rtn = getString(R.string.battery_status_full);
                break;
            default:
                rtn = getString(R.string.battery_status_unknown);
                break;
        }

        return rtn;
    }

    /**
     * A full status counts the same as charging, so either one passes the test.
     */
    private boolean isCharging(int status) {
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private class BatteryListAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView title;
            TextView value;
        }

        @Override
        public boolean isEnabled(int pos) {
            return true;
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

            // Inflates and looks up the two text views only for a new row. Recycled rows reuse the
            // holder kept in the tag.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // With a non-null root, inflate attaches the item layout to that new
                // RelativeLayout and returns the RelativeLayout. So convertView is the wrapper,
                // and findViewById searches inside it.
                convertView = inflater.inflate(R.layout.list_item_battery,
                        new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.value = (TextView) convertView
                        .findViewById(R.id.txt_value);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListContent data = mData.get(pos);
            holder.title.setText(data.title);
            holder.value.setText(data.value);
            // A false status paints the value red. ListContent starts every row with status true.
            if (!data.status) {
                holder.value.setTextColor(Color.RED);
            }

            return convertView;
        }
    }

    private class ListContent {
        String title;
        String value;
        boolean status;

        ListContent(String title, String value) {

            this.title = title;
            this.value = value;
            this.status = true;
        }
    }

    /**
     * Runs on the main thread for each battery-changed broadcast. It reads EXTRA_STATUS (-1 if
     * absent), passes the test when isCharging holds, then rewrites the status row and refreshes
     * the list.
     */
    class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status;

            if (isCharging(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)))
            {
                // Called again on every later broadcast that still reports charging or full.
                setTestResult(true);
            }
            status = handleStatus(intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1));
            mData.get(ListIndex.Status.toInt()).value = status;

            // Makes the ListView call getView again so the new status text appears.
            mAdapter.notifyDataSetChanged();
        }
    }
}
