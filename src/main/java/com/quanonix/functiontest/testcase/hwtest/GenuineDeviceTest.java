/*
 * Asks the user to confirm a condition that the code itself never verifies, so the result is
 * whatever the user chooses. Each getter maps the case to its own string, drawable, GENUINE_DEVICE
 * enum value and layout. checkSupported always returns true. onTestStart shows the
 * genuine_device_confirm text with one pass listener and one fail listener.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * GenuineDeviceTest test class.
 */
public class GenuineDeviceTest extends BaseTestCase {

    private static final String TAG = GenuineDeviceTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public GenuineDeviceTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.genuine_device;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_genuine_device_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.GENUINE_DEVICE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.genuine_device_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_genuine_device;
    }

    @Override
    protected void onTestStart() {

        // setConfirmLayout takes the prompt first, then the listener that calls
        // setTestResult(true), then the one that calls setTestResult(false).
        setConfirmLayout(getString(R.string.genuine_device_confirm), new View.OnClickListener() {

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
