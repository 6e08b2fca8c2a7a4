/*
 * Runs a check judged entirely by the user, with no hardware API touched. BaseTestCase receives
 * this case's name, icon, FREE_OF_CHIPS enum key, step text and layout through the overridden
 * getters. checkSupported returns true on every device. When the test starts, a confirm prompt is
 * shown whose two listeners end the case.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * FreeOfChipsTest test class.
 */
public class FreeOfChipsTest extends BaseTestCase {

    private static final String TAG = FreeOfChipsTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public FreeOfChipsTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.free_of_chips;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_free_of_chips;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.FREE_OF_CHIPS;
    }

    @Override
    public String getDescription() {
        return getString(R.string.free_of_chips_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_freeofchips;
    }

    @Override
    protected void onTestStart() {

        // Listener order matters: the first reports a pass (true) through setTestResult and the
        // second a fail (false).
        setConfirmLayout(getString(R.string.free_of_chips_confirm), new View.OnClickListener() {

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
