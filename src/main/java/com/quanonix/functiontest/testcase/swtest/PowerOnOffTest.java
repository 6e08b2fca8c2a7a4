/*
 * Records whether the device powered off and on correctly, based only on the tester's answer. On
 * start it shows a confirm prompt with the power_on_off_confirm text. The first listener sets a
 * pass and the second sets a fail.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class PowerOnOffTest extends BaseTestCase {
    private static final String TAG = PowerOnOffTest.class.getSimpleName();

    public PowerOnOffTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean isAutoTestCase() {
        // The test is manual because no device state is read; the result comes from the button the
        // tester presses.
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.power_on_off;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_power_on_off;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.POWER_ON_OFF;
    }

    @Override
    public String getDescription() {
        return getString(R.string.power_on_off_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_power_on_off;
    }

    @Override
    protected void onTestStart() {
        // The argument order matters: the first listener is the pass answer and the second is the
        // fail answer.
        setConfirmLayout(getString(R.string.power_on_off_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pass path.
                        setTestResult(true);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fail path.
                        setTestResult(false);
                    }
                });
    }
}
