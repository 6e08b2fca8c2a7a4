/*
 * Checks that the power on/off check shows its counter on opening, and that Yes passes and
 * finishes it while No fails.
 */
package com.quanonix.functiontest.device;

import android.widget.TextView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.swtest.PowerOnOffTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PowerOnOffTestTest {
    @Test
    public void yesPassesAndNoFails() {
        CheckRun run = CheckRun.open(PowerOnOffTest.class);
        // Read before start(): the counter already shows 1/1 as soon as the check opens.
        assertEquals("1/1", ((TextView) run.view(R.id.tv_counter)).getText().toString());
        run.start().answer(true);
        assertTrue(run.finished());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.POWER_ON_OFF));

        assertEquals(BaseTestCase.RESULT_FAIL,
                (int) CheckRun.open(PowerOnOffTest.class).start().answer(false).result(TEST_CASE.POWER_ON_OFF));
    }
}
