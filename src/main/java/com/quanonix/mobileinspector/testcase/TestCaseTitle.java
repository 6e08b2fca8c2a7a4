/*
 * A non-test list entry used as a section header. It reports itself unsupported, has no
 * description, icon, layout or enum, and does nothing when started. It returns mTitle as its name
 * and mIsAuto to say which group it heads.
 */
package com.quanonix.mobileinspector.testcase;

import android.content.Context;

public class TestCaseTitle extends BaseTestCase {
    /**
     * -1 until a subclass assigns it; a subclass may instead override getNameId, as the auto
     * header does.
     */
    protected int mTitle = -1;
    protected boolean mIsAuto = false;

    public TestCaseTitle(Context context) {
        super(context);
    }

    @Override
    protected void onTestStart() {

    }

    @Override
    public boolean checkSupported() {
        return false;
    }

    @Override
    public int getNameId() {
        return mTitle;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public int getTestingLayout() {
        return 0;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return null;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public boolean isAutoTestCase() {
        return mIsAuto;
    }
}
