/*
 * Checks voice calling by placing a real call to a number the user enters and watching call-state
 * changes. A button click validates the input and posts a message. doUpdateUI then runs
 * makePhoneCall, which registers a PhoneStateListener and launches ACTION_CALL. The listener sets
 * two shared flags. When the screen resumes after the call, onResume uses those flags to pass
 * automatically or to ask the user to confirm. onTestStop unregisters the listener.
 */
package com.quanonix.mobileinspector.telephony;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.telephony.PhoneStateListener;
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

public class PhoneCallTest extends BaseTestCase
{

    private Button mBtn;
    private EditText edtPhone;
    private TelephonyManager telephonyManager;
    private boolean mPreviousWifiStatus = false;
    private String PHONE_NUM;

    private final int MSG_MAKE_PHONE_CALL = 1;

    /**
     * Created fresh in each onTestStart and registered only when a call is actually placed.
     */
    private PhoneCallListener phoneListener;
    /**
     * Set once any OFFHOOK state is reported, meaning a call got connected or dialling began;
     * never reset during a test.
     */
    private boolean isPhoneCalling = false;
    /**
     * Set on any IDLE report after the listener is registered, which gates the onResume check
     * below.
     */
    private boolean makePhoneCall = false;

    private static final String TAG = PhoneCallTest.class.getSimpleName();

    public PhoneCallTest(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        // Fetched in onCreate so that makePhoneCall and onTestStop can use it; onTestStop checks
        // it for null before use.
        telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onTestStart()
    {
        phoneListener = new PhoneCallListener();

        edtPhone = (EditText) findViewById(R.id.id_editor);

        mBtn = (Button) findViewById(R.id.id_call);
        mBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideSoftKeyboard();
                String strPhone = edtPhone.getEditableText().toString();
                // An empty number shows a field error and places no call; the same text is read
                // again in makePhoneCall.
                if (strPhone.length() == 0)
                {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                }
                else
                {
                    // The call is placed through the message handler, so makePhoneCall runs inside
                    // doUpdateUI rather than directly in the click.
                    Message msg = new Message();
                    msg.what = MSG_MAKE_PHONE_CALL;
                    notifyUpdateUI(msg);
                }
            }
        });
    }

    @Override
    protected void onTestStop()
    {
        super.onTestStop();
        if (telephonyManager != null)
        {
            // LISTEN_NONE detaches the listener, so no further state changes touch the flags after
            // the test stops.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Only acts while still testing and after an IDLE report. If OFFHOOK was also seen, the
        // test passes without asking; otherwise the user confirms manually.
        if ((getTestState() == TEST_STATE.TESTING) && makePhoneCall)
        {
            if (isPhoneCalling)
                setTestResult(true);
            else
                showConfirmBtn();
        }
    }

    @Override
    protected void doUpdateUI(Message msg)
    {
        super.doUpdateUI(msg);
        switch (msg.what)
        {
            case MSG_MAKE_PHONE_CALL:
                makePhoneCall();
                break;

            default:
                break;
        }
    }

    private void makePhoneCall()
    {
        // In airplane mode only a toast is shown; no listener is registered and no call starts, so
        // the user can press the button again.
        if (Assistant.isAirplaneModeOn(mContext))
        {
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
        }
        else
        {
            PHONE_NUM = edtPhone.getEditableText().toString();

            // The listener is registered before the call intent starts, so the state changes
            // caused by this call reach it.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL with a tel: URI dials the number directly, with no dialer confirmation
            // step.
            callIntent.setData(Uri.parse("tel:" + PHONE_NUM));
            mActivity.startActivity(callIntent);
        }
    }

    private void showConfirmBtn()
    {
        // The first listener passes the test and the second fails it.
        setConfirmLayout(
                getString(R.string.phonecall_confirm),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setTestResult(true);
                        }
                    },
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            setTestResult(false);
                        }
                    });
    }

    private void hideSoftKeyboard()
    {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View view = mActivity.getCurrentFocus();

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
        return R.drawable.icono_call;
    }

    @Override
    public int getNameId()
    {
        return R.string.phone;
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
        return R.layout.layout_telephony_phone;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.PHONECALL;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.phonecall_step1, mContext.getString(R.string.app_name));
    }

    private class PhoneCallListener extends PhoneStateListener
    {

        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            Logger.d(TAG, "onCallStateChanged, " + state);
            // Other states, such as ringing, are only logged.
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    makePhoneCall = true;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isPhoneCalling = true;
                    break;

                default:
                    break;
            }

        }
    }
}
