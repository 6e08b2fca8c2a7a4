/*
 * Manual test that asks the tester to unplug every attached accessory and then records the
 * tester's answer. checkSupported always returns true, and onTestStart only shows a confirm
 * prompt: its first button passes the test and its second fails it.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * 拔除所有已連結的配件測試
 */

public class RemoveAccessoryTest extends BaseTestCase {
    private final static String TAG = RemoveAccessoryTest.class.getSimpleName();

    public RemoveAccessoryTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.remove_accessory;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_remove_all_attached;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.REMOVE_ACCESSORY;
    }

    @Override
    public String getDescription() {
        return getString(R.string.remove_accessory_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_remove_accessory;
    }


    @Override
    protected void onTestStart() {
        // No connected hardware is read; the result comes only from which button the tester
        // presses. This uses the setConfirmLayout overload that takes no text colour.
        setConfirmLayout(getString(R.string.remove_accessory_confirm),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(true);

                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestResult(false);
                    }
                });
    }
}
