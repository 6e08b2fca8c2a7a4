/*
 * Tests the Wi-Fi check through the shadow WifiManager and LocationManager; the test sets scan
 * results on the shadow and sends SCAN_RESULTS_AVAILABLE_ACTION by hand. A scan with one access
 * point passes and an empty scan fails at 10 s. When Wi-Fi was off, the check enables it and then
 * disables it again. When location is off, a dialog leads to the location settings and declining
 * fails the check, but an enabled network provider alone skips the dialog.
 */
package com.quanonix.functiontest.radio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.radiotest.WifiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiTestTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void accessPointInScanPassesAndEmptyScanFails() throws InterruptedException {
        // Wi-Fi is on before start, so the check goes straight to scanning.
        wifi.setWifiEnabled(true);
        CheckRun run = CheckRun.open(WifiTest.class).start();
        // A single empty ScanResult is enough to count as an access point.
        shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(RESULT_OK, (int) run.idle().result(WIFI));

        // Wi-Fi off: the check turns it on, scans, and after an empty scan times out and turns it off again
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        wifi.setWifiEnabled(false);
        run = CheckRun.open(WifiTest.class).start();
        // Waits in 10 ms sleeps, with no time limit, until the check has switched Wi-Fi on.
        while (!wifi.isWifiEnabled()) {
            Thread.sleep(10);
        }
        // The enabled-state broadcast is what moves the check from waiting for Wi-Fi to scanning.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The empty scan leaves no result.
        assertNull(run.idle().result(WIFI));
        assertEquals(RESULT_FAIL, (int) run.advance(10_000).result(WIFI));
        // Wi-Fi was off before the run, so the check turns it off again.
        assertFalse(wifi.isWifiEnabled());

        // Wi-Fi never reports enabled: the check fails after 10 s
        run = CheckRun.open(WifiTest.class).start();
        // Wi-Fi is still off from the run above, and no state broadcast follows.
        assertEquals(RESULT_FAIL, (int) run.advance(10_000).result(WIFI));
    }

    @Test
    public void locationOffAsksForSettingsAndNoFails() {
        wifi.setWifiEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CheckRun run = CheckRun.open(WifiTest.class).start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The settings screen is started for a result, and the check continues when that result
        // arrives.
        Intent settings = shadowOf(run.idle().activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // back from settings with location on, the scan runs
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result code is 0, yet with GPS now on the scan goes ahead.
        shadowOf(run.activity).receiveResult(settings, 0, null);
        shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(RESULT_OK, (int) run.idle().result(WIFI));

        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CheckRun declined = CheckRun.open(WifiTest.class).start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A no on the dialog fails the check.
        assertEquals(RESULT_FAIL, (int) declined.idle().result(WIFI));
        // Wi-Fi was already on, so the declined check leaves it on.
        assertTrue(wifi.isWifiEnabled());

        // network location alone is enough for scans: no prompt
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        run = CheckRun.open(WifiTest.class).start();
        // GPS is still off from above; the latest dialog is the one from the declined run and is
        // not showing, so no new prompt came up.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The single scan result set earlier is still enough to pass the check.
        assertEquals(RESULT_OK, (int) run.idle().result(WIFI));
    }
}
