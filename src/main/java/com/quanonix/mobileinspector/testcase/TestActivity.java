/*
 * Runs a list of BaseTestCase objects one after another. The cases are built by reflection from
 * class names in the launching intent, or rebuilt from saved state after recreation. For each case
 * it shows an intro screen with icon, name, counter and description, or starts the case directly
 * when it is an auto case in a profile or multiple-test run. Cases report back through
 * gotoNextTestCase, which files their result under their TEST_CASE enum, destroys them and
 * advances. After the last case, the results go back to the caller or to TestSummaryActivity.
 * Lifecycle, key, focus and activity-result events are forwarded to the current case.
 */
package com.quanonix.mobileinspector.testcase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.ui.TestSummaryActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class TestActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private ArrayList<BaseTestCase> mTestCases = new ArrayList<BaseTestCase>();
    /**
     * Result code per test case enum, filled in as cases finish. A case that runs again overwrites
     * its earlier entry.
     */
    private HashMap<TestCaseManager.TEST_CASE, Integer> mTestResults = new HashMap<TestCaseManager.TEST_CASE, Integer>();
    /**
     * Position of the current case in mTestCases. getTesingCase returns null once this is past the
     * end.
     */
    private int mIndex = 0;
    private ImageButton mBtnStart;

    private boolean bProfileTest = false;
    private boolean bRetest = false;
    private boolean bMultipleTest = false;
    /**
     * Status passed in by the caller. During a retest, a skip counts as success only when this
     * equals -1, the success code set by BaseTestCase.
     */
    private int mLastStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        mContext = this;
        setContentView(R.layout.activity_test);

        if (savedInstanceState != null) {
            Logger.d(TAG, "TestActivity recovered");
            mIndex = savedInstanceState.getInt("index");
            bProfileTest = savedInstanceState.getBoolean("profiletest");
            bRetest = savedInstanceState.getBoolean("retest");
            bMultipleTest = savedInstanceState.getBoolean("multiple_test");
            mLastStatus = savedInstanceState.getInt("lastStatus");
            // Each saved case is rebuilt by BaseTestCase.CREATOR from its JSON string.
            ArrayList list = savedInstanceState.getParcelableArrayList("test_case");
            mTestResults = (HashMap<TestCaseManager.TEST_CASE, Integer>)savedInstanceState.getSerializable("results");

            if (list != null) {
                mTestCases.clear();
                for (Object tc : list) {
                    mTestCases.add((BaseTestCase) tc);
                }
            }
        } else {
            Logger.d(TAG, "TestActivity onCreate");
            Intent intent = getIntent();
            ArrayList<String> list = intent.getStringArrayListExtra("test_case");
            bProfileTest = intent.getBooleanExtra("profiletest", false);
            bRetest = intent.getBooleanExtra("retest", false);
            bMultipleTest = intent.getBooleanExtra("multiple_test", false);
            mLastStatus = intent.getIntExtra("lastStatus", 0);
            if (list != null) {
                for (String className : list) {
                    try {
                        // A class name that cannot be loaded, or that has no constructor taking a
                        // Context, is skipped after printing the stack trace, so the list can end
                        // up shorter than the intent's.
                        Class cls = Class.forName(className);
                        if (cls != null) {
                            Constructor<BaseTestCase> con = cls.getDeclaredConstructor(Context.class);
                            BaseTestCase tc = con.newInstance(mContext);
                            mTestCases.add(tc);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // With no cases the activity finishes, but createTestCase still runs; it finds no current
        // case and does nothing.
        if (mTestCases.size() <= 0) finish();
        createTestCase();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cases, results, index, the profile, retest and multiple-test flags and the last status
        // are saved, so they survive recreation.
        outState.putParcelableArrayList("test_case", mTestCases);
        outState.putSerializable("results", mTestResults);
        outState.putInt("index", mIndex);
        outState.putBoolean("profiletest", bProfileTest);
        outState.putBoolean("retest", bRetest);
        outState.putBoolean("multiple_test", bMultipleTest);
        outState.putInt("lastStatus", mLastStatus);
        super.onSaveInstanceState(outState);
    }

    private boolean isProfileTest() {
        return bProfileTest;
    }

    private boolean isMultipleTest() {
        return bMultipleTest;
    }

    private void createTestCase() {
        final BaseTestCase testingCase = getTesingCase();
        if (testingCase != null) {
            // init runs on every entry to a case, including after going back or retesting.
            testingCase.init(this, isProfileTest(), isMultipleTest());
            // Auto cases start at once only in profile or multiple-test runs; otherwise the intro
            // screen waits for the start button.
            if ((bProfileTest || bMultipleTest) && testingCase.isAutoTestCase())
                testingCase.onStartClicked();
            else {
                setContentView(R.layout.layout_function_test_step1);

                ImageView icon = (ImageView) findViewById(R.id.img_ico);
                TextView name = (TextView) findViewById(R.id.tv_title);
                TextView index = (TextView) findViewById(R.id.tv_counter);

                icon.setImageResource(testingCase.getIcon());
                name.setText(testingCase.getNameId());
                // The counter is one-based, so index 0 of three cases shows "1/3".
                index.setText((mIndex + 1) + "/" + mTestCases.size());

                TextView tv = (TextView) findViewById(R.id.tv_prompt);
                tv.setText(testingCase.getDescription());

                mBtnStart = (ImageButton) findViewById(R.id.btn_start);
                mBtnStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        testingCase.onStartClicked();
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseTestCase testingCase = getTesingCase();
        if (testingCase != null) {
            testingCase.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseTestCase testingCase = getTesingCase();
        if (testingCase != null)
            testingCase.onPause();
    }

    private BaseTestCase getTesingCase() {
        if (mTestCases.size() > mIndex) {
            return mTestCases.get(mIndex);
        } else {
            return null;
        }
    }

    private BaseTestCase getPreviousTestingCase() {
        if (mIndex >= 1) {
            return mTestCases.get(mIndex - 1);
        } else {
            return null;
        }
    }

    public void gotoNextTestCase() {
        // For any case but the last, the result is filed, the case is destroyed and the next one
        // is created. The last case's result is filed inside saveResultAndExit instead.
        if (mIndex + 1 < mTestCases.size()) {
            BaseTestCase testingCase = getTesingCase();
            mTestResults.put(testingCase.getEnum(), testingCase.getTestResult());
            testingCase.onDestroy();
            mIndex += 1;
            createTestCase();
        } else {
            saveResultAndExit();
        }
    }

    /**
     * Clears the current case's stored result and shows its intro screen again without destroying
     * the case.
     */
    public void retest() {
        final BaseTestCase testingCase = getTesingCase();
        mTestResults.remove(testingCase.getEnum());
        createTestCase();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            final BaseTestCase testingCase = getTesingCase();
            if (testingCase != null) {
                testingCase.onWindowFocusChanged(hasFocus);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the action bar's up arrow, is handled like the back key.
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseTestCase testingCase = getTesingCase();
        if (testingCase != null)
            if (testingCase.getTestState() != BaseTestCase.TEST_STATE.INIT)
                testingCase.onDestroy();

        mTestCases.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final BaseTestCase testingCase = getTesingCase();
        if (testingCase != null && testingCase.handleKeyDown(keyCode, event))
            return true;
        return super.onKeyDown(keyCode, event);
    }

    private void saveResultAndExit() {
        Intent intent = new Intent();
        BaseTestCase testingCase = getTesingCase();
        try {
        	HashMap<String, Object> mResults = null;
            // The last case's result is filed only if that case set one; a zero result leaves the
            // map unchanged.
            if (testingCase.getTestResult() != 0) {
                if (bRetest) {
                	mResults = new HashMap<String, Object>();
                    mResults.put("TEST_CASE", testingCase.getEnum());
                    mResults.put("RESULT", testingCase.getTestResult());
                    mTestResults.put(testingCase.getEnum(), testingCase.getTestResult());
                } else {
                    mTestResults.put(testingCase.getEnum(), testingCase.getTestResult());
                }
            }
            // A profile retest returns only the retested case's enum and result to the caller. A
            // normal profile run opens TestSummaryActivity with all results. Any other run returns
            // all results to the caller.
            if (bProfileTest) {
                intent.setClass(mContext, TestSummaryActivity.class);

                if (bRetest) {
                    intent.putExtra("results", mResults);
                    setResult(RESULT_OK, intent);
                } else {
                    intent.putExtra("results", mTestResults);
                    mContext.startActivity(intent);
                }
                finish();
            } else {
                intent.putExtra("results", mTestResults);
                TestActivity.this.setResult(RESULT_OK, intent);
                TestActivity.this.finish();
            }
        } catch (NullPointerException e) {

        }
    }

    private void backToPrevious() {
        // The previous case's old result stays in mTestResults until that case finishes again and
        // overwrites it.
        if (mIndex >= 1) {
            getTesingCase().onDestroy();
            mIndex -= 1;
            createTestCase();
        }
    }

    private void skipAndGotoNext() {
        final BaseTestCase testingCase = getTesingCase();
        // setTestResult stops the case and calls gotoNextTestCase, so a skip advances like a
        // finished test. Outside a retest, a skipped case counts as failed.
        if (bRetest)
            testingCase.setTestResult(mLastStatus == -1);
        else
            testingCase.setTestResult(false);
    }

    private boolean isShowExitConfirm() {
        BaseTestCase testingCase = getTesingCase();
        // The dialog appears while the current case has no result or more cases follow. Otherwise
        // back does nothing, since super.onBackPressed is never called.
        return (testingCase.getTestResult() == 0
                || (mIndex + 1 < mTestCases.size()));
    }

    @Override
    public void onBackPressed() {
        if (isShowExitConfirm()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View contentView = inflater.inflate(R.layout.layout_exit_dialog, new LinearLayout(mContext));

            final Button btn_exit = (Button) contentView.findViewById(R.id.btn_exit);
            final Button btn_back = (Button) contentView.findViewById(R.id.btn_back);
            final Button btn_skip = (Button) contentView.findViewById(R.id.btn_skip);
            final Button btn_cancel = (Button) contentView.findViewById(R.id.btn_cancel);

            btn_skip.setEnabled(true);
            // Going back is allowed only when a previous case exists and that case is not an auto
            // case.
            btn_back.setEnabled(false);
            if (mIndex >= 1) {
                btn_back.setEnabled(!getPreviousTestingCase().isAutoTestCase());
            }

            builder.setView(contentView);
            final AlertDialog alertDialog = builder.create();
            View.OnClickListener ActionPerform = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == btn_exit.getId()) {
                        // Profile and multiple-test runs ask once more before leaving. The current
                        // case is then cleaned up by this activity's onDestroy.
                        if (bProfileTest || bMultipleTest) {
                            new AlertDialog.Builder(mContext)
                                    .setMessage(R.string.confirm_exit)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                            TestActivity.this.finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        } else {
                            alertDialog.dismiss();
                            getTesingCase().onDestroy();
                            TestActivity.this.finish();
                        }
                    } else if (v.getId() == btn_back.getId()) {
                        backToPrevious();
                        alertDialog.dismiss();
                    } else if (v.getId() == btn_skip.getId()) {
                        AlertDialog.Builder skipBuilder = new AlertDialog.Builder(mContext)
                                .setMessage(R.string.skip_confirm)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        skipAndGotoNext();
                                    }
                                })
                                .setNegativeButton(R.string.no, null);
                        // The choice dialog is closed first, then the skip confirmation is shown
                        // in its place.
                        alertDialog.dismiss();
                        skipBuilder.show();
                    } else if (v.getId() == btn_cancel.getId()) {
                        alertDialog.dismiss();
                    }
                }
            };

            btn_exit.setOnClickListener(ActionPerform);
            btn_back.setOnClickListener(ActionPerform);
            btn_skip.setOnClickListener(ActionPerform);
            btn_cancel.setOnClickListener(ActionPerform);

            alertDialog.setTitle(R.string.chose_action);

            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final BaseTestCase testingCase = getTesingCase();
        if (testingCase != null) {
            testingCase.handleOnActivityResult(requestCode, resultCode, data);
        }
    }
}
