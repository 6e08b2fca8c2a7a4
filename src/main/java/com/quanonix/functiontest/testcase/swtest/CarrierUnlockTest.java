/*
 * Records the tester's own answer about whether the carrier lock is removed; the device itself
 * measures nothing. On start it shows a confirm prompt with the carrier_unlock_confirm text, where
 * the first listener sets a pass and the second sets a fail.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class CarrierUnlockTest extends BaseTestCase {
    private static final String TAG = CarrierUnlockTest.class.getSimpleName();

    public CarrierUnlockTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean isAutoTestCase() {
        // The test is manual because its result depends only on the tester's choice in the prompt.
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.carrier_unlock;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_carrier_network_unlocked;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.CARRIER_UNLOCK;
    }

    @Override
    public String getDescription() {
        return getString(R.string.carrier_unlock_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_activation_removed;
    }

    @Override
    protected void onTestStart() {
        // The order of the two listeners fixes their meaning: the first one records a pass and the
        // second one records a fail.
        setConfirmLayout(getString(R.string.carrier_unlock_confirm),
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
