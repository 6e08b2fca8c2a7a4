/*
 * Broadcast receiver that, on the init-file action, empties the four FileAccess files by rewriting
 * each one with an empty string.
 */
package com.quanonix.mobileinspector.filesystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quanonix.functiontest.utility.assistant.Logger;

public class FileReceiver extends BroadcastReceiver {

    private static final String TAG = "FileReceiver";
    public static final String ACTION_INIT_FILE = "com.quanonix.mobileinspector.init.file";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is matched ignoring case, and any other action does nothing.
        if(intent.getAction().equalsIgnoreCase(ACTION_INIT_FILE)) {
            Logger.d(TAG, ACTION_INIT_FILE);
            // One try covers all four writes, so a failure skips the files after it.
            try {
                FileAccess.writeFile(context, FileAccess.RESULT_FILE, "");
                FileAccess.writeFile(context, FileAccess.CONFIGURE_FILE, "");
                FileAccess.writeFile(context, FileAccess.TEMP_FILE, "");
                FileAccess.writeFile(context, FileAccess.EXCEPTION_FILE, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
