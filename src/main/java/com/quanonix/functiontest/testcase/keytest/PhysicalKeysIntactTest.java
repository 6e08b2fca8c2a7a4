/*
 * Asks the user to confirm by eye that the physical keys are intact; no key input or timeout is
 * involved. onTestStart shows a confirm layout with the physical_keys_intact_confirm text and two
 * click listeners, and the result comes from whichever one the user taps.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class PhysicalKeysIntactTest extends BaseTestCase {

    private static final String TAG = PhysicalKeysIntactTest.class.getSimpleName();

    public PhysicalKeysIntactTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.physical_keys_intact;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_physical_keys_intact_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.PHYSICAL_KEYS_INTACT_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.physical_keys_intact_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_physical_keys_intact;
    }

    @Override
    protected void onTestStart() {
        // The first listener records a pass and the second a fail. Nothing else in this class sets
        // the result, so the test waits until one of them is clicked.
        setConfirmLayout(getString(R.string.physical_keys_intact_confirm), new View.OnClickListener() {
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
