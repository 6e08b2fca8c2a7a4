/*
 * A manual check run in the third phase: the operator judges whether the MHL function works and
 * taps confirm or reject, which set pass or fail. No state is kept and nothing is probed, so
 * support is always claimed. isAutoTestCase returns false, as the result rests on the operator's
 * answer.
 */
package com.quanonix.mobileinspector.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class MHLTest extends BaseTestCase {

	@SuppressWarnings("unused")
	private static final String TAG = "MHLTest";
	
	public MHLTest(Context context) {
		super(context);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.MHL;
	}

	@Override
	public String getDescription() {
		return getString(R.string.mhl_functionality_step1);
	}

	@Override
	protected void onTestStart() {
		
		
		// The test stays open until one of the two buttons is tapped; the first sets a pass and
		// the second a fail.
		setConfirmLayout(getString(R.string.mhl_functionality_confirm), 
				new View.OnClickListener() {
				@Override
				public void onClick(View v) { setTestResult(true); } }, 
			    new View.OnClickListener() {
				@Override
				public void onClick(View v) { setTestResult(false); }  } 
		);
	}

	@Override
	public boolean checkSupported() {
		return true;
	}

	@Override
	public int getIcon() {
		
		return R.drawable.icono_mhl;
	}

	@Override
	public int getNameId() {
		return R.string.mhl_functionality;
	}

	@Override
	public int getPhaseNumber() {
		return 3;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_hwtest_mhl;
	}

	@Override
	public boolean isAutoTestCase(){
		return false;
	}
}
