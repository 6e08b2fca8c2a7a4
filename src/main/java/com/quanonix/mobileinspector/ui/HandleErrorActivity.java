/*
 * Dumps diagnostic information into the exception file and then tells the user an error occurred.
 * On creation it writes the Android SDK level, the device name and the app version code, then
 * copies the full logcat output line by line. It shows a warning dialog whose OK button closes the
 * activity and, on newer platforms, the rest of its task.
 */
package com.quanonix.mobileinspector.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.filesystem.FileAccess;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class HandleErrorActivity extends Activity {
    private static final String TAG = "HandleErrorActivity";

    private AlertDialog.Builder dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extractLogToFile();
    }

    private void extractLogToFile() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // If the package lookup fails, info stays null and the version line prints "(null)"
            // instead of a version code.
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }

        String model = Build.MODEL;
        // Adds the manufacturer in front only when the model lacks it. For example, "Maker" with
        // model "M1" gives "Maker M1", while model "Maker M1" is kept as it is.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER+" "+model;

        FileOutputStream trace = null;
        BufferedReader reader = null;
        try {
            trace = FileAccess.getOutputStream(this, FileAccess.EXCEPTION_FILE);
            trace.write(("Android version: " + Build.VERSION.SDK_INT + "\n")
                    .getBytes());

            trace.write(("Device: " + model + "\n").getBytes());
            trace.write(("App version: "
                    + (info == null ? "(null)" : info.versionCode) + "\n")
                    .getBytes());

            // -d dumps the current log buffer and exits, so the read loop below ends; -v time adds
            // a timestamp to each line.
            Process process = Runtime.getRuntime().exec(
                    "logcat -d -v time");
            reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                trace.write((line + "\n").getBytes());
            }

            reader.close();
            trace.close();

            // The dialog is shown only after the whole log was written. On an IOException the
            // streams are closed and the dialog is shown as well.
            showDialog();
        } catch (IOException e) {
            // Either stream may still be null if the failure came before it was opened, hence the
            // separate checks.
            if (trace != null)
                try {
                    trace.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            showDialog();
        }
    }

    private void showDialog() {
        dialog = new AlertDialog.Builder(this);
        // The title string is formatted with the app name as its argument.
        dialog.setTitle(getString(R.string.exception_title,
                this.getString(R.string.app_name)));

        dialog.setMessage(getString(R.string.exception_message));

        dialog.setIcon(R.drawable.icono_warning);
        dialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // finishAffinity exists from API 16 (Jelly Bean) onward and also finishes
                        // the activities below this one in the task; older versions can only
                        // finish this activity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            HandleErrorActivity.this.finishAffinity();
                        } else {
                            HandleErrorActivity.this.finish();
                        }

                    }
                });

        dialog.show();
    }
}
