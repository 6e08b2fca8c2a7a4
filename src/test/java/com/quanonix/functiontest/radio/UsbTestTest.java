/*
 * Tests the AC and computer USB checks by sending sticky ACTION_BATTERY_CHANGED broadcasts with a
 * plug type and a charging status. The AC check passes only on AC with a charging status, and it
 * warns with a toast on USB. The computer check passes only on a charging USB port and ignores AC
 * or a USB port that is not charging. Because the broadcasts are sticky, a new run sees the last
 * one at once, so a check can pass on start or time out at 30 s.
 */
package com.quanonix.functiontest.radio;

import android.content.Intent;
import android.os.BatteryManager;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.usbtest.ACUsbTest;
import com.quanonix.functiontest.testcase.usbtest.ComputerUsbTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.AC_USB_PLUG_TEST;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.COMPUTER_USB_PLUG_TEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbTestTest {
    /** The battery broadcast a phone sends when its power source changes. */
    private static void battery(int plugged, int status) {
        // Sent sticky, so a receiver registered later still gets the latest state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void acChargerPassesAcCheck() {
        // Unplugged and discharging at start, so the run waits for a change.
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        CheckRun run = CheckRun.open(ACUsbTest.class).start();
        battery(BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        assertNull(run.idle().result(AC_USB_PLUG_TEST));
        // USB power on the AC check shows the ac_usb_error toast instead of setting a result.
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.ac_usb_error)));
        battery(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(RESULT_OK, (int) run.idle().result(AC_USB_PLUG_TEST));

        // already on AC at start passes at once; a computer port until the timeout fails
        assertEquals(RESULT_OK, (int) CheckRun.open(ACUsbTest.class).start().result(AC_USB_PLUG_TEST));
        // The run above passed on start because the sticky AC broadcast was still current; after
        // this USB broadcast, the next AC check fails at 30,000 ms.
        battery(BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(RESULT_FAIL, (int) CheckRun.open(ACUsbTest.class).start().advance(30_000).result(AC_USB_PLUG_TEST));
    }

    @Test
    public void chargingComputerPortPassesComputerCheck() {
        battery(0, BatteryManager.BATTERY_STATUS_DISCHARGING);
        CheckRun run = CheckRun.open(ComputerUsbTest.class).start();
        // USB without a charging status does not pass, and neither does AC charging on the next
        // line.
        battery(BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        assertNull(run.idle().result(COMPUTER_USB_PLUG_TEST));
        battery(BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals(RESULT_OK, (int) run.idle().result(COMPUTER_USB_PLUG_TEST));

        // The sticky USB charging state from above passes a new run on start.
        assertEquals(RESULT_OK, (int) CheckRun.open(ComputerUsbTest.class).start().result(COMPUTER_USB_PLUG_TEST));
        battery(BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        // AC power leaves the computer check to time out.
        assertEquals(RESULT_FAIL,
                (int) CheckRun.open(ComputerUsbTest.class).start().advance(30_000).result(COMPUTER_USB_PLUG_TEST));
    }
}
