/*
 * Subclasses TestCaseTitle to label the manual group, supplying its name through getNameId as a
 * string resource id rather than text.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;

/**
 * Header above the manual cases. mIsAuto stays false.
 */
public class TestCaseTitleManual extends TestCaseTitle {
    public TestCaseTitleManual(Context context) {
        super(context);
        mIsAuto = false;
    }

    @Override
    public int getNameId() {
        return R.string.manual_test;
    }
}
