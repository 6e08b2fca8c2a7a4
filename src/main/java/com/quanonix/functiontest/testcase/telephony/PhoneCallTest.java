/*
 * Tests voice calling. The tester types a number and taps call. A non-empty number posts
 * MSG_MAKE_PHONE_CALL, and doUpdateUI handles it: unless airplane mode is on, a call-state
 * listener is registered and an ACTION_CALL intent dials the number. The listener sets two flags
 * that onResume reads when the tester comes back from the call screen. An off-hook state gives an
 * automatic pass; an idle state with no off-hook shows a pass/fail prompt. onTestStop unregisters
 * the listener.
 */
package com.quanonix.functiontest.testcase.telephony;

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

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;

public class PhoneCallTest extends BaseTestCase {
    private static final String TAG = PhoneCallTest.class.getSimpleName();

    private EditText edtPhone;
    private Button mBtn;
    private TelephonyManager telephonyManager;
    /**
     * Holds the number exactly as typed, read at dial time and placed in the tel: URI.
     */
    private String PHONE_NUM;
    private PhoneCallListener phoneListener;

    private final int MSG_MAKE_PHONE_CALL = 1;
    /**
     * Set true by the listener on an off-hook state; the code here never clears it, so one
     * connected call is enough for onResume to pass.
     */
    private boolean isPhoneCalling = false;
    /**
     * Set true by the listener on an idle state; onResume does nothing until this is set.
     */
    private boolean makePhoneCall = false;

    public PhoneCallTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.phone;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_call;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PHONECALL;
    }

    @Override
    public String getDescription() {
        return getString(R.string.phonecall_step1, mContext.getString(R.string.app_name));
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_telephony_phone;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Fetched once here; onTestStop null-checks it before unregistering the listener.
        telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onTestStart() {
        // A new listener for each run. It is only registered with the TelephonyManager when a call
        // is actually placed.
        phoneListener = new PhoneCallListener();

        edtPhone = (EditText) findViewById(R.id.id_editor);
        mBtn = (Button) findViewById(R.id.id_call);
        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                // An empty field shows a required-field error and keeps focus, and no call is
                // attempted.
                if (edtPhone.getEditableText().toString().length() == 0) {
                    edtPhone.setError(getString(R.string.error_field_required));
                    edtPhone.requestFocus();
                } else {
                    Message msg = new Message();
                    msg.what = MSG_MAKE_PHONE_CALL;
                    // Dialing goes through a UI message and runs in doUpdateUI.
                    notifyUpdateUI(msg);
                }
            }
        });
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if (telephonyManager != null) {
            // LISTEN_NONE stops call-state callbacks for this listener, so the flags no longer
            // change after the test stops.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the tester dials, the call connects (off-hook), then hangs up (idle); both
        // flags are true on return, so the test passes. If only idle was reported, the tester
        // decides through the confirm prompt.
        if (getTestState() == TEST_STATE.TESTING) {
            if (makePhoneCall) {
                if (isPhoneCalling) {
                    setTestResult(true);
                } else {
                    showConfirmBtn();
                }
            }
        }
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        switch (obj.what) {
            case MSG_MAKE_PHONE_CALL:
                makePhoneCall();
                break;
        }
    }

    /**
     * Maps call states to the two flags; ringing and any other state leave them unchanged.
     */
    private class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                makePhoneCall = true;
            } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                //Hook should be disabled by an incoming or outgoing call
                isPhoneCalling = true;
            }
        }
    }

    private void makePhoneCall() {
        // With airplane mode on, a toast is shown and nothing is registered or dialed, so the
        // tester can turn radios on and tap again.
        if (Assistant.isAirplaneModeOn(mContext)) {
            Toast.makeText(mContext, R.string.rf_test_apm_on, Toast.LENGTH_SHORT).show();
        } else {
            PHONE_NUM = edtPhone.getEditableText().toString();
            // The listener is registered before the call starts so the off-hook change caused by
            // this call is observed.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            Intent intent = new Intent(Intent.ACTION_CALL);
            // ACTION_CALL places the call directly, without an extra step in the dialer, using the
            // raw typed text after the tel: scheme.
            intent.setData(Uri.parse("tel:" + PHONE_NUM));
            mActivity.startActivity(intent);
        }
    }

    private void showConfirmBtn() {
        // Manual fallback used when no off-hook state was seen; the first listener passes and the
        // second fails.
        setConfirmLayout(getString(R.string.phonecall_confirm),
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

    private void hideSoftKeyboard() {
        // Skips hiding when no view has focus, because there is no window token to pass.
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
