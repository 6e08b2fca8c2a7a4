/*
 * A purely visual check: the screen shows the sticker instruction, and the operator's confirm or
 * reject button sets the result to pass or fail. No hardware is queried, so checkSupported is
 * always true and no timeout or cleanup is needed.
 */
package com.quanonix.mobileinspector.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class LDIStickerTest extends BaseTestCase {

	@SuppressWarnings("unused")
	private static final String TAG = "LDIStickerTest";
	
	public LDIStickerTest(Context context) {
		super(context);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LDI_STICKER;
	}

	@Override
	public String getDescription() {
		return getString(R.string.ldi_sticker_step1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onTestStart() {
		
		// The first listener is the pass button and the second the fail button; the result is set
		// only when one of them is tapped.
		setConfirmLayout(getString(R.string.ldi_sticker_confirm), 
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
		
		return R.drawable.icono_ldi_sticker;
	}

	@Override
	public int getNameId() {
		return R.string.ldi_sticker;
	}

	@Override
	public int getPhaseNumber() {
		return 2;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_hwtest_ldi_sticker;
	}

}
