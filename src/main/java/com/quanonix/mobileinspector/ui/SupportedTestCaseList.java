/*
 * Declares which test cases the app supports. A fixed array becomes a HashSet when an instance is
 * created, and hasTestCase answers by membership in that set.
 */
package com.quanonix.mobileinspector.ui;

import com.quanonix.functiontest.testcase.testcase.ISupportedTestCaseList;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.util.HashSet;
import java.util.Set;

public class SupportedTestCaseList implements ISupportedTestCaseList {

    /**
     * Holds the same 19 cases as PriceDB's factor table, with RF and BLUETOOTH in swapped order.
     * Order has no effect here because only set membership is used.
     */
    private TestCaseManager.TEST_CASE supportedList[]={
            TestCaseManager.TEST_CASE.BATTERY_CHARGE,
            TestCaseManager.TEST_CASE.MANU_HOUSING,
            TestCaseManager.TEST_CASE.FREE_OF_CHIPS,
            TestCaseManager.TEST_CASE.LCD_STATE,
            TestCaseManager.TEST_CASE.LCD_FILL_TEST,
            TestCaseManager.TEST_CASE.LCD_FILL_TEST3,
            TestCaseManager.TEST_CASE.TOUCH_SCREEN,
            TestCaseManager.TEST_CASE.PHYSICAL_KEYS_INTACT_TEST,
            TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST,
            TestCaseManager.TEST_CASE.ACTI_REMOVED,
            TestCaseManager.TEST_CASE.CARRIER_UNLOCK,
            TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST,
            TestCaseManager.TEST_CASE.BACK_CAMERA_PATTERN_CAPTURE_TEST,
            TestCaseManager.TEST_CASE.FLASH_TEST,
            TestCaseManager.TEST_CASE.MOTION_SENSOR_TEST,
            TestCaseManager.TEST_CASE.WIFI,
            TestCaseManager.TEST_CASE.BLUETOOTH,
            TestCaseManager.TEST_CASE.RF,
            TestCaseManager.TEST_CASE.GENUINE_DEVICE ,
    };
    /**
     * Field initializers run in declaration order, so supportedList is already assigned when this
     * calls initSupportedTestCase.
     */
    private Set<TestCaseManager.TEST_CASE> supportedSet= initSupportedTestCase(supportedList);

    /**
     * Package-private, so instances are created inside this package, as BaseAppActivity does.
     */
    SupportedTestCaseList() {

    }

    @Override
    public Set<TestCaseManager.TEST_CASE> initSupportedTestCase(TestCaseManager.TEST_CASE []list) {
        Set<TestCaseManager.TEST_CASE>set=new HashSet<>();
        for (int idx=0;idx<list.length;idx++) {
            TestCaseManager.TEST_CASE tc=list[idx];
            set.add(tc);
        }
        return set;
    }

    @Override
    public boolean hasTestCase(TestCaseManager.TEST_CASE tc) {
        // Returns false for any case that is not in the array.
        return supportedSet.contains(tc);
    }

}
