/*
 * Resets four app files by overwriting each with an empty string, then closes at once without
 * showing a screen. A failing write prints its stack trace and skips the remaining writes.
 */
package com.quanonix.mobileinspector.ui;

import android.app.Activity;
import android.os.Bundle;

import com.quanonix.mobileinspector.filesystem.FileAccess;

public class InitFileActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            FileAccess.writeFile(this, FileAccess.RESULT_FILE, "");
            FileAccess.writeFile(this, FileAccess.CONFIGURE_FILE, "");
            FileAccess.writeFile(this, FileAccess.TEMP_FILE, "");
            FileAccess.writeFile(this, FileAccess.EXCEPTION_FILE, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Finishing here runs even after a failed write, so the activity always closes.
        this.finish();
    }
}
