/*
 * Shows the device's battery health, voltage, temperature, status, capacity and technology in a
 * list and lets the operator decide the result. onTestStart fills six placeholder rows and
 * installs a confirm layout whose two listeners record pass or fail. It then registers a receiver
 * for battery-changed broadcasts and binds the adapter. Each broadcast turns the intent extras
 * into display strings, writes them into the rows by ListIndex position, and refreshes the list.
 * The technology row is removed when a broadcast has no technology string and added back when one
 * appears. onTestStop unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.Locale;

public class BatteryTest extends BaseTestCase {

    private static final String TAG = BatteryTest.class.getSimpleName();

    private BatteryListAdapter mAdapter;
    /**
     * Rows shown by the adapter, filled in ListIndex order by initListContents. onReceive shrinks
     * it to five rows or grows it back to six through the technology row.
     */
    private List<ListContent> mData;
    /**
     * Non-null only while registered; onTestStop clears it so repeated stops skip unregistering.
     */
    private BroadcastReceiver mBatInfoReceiver;

    public BatteryTest(Context activity) {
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
        return R.string.battery;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_battery;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BATTERY;
    }

    @Override
    public String getDescription() {
        return getString(R.string.battery_step1);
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

        // Confirm layout.
        setConfirmLayout(getString(R.string.battery_confirm),
                new View.OnClickListener() {

                    // The first listener records a pass and the second a fail. Which button each
                    // one serves is decided by setConfirmLayout.
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);
                    }

                },
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }

                });

        // Battery status intent filter.
        mBatInfoReceiver = new BatteryInfoReceiver();
        // ACTION_BATTERY_CHANGED is sticky, so registering normally triggers onReceive at once
        // with the current state. The rows and adapter already exist by then.
        mActivity.registerReceiver(
                mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        list.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {

        if (mBatInfoReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That is logged, and finally clears the field either way.
                mActivity.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            } finally {
                mBatInfoReceiver = null;
            }
        }
    }

    /**
     * Each index must equal the position at which initListContents adds that row. Technology must
     * stay last, because onReceive adds and removes that row at the end of the list.
     */
    private enum ListIndex {
        Health(0),
        Voltage(1),
        Temperature(2),
        Status(3),
        Capacity(4),
        Technology(5);

        private int index = 0;

        ListIndex(int index) {

            this.index = index;
        }

        public int toInt() {
            return index;
        }
    }

    /**
     * Adds six rows, one per ListIndex constant and in the same order. Each shows the loading text
     * until the first broadcast.
     */
    @SuppressLint("NewApi")
    private void initListContents() {

        mData.add(new ListContent(getString(R.string.health),
                getString(R.string.loading)));
        mData.add(new ListContent(getString(R.string.voltage),
                getString(R.string.loading)));
        mData.add(new ListContent(getString(R.string.temperature),
                getString(R.string.loading)));
        mData.add(new ListContent(getString(R.string.status),
                getString(R.string.loading)));
        mData.add(new ListContent(getString(R.string.capacity),
                getString(R.string.loading)));
        mData.add(new ListContent(getString(R.string.technology),
                getString(R.string.loading)));
    }

    /**
     * Maps an EXTRA_HEALTH value to text. Unspecified failure shares the default branch, so the -1
     * default for a missing extra shows as unspecified failure, not unknown.
     */
    private String handleHealth(int value) {

        String rtn;

        switch (value) {
            case BatteryManager.BATTERY_HEALTH_GOOD:
                rtn = getString(R.string.battery_health_good);
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                rtn = getString(R.string.battery_health_overheat);
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                rtn = getString(R.string.battery_health_dead);
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                rtn = getString(R.string.battery_health_over_voltage);
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                rtn = getString(R.string.battery_health_unknown);
                break;
            case BatteryManager.BATTERY_HEALTH_COLD:
                rtn = getString(R.string.battery_health_cold);
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            default:
                rtn = getString(R.string.battery_health_unspecified_failure);
                break;
        }

        return rtn;
    }

    /**
     * Maps an EXTRA_STATUS value to text. Unlisted values, including the -1 default, give the
     * unknown text.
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
     * Uses one decimal and Locale.US, so the separator is a dot; 31.5 becomes "31.5" followed by
     * the celsius text.
     */
    private String handleTemperature(double temp) {

        return String.format(Locale.US,
                "%.1f%s", temp, getString(R.string.celsius));
    }

    private class BatteryListAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView title;
            TextView value;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Only the temperature row is reported as enabled; the ListView treats the other rows
            // as not selectable or clickable.
            return (pos == ListIndex.Temperature.toInt());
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

            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // With a non-null root, inflate attaches the item to the new RelativeLayout and
                // returns that wrapper. findViewById then searches inside it.
                convertView = inflater.inflate(R.layout.list_item_battery,
                        new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.value = (TextView) convertView
                        .findViewById(R.id.txt_value);
                // The holder is stored as the tag so recycled rows skip the lookups in the else
                // branch.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListContent data = mData.get(pos);
            holder.title.setText(data.title);
            holder.value.setText(data.value);

            return convertView;
        }
    }

    private class ListContent {
        String title;
        String value;

        ListContent(String title, String value) {

            this.title = title;
            this.value = value;
        }
    }

    /**
     * Runs on the main thread for each battery-changed broadcast. It reads every battery extra,
     * writes the formatted text into the rows by ListIndex, and refreshes the list.
     */
    class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String health, status, tech;
            int vol, level;
            double temper;

            Logger.d(TAG, "onReceive");

            health = handleHealth(intent.getIntExtra(
                    BatteryManager.EXTRA_HEALTH, -1));
            // level only feeds the log line. The capacity row reads EXTRA_LEVEL again below.
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            status = handleStatus(intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1));
            // A missing voltage extra is shown as -1 followed by the unit text.
            vol = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so dividing by 10.0 turns 315
            // into 31.5. A missing extra gives -0.1.
            temper = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
            tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            mData.get(ListIndex.Temperature.toInt()).value = handleTemperature(temper);
            mData.get(ListIndex.Health.toInt()).value = health;
            mData.get(ListIndex.Voltage.toInt()).value =
                    String.format(Locale.US,
                            "%d%s", vol, getString(R.string.battery_voltage_unit));
            // A non-empty technology string fills the last row. If the row was removed earlier
            // (size 5 < 6), appending puts it back at index 5; otherwise its value is overwritten.
            if (tech != null && tech.length() > 0) {
                if (mData.size() < ListIndex.values().length) {
                    mData.add(new ListContent(getString(R.string.technology), tech));
                } else {
                    mData.get(ListIndex.Technology.toInt()).value = tech;
                }
            } else if (mData.size() == ListIndex.values().length) {
                mData.remove(ListIndex.Technology.toInt());
            }
            mData.get(ListIndex.Status.toInt()).value = status;
            // Shows the raw level with a percent sign (%% escapes it): 85 gives "85%", and a
            // missing extra gives "0%".
            mData.get(ListIndex.Capacity.toInt()).value =
                    String.format(Locale.US,
                            "%d%%", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            Logger.d(TAG, String.format(Locale.US,
                    "level=%d, health=%s, status=%s, vol=%d, temper=%.1f, tech=%s",
                    level, health, status, vol, temper, tech));

            // Makes the ListView call getView again so every row shows the new values.
            mAdapter.notifyDataSetChanged();
        }
    }
}
