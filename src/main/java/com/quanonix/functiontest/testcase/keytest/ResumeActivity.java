/*
 * Closes itself during creation, so launching it never shows any screen of its own.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.app.Activity;
import android.os.Bundle;

public class ResumeActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finish();
    }
}
