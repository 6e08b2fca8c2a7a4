/*
 * Runs the three battery checks under Robolectric against a sticky ACTION_BATTERY_CHANGED
 * broadcast whose status, health, temperature and technology each test chooses. Each test posts
 * the broadcast before opening a check through CheckRun. A check that is already open sees a new
 * broadcast after idle(). row() reads one value cell of the check's list. BatteryTest and
 * BatteryTest2 take their result from the tester's Yes/No. BatteryChargeTest decides from the
 * status alone, or fails after waiting 15 s.
 */
package com.quanonix.functiontest.device;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.BatteryChargeTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest;
import com.quanonix.functiontest.testcase.hwtest.BatteryTest2;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BatteryChecksTest {
    /**
     * The Robolectric application both sends the battery broadcasts and resolves the string
     * resources the rows are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The sticky broadcast the battery service keeps: level, status, plugged, temperature, health. */
    private void battery(int status, int health, int tenthsOfDegree, String tech) {
        // Level 87 of scale 100 and 4200 mV never change. Only CHARGING reports the AC plug, so
        // FULL goes out unplugged. Because the broadcast is sticky, the latest intent replaces the
        // earlier one and is handed to receivers registered later, which is how a check opened
        // afterwards still reads it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, status == BatteryManager.BATTERY_STATUS_CHARGING
                        ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, tech));
    }

    private static TextView row(CheckRun run, int i) {
        ListView list = (ListView) run.view(R.id.view_list);
        // Asks the adapter to build row i afresh, with no recycled view, and reads its value text,
        // so rows that are not laid out on screen can still be checked.
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_value);
    }

    @Test
    public void batteryShowsTheReadingsAndTheTesterDecides() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 315, "Li-ion");
        CheckRun run = CheckRun.open(BatteryTest.class).start();
        // Rows by index are 0 health, 2 temperature, 4 level and 5 technology. 315 tenths prints
        // as 31.5 followed by the degree string, and level 87 of 100 prints as 87%.
        assertEquals(app.getString(R.string.battery_health_good), row(run, 0).getText().toString());
        assertEquals("31.5" + app.getString(R.string.celsius), row(run, 2).getText().toString());
        assertEquals("87%", row(run, 4).getText().toString());
        assertEquals("Li-ion", row(run, 5).getText().toString());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.answer(true).result(TEST_CASE.BATTERY));

        // No technology: the row is dropped.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 315, null);
        run = CheckRun.open(BatteryTest.class).start();
        assertEquals(5, ((ListView) run.view(R.id.view_list)).getAdapter().getCount());
        // the technology reported later brings the row back
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 315, "Li-ion");
        // This check is still open: idle() lets the new sticky broadcast reach it, and the rebuilt
        // list has the technology row back at index 5.
        assertEquals("Li-ion", row(run.idle(), 5).getText().toString());
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.BATTERY));
    }

    @Test
    public void battery2MarksBadHealthAndFortyDegreesRed() {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 399, "Li-ion");
        CheckRun run = CheckRun.open(BatteryTest2.class).start();
        // At 399 tenths (39.9 degrees) with good health, neither the health row nor the
        // temperature row is red. At 400 with OVERHEAT, both are.
        assertNotEquals(Color.RED, row(run, 0).getCurrentTextColor());
        assertNotEquals(Color.RED, row(run, 2).getCurrentTextColor());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.answer(true).result(TEST_CASE.BATTERY2));

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_OVERHEAT, 400, "Li-ion");
        run = CheckRun.open(BatteryTest2.class).start();
        assertEquals(Color.RED, row(run, 0).getCurrentTextColor());
        assertEquals(Color.RED, row(run, 2).getCurrentTextColor());
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.BATTERY2));
    }

    @Test
    public void chargePassesWhenChargingOrFullElseTimesOutAfter15s() {
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 300, "Li-ion");
        // CHARGING and FULL each pass straight after start, with no time advanced.
        assertEquals(BaseTestCase.RESULT_OK,
                (int) CheckRun.open(BatteryChargeTest.class).start().result(TEST_CASE.BATTERY_CHARGE));
        battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_HEALTH_GOOD, 300, "Li-ion");
        assertEquals(BaseTestCase.RESULT_OK,
                (int) CheckRun.open(BatteryChargeTest.class).start().result(TEST_CASE.BATTERY_CHARGE));

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_HEALTH_GOOD, 300, "Li-ion");
        // While discharging the check only waits: after 14,000 ms no result is recorded, and one
        // more second reaches the 15 s limit.
        CheckRun run = CheckRun.open(BatteryChargeTest.class).start().advance(14_000);
        assertNull(run.result(TEST_CASE.BATTERY_CHARGE));
        // The charger is plugged in too late: the timeout has already failed the check.
        run.advance(1_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.BATTERY_CHARGE));
    }
}
