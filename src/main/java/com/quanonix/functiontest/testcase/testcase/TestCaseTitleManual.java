package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;

/**
 * Header above the manual cases. mIsAuto stays false.
 */
public class TestCaseTitleManual extends TestCaseTitle {
    public TestCaseTitleManual(Context context) {
        super(context);
        mTitle = R.string.manual_test;
        mIsAuto = false;
    }
}
