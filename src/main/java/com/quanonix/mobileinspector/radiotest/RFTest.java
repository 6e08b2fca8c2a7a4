/*
 * Reads the cellular radio state and shows network type, phone type and signal strength in a list
 * while the test runs. onPrepare rejects airplane mode, and when no network type is recognised it
 * also rejects a missing SIM. onTestStart registers a signal-strength listener, binds the list
 * adapter and starts a self-rescheduling message that animates the action text. Every signal
 * callback rebuilds the shared item list and refreshes the adapter. At timeout the test passes
 * only when the network type is in the recognised range, and onTestStop removes the pending
 * message and the listener.
 */
package com.quanonix.mobileinspector.radiotest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Assistant;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;
import java.util.List;

public class RFTest extends BaseTestCase {

    /**
     * The message code for the dot animation, used both to post that message and to remove it in
     * onTestStop.
     */
    private static final int MSG_UPDATE_TIMER   = 16;
    private final String TAG = getClass().getSimpleName();
    private TelephonyManager mTelMgr             = null;
    private NetworkStatusAdapter mAdapter       = null;
    private TextView tvAction                   = null;
    /**
     * The action text shown during the test; it starts as the testing string and gains a dot on
     * each timer message.
     */
    private String mAction                      = null;
    /**
     * Rows shown by NetworkStatusAdapter; the list is cleared and refilled on each signal-strength
     * callback.
     */
    private List<ListItem> mData                = new ArrayList<ListItem>();

    //from android.telephony.TelephonyManager.NETWORK_TYPE_*
    private String[] NETWORK_TYPE = new String[]{
            "UNKNOWN",
            "GPRS",
            "EDGE",
            "UMTS",
            "CDMA",
            "EVDO_0",
            "EVDO_A",
            "1xRTT",
            "HSDPA",
            "HSUPA",
            "HSPA",
            "IDen",
            "EVDO_B",
            "LTE",
            "EHRPD",
            "HSPAP",
            "GSM",
    };

    //from android.telephony.TelephonyManager.PHONE_TYPE_*
    private String[] PHONE_TYPE = new String[]{
            "UNKNOWN",
            "GSM",
            "CDMA",
            "SIP",
    };

    /**
     * Set once the network type reads LTE; nothing in this class clears it, so later callbacks
     * keep showing the LTE value.
     */
    boolean bLTE;

    public RFTest (Context context){
        super(context);
    }

