/*
 * Drives ImeiActivity from a logged-in state with the IMEI typed by hand. A well-formed IMEI is
 * saved, sent to the server and leads to MainActivity. A malformed IMEI, or a server that cannot
 * be reached, keeps the user on this screen.
 */
package com.quanonix.mobileinspector.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.ui.ImeiActivity;
import com.quanonix.mobileinspector.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImeiActivityTest {
    private Context context;
    private ImeiActivity activity;

    @Before
    public void openTypingTheImei() throws Exception {
        context = Flow.loggedIn();
        activity = Robolectric.setupActivity(ImeiActivity.class);
        // "No" to the screenshot question: the IMEI is typed.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Flow.idle();
    }

    private void typeAndNext(String imei) {
        ((EditText) activity.findViewById(R.id.imei)).setText(imei);
        Flow.tap(activity, R.id.next);
    }

    @Test
    public void typedImeiStartsTheTransactionThenMainActivity() throws Exception {
        // The requests already recorded are counted first, so the one this test triggers is read
        // at that index whatever earlier tests sent.
        int recorded = StandInServer.RECORDED.size();
        typeAndNext("490154203237518");
        // The transaction answers off the main thread, so the test waits until an activity start
        // has been queued.
        Flow.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("490154203237518", AppPreferences.get(context, AppPreferences.PREF.ESN_NUMBER, ""));
        String sent = StandInServer.RECORDED.get(recorded);
        // The recorded entry holds the path and then the body. The test expects the insert path,
        // the IMEI in esnNumber and result 2.
        assertTrue(sent, sent.startsWith("/insert/ ") && sent.contains("\"esnNumber\":\"490154203237518\"")
                && sent.contains("\"result\":2"));
    }

    @Test
    public void badImeiShowsToastAndServerErrorShowsDialog() throws Exception {
        // One digit shorter than the IMEI above, it gets the toast and nothing is saved.
        typeAndNext("49015420323751");
        assertEquals(context.getString(R.string.incorrect_imei), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPreferences.get(context, AppPreferences.PREF.ESN_NUMBER, ""));

        // Port 1 on the loopback address refuses connections, so the request fails and the refusal
        // text ends up in the dialog message.
        AppPreferences.set(context, AppPreferences.PREF.WEB_SERVICE_URL, "http://127.0.0.1:1/");
        typeAndNext("490154203237518");
        // A ProgressDialog is also an AlertDialog, so the wait skips it and stops at the error
        // dialog.
        Flow.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(context.getString(R.string.login_fail), shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("refused"));
        // No activity is started after the failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
