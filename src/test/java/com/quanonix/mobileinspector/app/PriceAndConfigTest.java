/*
 * Checks PriceDB's per-test price factors and its device price lookup from the app's assets, and
 * ConfigParser's reading of a function_test XML document into one map per function element, in
 * document order.
 */
package com.quanonix.mobileinspector.app;

import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.mobileinspector.filesystem.ConfigParser;
import com.quanonix.mobileinspector.price.PriceDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PriceAndConfigTest {
    @Test
    public void priceDbGivesDownFactorsAndDevicePrices() {
        assertEquals(0.6, PriceDB.getDownPrice(TEST_CASE.LCD_FILL_TEST3), 0);
        assertEquals(1.0, PriceDB.getDownPrice(TEST_CASE.SW), 0);
        assertEquals(290, PriceDB.getPriceFromAsset(RuntimeEnvironment.getApplication(), "pixel 7"));
        // With a capital P the lookup gives -1. Device names therefore match case-sensitively, and
        // a missing name yields -1 rather than an exception.
        assertEquals(-1, PriceDB.getPriceFromAsset(RuntimeEnvironment.getApplication(), "Pixel 7"));
    }

    @Test
    public void configParserReadsTheFunctionTags() throws Exception {
        String xml = "<function_test><function name=\"WIFI\" test=\"true\"/>"
                + "<function name=\"GPS\" test=\"false\"></function></function_test>";
        List<HashMap<String, Object>> functions = new ConfigParser().parse(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(2, functions.size());
        // The name attribute comes back as a TEST_CASE constant under "test_case" and the test
        // attribute as a Boolean. This holds whether the element is self-closing or has an end
        // tag.
        assertEquals(TEST_CASE.WIFI, functions.get(0).get("test_case"));
        assertEquals(true, functions.get(0).get("test"));
        assertEquals(TEST_CASE.GPS, functions.get(1).get("test_case"));
        assertEquals(false, functions.get(1).get("test"));
    }
}
