/*
 * Abstract header row that sits in the test list between groups: it always reports itself
 * supported, its final getters return null or 0 because it has no test id, icon, description or
 * layout, and its onTestStart does nothing.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

public abstract class TestCaseTitle extends BaseTestCase{
    protected boolean mIsAuto = false;

    public TestCaseTitle(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public final TestCaseManager.TEST_CASE getEnum() {
        return null;
    }

    @Override
    public final int getIcon() {
        return 0;
    }

    @Override
    public final String getDescription() {
        return null;
    }

    @Override
    public final int getTestingLayout() {
        return 0;
    }

    @Override
    protected void onTestStart() {
    }
}
