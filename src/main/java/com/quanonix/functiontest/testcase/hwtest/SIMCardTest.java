/*
 * Automatic test that passes only when the SIM reports itself ready. checkSupported skips the test
 * when no SIM is present, and onCreate caches a TelephonyManager. onTestStart then sets the result
 * from checkSIMCardStatus with no user input.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * SIM Card Test
 */

public class SIMCardTest extends BaseTestCase {
    private final static String TAG = SIMCardTest.class.getSimpleName();
    TelephonyManager mTelManger;

    public SIMCardTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Uses a local TelephonyManager rather than mTelManger, so this check does not depend on
        // onCreate having run.
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT);
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.sim_card;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_simcard;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SIM_CARD;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sim_card_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_sim;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTelManger = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    protected void onTestStart() {
        setTestResult(checkSIMCardStatus());
    }

    public boolean checkSIMCardStatus() {
        // Only SIM_STATE_READY passes. A SIM that is present but waiting for a PIN or PUK,
        // network-locked or in an unknown state fails.
        return (mTelManger.getSimState() == TelephonyManager.SIM_STATE_READY);
    }
}
