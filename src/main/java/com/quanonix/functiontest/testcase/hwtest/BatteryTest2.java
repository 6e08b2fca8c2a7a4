/*
 * Shows the device's battery health, voltage, temperature, status, capacity and technology in a
 * list, flags some readings in red, and lets the operator decide the result. onTestStart builds
 * six placeholder rows, calls initConfirmBtn so the two listeners record pass or fail, registers a
 * receiver for battery-changed broadcasts, and binds the adapter. Each broadcast writes formatted
 * text into the rows by ListIndex position. It also sets each row's status flag: false when the
 * temperature is 40 or more, or when health is not good. The adapter draws a false row's value in
 * red and restores the original color otherwise. onTestStop unregisters the receiver.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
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
import java.util.Locale;

@SuppressWarnings("unused")
public class BatteryTest2 extends BaseTestCase {

    private static final String TAG = BatteryTest2.class.getSimpleName();

    private BatteryListAdapter mAdapter;
    /**
     * Rows shown by the adapter, filled in ListIndex order. onReceive shrinks it to five or grows
     * it back to six through the technology row.
     */
    private List<ListContent> mData;
    /**
     * Non-null only while registered; onTestStop clears it so repeated stops skip unregistering.
     */
    private BroadcastReceiver mBatInfoReceiver;

    public BatteryTest2(Context activity) {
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
        return TestCaseManager.TEST_CASE.BATTERY2;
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
        initConfirmBtn();

        // Battery status intent filter.
        mBatInfoReceiver = new BatteryInfoReceiver();
        // ACTION_BATTERY_CHANGED is sticky, so registration normally triggers onReceive
        // immediately with the current state. The rows and adapter are already built at that
        // point.
        mActivity.registerReceiver(
                mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        list.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {

        if (mBatInfoReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That is logged, and finally clears the field in either case.
                mActivity.unregisterReceiver(mBatInfoReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            } finally {
                mBatInfoReceiver = null;
            }
        }
    }

    @SuppressWarnings("unused")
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
     * The first listener records a pass and the second a fail; setConfirmLayout decides which
     * button each belongs to.
     */
    private void initConfirmBtn() {

        setConfirmLayout(getString(R.string.battery_confirm2),
                new View.OnClickListener() {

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
    }

    /**
     * Maps EXTRA_HEALTH to text. The unspecified-failure case shares the default branch, so a
     * missing extra (-1) shows as unspecified failure.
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
     * Maps EXTRA_STATUS to text. Unknown, unlisted values and the -1 default all give the unknown
     * text.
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
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                rtn = getString(R.string.battery_status_unknown);
                break;
        }

        return rtn;
    }

    /**
     * Formats with one decimal under Locale.US, so 40.5 becomes "40.5" followed by the celsius
     * text.
     */
    private String handleTemperature(double temp) {

        return String.format(Locale.US,
                "%.1f%s", temp, getString(R.string.celsius));
    }

    /**
     * Only the good constant passes. Any other value, including the -1 default for a missing
     * extra, turns the health row red.
     */
    private boolean isHealthGood(int value) {
        return value == BatteryManager.BATTERY_HEALTH_GOOD;
    }

    private class BatteryListAdapter extends BaseAdapter {

        private class ViewHolder {
            TextView title;
            TextView value;
            /**
             * Captured once when the row is inflated, so a recycled row that was painted red can
             * be set back.
             */
            ColorStateList defaultValueColor;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Only the temperature item is enabled.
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
                convertView = inflater.inflate(R.layout.list_item_battery,
                        new RelativeLayout(mActivity.getApplicationContext()));
                holder.title = (TextView) convertView
                        .findViewById(R.id.txt_title);
                holder.value = (TextView) convertView
                        .findViewById(R.id.txt_value);
                // Read before any red is applied, because a fresh view still has its layout color.
                holder.defaultValueColor = holder.value.getTextColors();
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListContent data = mData.get(pos);
            holder.title.setText(data.title);
            holder.value.setText(data.value);
            // Both branches are needed because rows are recycled. Without the reset, a view that
            // showed a red value would stay red when reused for a row whose status is true.
            if (!data.status) {
                holder.value.setTextColor(Color.RED);
            } else {
                holder.value.setTextColor(holder.defaultValueColor);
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
     * Runs on the main thread for each battery-changed broadcast. It reads the battery extras,
     * updates each row's text and the temperature and health flags, then refreshes the list.
     */
    class BatteryInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String health, status, tech;
            int healthValue, vol, level;
            double temper;

            // Kept as a number so the same value feeds both the health text and isHealthGood.
            healthValue = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            health = handleHealth(healthValue);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            status = handleStatus(intent.getIntExtra(
                    BatteryManager.EXTRA_STATUS, -1));
            vol = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius: 405 becomes 40.5. A missing
            // extra gives -0.1.
            temper = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
            tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            mData.get(ListIndex.Temperature.toInt()).value = handleTemperature(temper);
            // Values below 40.0 keep the normal color. 40.0 and above turn red, so 40.5 sets
            // status false, while the -0.1 from a missing extra stays true.
            mData.get(ListIndex.Temperature.toInt()).status = (temper < 40);
            mData.get(ListIndex.Health.toInt()).value = health;
            mData.get(ListIndex.Health.toInt()).status = isHealthGood(healthValue);
            mData.get(ListIndex.Voltage.toInt()).value =
                    String.format(Locale.US,
                            "%d%s", vol, getString(R.string.battery_voltage_unit));
            // A non-empty technology string fills the last row. After an earlier removal (size 5 <
            // 6) a new row with status true is appended at index 5; otherwise the value is
            // overwritten.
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

            // Makes the ListView rebind every row, which applies the new text and the red or
            // default color.
            mAdapter.notifyDataSetChanged();
        }
    }
}
