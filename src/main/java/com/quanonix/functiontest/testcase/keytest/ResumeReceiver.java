package com.quanonix.functiontest.testcase.keytest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives "com.quanonix.functiontest.resume", sent by the key checks after a Home press, and
 * starts ResumeActivity, which brings the app's task back to the front and finishes at once.
 */
public class ResumeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startActivity(new Intent(context, ResumeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