    @Override
    public boolean checkSupported () {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum () {
        return TestCaseManager.TEST_CASE.RF;
    }

    @Override
    public String getDescription () {
        return this.getString(R.string.rf_test_step1);
    }

    @Override
    protected void onCreate () {
        mTelMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Splits the text form of SignalStrength on single spaces and, when there are more than 10
     * tokens, parses the token at index 9. Fewer tokens or a parse failure give -1. For example, a
     * string of 12 tokens returns the integer in its tenth token.
     */
    private int getLteSignal(String signalStrength){
        String[] tlocls = signalStrength.split(" ");
        try {
            if (tlocls.length > 10) {
                int i = Integer.valueOf(tlocls[9]).intValue();
                return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;

    }

    @Override
    protected boolean onPrepare () {

        // With airplane mode on, the test refuses to start; only profile runs record a failure.
        if (Assistant.isAirplaneModeOn(mContext)){
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
            if (bProfileTest){
                setTestResult(false);
            }

            return false;
        }

        // The SIM check only runs when the current network type is outside the recognised range,
        // so a recognised network lets the test start without checking the SIM.
        if (!isNetworkTypeAvaliable()){
            if (! Assistant.isSIMCardExist(mContext)){
                Toast.makeText(mContext, R.string.rf_test_sim_error, Toast.LENGTH_SHORT).show();
                // Profile and multiple-test runs record the failure; any other run only shows the
                // toast.
                if (bProfileTest || bMultipleTest){
                    setTestResult(false);
                }
                return false;
            }
        }
        // check sim card

        return true;
    }

    @Override
    protected void onTestStart () {
        // Registered here and unregistered with LISTEN_NONE in onTestStop; from then on, each
        // callback refills mData.
        mTelMgr.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        mAdapter = new NetworkStatusAdapter();

        ListView mListView = (ListView)findViewById(R.id.lv_rf_values);
        mListView.setAdapter(mAdapter);

        tvAction        = (TextView) findViewById(R.id.tv_action);
        mAction         = mContext.getString(R.string.rf_test_testing);

        setTimeout(10);

        // Posts the first timer message directly; doUpdateUI then reschedules it with a delay of
        // 2000 until onTestStop removes it.
        Message m = new Message();
        m.what = MSG_UPDATE_TIMER;
        this.notifyUpdateUI(m);
    }

    @Override
    protected void onTestTimeout () {
        super.onTestTimeout();
        // The result depends only on the network type at timeout, not on any signal value read.
        if (isNetworkTypeAvaliable()){
            setTestResult(true);
        }
        else{
            setTestResult(false);
        }
    }

    @Override
    protected void onTestStop () {
        super.onTestStop();
        removeMessage(MSG_UPDATE_TIMER);

        if (mTelMgr != null){
            mTelMgr.listen(mListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch(msg.what){
            case MSG_UPDATE_TIMER:
                // Each tick adds one dot, giving the testing text, then that text with ".", then
                // "..", and so on until the test stops.
                mAction += ".";
                tvAction.setText(mAction);
                this.notifyUpdateUI(this.prepareMessage(MSG_UPDATE_TIMER), 2000);
                break;
        }
    }

    private class ListItem{
        String title;
        String value;
        /**
         * Resolves the title from its resource id at construction, so each row stores finished
         * text.
         */
        public ListItem(int strId, String value){
            this.title = getString(strId);
            this.value = value;
        }
    }

    private class NetworkStatusAdapter extends BaseAdapter{

        public NetworkStatusAdapter(){
        }

        @Override
        public boolean areAllItemsEnabled () {
            // Every row is disabled, so the list only displays values and cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled (int position) {
            return false;
        }

        @Override
        public int getCount () {
            return mData.size();
        }

        @Override
        public Object getItem (int pos) {
            return mData.get(pos);
        }

        @Override
        public long getItemId (int pos) {
            return pos;
        }

        @Override
        public View getView (int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){

                LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a root attaches the row to that new RelativeLayout and returns
                // the layout itself; findViewById still finds the row's text views inside it.
                convertView = inflater.inflate(R.layout.list_item_rf_result, new RelativeLayout(mContext));
                holder = new ViewHolder();

                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
                holder.tvValue = (TextView)convertView.findViewById(R.id.tv_value);
                // The holder is stored on the view so that recycled rows skip the view lookups.
                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            final ListItem item = mData.get(pos);
            if (item!=null){
                holder.tvTitle.setText(item.title);
                holder.tvValue.setText(item.value);
            }

            return convertView;
        }

        class ViewHolder{
            TextView tvTitle;
            TextView tvValue;
        }

    }

    private PhoneStateListener mListener = new PhoneStateListener(){

        @Override
        public void onSignalStrengthsChanged (SignalStrength signalStrength) {
            // Same conversion as getGSMRSSI; for example, a raw value of 20 gives 20*2-113 = -73.
            int gsm = signalStrength.getGsmSignalStrength() * 2 - 113;
            int lte = getLteSignal(signalStrength.toString());

            Logger.d(TAG, "signal: GSM:"+ signalStrength.getGsmSignalStrength() +",  LTE:"+ lte +
                    ", CDMA:"+ signalStrength.getCdmaDbm() + ", EVDO:"+ signalStrength.getEvdoDbm());

            mData.clear();

            try{
                // The network type is used directly as an index into NETWORK_TYPE; a type beyond
                // the table throws, and that row is left out.
                mData.add(new ListItem(R.string.rf_test_network_type, NETWORK_TYPE[mTelMgr.getNetworkType()]));
            } catch (ArrayIndexOutOfBoundsException e){
                //ignore
            }
            try{
                // Same handling for phone type; index 0 labels PHONE_TYPE_NONE as UNKNOWN.
                mData.add(new ListItem(R.string.rf_test_phone_type, PHONE_TYPE[mTelMgr.getPhoneType()]));
            } catch (ArrayIndexOutOfBoundsException e){
                //ignore
            }

            if (mTelMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE){
                bLTE = true;
            }

            // LTE shows the parsed value for both CDMA and GSM phones. Otherwise CDMA phones show
            // CDMA and EVDO dBm, and GSM phones show gsm and getGSMRSSI of the same raw value. SIP
            // and no phone add no signal row.
            switch(mTelMgr.getPhoneType()){
                case TelephonyManager.PHONE_TYPE_CDMA:
                    if (bLTE){
                        mData.add(new ListItem(R.string.rf_test_signal_dbm, lte + " dbm"));
                    }
                    else{
                        mData.add(new ListItem(R.string.rf_test_signal_dbm, signalStrength.getCdmaDbm() + ", "+ signalStrength.getEvdoDbm()+" dbm"));
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    if (bLTE){
                        mData.add(new ListItem(R.string.rf_test_signal_dbm, lte + " dbm"));
                    }
                    else{
                        mData.add(new ListItem(R.string.rf_test_signal_dbm, gsm +", "+ getGSMRSSI(signalStrength.getGsmSignalStrength()) +" dbm"));
                    }
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                case TelephonyManager.PHONE_TYPE_NONE:
                default:
                    break;
            }

            // Refreshes the list after every rebuild so the display matches the new rows.
            mAdapter.notifyDataSetChanged();
        }
    };


    private boolean isNetworkTypeAvaliable(){
        if (mTelMgr != null){
            // Accepts GPRS through HSPAP (constants 1 to 15), which includes LTE; UNKNOWN (0) and
            // GSM (16) fall outside and count as unavailable.
            if (mTelMgr.getNetworkType() >= TelephonyManager.NETWORK_TYPE_GPRS && mTelMgr.getNetworkType() <= TelephonyManager.NETWORK_TYPE_HSPAP){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the 0 to 31 GSM signal scale to dBm: 0 gives -113 and 31 gives -51.
     */
    private int getGSMRSSI(int gsm){
        return gsm*2-113;
    }

    @Override
    public int getIcon () {
        return com.quanonix.mobileinspector.R.drawable.radio;
    }

    @Override
    public int getNameId () {
        return com.quanonix.mobileinspector.R.string.rf_test;
    }

    @Override
    public int getPhaseNumber () {
        return 1;
    }

    @Override
    public int getTestingLayout () {
        return R.layout.layout_radiotest_rf;
    }

    @Override
    public boolean isAutoTestCase () {
        return true;
    }
}
