/*
 * Checks SMS by sending a test message and waiting for proof that it arrived. onTestStart
 * registers SMSReceiver, fills the number field from the SIM line number when one is available,
 * and tries to send at once. A posted MSG_SEND_SMS leads doUpdateUI to sendSMS, which sends the
 * text and starts a 30000 timeout. The test passes if the receiver sees either a matching incoming
 * SMS or an OK broadcast on the custom action. If the timeout fires first, the user confirms
 * manually. onTestStop clears the dialog, the pending timeout and the receiver.
 */
package com.quanonix.mobileinspector.telephony;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Assistant;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

import java.util.ArrayList;

public class SMSTest extends BaseTestCase
{

    private Button mBtn;
    private EditText edtPhone;
    /**
     * Registered in onTestStart and unregistered in onTestStop; it handles both the incoming-SMS
     * and the custom-action broadcasts.
     */
    private SMSReceiver mSMSReceiver = null;
    /**
     * Number the message is sent to, which an incoming SMS sender must also match exactly.
     */
    private String PHONE_NUM;
    /**
     * Body built in sendSMS; an incoming SMS must equal it exactly to count.
     */
    private String SMS_MSG;
    /**
     * Custom broadcast action carried by the PendingIntent given to the SMS send; the receiver
     * listens for it.
     */
    private static String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private SmsManager smsManager;
    /**
     * True from the moment a send starts until showConfirmBtn runs, so prepareSendSMS will not
     * queue a second send meanwhile.
     */
    private boolean bSendSMS = false;
    private ProgressDialog progressDialog;

    private final int MSG_SEND_SMS = 1;
    private final int MSG_SEND_SMS_RECEIVED = 2;
    /**
     * Timeout message; once it is delivered the test stops waiting and shows the confirm buttons.
     */
    private final int MSG_SEND_WAIT_SMS = 3;

    private static final String TAG = SMSTest.class.getSimpleName();

    public SMSTest(Context context)
    {
        super(context);
    }

