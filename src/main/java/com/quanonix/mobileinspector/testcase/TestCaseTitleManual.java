package com.quanonix.mobileinspector.testcase;

import android.content.Context;

import com.quanonix.mobileinspector.R;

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
