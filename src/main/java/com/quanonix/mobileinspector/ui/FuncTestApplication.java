package com.quanonix.mobileinspector.ui;

import android.app.Application;

import com.quanonix.functiontest.utility.assistant.Assistant;

/**
 * The application: holds the transaction UUID that ServerAPI sends with each report.
 */
public class FuncTestApplication extends Application {

    public String getUUID() {
        return Assistant.getUUID();
    }

    public void resetUUID() {
        Assistant.resetUUID();
    }
}
