/*
 * Runs an inspection that the user judges, while the code only shows the lcd_crack layout and
 * records the answer. Its getters supply the name, icon, LCD_CRACK enum key, step description and
 * layout to BaseTestCase. checkSupported returns true, so the case is offered on any device.
 * onTestStart wires the confirm prompt to setTestResult.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * LCD crack test class.
 */
public class LCDCrackTest extends BaseTestCase {

    private static final String TAG = LCDCrackTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public LCDCrackTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_crack;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_lcd_cracked;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_CRACK;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_crack_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_lcd_crack;
    }

    @Override
    protected void onTestStart() {

        // The first listener records a pass (true) and the second a fail (false), so their order
        // must match the prompt's meaning.
        setConfirmLayout(getString(R.string.lcd_crack_confirm), new View.OnClickListener() {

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
