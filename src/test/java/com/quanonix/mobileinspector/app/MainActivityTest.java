/*
 * Checks that MainActivity lists only those configured checks that the app offers, runs them in
 * TestActivity, and hands their results to TestSummaryActivity.
 */
package com.quanonix.mobileinspector.app;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;
import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.filesystem.FileAccess;
import com.quanonix.mobileinspector.ui.MainActivity;
import com.quanonix.mobileinspector.ui.TestSummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheProfileCasesRunsThemAndOpensTheSummary() throws Exception {
        Context context = Flow.loggedIn();
        // As LoginActivity writes the profile's checks; VIBRATION is not one the app offers.
        FileAccess.writeFile(context, FileAccess.CONFIGURE_FILE, "VIBRATION,MANU_HOUSING,CARRIER_UNLOCK,");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        ListView list = main.findViewById(R.id.lv_test);
        // populateItems lays out the adapter's rows so that getChildCount and getChildAt see them.
        // Two rows mean VIBRATION was dropped and the trailing comma added no row.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals(context.getString(R.string.manu_housing),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals(context.getString(R.string.carrier_unlock),
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());

        Flow.tap(main, R.id.btn_start);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.TEST_TYPE_PROFILE, started.getIntExtra("test_type", 0));
        // Yes answers the first manual check and No answers the second.
        TestActivity run = Flow.runChecks(started, true, false);
        // The result is handed back to MainActivity by hand, since the two activities were built
        // separately, and this is what starts the summary.
        shadowOf(main).receiveResult(started, shadowOf(run).getResultCode(), shadowOf(run).getResultIntent());

        Intent summary = shadowOf(main).getNextStartedActivity();
        assertEquals(TestSummaryActivity.class.getName(), summary.getComponent().getClassName());
        Map<?, ?> results = (Map<?, ?>) summary.getSerializableExtra("results");
        assertEquals(2, results.size());
        // In the results map, the Yes answer is stored as -1 and the No answer as 2.
        assertEquals(-1, results.get(TEST_CASE.MANU_HOUSING));
        assertEquals(2, results.get(TEST_CASE.CARRIER_UNLOCK));
    }
}
