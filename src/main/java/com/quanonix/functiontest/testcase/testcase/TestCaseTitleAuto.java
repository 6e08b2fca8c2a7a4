/*
 * A section header entry placed before the automatic test cases; it flags itself as auto and takes
 * its name from the auto_test string.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;

import com.quanonix.functiontest.testcase.R;

public class TestCaseTitleAuto extends TestCaseTitle {
    public TestCaseTitleAuto(Context context) {
        super(context);
        mIsAuto = true;
    }

    @Override
    public int getNameId() {
        return R.string.auto_test;
    }
}
