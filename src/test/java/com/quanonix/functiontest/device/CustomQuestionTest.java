/*
 * Runs the custom-question check inside TestActivity, fed a profile JSON through the intent, and
 * fills in the form it builds. start() launches the activity with one CustomTest, taps Start and
 * idles the looper. all() then gathers widgets of one type across the whole window in layout
 * order, so tests reach them by index. The first test answers each question type and reads the
 * answers back from the result intent. The second feeds item lists in other shapes and checks that
 * the form still builds.
 */
package com.quanonix.functiontest.device;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.customtest.CustomTest;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomQuestionTest {
    /** The profile entry for CUSTOM_QUESTION: its "extra" holds the questions under "extra". */
    private static final String PROFILE = "{\"profile\":[{\"profile_key\":\"CUSTOM_QUESTION\",\"extra\":"
            + "{\"showInstruction\":true,\"showTestFailedScreen\":false,\"extra\":{\"questions\":["
            + "{\"type\":\"textBox\",\"label\":\"Notes\"},"
            + "{\"type\":\"checkBox\",\"label\":\"Marks\",\"items\":[\"Scratch\",\"Dent\",\"Crack\"]},"
            + "{\"type\":\"radioButton\",\"label\":\"Grade\",\"items\":\"A,B,C\"},"
            + "{\"type\":\"dropDown\",\"label\":\"Colour\",\"items\":[\"Black\",\"White\"]}]}}}]}";

    private static void collect(View v, Class<?> type, ArrayList<View> out) {
        // Pre-order walk that includes v itself, so matches come out in layout order. For example,
        // the three check boxes follow the items Scratch, Dent, Crack.
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static <T extends View> ArrayList<View> all(TestActivity a, Class<T> type) {
        ArrayList<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), type, out);
        return out;
    }

    /** Opens the check with the given profile and taps Start. */
    private static TestActivity start(String profile) {
        ArrayList<BaseTestCase> cases = new ArrayList<>();
        cases.add(new CustomTest(RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class)
                .putParcelableArrayListExtra("test_case", cases)
                .putExtra("test_type", TestActivity.TEST_TYPE_PROFILE)
                .putExtra("extra_data", profile);
        // setup() drives create, start and resume. The main looper is idled after the Start click
        // so that views produced by posted work exist before they are looked up.
        TestActivity a = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        a.findViewById(R.id.btn_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void doneReportsTheAnswersWithThePass() throws Exception {
        TestActivity a = start(PROFILE);

        ((EditText) all(a, EditText.class).get(0)).setText("Fine");
        ArrayList<View> boxes = all(a, CheckBox.class);
        assertEquals(3, boxes.size());
        assertEquals("Crack", ((TextView) boxes.get(2)).getText().toString());
        ((CheckBox) boxes.get(0)).setChecked(true);
        ((CheckBox) boxes.get(2)).setChecked(true);
        ((CheckBox) boxes.get(2)).setChecked(false);
        all(a, RadioButton.class).get(1).performClick();
        ArrayList<View> buttons = all(a, Button.class);
        // The last Button in layout order is taken to be the one that finishes the check.
        buttons.get(buttons.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The result carries a results map whose single value is the verdict, and an extra_result
        // JSON array of one-key objects mapping label to answer. The loop reads each object's
        // first key.
        Intent data = shadowOf(a).getResultIntent();
        Map<Object, Integer> results = (Map<Object, Integer>) data.getSerializableExtra("results");
        assertEquals(BaseTestCase.RESULT_OK, (int) results.values().iterator().next());
        JSONArray answers = new JSONArray(data.getStringExtra("extra_result"));
        Map<String, String> got = new HashMap<>();
        for (int i = 0; i < answers.length(); i++) {
            JSONObject o = answers.getJSONObject(i);
            String k = o.keys().next();
            got.put(k, o.getString(k));
        }
        assertEquals("Fine", got.get("Notes"));
        assertEquals("Scratch", got.get("Marks"));
        assertEquals("B", got.get("Grade"));
    }

    @Test
    public void numberItemsKeepTheirLastOptionAndEmptyItemsDoNotCrash() {
        // The dropdown gets an empty item list and Grade gets the numbers 1, 2, 3 instead of
        // "A,B,C". Start must still succeed, and the three radios must be labelled through to "3".
        TestActivity a = start(PROFILE.replace("\"items\":[\"Black\",\"White\"]", "\"items\":[]")
                .replace("\"A,B,C\"", "[1,2,3]"));
        ArrayList<View> radios = all(a, RadioButton.class);
        assertEquals(3, radios.size());
        assertEquals("3", ((TextView) radios.get(2)).getText().toString());
    }
}
