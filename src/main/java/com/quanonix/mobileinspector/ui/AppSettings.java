/*
 * Stores app settings as strings in the private SharedPreferences file "appPref", keyed by the
 * SETTINGS constant name. Values that were never set fall back to a default held in a string
 * resource.
 */
package com.quanonix.mobileinspector.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanonix.mobileinspector.R;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.HashMap;

public class AppSettings {
    public static String PREFS_NAME = "appPref";
    public final static String NON_CHECKED = "non_checked";
    public final static String TRUE = "true";
    public final static String FALSE = "false";
    public final static String DISABLED = "disabled";
    public final static String ENABLED = "enabled";

    static final String TAG = AppSettings.class.getSimpleName();

    Context m_context = null;
    SharedPreferences m_Prefs = null;
    SharedPreferences.Editor m_editor = null;

    /**
     * Each constant pairs a title string resource with a string resource holding its default
     * value, such as "true" or a number of seconds.
     */
    public enum SETTINGS {

        WIRELESS(R.string.setting_wifi_bt, R.string.pref_pre_enable_wireless),

        COUNTDOWN(R.string.setting_count_down_sec, R.string.pref_count_down_time);

        private int title;
        private int defValue;

        private SETTINGS(int title_id, int def) {
            title = title_id;
            defValue = def;
        }

        int getTitleId() {
            return title;
        }

        /**
         * The default is resolved from resources at each call, so it needs a Context every time.
         */
        String getDefValue(Context context) {
            return context.getString(defValue);
        }
    }

    public AppSettings(Context context) {
        m_context = context;
        load();
    }

    boolean load() {
        m_Prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        m_editor = m_Prefs.edit();
        return true;
    }

    /**
     * Looks the value up by the enum name, for example "WIRELESS"; it returns null when the key
     * was never set.
     */
    public String get_pref(SETTINGS setting) {
        HashMap<String, String> map = (HashMap<String, String>) m_Prefs.getAll();
        return map.get(setting.toString());
    }

    public String get_pref(SETTINGS setting, String defVal) {
        String ret = get_pref(setting);
        return (ret != null ? ret : defVal);
    }

    /**
     * parseBoolean yields true only for "true", ignoring case, so any other stored text reads as
     * false.
     */
    public boolean get_bool_pref(SETTINGS setting) {

        String res = get_pref(setting, setting.getDefValue(m_context));

        return Boolean.parseBoolean(res);
    }

    /**
     * A missing value makes Integer.valueOf(null) throw NumberFormatException, and so does
     * non-numeric text. Both fall back to parsing the resource default, which therefore must
     * itself be an integer string.
     */
    public Integer get_pref_asInt(SETTINGS setting) {
        Integer ret = null;

        try {
            String res = get_pref(setting);
            ret = Integer.valueOf(res);
        } catch (Exception e) {
            ret = Integer.valueOf(setting.getDefValue(m_context));
        }

        return ret;
    }

    public void set_pref(SETTINGS key, Object value) {
        set_pref(key.toString(), value);
    }

    /**
     * Every value is stored as its toString() text, which is why the getters parse strings.
     * commit() writes synchronously before returning.
     */
    public void set_pref(String key, Object value) {
        Logger.d(TAG, "set:" + key.toString() + " -> " + value.toString());
        m_editor.putString(key, value.toString());
        m_editor.commit();
    }
}
