/*
 * Defines a check whose outcome rests only on the user's answer, since nothing on the device is
 * read or measured. Its overrides hand BaseTestCase the name, icon, DECORATION enum key,
 * description and layout resources. checkSupported returns true, so the case is never filtered
 * out. onTestStart then shows the decoration_confirm prompt through setConfirmLayout.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.content.Context;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

/**
 * Decoration test class.
 */
public class DecorationTest extends BaseTestCase {

    private static final String TAG = DecorationTest.class.getSimpleName();

    /**
     * Constructor.
     */
    public DecorationTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        // Always return true.
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.decoration;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_decoration;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.DECORATION;
    }

    @Override
    public String getDescription() {
        return getString(R.string.decoration_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_decoration;
    }

    @Override
    protected void onTestStart() {

        // The first listener passes true to setTestResult and the second passes false, so swapping
        // them would invert pass and fail.
        setConfirmLayout(getString(R.string.decoration_confirm), new View.OnClickListener() {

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
