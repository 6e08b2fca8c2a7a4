/*
 * Checks the phone-call test by typing a number and pressing call through dial(), then driving the
 * call state of the shadow TelephonyManager. A call that goes off hook and back to idle passes
 * once the activity resumes. An empty number is rejected at the field, and a call that never goes
 * off hook leaves the decision to the tester.
 */
package com.quanonix.functiontest.radio;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.telephony.PhoneCallTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.PHONECALL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTestTest {
    private final TelephonyManager tel = (TelephonyManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * Starts a run, fills the number field and clicks call, then returns the run for further
     * steps.
     */
    private CheckRun dial(String number) {
        CheckRun run = CheckRun.open(PhoneCallTest.class).start();
        ((EditText) run.view(R.id.id_editor)).setText(number);
        return run.click(R.id.id_call);
    }

    @Test
    public void placedCallPasses() {
        CheckRun run = dial("5551234567");
        Intent call = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234567", call.getDataString());
        // Going off hook and then idle, in this order, is what marks the call as placed.
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Resuming the activity, as after leaving the dialer, lets the check read the call state.
        run.controller.pause().resume();
        assertEquals(RESULT_OK, (int) run.idle().result(PHONECALL));
    }

    @Test
    public void emptyNumberIsRefusedAndNoCallAsksTheTester() {
        CheckRun run = dial("");
        assertNotNull(((EditText) run.view(R.id.id_editor)).getError());
        // No call intent is started for an empty number.
        assertNull(shadowOf(run.activity).getNextStartedActivity());

        run = dial("5551234567");
        // Only idle is reported, so the call never went off hook.
        shadowOf(tel).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run.controller.pause().resume();
        assertEquals(RESULT_FAIL, (int) run.idle().answer(false).result(PHONECALL));
    }
}
