/*
 * Reads the profile's enabled case names with ConfigParser, keeps the cases from testCaseManager
 * whose enum name is among them, and shows those in a list whose rows carry only an icon and a
 * name. Start passes the kept cases to TestActivity as one profile run. When that run comes back
 * with RESULT_OK and data, its "results" extra opens TestSummaryActivity. If parsing throws or
 * returns null, the name list stays empty, so no case is listed and Start sends an empty list.
 */
package com.quanonix.mobileinspector.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.filesystem.ConfigParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the test cases the profile turned on and runs them as one profile test; the results go on
 * to TestSummaryActivity.
 */
public class MainActivity extends BaseAppActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the profile run; onActivityResult reacts only to this code.
     */
    private static final int ACT_RESULT_TEST = 1;

    /**
     * Filled once in onCreate, in the same order as the list rows, so the rows and the run order
     * match.
     */
    private final ArrayList<BaseTestCase> mTestCases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts empty, so a parse failure or a null result enables nothing instead of stopping
        // the activity.
        List<String> config = new ArrayList<>();
        try {
            String[] names = new ConfigParser().parseConfig(this);
            if (names != null) {
                // The list is fixed in size; below it is only searched with contains.
                config = Arrays.asList(names);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Title rows have no enum and are left out; the rest keep the manager's order.
        final List<TestResultItem> items = new ArrayList<>();
        for (BaseTestCase testCase : testCaseManager.getTestCases()) {
            // The match is by exact constant name. For example, a config entry "LOUDSPEAKER"
            // enables the case whose getEnum() is TEST_CASE.LOUDSPEAKER. getEnum() is checked
            // first so that name() is never called on null.
            if (testCase.getEnum() != null && config.contains(testCase.getEnum().name())) {
                mTestCases.add(testCase);
                items.add(new TestResultItem(testCase, 0));
            }
        }
        Logger.d(TAG, "profile test cases: " + mTestCases.size());

        ListView lv = findViewById(R.id.lv_test);
        lv.setAdapter(new ArrayAdapter<TestResultItem>(this, R.layout.list_item_test_summary, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ListView passes back recycled rows; a row is inflated only when none is given.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_test_summary, parent, false);
                }
                BaseTestCase testCase = getItem(position).testCase;
                ((ImageView) convertView.findViewById(R.id.img_icon)).setImageResource(testCase.getIcon());
                ((TextView) convertView.findViewById(R.id.tv_name)).setText(testCase.getNameId());
                // The summary row layout is reused here, but no result exists yet, so its result
                // icon is hidden.
                convertView.findViewById(R.id.img_result).setVisibility(View.GONE);
                return convertView;
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TestActivity.class);
                // This extra requires BaseTestCase to be Parcelable; CheckRun builds its intent
                // with the same two keys.
                intent.putParcelableArrayListExtra("test_case", mTestCases);
                intent.putExtra("test_type", TestActivity.TEST_TYPE_PROFILE);
                startActivityForResult(intent, ACT_RESULT_TEST);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled run, or one that returns no data, opens no summary.
        if (requestCode == ACT_RESULT_TEST && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, TestSummaryActivity.class);
            // Only the "results" extra is carried over to the summary screen.
            intent.putExtra("results", data.getSerializableExtra("results"));
            startActivity(intent);
        }
    }
}
