/*
 * Runs a check that the user confirms by hand, with no connection state read by the code itself.
 * Besides the usual name, icon, MHL enum key, description and layout getters, it overrides
 * isAutoTestCase. checkSupported still returns true on every device. onTestStart shows the
 * mhl_functionality_confirm prompt with a pass listener and a fail listener.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * MHLTest test class.
 */
public class MHLTest extends BaseTestCase {

    private static final String TAG = MHLTest.class.getSimpleName();
    
    /**
     * Constructor.
     */
    public MHLTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    /**
     * Among the cases here, only this class and NFCTest override isAutoTestCase to return false.
     * The others keep whatever BaseTestCase returns.
     */
    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.mhl_functionality;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_mhl;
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
    public int getTestingLayout() {
        return R.layout.layout_hwtest_mhl;
    }

    @Override
    protected void onTestStart() {

        // The first listener reports true and the second false, so the outcome is exactly the
        // user's choice.
        setConfirmLayout(getString(R.string.mhl_functionality_confirm), new View.OnClickListener() {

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
