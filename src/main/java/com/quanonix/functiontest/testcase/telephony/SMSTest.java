/*
 * Tests SMS by loopback. It sends a text to a number and passes when a message with the same body
 * arrives from that same number. The number field is pre-filled with the device's own line number
 * when the platform reports one. onTestStart registers an SMS_RECEIVED receiver and tries a send
 * at once. A send locks the input, posts MSG_SEND_SMS after 500 ms, then shows a progress dialog,
 * sends, and schedules MSG_SEND_WAIT_SMS for 30 s later. A matching incoming message posts
 * MSG_SEND_SMS_RECEIVED, which passes the test. If the timeout fires first, the tester is asked to
 * confirm instead.
 */
package com.quanonix.functiontest.testcase.telephony;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

public class SMSTest extends BaseTestCase {
    private static final String TAG = SMSTest.class.getSimpleName();

    /**
     * Kept in a field so onTestStop can unregister it.
     */
    private SMSReceiver mSMSReceiver = null;
    private EditText edtPhone;
    private Button mBtn;
    private ProgressDialog progressDialog;

    private SmsManager smsManager;
    /**
     * Target number, read from the field when a send is prepared; incoming senders are compared
     * against it.
     */
    private String PHONE_NUM;
    /**
     * The exact body that was sent; incoming bodies must equal it for a pass.
     */
    private String SMS_MSG;

    private final int MSG_SEND_SMS = 1;
    private final int MSG_SEND_SMS_RECEIVED = 2;
    private final int MSG_SEND_WAIT_SMS = 3;
    /**
     * True from the moment a message is sent until the timeout prompt appears; while it is true,
     * prepareSendSMS schedules no new send.
     */
    private boolean bSendSMS = false;

    public SMSTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.sms;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sms;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SMS;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sms_step1, mContext.getString(R.string.app_name));
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_telephony_sms;
    }

    @Override
    protected void onTestStart() {
        // The receiver is registered before the first send, so a quick reply is not missed.
        mSMSReceiver = (new SMSReceiver());
        IntentFilter filter = new IntentFilter();
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        mContext.registerReceiver(mSMSReceiver, filter);

        TelephonyManager tMgr = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        // The line number can be null, in which case the field stays empty and the automatic send
        // attempt does nothing.
        String mPhoneNumber = tMgr.getLine1Number();
        smsManager = SmsManager.getDefault();

        edtPhone = (EditText) findViewById(R.id.id_editor);
        if (mPhoneNumber != null){
            edtPhone.setText(mPhoneNumber);
        }

        mBtn = (Button) findViewById(R.id.id_send);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                if (edtPhone.getEditableText().toString().length() == 0) {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                } else {
                    // Manual retry path, for example after an airplane-mode refusal or after a
                    // timeout.
                    prepareSendSMS();
                }
            }
        });
        // Automatic first attempt; it does nothing when the field is empty, and then the tester
        // must type a number.
        prepareSendSMS();
    }

    @Override
    protected void onTestStop() {
        // The pending timeout is removed only while the test is still running (before the base
        // class marks it stopped), so the confirm prompt cannot appear after stop.
        if (getTestState() == TEST_STATE.TESTING) {
            removeMessage(MSG_SEND_WAIT_SMS);
        }
        super.onTestStop();
        // This also re-enables the button and the field, through unlockUI.
        dismissProgress();
        if (mSMSReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is caught and logged so stopping continues.
                mActivity.unregisterReceiver(mSMSReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "onTestStop error: " + e.toString());
            }
        }
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        switch (obj.what) {
            case MSG_SEND_SMS:
                sendSMS();
                break;
            case MSG_SEND_WAIT_SMS:
                showConfirmBtn();
                break;
            case MSG_SEND_SMS_RECEIVED:
                setTestResult(true);
                break;
        }
    }

    private void prepareSendSMS() {
        PHONE_NUM = edtPhone.getEditableText().toString();
        // An empty number schedules nothing.
        if (PHONE_NUM.length() > 0) {
            if (!bSendSMS) {
                // delay sms for showing sending alert
                lockUI();
                Message msg = new Message();
                msg.what = MSG_SEND_SMS;
                notifyUpdateUI(msg, 500);
            }
        }
    }

    private void sendSMS() {
        // With airplane mode on, the send is refused. The input is unlocked and bSendSMS stays
        // false, so the tester can retry.
        if (Assistant.isAirplaneModeOn(mContext)) {
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
            unlockUI();
        } else {
            bSendSMS = true;
            progressDialog = ProgressDialog.show(mContext,
                    mContext.getString(R.string.sending), mContext.getString(R.string.please_wait));
            SMS_MSG = mContext.getString(R.string.sms_test_msg, mContext.getString(R.string.app_name));
            // No sent or delivery intents are passed, so success is judged only by the receiver or
            // by the tester after the timeout.
            smsManager.sendTextMessage(PHONE_NUM, null, SMS_MSG, null, null);
            Message msg = new Message();
            msg.what = MSG_SEND_WAIT_SMS;
            // A 30 000 ms wait for the looped-back message before falling back to the confirm
            // prompt.
            notifyUpdateUI(msg, 30 * 1000 /* 30sec */);
        }
    }

    public class SMSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras can be null, in which case the broadcast is ignored.
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String sender = "", msgbody = "";

            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                // A long text arrives as several PDUs; the bodies are joined in order and the
                // sender comes from the last PDU. Example: the parts "Hello " and "world" give
                // msgbody "Hello world".
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    sender = msgs[i].getOriginatingAddress();
                    msgbody += msgs[i].getMessageBody();
                }

                // Both checks are exact string equality, so the sender address must match the
                // typed number character for character.
                if (msgbody.equals(SMS_MSG) && sender.equals(PHONE_NUM)) {
                    Message msg = new Message();
                    msg.what = MSG_SEND_SMS_RECEIVED;
                    // The 500 ms delay spaces the pass out after the receipt; doUpdateUI then sets
                    // the result.
                    notifyUpdateUI(msg, 500);
                }
            }
        }
    }

    private void showConfirmBtn() {
        // Clearing the flag lets the tester start another send from the prompt screen.
        bSendSMS = false;
        dismissProgress();
        setConfirmLayout(getString(R.string.sms_confirm),
                new View.OnClickListener() {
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
     * Closes the dialog if one was shown and always unlocks the input, since both the stop path
     * and the timeout path end a send.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        unlockUI();
    }

    /**
     * The null checks keep this callable before the views have been looked up.
     */
    private void lockUI() {
        if (mBtn != null) {
            mBtn.setEnabled(false);
        }
        if (edtPhone != null) {
            edtPhone.setEnabled(false);
        }
    }

    /**
     * Mirrors lockUI and uses the same null checks.
     */
    private void unlockUI() {
        if (mBtn != null) {
            mBtn.setEnabled(true);
        }
        if (edtPhone != null) {
            edtPhone.setEnabled(true);
        }
    }

    private void hideSoftKeyboard() {
        // Skips hiding when no view has focus, because there is no window token to pass.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
