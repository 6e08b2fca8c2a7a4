/*
 * Manual test for the SIM tray. checkSupported always returns true, isAutoTestCase explicitly
 * returns false, and onTestStart only shows a confirm prompt. The tester's choice decides the
 * result: the first listener passes the test and the second fails it.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * SIM Tray Test
 */

public class SIMTrayTest extends BaseTestCase {

    private final static String TAG = SIMTrayTest.class.getSimpleName();

    public SIMTrayTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean isAutoTestCase() {
        // Declared manual because the result can only come from the tester's answer in
        // onTestStart.
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.sim_tray;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sim_tray;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SIM_TRAY;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sim_tray_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_sim_tray;
    }

    @Override
    protected void onTestStart() {
        // Nothing about the tray is read from the system; whichever button the tester presses
        // calls setTestResult directly.
        setConfirmLayout(getString(R.string.sim_tray_confirm),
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
}
