/*
 * Tests the SIM card, IMEI and device info checks against a shadow TelephonyManager whose device
 * id and SIM state the tests set. setUp keeps the shadow in tm so that each test can change the
 * SIM state before opening a check. IMEI and device info take the tester's answer, while the SIM
 * card check decides from the state alone.
 */
package com.quanonix.functiontest.device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.DeviceInfoTest;
import com.quanonix.functiontest.testcase.hwtest.IMEITest;
import com.quanonix.functiontest.testcase.hwtest.SIMCardTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import android.os.Build;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TelephonyChecksTest {
    private static final String IMEI = "356938035643809";
    private ShadowTelephonyManager tm;

    @Before
    public void setUp() {
        tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        // This runs before each test, so every check sees this IMEI as the device id.
        tm.setDeviceId(IMEI);
    }

    @Test
    public void simCardPassesOnlyWhenReady() {
        // READY passes, while PIN_REQUIRED, a card present but locked, fails.
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(BaseTestCase.RESULT_OK, (int) CheckRun.open(SIMCardTest.class).start().result(TEST_CASE.SIM_CARD));
        tm.setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(SIMCardTest.class).start().result(TEST_CASE.SIM_CARD));
    }

    @Test
    public void imeiShowsTheDeviceIdForTheTester() {
        CheckRun run = CheckRun.open(IMEITest.class).start();
        assertEquals(IMEI, ((TextView) run.view(R.id.tv_imei)).getText().toString());
        // The confirm layout is shown, so the result is the tester's answer after reading the
        // IMEI.
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.answer(true).result(TEST_CASE.IMEI));
        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(IMEITest.class).start().answer(false).result(TEST_CASE.IMEI));
    }

    @Test
    public void deviceInfoListsModelStorageAndImei() {
        CheckRun run = CheckRun.open(DeviceInfoTest.class).start();
        ListView list = (ListView) run.view(R.id.list_device_info);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Build.MODEL, value(list, 0));
        assertEquals(IMEI, value(list, 2));
        // Row 1 is not asserted. A No answer fails even though the rows hold correct readings.
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.answer(false).result(TEST_CASE.DEVICE_INFO));
    }

    static String value(ListView list, int row) {
        // Builds the row afresh with no recycled view, like row() in BatteryChecksTest.
        View v = list.getAdapter().getView(row, null, list);
        return ((TextView) v.findViewById(R.id.txt_value)).getText().toString();
    }
}
