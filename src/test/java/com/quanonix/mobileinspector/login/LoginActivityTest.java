/*
 * Runs LoginActivity against StandInServer, each login in a fresh activity and judged by the
 * message of the dialog it ends in. A good login goes on to the credit query, which StandInServer
 * always answers with no transactions or days left. The furthest case is therefore that refusal,
 * plus the profile file and preferences written on the way. Wrong credentials, unfit accounts,
 * empty fields and a missing network each stop earlier with their own message.
 */
package com.quanonix.mobileinspector.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.app.AppPreferences;
import com.quanonix.mobileinspector.app.AppPreferences.PREF;
import com.quanonix.mobileinspector.ui.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Login against the stand-in servers (reached through surefire's http.proxyHost/Port). */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * StandInServer.start creates a server only while none exists, so this call reuses one already
     * started in the same JVM.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start(18080);
    }

    @Test
    public void loginEndsAtCreditRefusalWithProfileWritten() throws Exception {
        assertEquals(app.getString(R.string.query_credit_error_not_enough), login("tech1", "secret1"));
        // Features are written comma-separated in profile order, with a comma after the last one
        // too.
        assertEquals("VIBRATION,BLUETOOTH,WIFI,MANU_HOUSING,CARRIER_UNLOCK,",
                new String(Files.readAllBytes(app.getFileStreamPath("functiontest_config.txt").toPath())));
        // The web-service address comes from the client row and the site from the account row in
        // StandInServer's tab-separated files.
        assertEquals("http://webservice.example/", AppPreferences.get(app, PREF.WEB_SERVICE_URL, ""));
        assertEquals("Main Street", AppPreferences.get(app, PREF.SITE, ""));
    }

    @Test
    public void qaPrefixQueriesTheQaClient() throws Exception {
        assertEquals(app.getString(R.string.query_credit_error_not_enough), login("MI_TESTER01", "qa-pass"));
        assertEquals("MI-QA", AppPreferences.get(app, PREF.PRODUCT, ""));
    }

    @Test
    public void serverRefusalsEndInLoginFailDialog() throws Exception {
        assertEquals(app.getString(R.string.login_fail_user_error), login("tech1", "wrong"));
        assertEquals(app.getString(R.string.login_fail_site_error), login("nosite", "secret2"));
        // The product message is formatted with the app's own name.
        assertEquals(app.getString(R.string.login_fail_product_not_exist, app.getString(R.string.app_name)),
                login("otherproduct", "secret3"));
        // None of the refused logins leaves a username saved.
        assertEquals("", AppPreferences.get(app, PREF.USERNAME, ""));
    }

    @Test
    public void emptyFieldOrNoNetworkSendsNothing() throws Exception {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.edt_username)).getError());
        ((EditText) activity.findViewById(R.id.edt_username)).setText("tech1");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_field_required), ((EditText) activity.findViewById(R.id.edt_password)).getError());
        // A ProgressDialog is also an AlertDialog, so null here means the empty-field checks
        // stopped before any progress dialog opened.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.check_network), login("tech1", "secret1"));
    }

    @Test
    public void savedCredentialsGoStraightToCreditQuery() throws Exception {
        AppPreferences.set(app, PREF.USERNAME, "tech1");
        AppPreferences.set(app, PREF.PASSWORD, "secret1");
        AppPreferences.set(app, PREF.ADMIN_URL, "http://admin.example/");
        AppPreferences.set(app, PREF.COMPANY, "ACME");
        AppPreferences.set(app, PREF.PRODUCT, "MI-PRD");
        // No click follows setup. With user, password, admin address, company and product stored,
        // the activity fills the name field and reaches the credit refusal by itself.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("tech1", ((EditText) activity.findViewById(R.id.edt_username)).getText().toString());
        assertEquals(app.getString(R.string.query_credit_error_not_enough), dialogMessage());
    }

    /** Types name and password, taps Login and returns the message of the dialog it ends in. */
    private String login(String name, String password) throws InterruptedException {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.edt_username)).setText(name);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return dialogMessage();
    }

    /** Waits for the app's message dialog, closes it and returns its message. */
    private static String dialogMessage() throws InterruptedException {
        // Polls up to 100 times, 100 ms apart (about ten seconds), idling the main looper each
        // pass so work posted from other threads runs. Progress dialogs and dismissed dialogs are
        // skipped. That is why the found dialog is dismissed: a later call in the same test would
        // otherwise read it again.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                dialog.dismiss();
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }
}
