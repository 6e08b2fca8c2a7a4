/*
 * Shows the device identifier reported by TelephonyManager and lets the user confirm it.
 * onTestStart writes that value into the tv_imei view of the testing layout. It then shows a
 * confirm prompt whose first listener passes the case and whose second fails it. The remaining
 * overrides only supply resource ids and the IMEI enum key.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * IMEITest test class.
 */
public class IMEITest extends BaseTestCase {

	private static final String TAG = IMEITest.class.getSimpleName();

	/**
	 * Constructor.
	 */
	public IMEITest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		// Always return true.
		return true;
	}

	@Override
	public int getNameId() {
		return R.string.imei;
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_imei;
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.IMEI;
	}

	@Override
	public String getDescription() {
		return getString(R.string.imei_test_step1);
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_hwtest_imei;
	}

	@Override
	protected void onTestStart() {

		//Configure IMEI number
		TextView tvImei = (TextView) findViewById(R.id.tv_imei);
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The identifier is read again each time the test starts, and the returned string is shown
		// as is, with no formatting.
		tvImei.setText(tm.getDeviceId());

		setConfirmLayout(getString(R.string.imei_test_confirm), new View.OnClickListener() {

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

}
