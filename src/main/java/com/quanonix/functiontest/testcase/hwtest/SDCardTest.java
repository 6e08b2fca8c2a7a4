/*
 * Checks external storage automatically, with no operator step. Both checkSupported and
 * onTestStart look first at the path in the SECONDARY_STORAGE environment variable. They fall back
 * to the primary external storage directory only when that variable is unset. Support needs the
 * chosen directory to exist, and a pass also needs it to be readable.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.os.Environment;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.File;

public class SDCardTest extends BaseTestCase {

	@SuppressWarnings("unused")
	private static final String TAG = "SDCardTest";
	
	public SDCardTest(Context context) {
		super(context);
	}

	@Override
	public boolean checkSupported() {
		return isExternalStorageExist();
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.SD_CARD;
	}

	@Override
	public String getDescription() {
		return getString(R.string.sd_card_step1);
	}

	@Override
	protected void onTestStart() {
		setTestResult(isExternalStorageReadable());
	}

	/**
	 * new File(null) throws NullPointerException, so an unset variable lands in the catch and
	 * primary storage is tried. If the variable names a path that does not exist, neither branch
	 * returns true, primary storage is not consulted, and the result is false.
	 */
	public boolean isExternalStorageReadable() {
		String sec_store = System.getenv("SECONDARY_STORAGE");
		try {
			File f = new File(sec_store);
			if (f.exists()) {
				if(f.canRead()) return true;
				else return false;
			}
		} catch (NullPointerException e) {
			// No secondary storage configured: fall back to the primary external storage
			File f_data = Environment.getExternalStorageDirectory();
			if( f_data.exists() ) {
				if(f_data.canRead()) return true;
			}
		}
		return false;
	}

	/**
	 * Picks the same directory as isExternalStorageReadable, but only its existence counts.
	 */
	private boolean isExternalStorageExist() {
		String sec_store = System.getenv("SECONDARY_STORAGE");
		try {
			File f = new File(sec_store);
			return f.exists();
		} catch (NullPointerException e) {
			File f_data = Environment.getExternalStorageDirectory();
			return f_data.exists();
		}
	}

	@Override
	public int getIcon() {
		
		return R.drawable.icono_sdcard;
	}

	@Override
	public int getNameId() {
		return R.string.sd_card;
	}

	public int getPhaseNumber() {
		return 2;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_hwtest_sdcard;
	}

	@Override
	public boolean isAutoTestCase(){
		return true;
	}
}
