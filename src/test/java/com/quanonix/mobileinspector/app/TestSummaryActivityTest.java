/*
 * Exercises TestSummaryActivity after Flow.loggedIn. The summary opens with a map of results, a
 * failed row is retested and its new result fed back, and End posts the results. The posted body
 * is read back from StandInServer.RECORDED. Other cases cover a refused upload, which leaves an
 * error dialog with End disabled until it is dismissed, and a SIM prompt turned on by a flag in
 * the temp file.
 */
package com.quanonix.mobileinspector.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.mobileinspector.ui.TestSummaryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestSummaryActivityTest {
    private Context context;

    @Before
    public void login() throws Exception {
        context = Flow.loggedIn();
    }

    /** The summary as MainActivity opens it with TestActivity's "results". */
    private TestSummaryActivity open(int housing, int unlock) {
        // As the asserts read these values, -1 counts as a pass and 2 as a fail, so open(-1, 2)
        // shows Pass:1 and Fail:1.
        HashMap<TEST_CASE, Integer> results = new HashMap<>();
        results.put(TEST_CASE.MANU_HOUSING, housing);
        results.put(TEST_CASE.CARRIER_UNLOCK, unlock);
        return Robolectric.buildActivity(TestSummaryActivity.class,
                new Intent(context, TestSummaryActivity.class).putExtra("results", results)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps End and waits for the stand-in to record one more upload; returns what it got. */
    private String end(Activity summary) throws Exception {
        // RECORDED is static and grows across tests, so its size before the tap marks the index
        // where this upload's entry lands. The wait also requires a toast, so callers can check it
        // straight away.
        int recorded = StandInServer.RECORDED.size();
        Flow.tap(summary, R.id.btn_end);
        Flow.waitUntil(() -> StandInServer.RECORDED.size() > recorded && ShadowToast.shownToastCount() > 0);
        return StandInServer.RECORDED.get(recorded);
    }

    @Test
    public void retestUpdatesTheRowAndEndUploads() throws Exception {
        TestSummaryActivity summary = open(-1, 2);
        assertEquals("Pass:1", text(summary, R.id.tv_summary_p));
        assertEquals("Fail:1", text(summary, R.id.tv_summary_n));
        ListView list = summary.findViewById(R.id.lv_result);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());

        // Tapping row 1, the status-2 row as lastStatus confirms, starts a retest rather than
        // changing the row. The retest's result returns through receiveResult, the path
        // onActivityResult takes.
        shadowOf(list).performItemClick(1);
        Intent retest = shadowOf(summary).getNextStartedActivity();
        assertEquals(2, retest.getIntExtra("lastStatus", 0));
        TestActivity run = Flow.runChecks(retest, true);
        shadowOf(summary).receiveResult(retest, shadowOf(run).getResultCode(), shadowOf(run).getResultIntent());
        assertEquals("Pass:2", text(summary, R.id.tv_summary_p));
        assertEquals("Fail:0", text(summary, R.id.tv_summary_n));

        String sent = end(summary);
        // RECORDED entries are "PATH BODY", hence the space after the path. Result 1 is sent once
        // no row fails. The per-case outcomes travel as a JSON string inside the body, so their
        // quotes arrive escaped.
        assertTrue(sent, sent.startsWith("/updateresult/ ") && sent.contains("\"result\":1")
                && sent.contains("CARRIER_UNLOCK\\\":\\\"SUCCESS"));
        assertEquals(context.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        // Finishing is checked only after a simulated second of main-looper time has passed since
        // the toast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(summary.isFinishing());
    }

    @Test
    public void failedUploadShowsTheErrorAndEndWorksAgain() throws Exception {
        TestSummaryActivity summary = open(-1, 2);
        // A web-service address the stand-in has no page for answers 404.
        AppPreferences.set(context, AppPreferences.PREF.WEB_SERVICE_URL, Flow.WEB_SERVICE + "?v=");
        Flow.tap(summary, R.id.btn_end);
        // While the upload runs, the latest dialog is a ProgressDialog. Waiting until it is
        // replaced catches the error dialog that follows.
        Flow.waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.upload_transaction_fail), shadowOf(error).getTitle().toString());
        assertEquals(context.getString(R.string.login_fail_http_response, 404), shadowOf(error).getMessage().toString());
        // End stays disabled while the error shows; the retry below only works after the positive
        // button is pressed.
        assertFalse(summary.findViewById(R.id.btn_end).isEnabled());

        Flow.tapDialog(DialogInterface.BUTTON_POSITIVE);
        AppPreferences.set(context, AppPreferences.PREF.WEB_SERVICE_URL, Flow.WEB_SERVICE);
        // With the address restored, the retried upload goes through and sends result 0, because
        // the failing row was never retested here.
        assertTrue(end(summary).contains("\"result\":0"));
    }

    @Test
    public void removeSimPromptWhenTheTempFileAsks() throws Exception {
        FileAccess.writeFile(context, FileAccess.TEMP_FILE, "{\"SHOW_REMOVE_SIM_CARD_ICON\":\"true\"}");
        TestSummaryActivity summary = open(-1, -1);
        // ACTION_BATTERY_CHANGED is sticky, so the last one sent stays available to later queries.
        // With USB power, End shows the usb_warning toast.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Flow.tap(summary, R.id.btn_end);
        assertEquals(context.getString(R.string.usb_warning), ShadowToast.getTextOfLatestToast());

        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        Flow.tap(summary, R.id.btn_end);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.remove_sim_card), shadowOf(prompt).getMessage().toString());
        // The size is taken before confirming, so the entry read after the wait is the upload this
        // prompt started. Neither -1 counts as a fail, so result is 1.
        int recorded = StandInServer.RECORDED.size();
        Flow.tapDialog(DialogInterface.BUTTON_POSITIVE);
        Flow.waitUntil(() -> StandInServer.RECORDED.size() > recorded);
        assertTrue(StandInServer.RECORDED.get(recorded).contains("\"result\":1"));
    }
}
