/*
 * Provides another user-judged check in which no device state is read, and the result comes only
 * from the confirm prompt. The overrides give BaseTestCase the ldi_sticker name, icon, LDI_STICKER
 * enum key, step text and layout. checkSupported returns true unconditionally. onTestStart hands
 * setConfirmLayout the prompt plus one listener that passes the case and one that fails it.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * LDIStickerTest test class.
 */
public class LDIStickerTest extends BaseTestCase {

    private static final String TAG = LDIStickerTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public LDIStickerTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.ldi_sticker;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_ldi_sticker;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LDI_STICKER;
    }

    @Override
    public String getDescription() {
        return getString(R.string.ldi_sticker_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_ldi_sticker;
    }

    @Override
    protected void onTestStart() {

        // Each listener calls setTestResult once: true from the first and false from the second.
        setConfirmLayout(getString(R.string.ldi_sticker_confirm), new View.OnClickListener() {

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
