package com.quanonix.mobileinspector.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.quanonix.functiontest.utility.assistant.Assistant;

/**
 * The application: holds the transaction UUID that ServerAPI sends with each report.
 */
public class FuncTestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A crash outside the checks (TestActivity sets its own handler) opens the crash report.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                e.printStackTrace();
                startActivity(new Intent(FuncTestApplication.this, HandleErrorActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Process.killProcess(Process.myPid());
            }
        });
    }

    public String getUUID() {
        return Assistant.getUUID();
    }

    public void resetUUID() {
        Assistant.resetUUID();
    }
}