    @Override
    protected void onTestStart()
    {
        mSMSReceiver = new SMSReceiver();

        //register
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.addAction(ACTION_SMS_DELIVERED);
        mContext.registerReceiver(mSMSReceiver, intentFilter);

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

        // May be null or empty, depending on what the SIM exposes.
        String tel_str = tm.getLine1Number();

        smsManager = SmsManager.getDefault();

        edtPhone = (EditText) findViewById(R.id.id_editor);

        if (tel_str != null)
        {
            // Prefilling the field is what lets the prepareSendSMS call at the end of this method
            // send without any user input.
            edtPhone.setText(tel_str);
        }

        mBtn = (Button) findViewById(R.id.id_send);
        mBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSoftKeyboard();
                String strPhone = edtPhone.getEditableText().toString();
                if (strPhone.length() == 0)
                {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                }
                else
                {
                    // The same path as the automatic attempt, so an in-flight send blocks this
                    // click through bSendSMS.
                    prepareSendSMS();
                }
            }
        });

        // With an empty field this does nothing and the user must type a number and press Send.
        prepareSendSMS();
    }

    @Override
    protected void onTestStop()
    {
        super.onTestStop();
        // Also re-enables the button and field through unlockUI.
        dismissProgress();
        if (getTestState() == TEST_STATE.TESTING)
        {
            // Drops the pending 30000 timeout so the confirm buttons cannot appear after the test
            // has ended.
            removeMessage(MSG_SEND_WAIT_SMS);
        }

        //unregister
        if (mSMSReceiver != null)
        {
            try
            {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                mActivity.unregisterReceiver(mSMSReceiver);
            }
            catch (IllegalArgumentException e)
            {
                // not register
            }
        }
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);
        switch (msg.what)
        {
            case MSG_SEND_SMS:
                sendSMS();
                break;

            case MSG_SEND_SMS_RECEIVED:
                // Both receiver paths post this code, so the first one to arrive passes the test.
                setTestResult(true);
                break;

            case MSG_SEND_WAIT_SMS:
                showConfirmBtn();
                break;

            default:
                break;
        }
    }

    public class SMSReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();
            Logger.d(TAG, "SMSReceiver onReceive, action= " + action);

            if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    // Body is concatenated across all PDUs, and the sender address is taken
                    // once.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msg = new SmsMessage[pdus.length];
                    String strPhoneNum = "";
                    String strContent = "";
                    for (int i = 0; i < pdus.length; i++)
                    {
                        msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        strPhoneNum = msg[i].getOriginatingAddress();
                        strContent += msg[i].getMessageBody().toString();
                    }
                    Logger.d(TAG, "SMS: sender= " + strPhoneNum + ", msgbody= " + strContent);
                    // Both sender and body must match as exact strings. A sender reported as
                    // "+15551234" therefore does not match a typed "5551234".
                    if (strContent.equals(SMS_MSG) && strPhoneNum.equals(PHONE_NUM))
                    {
                        Message msg2 = new Message();
                        msg2.what = MSG_SEND_SMS_RECEIVED;
                        // Result is handed to the UI thread through the handler, delayed by 500.
                        notifyUpdateUI(msg2, 500);
                    }
                }

            }
            else if (action.equals(ACTION_SMS_DELIVERED))
            {
                // A broadcast with this action counts as success only when its result code is
                // RESULT_OK.
                if (getResultCode() == Activity.RESULT_OK)
                {
                    Message msg2 = new Message();
                    msg2.what = MSG_SEND_SMS_RECEIVED;
                    notifyUpdateUI(msg2, 500);
                }
            }
        }
    }

    /**
     * Reads the field each time, so a number edited after a failed attempt is used on the next
     * try.
     */
    private void prepareSendSMS()
    {
        String strPhone = edtPhone.getEditableText().toString();
        PHONE_NUM = strPhone;
        if ((PHONE_NUM != null) && (PHONE_NUM.length() > 0))
        {
            if (!bSendSMS)
            {
                // The button and field stay disabled until sendSMS fails on airplane mode, or
                // until dismissProgress runs.
                lockUI();
                Message msg = new Message();
                msg.what = MSG_SEND_SMS;
                // Actual sending happens 500 later in doUpdateUI through sendSMS.
                notifyUpdateUI(msg, 500);
            }
        }
    }

    private void sendSMS()
    {

        if (Assistant.isAirplaneModeOn(mContext))
        {
            // In airplane mode nothing is sent and bSendSMS stays false, so the user can retry
            // after turning airplane mode off.
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
            unlockUI();
        }
        else
        {
            bSendSMS = true;

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action
            // across sends.
            PendingIntent pIntentD = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_SMS_DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT);

            progressDialog = ProgressDialog.show(mContext,
                    mContext.getString(R.string.sending),
                    mContext.getString(R.string.please_wait));

            SMS_MSG = mContext.getString(R.string.sms_test_msg, mContext.getString(R.string.app_name));

            // divideMessage splits a long body into parts, but the list below holds a single
            // intent. The result code checked by the receiver therefore comes from that one
            // intent.
            ArrayList<String> msgArray = smsManager.divideMessage(SMS_MSG);
            ArrayList<PendingIntent> sentPendingIntents = new ArrayList<>();
            sentPendingIntents.add(pIntentD); //only d

            // The only intent goes into the sent-intents slot, and the delivery-intents argument
            // is null.
            smsManager.sendMultipartTextMessage(PHONE_NUM, null, msgArray, null, sentPendingIntents);

            // Starts the 30000 wait. A matching broadcast before then passes the test; otherwise
            // showConfirmBtn takes over.
            startProgress();
        }
    }

    private void showConfirmBtn()
    {
        // Clears the in-flight flag so a later prepareSendSMS can queue a new send.
        bSendSMS = false;
        dismissProgress();
        // The first listener records a pass and the second a fail.
        setConfirmLayout(getString(R.string.sms_confirm),
                new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setTestResult(true);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setTestResult(false);
            }
        });
    }

    private void startProgress()
    {
        Message msg = new Message();
        msg.what = MSG_SEND_WAIT_SMS;
        // Delay is 30000, the same units as the 500 delays used elsewhere in this class.
        notifyUpdateUI(msg, 30000);
    }

    private void dismissProgress()
    {
        // Null until the first send starts, so stopping before any send skips the dismiss.
        if (progressDialog != null)
            progressDialog.dismiss();
        unlockUI();
    }

    private void lockUI()
    {
        // Null checks cover calls made before onTestStart has looked up the views.
        if (mBtn != null)
            mBtn.setEnabled(false);
        if (edtPhone != null)
            edtPhone.setEnabled(false);
    }

    private void unlockUI()
    {
        if (mBtn != null)
            mBtn.setEnabled(true);
        if (edtPhone != null)
            edtPhone.setEnabled(true);
    }

    private void hideSoftKeyboard()
    {
        View view = mActivity.getCurrentFocus();

        // With no focused view there is nothing to hide the keyboard from.
        if (view != null)
        {
            InputMethodManager inputmanger = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Interface
    @Override
    public int getIcon()
    {
        return R.drawable.icono_sms;
    }

    @Override
    public int getNameId()
    {
        return R.string.sms;
    }

    @Override
    public int getPhaseNumber()
    {
        return 2;
    }

    @Override
    public boolean checkSupported()
    {
        return true;
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_telephony_sms;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.SMS;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.sms_step1, mContext.getString(R.string.app_name));
    }
}
