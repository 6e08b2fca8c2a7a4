/*
 * Base activity that gives each subclass a TestCaseManager, built in onCreate from a
 * SupportedTestCaseList, so subclasses can use testCaseManager after calling super.onCreate.
 */
package com.quanonix.mobileinspector.ui;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class BaseAppActivity extends AppCompatActivity {

    private final static String TAG=BaseAppActivity.class.getSimpleName();

    /**
     * Null until onCreate runs.
     */
    protected TestCaseManager testCaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the superclass setup, so the activity passed as context is already
        // initialised.
        initTestCaseManager();
    }

    private void initTestCaseManager() {
        //init test case manager
        if (testCaseManager==null) {
            testCaseManager=new TestCaseManager(this,new SupportedTestCaseList());
        }

    }

}
