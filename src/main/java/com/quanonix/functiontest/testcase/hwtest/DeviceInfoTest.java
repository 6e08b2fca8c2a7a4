/*
 * Collects a few device facts, shows them as a list and lets the user confirm them. onTestStart
 * looks up the ListView, builds dataInfo, attaches a DeviceInfoListAdapter and then shows a
 * pass/fail confirm prompt. The adapter reads dataInfo directly, so the list must exist before the
 * adapter is attached. Each row pairs a string resource id with a value string, and the title text
 * is resolved only when the row is drawn.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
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
import com.quanonix.functiontest.utility.assistant.Assistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Test case showing device information for the user to confirm.
 */
public class DeviceInfoTest extends BaseTestCase {

    /**
     * The const text.
     */
    private static final String TAG = DeviceInfoTest.class.getSimpleName();

    /**
     * listview.
     */
    private ListView lv;

    /**
     * list item use title and value.
     */
    private List<DeviceInfo> dataInfo;

    /**
     * Constructor.
     */
    public DeviceInfoTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Nothing to check.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.device_info;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_device_info;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.DEVICE_INFO;
    }

    @Override
    public String getDescription() {
        return getString(R.string.device_info_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_device_information;
    }

    @Override
    protected void onTestStart() {
        // initInstance must run first, because lv stays null until it is looked up and the
        // setAdapter call below needs it.
        initInstance();

        // Collect device information.
        getDeviceInfo();

        // Initialize adapter, and set it to ListView.
        lv.setAdapter(new DeviceInfoListAdapter());

        // Show confirm layout.
        setConfirmLayout(getString(R.string.device_info_confirm), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
        }, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    /**
     * Configure instances.
     */
    private void initInstance() {
        lv = (ListView) findViewById(R.id.list_device_info);
    }

    /**
     * Get device info.
     */
    private void getDeviceInfo() {
        // Get device information.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Get the needed items and assign them into listview.
        dataInfo = new ArrayList<DeviceInfo>();
        // Rows appear in insertion order: model, storage capacity, then IMEI. So getCount returns
        // 3 and position 2 is the IMEI row. Values are stored exactly as Build.MODEL and the
        // Assistant helpers return them.
        dataInfo.add(new DeviceInfo(R.string.model, Build.MODEL));
        dataInfo.add(new DeviceInfo(R.string.storage_capacity, Assistant.getTotalInternalMemorySize()));
        dataInfo.add(new DeviceInfo(R.string.imei, Assistant.getEsnNum(mContext)));
    }

    /**
     * Class to store a device info item.
     */
    private class DeviceInfo {
        /**
         * title id.
         */
        int titleId;
        /**
         * list value.
         */
        String value;

        /**
         * Constructor.
         *
         * @param title
         *            title id
         * @param value
         *            value
         */
        DeviceInfo(int title, String value) {
            this.titleId = title;
            this.value = value;
        }
    }

    /**
     * Adapter for listview.
     */
    private class DeviceInfoListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows dataInfo, which getDeviceInfo replaces with a new list on each
            // test start.
            return dataInfo.size();
        }

        @Override
        public Object getItem(int pos) {
            return dataInfo.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Positions double as ids, and the list is not reordered after it is built, so id 1
            // always maps to the storage row.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when ListView has no view to reuse. Its two TextViews are
            // cached in a ViewHolder stored as the view's tag, so recycled rows skip findViewById.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                // Because a non-null root is passed, inflate attaches the item layout to the new
                // RelativeLayout and returns that wrapper. The lookups below therefore search
                // inside the wrapper.
                convertView = inflater.inflate(R.layout.list_item_device_info, new RelativeLayout(mActivity.getApplicationContext())); // NOPMD
                holder.title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.value = (TextView) convertView.findViewById(R.id.txt_value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceInfo data = dataInfo.get(pos);
            // Both texts are overwritten on every call because a recycled view still holds an
            // earlier row's text. The title is resolved from its resource id at draw time.
            holder.title.setText(mActivity.getString(data.titleId));
            holder.value.setText(data.value);
            return convertView;
        }

        /**
         * Class for ListView Holder.
         */
        private class ViewHolder {
            /**
             * title.
             */
            TextView title;
            /**
             * value.
             */
            TextView value;
        }
    }

}
