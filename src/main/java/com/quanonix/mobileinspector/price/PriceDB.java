/*
 * Maps function-test cases to price factors and reads a per-device price from a bundled JSON
 * asset. getDownPrice builds a static list of case and factor pairs on its first call, then scans
 * that list in order. getPriceFromAsset gets its data through loadJSONFromAsset, which reads
 * tradein.json, lowercases the whole text and returns its "android" object, and then looks the
 * device up in it. The two paths share no state.
 */
package com.quanonix.mobileinspector.price;

import android.content.Context;

import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceDB {
    private static final String TAG = PriceDB.class.getSimpleName();

    /**
     * Pairs one test case with its factor; lookups scan the list in order, so the first entry for
     * a case wins.
     */
    private static class PriceMappingTable {
        TestCaseManager.TEST_CASE testCase;
        double downPrice;

        PriceMappingTable(TestCaseManager.TEST_CASE test_case, double downprice) {
            this.testCase = test_case;
            this.downPrice = downprice;
        }
    }

    /**
     * Null until the first getDownPrice call builds it.
     */
    private static ArrayList<PriceMappingTable> priceMappingTables;
    /**
     * Factors are fractions of 1.0: TOUCH_SCREEN maps to 0.4 and WIFI to 0.2, while ACTI_REMOVED
     * and CARRIER_UNLOCK map to 1.0, the same value an unlisted case gets.
     */
    private static void initMappingTable() {
        priceMappingTables = new ArrayList<>();
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.BATTERY_CHARGE, 0.9));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.MANU_HOUSING, 0.9));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.FREE_OF_CHIPS, 0.9));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.LCD_STATE, 0.8));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.LCD_FILL_TEST, 0.7));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.LCD_FILL_TEST3, 0.6));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.TOUCH_SCREEN, 0.4));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.PHYSICAL_KEYS_INTACT_TEST, 0.5));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.PHYSICAL_KEYS_TEST, 0.5));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.ACTI_REMOVED, 1.0));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.CARRIER_UNLOCK, 1.0));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.FRONT_CAMERA_PATTERN_CAPTURE_TEST, 0.8));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.BACK_CAMERA_PATTERN_CAPTURE_TEST, 0.8));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.FLASH_TEST, 0.8));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.MOTION_SENSOR_TEST, 0.4));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.WIFI, 0.2));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.RF, 0.2));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.BLUETOOTH, 0.2));
        priceMappingTables.add(new PriceMappingTable(
                TestCaseManager.TEST_CASE.GENUINE_DEVICE, 0.8));
    }

    /**
     * Compares enum values by identity and returns the first match, so BLUETOOTH yields 0.2. A
     * case with no entry, or null, falls through to the 1.0 default.
     */
    public static double getDownPrice(TestCaseManager.TEST_CASE test_case) {
        if (priceMappingTables == null) {
            initMappingTable();
        }

        for (PriceMappingTable table : priceMappingTables) {
            if (table.testCase == test_case) {
                return table.downPrice;
            }
        }

        return 1.0;
    }

    /**
     * Returns -1 when the asset can't be read, or when the key is missing or its value is not an
     * int, because the JSONException is caught here. Keys were lowercased while loading, so device
     * must already be lowercase: "pixel" can match but "Pixel" cannot.
     */
    public static int getPriceFromAsset(Context context, String device) {
        int intPrice = -1;

        try {
            JSONObject jsonObject = loadJSONFromAsset(context);
            if (jsonObject != null) {
                intPrice = jsonObject.getInt(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return intPrice;
    }

    /**
     * Returns null on an IO failure, so getPriceFromAsset keeps -1. A missing or non-object
     * "android" key throws JSONException to the caller instead.
     */
    private static JSONObject loadJSONFromAsset(Context context) throws JSONException {
        String json = null;
        try {
            InputStream is = context.getAssets().open("tradein.json");

            // The buffer is sized by available() and filled by one read call, so the parser sees
            // only the bytes that single read returned.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        Logger.d(TAG, "json= " + json);
        // Lowercasing with Locale.US changes every key and string value, which is why the lookup
        // uses "android" and device keys must be lowercase.
        JSONObject obj = new JSONObject(json.toLowerCase(Locale.US));
        return obj.getJSONObject("android");
    }
}
