/*
 * Drives SettingActivity's settings list under Robolectric. It reads the defaults from the rows,
 * changes the wireless checkbox and the countdown field, and closes the screen. It then checks the
 * values through a new AppSettings and a freshly built activity.
 */
package com.quanonix.mobileinspector.app;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.ui.AppSettings;
import com.quanonix.mobileinspector.ui.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Robolectric lays out no ListView children by itself, so populateItems must run before
     * getChildAt. Calling this again after a change reads the row's current view rather than one
     * taken earlier.
     */
    private static View row(ActivityController<SettingActivity> screen, int position) {
        ListView list = screen.get().findViewById(R.id.lv_settings);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    @Test
    public void settingsShowChangeAndAreKeptWhenTheScreenCloses() {
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup();
        CheckBox wireless = row(screen, 0).findViewById(R.id.chk_select);
        EditText countdown = row(screen, 1).findViewById(R.id.edt_state);
        // Defaults as the rows show them: wireless on and visible, countdown 3, and row 2 showing
        // 1.0.
        assertTrue(wireless.isShown() && wireless.isChecked());
        assertEquals("3", countdown.getText().toString());
        assertEquals("1.0", ((TextView) row(screen, 2).findViewById(R.id.tv_state)).getText().toString());

        wireless.performClick();
        countdown.setText("10");
        // The Done editor action follows the typing, as a keyboard would send it, before a
        // countdown of 10 is expected to be stored.
        countdown.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(((CheckBox) row(screen, 0).findViewById(R.id.chk_select)).isChecked());
        // Running the full close sequence before reading AppSettings makes the asserts below cover
        // values kept past destroy, not just what the open screen shows.
        screen.pause().stop().destroy();

        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        assertFalse(settings.get_bool_pref(AppSettings.SETTINGS.WIRELESS));
        assertEquals(10, (int) settings.get_pref_asInt(AppSettings.SETTINGS.COUNTDOWN));
        screen = Robolectric.buildActivity(SettingActivity.class).setup();
        assertFalse(((CheckBox) row(screen, 0).findViewById(R.id.chk_select)).isChecked());
        assertEquals("10", ((EditText) row(screen, 1).findViewById(R.id.edt_state)).getText().toString());
    }
}
