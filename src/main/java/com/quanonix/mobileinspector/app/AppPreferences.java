/*
 * Stores and reads typed values (boolean, long, int, String) in one app-private SharedPreferences
 * file, with the name of a PREF constant as the key. Each setter opens the file, writes one key
 * through an editor and commits. Each getter opens the same file and returns the stored value or
 * the caller's default. The only shared state is the file name in PREFS_NAME. SharedPreferences
 * throws ClassCastException when a key is read with a different type than it was written with.
 */
package com.quanonix.mobileinspector.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values share one SharedPreferences file named by PREFS_NAME, opened in private mode.
 * Each key is the name of a PREF constant.
 */
public abstract class AppPreferences {

    private static final String FONT_STYLE = "FONT_STYLE";
    private static final String TAG = AppPreferences.class.getSimpleName();
    /**
     * This is not final, so reassigning it sends that call and later ones to a different file, and
     * values written under the old name stay behind in the old file.
     */
    public static String PREFS_NAME = "appPref";


    public  static final int trialCountMax = 4;

    public static void set(final Context context, final PREF name, final boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name.toString(), value);
        // commit() writes to storage on the calling thread before it returns, and its success flag
        // is ignored here.
        editor.commit();
    }

    public static void set(final Context context, final PREF name, final long value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name.toString(), value);
        editor.commit();
    }

    public static void set(final Context context, final PREF name, final int value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name.toString(), value);
        editor.commit();
    }


    public static void set(final Context context, final PREF name, final String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name.toString(), value);
        editor.commit();
    }

    /**
     * Returns defaultValue when the key is absent, and also when the stored String is null.
     */
    public static String get(final Context context, final PREF name, final String defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(name.toString(), defaultValue);
    }

    public static long get(final Context context, final PREF name, final long defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(name.toString(), defaultValue);
    }

    public static boolean get(final Context context, final PREF name, final boolean defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(name.toString(), defaultValue);
    }


    public static int get(Context context,  final PREF name, final int defaultValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getInt(name.toString(), defaultValue);
    }

    /**
     * Keys come from toString(), which is the constant name, so renaming a constant strands any
     * value already stored under the old name.
     */
    public enum PREF {
        USERNAME,
        PASSWORD,
        OPERATOR,
        COMPANY,
        SITE,
        SOLUTION,
        PRODUCT,
        ADMIN_URL,
        WEB_SERVICE_URL,
        ESN_NUMBER,
        OCR_DEVICE_ID

    }
}
