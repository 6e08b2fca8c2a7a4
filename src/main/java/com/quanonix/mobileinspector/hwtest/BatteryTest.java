/*
 * Shows live battery readings for the operator to judge and confirm. onTestStart fills six
 * placeholder rows, registers a receiver for ACTION_BATTERY_CHANGED and binds the adapter. Each
 * broadcast rewrites the row values in mData and tells the adapter to redraw. Rows are found by
 * the positions in ListIndex, so initListContents must add them in that enum's order. The result
 * comes only from the operator's confirm buttons, and onTestStop unregisters the receiver.
 */
package com.quanonix.mobileinspector.hwtest;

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

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryTest extends BaseTestCase {
    private static final String TAG = "BatteryTest";

    private BroadcastReceiver mBatInfoReceiver = null;
    private ListView list;
    /**
     * Last EXTRA_LEVEL reported, or -1 before any broadcast; it is only logged.
     */
    private int mLevel=-1;
    /**
     * Row data shared by the receiver and the adapter, created anew on each onTestStart.
     */
    private List<ListContent> mData=null;
    private BatteryListAdapter mAdapter;

    /**
     * Degrees Celsius from the last broadcast, or -1 before any broadcast arrives.
     */
    private double mTemperature=-1;

    /**
     * Row positions in mData. Technology must stay last, since the receiver removes that row and
     * later re-adds it at the end of the list.
     */
    private enum ListIndex {
        Health(0),
        Voltage(1),
        Temperature(2),
        Status(3),
        Capacity(4),
        Technology(5);
        private int index=0;
        ListIndex(int i){index=i;}
        public int toInt(){return index;}
    }

    public BatteryTest(Context context) {
        super(context);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.BATTERY;
    }

    @Override
    public String getDescription() {
        return getString(R.string.battery_step1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onTestStart() {
        list = (ListView) findViewById(R.id.view_list);

        mData = new ArrayList<ListContent>();
        mAdapter = new BatteryListAdapter();

        // The placeholders must exist before the receiver is registered, because onReceive writes
        // rows by index and mData.get would throw on an empty list.
        initListContents();

        setConfirmLayout(getString(R.string.battery_confirm),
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

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
        // current state at once instead of waiting for the next change.
        mBatInfoReceiver = new BatteryInfoReceiver();
        mActivity.registerReceiver(mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        list.setAdapter(mAdapter);
    }

    @Override
    protected void onTestStop() {

        // The catch covers a receiver that is no longer registered. Clearing the field in finally
        // makes a second stop call do nothing.
        if(mBatInfoReceiver!=null) {
            try{
                mActivity.unregisterReceiver(mBatInfoReceiver);
            }catch(IllegalArgumentException e){}
            finally { mBatInfoReceiver = null; }
        }
    }

    private void initListContents(){
        mData.add( new ListContent( getString(R.string.health),getString(R.string.loading)));
        mData.add( new ListContent( getString(R.string.voltage),getString(R.string.loading)));
        mData.add( new ListContent( getString(R.string.temperature),getString(R.string.loading)));
        mData.add( new ListContent( getString(R.string.status),getString(R.string.loading)));
        mData.add( new ListContent( getString(R.string.capacity),getString(R.string.loading)));
        mData.add( new ListContent( getString(R.string.technology),getString(R.string.loading)));
    }

    class BatteryInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = "";
            String health = "";
            int voltage = 0;
            String technology = "";

            Logger.d(TAG, "onReceive");

            // Missing health and status extras fall back to -1, which handleHealth and
            // handleStatus map to their failure and unknown strings.
            health = handleHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));
            mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            status = handleStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            // The extra is in tenths of a degree: 315 becomes 31.5, and a missing extra (-1) shows
            // as -0.1.
            mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

            mData.get(ListIndex.Temperature.toInt()).value = handleTemperature(mTemperature);
            mData.get(ListIndex.Health.toInt()).value = health;
            // Voltage is shown as the raw integer followed by the unit string, e.g. 4200 then the
            // unit.
            mData.get(ListIndex.Voltage.toInt()).value = String.format("%d%s", voltage, getString(R.string.battery_voltage_unit));
            // Drop the technology row when the battery does not report one
            if(technology != null && technology.length()>0) {
                // If an earlier broadcast dropped the row, the list holds five entries, so the
                // value is appended as a new sixth row; otherwise row 5 is updated. The removal
                // branch below fires only while six rows are present, so repeated empty readings
                // remove the row once.
                if(mData.size() < ListIndex.values().length) mData.add(new ListContent(getString(R.string.technology), technology));
                else mData.get(ListIndex.Technology.toInt()).value = technology;
            }
            else if(mData.size()== ListIndex.values().length)  mData.remove(ListIndex.Technology.toInt());

            mData.get(ListIndex.Status.toInt()).value = status;
            // The raw EXTRA_LEVEL integer gets a percent sign, e.g. 85 gives "85%".
            mData.get(ListIndex.Capacity.toInt()).value = String.format("%d%%", intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));

            Logger.d(TAG,String.format("level=%d, health=%s, status=%s, vol=%d, temper=%.1f, tech=%s",
                    mLevel, health, status, voltage, mTemperature, technology));

            // The adapter reads mData on every getView, so this redraws the new values.
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Presents mData as title/value rows and reuses recycled views through the ViewHolder stored
     * as their tag.
     */
    private class BatteryListAdapter extends BaseAdapter {

        @Override
        public boolean isEnabled(int position) {
            // Only the temperature row reports itself as enabled; every other row is
            // non-selectable.
            return (position == ListIndex.Temperature.toInt());
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // With a non-null root, inflate attaches the item to that new RelativeLayout and
                // returns the RelativeLayout. That layout becomes the recycled row view, and the
                // holder looks up its TextViews inside it.
                convertView = inflater.inflate(R.layout.list_item_battery,
                        new RelativeLayout(mActivity.getApplicationContext()));

                holder.title = (TextView)convertView.findViewById(R.id.txt_title);
                holder.value = (TextView)convertView.findViewById(R.id.txt_value);

                convertView.setTag(holder);
            }
            else {
                // A recycled view carries the holder set in the branch above, since every inflated
                // view gets one before it is returned.
                holder = (BatteryTest.BatteryListAdapter.ViewHolder)convertView.getTag();
            }

            ListContent content = mData.get(position);
            holder.title.setText(content.title);
            holder.value.setText(content.value);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView value;
        }
    }

    private class ListContent {
        String title;
        String value;

        public ListContent(String title, String value){
            this.title = title;
            this.value = value;
        }
    }

    /**
     * Maps EXTRA_HEALTH codes to strings. Any code not listed, including the -1 default, reads as
     * unspecified failure.
     */
    private String handleHealth(int health) {

        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                return getString(R.string.battery_health_cold);
            case BatteryManager.BATTERY_HEALTH_DEAD:
                return getString(R.string.battery_health_dead);
            case BatteryManager.BATTERY_HEALTH_GOOD:
                return getString(R.string.battery_health_good);
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                return getString(R.string.battery_health_overheat);
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                return getString(R.string.battery_health_over_voltage);
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                return getString(R.string.battery_health_unknown);
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                return getString(R.string.battery_health_unspecified_failure);
            default:
                return getString(R.string.battery_health_unspecified_failure);
        }
    }

    /**
     * Unknown and unlisted status codes, including -1, read as unknown.
     */
    private String handleStatus(int status) {

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return getString(R.string.battery_status_charging);
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return getString(R.string.battery_status_discharging);
            case BatteryManager.BATTERY_STATUS_FULL:
                return getString(R.string.battery_status_full);
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return getString(R.string.battery_status_notcharging);
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
            default:
                return getString(R.string.battery_status_unknown);
        }
    }

    /**
     * One decimal place plus the Celsius suffix, e.g. 31.5 gives "31.5" and the unit.
     */
    private String handleTemperature(double temp){
        return String.format("%.1f%s", temp, getString(R.string.celsius));
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_battery;
    }

    @Override
    public int getNameId() {
        return R.string.battery;
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_battery;
    }

}
