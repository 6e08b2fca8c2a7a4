/*
 * Runs automatically and shows the OS release string in the tv_version view. If
 * Build.VERSION.SDK_INT reads 0, the test fails at once and nothing is shown. Otherwise a delayed
 * UI message sets a pass 3000 ms later, which keeps the version on screen for about three seconds
 * before the result.
 */
package com.quanonix.functiontest.testcase.swtest;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class SWVersionTest extends BaseTestCase {
    private static final String TAG = SWVersionTest.class.getSimpleName();
    /**
     * What code of the delayed message that ends the test; doUpdateUI turns it into a pass.
     */
    private final int MSG_END_TEST = 1;

    public SWVersionTest(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public boolean isAutoTestCase() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.sw_version_check;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_sw_check;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.SW;
    }

    @Override
    public String getDescription() {
        return getString(R.string.sw_version_check_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_swtest_swversion;
    }

    @Override
    protected void onTestStart() {
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);

        // An SDK level of 0 counts as missing version information, so the test fails without
        // showing any text.
        if (Build.VERSION.SDK_INT == 0) {
            setTestResult(false);
        } else {
            // The sw_version format string receives the release name, for example "13", as its
            // argument.
            tvVersion.setText(mContext.getString(R.string.sw_version, Build.VERSION.RELEASE));
            // The 3000 ms delay gives the tester time to read the version before the pass is
            // recorded.
            notifyUpdateUI(MSG_END_TEST, 3000);
        }
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        switch (obj.what) {
            case MSG_END_TEST:
                setTestResult(true);
                break;
        }
    }
}
