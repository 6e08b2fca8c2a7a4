/*
 * Shows the identifier stored in app preferences and lets the operator confirm whether it is
 * right. onTestStart reads the value, logs it and puts it in the tv_imei view, then shows the
 * confirm layout whose two buttons set a pass or a fail. Nothing is read from the telephony
 * service here, so the shown value depends on what was saved earlier under ESN_NUMBER.
 */
package com.quanonix.mobileinspector.hwtest;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class IMEITest extends BaseTestCase {
    private static final String TAG = "IMEITest";

    public IMEITest(Context context) {
        super(context);
    }
    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.IMEI;
    }
    @Override
    public String getDescription() {
        return getString(R.string.imei_test_step1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onTestStart() {

        String imei = getImei();
        Logger.d(TAG, "IMEITest getImei " + imei);

        TextView tv = (TextView) findViewById(R.id.tv_imei);
        tv.setText(imei);

        setConfirmLayout(getString(R.string.imei_test_confirm),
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

    private String getImei() {
        // Returns an empty string when nothing was saved under ESN_NUMBER, so the view is blank
        // and the operator decides.
        return AppPreferences.get(mActivity, AppPreferences.PREF.ESN_NUMBER, "");
    }

    @Override
    public boolean checkSupported() {
        // Always reported as supported, since the value comes from preferences rather than
        // hardware.
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_imei;
    }

    @Override
    public int getNameId() {
        return R.string.imei;
    }

    @Override
    public int getPhaseNumber() {
        return 2;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_imei;
    }
}
