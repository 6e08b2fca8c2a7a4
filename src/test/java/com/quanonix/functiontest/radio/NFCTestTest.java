/*
 * Tests the NFC check against Robolectric's NfcAdapter shadow, with adapter() preparing the
 * hardware, the feature flag and the enabled state before each run. With NFC on, the check enables
 * foreground dispatch for its activity and passes when a tag arrives through its pending intent;
 * without a tag it fails at 60 s. With NFC off, it prompts for the NFC settings, and cancelling
 * the prompt fails it.
 */
package com.quanonix.functiontest.radio;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.hwtest.NFCTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.NFC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NFCTestTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private NfcAdapter adapter(boolean on) {
        // The hardware and the FEATURE_NFC flag are set before getDefaultAdapter so that the
        // lookup finds an adapter; the enabled flag then decides which branch the check takes.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    @Test
    public void tagPassesAndNoTagTimesOut() throws PendingIntent.CanceledException {
        NfcAdapter adapter = adapter(true);
        CheckRun run = CheckRun.open(NFCTest.class).start();
        // Foreground dispatch is enabled for the check's own activity.
        assertEquals(run.activity, shadowOf(adapter).getEnabledActivity());
        // the foreground dispatch hands a tag to the check's pending intent
        PendingIntent dispatch = PendingIntent.getBroadcast(app, 0, new Intent("act.broadcast.nfc"),
                PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent adds EXTRA_TAG with a mock tag. With FLAG_NO_CREATE, getBroadcast
        // above returns only a pending intent the check already created with the same request code
        // and intent, so the call fails if no such intent exists.
        dispatch.send(app, 0, new Intent().putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertEquals(RESULT_OK, (int) run.idle().result(NFC));

        run = CheckRun.open(NFCTest.class).start();
        // 59,000 ms leave no result, and one more second reaches 60,000 ms, at which point the
        // check fails.
        assertNull(run.advance(59_000).result(NFC));
        assertEquals(RESULT_FAIL, (int) run.advance(1_000).result(NFC));
    }

    @Test
    public void nfcOffAsksForSettingsAndCancelFails() {
        adapter(false);
        CheckRun run = CheckRun.open(NFCTest.class).start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(run.idle().activity).getNextStartedActivity().getAction());
        // After the settings visit, the latest dialog's negative button cancels the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(RESULT_FAIL, (int) run.idle().result(NFC));
    }
}
