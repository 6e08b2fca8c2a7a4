/*
 * Passes automatically when the SIM is ready. checkSupported treats any state other than absent as
 * supported, so a locked or not-ready card still runs and then fails, because onTestStart passes
 * only on SIM_STATE_READY. The TelephonyManager used for the result is cached in onCreate, which
 * must run before onTestStart.
 */
package com.quanonix.mobileinspector.hwtest;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class SIMCardTest extends BaseTestCase {

	@SuppressWarnings("unused")
	private static final String TAG = "SIMCardTest";
	TelephonyManager mTelManger;

	public SIMCardTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm.getSimState()!=TelephonyManager.SIM_STATE_ABSENT)?true:false;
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
	public void onCreate() {
		super.onCreate();

		// Kept for checkSIMCardStatus; it is null until onCreate runs.
		mTelManger = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	protected void onTestStart() {
		setTestResult(checkSIMCardStatus());
	}

	public boolean checkSIMCardStatus() {
		// For example, SIM_STATE_PIN_REQUIRED gives false here even though checkSupported returned
		// true.
		return mTelManger.getSimState()== TelephonyManager.SIM_STATE_READY;
	}
	
	@Override
	public int getIcon() {
		return R.drawable.icono_simcard;
	}

	@Override
	public int getNameId() {
		return R.string.sim_card;
	}

	@Override
	public int getPhaseNumber() {
		return 2;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_hwtest_sim;
	}

	@Override
	public boolean isAutoTestCase(){
		return true;
	}

}
