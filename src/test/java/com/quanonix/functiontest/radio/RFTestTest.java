/*
 * Runs the RF check with a shadow TelephonyManager set to a network type and phone type, pushes a
 * signal strength, and lets the tester's answer decide the result. The second test shows two cases
 * that block the start. An unknown network with no SIM shows a toast and builds no list. Airplane
 * mode sends the tester to its settings, and coming back from there fails the check.
 */
package com.quanonix.functiontest.radio;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.radiotest.RFTest;
import com.quanonix.functiontest.testcase.testcase.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.RF;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RFTestTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tel = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    @Test
    public void signalIsListedAndAnswerDecides() {
        shadowOf(tel).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tel).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        CheckRun run = CheckRun.open(RFTest.class).start();
        // The signal strength is set after start, so the check must pick up the update rather than
        // an initial value.
        shadowOf(tel).setSignalStrength(Shadow.newInstanceOf(SignalStrength.class));
        ListView values = (ListView) run.idle().view(R.id.lv_rf_values);
        // Three rows are listed for this GSM phone on LTE.
        assertEquals(3, values.getAdapter().getCount());
        assertEquals(RESULT_OK, (int) run.answer(true).result(RF));

        assertEquals(RESULT_FAIL, (int) CheckRun.open(RFTest.class).start().answer(false).result(RF));
    }

    @Test
    public void noRadioOrAirplaneModeBlocksTheStart() {
        shadowOf(tel).setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        shadowOf(tel).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        CheckRun run = CheckRun.open(RFTest.class).start();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.rf_test_sim_error)));
        // The values list is never shown when the start is blocked.
        assertNull(run.view(R.id.lv_rf_values));
        // In a multiple run, the same block records RESULT_FAIL right after start, with no answer
        // needed.
        assertEquals(RESULT_FAIL, (int) CheckRun.open(TestActivity.TEST_TYPE_MULTIPLE, RFTest.class).start().result(RF));

        // The SIM is still absent, but with airplane mode on the run asks for the airplane
        // settings instead.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        run = CheckRun.open(RFTest.class).start();
        Intent settings = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, settings.getAction());
        // Result code 0 equals RESULT_CANCELED, and coming back from the settings this way fails
        // the check.
        shadowOf(run.activity).receiveResult(settings, 0, null);
        assertEquals(RESULT_FAIL, (int) run.idle().result(RF));
    }
}
