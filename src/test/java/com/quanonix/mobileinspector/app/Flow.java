/*
 * Holds steps the app tests share: preferences matching a logged-in session, main-looper idling,
 * taps on views and dialog buttons, and a driver for the checks screen. loggedIn also starts
 * StandInServer on port 18080, which records the requests it receives for tests to inspect.
 */
package com.quanonix.mobileinspector.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.mobileinspector.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Steps the app's screens share in these tests. */
final class Flow {
    static final String WEB_SERVICE = "http://webservice.example/";

    /** What LoginActivity keeps after logging in as the stand-in's tech1 on client CLIENT_ID. */
    static Context loggedIn() throws IOException {
        // Runs before the preferences are set, so a screen opened afterwards finds both the server
        // and the session values.
        StandInServer.start(18080);
        Context c = RuntimeEnvironment.getApplication();
        AppPreferences.set(c, AppPreferences.PREF.USERNAME, "tech1");
        AppPreferences.set(c, AppPreferences.PREF.COMPANY, "ACME");
        AppPreferences.set(c, AppPreferences.PREF.SITE, "Main Street");
        AppPreferences.set(c, AppPreferences.PREF.SOLUTION, "MI-SOL");
        AppPreferences.set(c, AppPreferences.PREF.PRODUCT, "MI-PRD");
        AppPreferences.set(c, AppPreferences.PREF.ADMIN_URL, "http://admin.example/");
        AppPreferences.set(c, AppPreferences.PREF.WEB_SERVICE_URL, WEB_SERVICE);
        return c;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background requests answer and their messages run. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about ten seconds, idling each time so replies from
        // background threads get delivered. The final idle runs whatever arrived during the last
        // sleep. It returns quietly if done never becomes true, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The newest dialog must be an android.app AlertDialog, or the cast throws ClassCastException.
     */
    static void tapDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Opens the TestActivity the app started and answers each manual check: Start, then Yes or No. */
    static TestActivity runChecks(Intent started, boolean... answers) {
        // Each answer covers one manual check: Start shows its question and Yes or No answers it.
        // The answers must match the order and number of checks.
        TestActivity run = Robolectric.buildActivity(TestActivity.class, started).setup().get();
        for (boolean yes : answers) {
            tap(run, R.id.btn_start);
            tap(run, yes ? R.id.btn_confirm_yes : R.id.btn_confirm_no);
        }
        return run;
    }
}
