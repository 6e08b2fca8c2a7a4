/*
 * An AppCompatActivity subclass whose onCreate only runs the superclass setup and adds nothing
 * else.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

public class BaseTestActivity extends AppCompatActivity {
    private TestCaseManager testCaseManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws if an activity's onCreate skips the super call.
        super.onCreate(savedInstanceState);

    }
}
