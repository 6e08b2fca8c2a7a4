/*
 * Checks that each listed confirm-only check records RESULT_OK on Yes and RESULT_FAIL on No under
 * its own TEST_CASE key. The table keeps class and key side by side so one loop covers all ten.
 */
package com.quanonix.functiontest.device;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.hwtest.DecorationTest;
import com.quanonix.functiontest.testcase.hwtest.FreeOfChipsTest;
import com.quanonix.functiontest.testcase.hwtest.GenuineDeviceTest;
import com.quanonix.functiontest.testcase.hwtest.LCDCrackTest;
import com.quanonix.functiontest.testcase.hwtest.LDIStickerTest;
import com.quanonix.functiontest.testcase.hwtest.MHLTest;
import com.quanonix.functiontest.testcase.hwtest.ManufacturerHousingTest;
import com.quanonix.functiontest.testcase.hwtest.RemoveAccessoryTest;
import com.quanonix.functiontest.testcase.hwtest.SIMTrayTest;
import com.quanonix.functiontest.testcase.swtest.CarrierUnlockTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The checks whose whole result is the tester's Yes/No on the confirm layout. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmChecksTest {
    /**
     * Each row pairs a check class with the key its result is stored under; covering another
     * confirm-only check means adding one pair here.
     */
    private static final Object[][] CHECKS = {
            {SIMTrayTest.class, TEST_CASE.SIM_TRAY}, {MHLTest.class, TEST_CASE.MHL},
            {LDIStickerTest.class, TEST_CASE.LDI_STICKER}, {DecorationTest.class, TEST_CASE.DECORATION},
            {LCDCrackTest.class, TEST_CASE.LCD_CRACK}, {RemoveAccessoryTest.class, TEST_CASE.REMOVE_ACCESSORY},
            {ManufacturerHousingTest.class, TEST_CASE.MANU_HOUSING}, {FreeOfChipsTest.class, TEST_CASE.FREE_OF_CHIPS},
            {GenuineDeviceTest.class, TEST_CASE.GENUINE_DEVICE}, {CarrierUnlockTest.class, TEST_CASE.CARRIER_UNLOCK},
    };

    @Test
    @SuppressWarnings("unchecked")
    public void yesPassesAndNoFails() {
        for (Object[] check : CHECKS) {
            // Object[][] loses the element types, hence the unchecked casts.
            Class<? extends BaseTestCase> cls = (Class<? extends BaseTestCase>) check[0];
            TEST_CASE tc = (TEST_CASE) check[1];
            // Each answer gets a freshly opened run, and the case name is the assertion message,
            // so a failure names the check.
            assertEquals(tc.name(), BaseTestCase.RESULT_OK, (int) CheckRun.open(cls).start().answer(true).result(tc));
            assertEquals(tc.name(), BaseTestCase.RESULT_FAIL, (int) CheckRun.open(cls).start().answer(false).result(tc));
        }
    }
}
