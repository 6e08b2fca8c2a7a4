/*
 * Runs an ordered list of test cases one at a time inside one screen, with index pointing at the
 * current case. The list, the run type, the retest flag and an optional profile JSON come from the
 * launch intent, or from the saved state after recreation. Lifecycle, key and activity-result
 * events are forwarded to the current case. Results are collected per case enum as cases are left,
 * and returned through setResult when the run ends. The back button opens a skip/exit/back dialog,
 * and a process-wide crash handler schedules a broadcast naming the crashed case, then exits.
 */
package com.quanonix.functiontest.testcase.testcase;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends BaseTestActivity {
    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    
    /**
     * Action of the broadcast scheduled by the crash handler; it carries exception_case, test_type
     * and, when more than one case was launched, test_cases.
     */
    public static final String ACTION_EXCEPTION = "com.quanonix.functiontest.EXCEPTION";
    /**
     * PROFILE and MULTIPLE runs may skip start pages and ask before exiting; only PROFILE changes
     * the shape of the returned result intent.
     */
    public static final int TEST_TYPE_NONE = 0;
    public static final int TEST_TYPE_SINGLE = 1;
    public static final int TEST_TYPE_MULTIPLE = 2;
    public static final int TEST_TYPE_PROFILE = 3;

    /**
     * Ordered cases for this run; never null here, because the intent list is assigned only when
     * present and restored lists are copied in.
     */
    private ArrayList<BaseTestCase> mTestCases = new ArrayList<BaseTestCase>();
    /**
     * Filled when a case is left through gotoNextTestCase or saveResultAndExit, never while a case
     * is running.
     */
    private HashMap<TestCaseManager.TEST_CASE, Integer> mTestResults = new HashMap<TestCaseManager.TEST_CASE, Integer>();
    private HashMap<TestCaseManager.TEST_CASE, String> mResultDetails = new HashMap<TestCaseManager.TEST_CASE, String>();
    /**
     * Zero-based position of the current case in mTestCases; the start page shows it as index+1.
     */
    private int index = 0;
    /**
     * On retest, a skip keeps the last status, and a profile run returns only the current case's
     * result.
     */
    private boolean retest = false;
    private int testType = TEST_TYPE_NONE;
    /**
     * Parsed from the extra_data string; stays null when absent or unparsable, and then no
     * per-case profile options apply.
     */
    private JSONObject inputJSON;
    /**
     * Set through setCustomQuestionResult and returned as extra_result only by a non-retest
     * profile run.
     */
    private JSONArray extraResult;
    /**
     * Compared with BaseTestCase.RESULT_OK by skip during a retest.
     */
    private int mLastStatus = 0;
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show the back button
        
        // restore data from saved state
        if (null != savedInstanceState) {
        	Logger.d(TAG, "TestActivity recovered");
            index = savedInstanceState.getInt("index");
            testType = savedInstanceState.getInt("test_type");
            retest = savedInstanceState.getBoolean("retest");
            mLastStatus = savedInstanceState.getInt("lastStatus", 0);
            if (savedInstanceState.containsKey("extra_data")) {
            	try {
            		inputJSON = new JSONObject(savedInstanceState.getString("extra_data"));
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
            // Restored cases are copied into the existing list, so a missing key leaves an empty
            // list rather than null.
            ArrayList<BaseTestCase> testcases = savedInstanceState.getParcelableArrayList("test_case");
            mTestResults = (HashMap<TestCaseManager.TEST_CASE, Integer>) savedInstanceState.getSerializable("results");
            if (null != testcases) {
            	mTestCases.clear();
	            for (BaseTestCase testcase : testcases) {
	                mTestCases.add(testcase);
	            }
            }
        } else {
        	Logger.d(TAG, "TestActivity onCreate");
            Intent intent = getIntent();
            // The remaining extras are read only when a case list was passed; otherwise defaults
            // stay and the list stays empty.
            ArrayList<BaseTestCase> testcases = intent.getParcelableArrayListExtra("test_case");
            if (null != testcases) {
            	mTestCases = testcases;
            	testType = intent.getIntExtra("test_type", TEST_TYPE_NONE);
            	retest = intent.getBooleanExtra("retest", false);
            	try {
            		if (intent.hasExtra("extra_data")) {
	            		inputJSON = new JSONObject(intent.getStringExtra("extra_data"));
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	mLastStatus = intent.getIntExtra("lastStatus", 0);
            }
        }

        // finish() does not return, so createTestCase still runs; on an empty list getTestingCase
        // throws and createTestCase only logs it.
        if (null == mTestCases || mTestCases.size() <= 0) {
            this.finish();
        }
        createTestCase();

        // set global exception handler. It schedules a broadcast about the crashed test case and exits the process;
        // with no current case it hands the crash on to the handler it replaced.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured before being replaced, so the crash path can hand a
        // throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                handleUncaughtException(thread, ex, previousHandler);
            }
        });
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	Logger.d(TAG, "onSaveInstanceState");
        // Keys must match those read back in onCreate; the cases themselves are parcelled, so
        // their state survives recreation.
        outState.putParcelableArrayList("test_case", mTestCases);
        outState.putSerializable("results", mTestResults);
        outState.putInt("index", index);
        outState.putInt("test_type", testType);
        outState.putBoolean("retest", retest);
        outState.putInt("lastStatus", mLastStatus);
        if (inputJSON != null) {
        	outState.putString("extra_data", inputJSON.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        // Every forwarder catches IndexOutOfBoundsException because getTestingCase throws it once
        // index is past the list, for example after onDestroy cleared it.
        try {
        	BaseTestCase testingCase = getTestingCase();
        	testingCase.onResume();
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause");
        try {
        	BaseTestCase testingCase = getTestingCase();
        	if (testingCase != null) {
        		testingCase.onPause();
        	}
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	Logger.d(TAG, "onOptionsItemSelected");
    	// handle actionBar back button
    	onBackPressed();
    	return true;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // clean up
        try {
        	BaseTestCase testingCase = getTestingCase();
        	// A case still in INIT was never started, so it gets no onDestroy.
        	if (testingCase.getTestState() != BaseTestCase.TEST_STATE.INIT) {
        		testingCase.onDestroy();
        	}
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
        // Clearing the list makes any later getTestingCase call throw, and every caller catches
        // that.
        mTestCases.clear();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	try {
    		BaseTestCase testingCase = getTestingCase();
    		Logger.d(TAG, "onKeyUp, keycode= " + keyCode);
    		// The key-up event goes to the case's handleKeyDown; a true return consumes it,
    		// otherwise the default handling runs.
    		if (testingCase.handleKeyDown(keyCode, event)) {
    			return true;
    		}
    	} catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
    	return super.onKeyUp(keyCode, event);
    }

    // handle back button action
    @Override
    public void onBackPressed() {
    	Logger.d(TAG, "onBackPressed");
        // When no confirmation is needed, the press is dropped: super.onBackPressed is never
        // called, so back does nothing.
        if (isShowExitConfirm()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		// Skip needs a second yes/no confirmation; skip() only sets a result on the
            		// current case.
            		AlertDialog.Builder skipbuilder = new AlertDialog.Builder(mContext)
            			.setMessage(R.string.skip_confirm)
            			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            				@Override
            				public void onClick(DialogInterface dialog, int which) {
            					skip();
            				}  		
            			})
            			.setNegativeButton(R.string.no, null);
            			skipbuilder.show();
            	}
            })
            .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            	@Override 
            	public void onClick(DialogInterface dialog, int which) {
            		// Profile and multiple runs confirm first and then finish; the activity's
            		// onDestroy then reaches the case. A single run destroys the case at once.
            		if (isProfileTest() || isMultipleTest()) {// add the confirm dialog while in profile or multiple test
            			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
            				.setMessage(R.string.confirm_exit)
            				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            					@Override
            					public void onClick(DialogInterface dialog, int which) {
            						dialog.dismiss();
            						finish();
            					}
            				})
            				.setNegativeButton(R.string.no, null);
            				builder.show();
            		} else {
            			try {
            				BaseTestCase curCase = getTestingCase();
            				curCase.onDestroy();
            			} catch (IndexOutOfBoundsException e) {
            				e.printStackTrace();
            			}
            			finish();
            		}
            	}
            })
            .setNeutralButton(R.string.back, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		backToPrevious();
            	}
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.setMessage(mContext.getResources().getString(R.string.chose_action));
            alertDialog.show();
            // getButton is called after show(), since AlertDialog buttons exist only once the
            // dialog is created.
            Button btnSkip = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button btnExit = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button btnBack = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            btnExit.setTextColor(mContext.getResources().getColor(R.color.red));
            btnSkip.setEnabled(true);
            // Going back is allowed only to a previous case that is not an auto test case.
            if (hasPreviousTestCase()) {
            	try {
            		BaseTestCase previous = getPreviousTestCase();
            		btnBack.setEnabled(previous.isAutoTestCase() ? false : true);
            	} catch (IndexOutOfBoundsException e) {
            		e.printStackTrace();
            	}
            } else {
            	btnBack.setEnabled(false);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
	        BaseTestCase curCase = getTestingCase();
	        // The result of an activity started for a case is passed to that case to handle.
	        curCase.handleOnActivityResult(requestCode, resultCode, data);
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }
    
    // exception handler implements
    private void handleUncaughtException(Thread thread, Throwable e, Thread.UncaughtExceptionHandler previousHandler) {
        e.printStackTrace();
        
        Intent intent = this.getIntent();
        try {
        	BaseTestCase curCase = getTestingCase();
            // The list is re-read from the launch intent, not from mTestCases, and remove drops
            // the element equal to the current case.
            ArrayList<BaseTestCase> testCases = intent.getParcelableArrayListExtra("test_case");
            Intent broadcastIntent = new Intent(ACTION_EXCEPTION);
            if (testCases.size() > 1) { // more than 1 test cases left,  pass the test cases to here.
                testCases.remove(curCase);
                broadcastIntent.putParcelableArrayListExtra("test_cases", testCases);
            }
            broadcastIntent.putExtra("exception_case", curCase.getNameId());
            broadcastIntent.putExtra("test_type", testType);
            // Request code 16 with FLAG_UPDATE_CURRENT makes a repeated crash replace the extras
            // of any pending broadcast with the same code.
            PendingIntent restartIntent = PendingIntent.getBroadcast(this.getBaseContext(), 16, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // send the broadcast right away
            AlarmManager mgr = (AlarmManager) this.getBaseContext().getSystemService(Context.ALARM_SERVICE);
            // The trigger time is now, so the alarm fires as soon as the system handles it.
            mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), restartIntent);
            // The process exits only after the alarm is set, so the broadcast is delivered by the
            // system after this process is gone. If no current case exists, nothing is scheduled
            // and the catch below passes the crash to the previous handler, or exits the process.
            System.exit(2);
        } catch (IndexOutOfBoundsException ex) {
        	ex.printStackTrace();
        	if (previousHandler != null) {
        		previousHandler.uncaughtException(thread, e);
        	} else {
        		System.exit(2);
        	}
        }
    }

    private void createTestCase() {
        Logger.d(TAG,"createTestCase");
        try {
        	// The profile array is searched for the first entry whose profile_key equals the
        	// case's enum name and that has extra. If extra lacks showInstruction, getBoolean
        	// throws after extraJSON is already set, so init still gets the extras while
        	// showInstruction stays true.
        	final BaseTestCase testingCase = getTestingCase();
    		Boolean showInstruction = true;
    		JSONObject extraJSON = null;
    		if (inputJSON !=  null) {
    			try {
	    			JSONArray profileItems = inputJSON.getJSONArray("profile");
	    			for (int i = 0; i < profileItems.length(); i++) {
	    				JSONObject json = profileItems.getJSONObject(i);
	    				if (json.has("profile_key") && json.getString("profile_key").equals(testingCase.getEnum().name())
	    						&& json.has("extra")) {
	    					extraJSON = json.getJSONObject("extra");
	    					showInstruction = extraJSON.getBoolean("showInstruction");
	    					break;
	    				}
	    			}
    			} catch (JSONException e) {
                    e.printStackTrace();
                }
    		}
    		if (null != extraJSON) {
    			testingCase.init(this, isProfileTest(), isMultipleTest(), extraJSON);
    		} else {
    			testingCase.init(this, isProfileTest(), isMultipleTest());
    		}
        	// Skipping the start page starts the case at once; otherwise the start button does it.
        	if (skipStartPage(testingCase, showInstruction)) {
                testingCase.onStartClicked();
            } else {
            	// show start page, just the UI look
            	initTestCaseInstance(testingCase);
            }
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }

    private boolean isProfileTest() {
        return TEST_TYPE_PROFILE == testType;
    }

    private boolean isMultipleTest() {
        return TEST_TYPE_MULTIPLE == testType;
    }

    /**
     * Example: a profile run with a manual case and showInstruction false gives true; a single run
     * always gives false, whatever the JSON says.
     */
    private boolean skipStartPage(BaseTestCase testingCase, Boolean showInstruction) {
        return (isProfileTest() || isMultipleTest())
                && (testingCase.isAutoTestCase() || !showInstruction);
    }

    private void initTestCaseInstance(final BaseTestCase testingCase) {
    	Logger.d(TAG,"initTestCaseInstance");
        ImageView imgIco;
        TextView tvTitle;
        TextView tvCounter;
        TextView tvPrompt;
        ImageButton btnStart;

        // Replaces the whole content view, so the case's later UI must set its own layout.
        setContentView(R.layout.layout_function_test_step1);
        imgIco    = (ImageView) findViewById(R.id.img_ico);
        tvTitle   = (TextView) findViewById(R.id.tv_title);
        tvCounter = (TextView) findViewById(R.id.tv_counter);
        tvPrompt  = (TextView) findViewById(R.id.tv_prompt);
        
        imgIco.setImageResource(testingCase.getIcon());
        tvTitle.setText(testingCase.getNameId());
        // Example: index 1 in a list of 4 shows "2/4".
        tvCounter.setText((index+1) + "/" + mTestCases.size());
        tvPrompt.setText(testingCase.getDescription());
        btnStart = (ImageButton) findViewById(R.id.btn_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testingCase.onStartClicked();
            }
        });
    }

    // decides whether to show the fail dialog, go to the next test case or save and exit
    // skip - true when the test was skipped
    public void finishTest(boolean skip) {
        // A skipped case never gets the fail dialog; otherwise the dialog comes first, and the
        // next case or the exit waits for the user's choice.
        if (isShowTestFailDialog() && !skip) {
        	showTestFailDialog();
        } else if (hasNextTestCase()) {
        	gotoNextTestCase();
        } else {
        	saveResultAndExit();
        }
    }
    
    private void showTestFailDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.test_fail);
    	// Not cancelable, so the user must choose retry or exit.
    	builder.setCancelable(false);
    	builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				retry();
			}
    	});
    	builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveResultAndExit();
			}
    	});
    	builder.show();
    }
    
    private void retry() {
    	try {
    		BaseTestCase curCase = getTestingCase();
    		// Retry destroys the current case and initialises the same index again; if no case
    		// exists, the activity finishes.
    		curCase.onDestroy();
        	createTestCase();
    	} catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    		finish();
    	}
    }
    
    // stores the current result, finishes the current test and starts the next one
    public void gotoNextTestCase() {
    	Logger.d(TAG,"gotoNextTestCase");
        try {
        	BaseTestCase curCase = getTestingCase();
        	// A result is recorded for every case left this way, whatever its value, unlike
        	// saveResultAndExit, which drops canceled results.
        	mTestResults.put(curCase.getEnum(), curCase.getTestResult());
        	if (curCase.getTestResultDetail() != null) {
        		mResultDetails.put(curCase.getEnum(), curCase.getTestResultDetail());
        	}
            curCase.onDestroy();
            // No bounds check here; if index passes the end, createTestCase catches the
            // IndexOutOfBoundsException and nothing is shown.
            index++;
            createTestCase();
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }
    
    public void setCustomQuestionResult(JSONArray json) {
    	extraResult = json;
    }

    private void saveResultAndExit() {
        HashMap<String, Object> retestHash = new HashMap<String,Object>(); 
    	try {
    		BaseTestCase curCase = getTestingCase();
	        // A canceled last case is not recorded, so the returned map holds only the earlier
	        // cases.
	        if (curCase.getTestResult() != BaseTestCase.RESULT_CANCELED) {
	        	// On retest the result also goes into retestHash; RESULT_DETAIL carries the whole
	        	// details map, not just this case's detail.
	        	if (retest) {
	        		retestHash.put(BaseTestCase.HASH_KEY_TEST_CASE, curCase.getEnum());
	        		retestHash.put(BaseTestCase.HASH_KEY_RESULT, curCase.getTestResult());
	        	}
	        	mTestResults.put(curCase.getEnum(), curCase.getTestResult());
	        	if (curCase.getTestResultDetail() != null) {
	        		mResultDetails.put(curCase.getEnum(), curCase.getTestResultDetail());
	        		if (retest) {
	        			retestHash.put(BaseTestCase.HASH_KEY_RESULT_DETAIL, mResultDetails);
	        		}
	        	}
	        }
	        // config the intent result
	        Intent intent = new Intent();
	        // A profile retest returns only retestHash; a normal profile run returns the full maps
	        // plus extra_result and detail_result when present; both echo extra_data back.
	        if (isProfileTest()) {
	        	if (retest) {
	        		intent.putExtra("profile", false);
	        		intent.putExtra("results", retestHash);
	        	} else {
	        		intent.putExtra("results", mTestResults);
	        		if (extraResult != null) {
	        			intent.putExtra("extra_result", extraResult.toString());
	        		}
	        		if (!mResultDetails.isEmpty()) {
	            		intent.putExtra("detail_result", mResultDetails);
	            	}
	        		intent.putExtra("profile", true);
	        	}
	        	if (inputJSON != null) {
	        		intent.putExtra("extra_data", inputJSON.toString());
	        	}
	        	setResult(RESULT_OK, intent);
	        } else {
	        	// Non-profile runs return only the results map, with profile false and no details.
	        	intent.putExtra("profile", false);
	        	intent.putExtra("results", mTestResults);
	        	setResult(RESULT_OK, intent);
	        }
	        finish();
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	}
    }

    private void backToPrevious() {
        if (hasPreviousTestCase()) {
            try {
            	BaseTestCase curCase = getTestingCase();
            	// The current case is destroyed before index is decremented, so the previous case
            	// is initialised afresh by createTestCase.
            	curCase.onDestroy();
            	// go back to previous.
                index--;
                createTestCase();
            } catch (IndexOutOfBoundsException e) {
            	e.printStackTrace();
            }
        }
    }

    // on retest, skip keeps the last state as pass or fail; otherwise skip counts as fail
    private void skip() {
    	Logger.d(TAG,"skip");
    	try {
    		BaseTestCase curCase = getTestingCase();
    		if (retest) {
                // On retest, skipping passes only when mLastStatus is RESULT_OK; any other value,
                // including the default 0, makes it a fail.
                boolean pass = mLastStatus == BaseTestCase.RESULT_OK;
                curCase.setTestResult(pass, true);
            } else {
            	// Outside a retest a skip is always a fail.
            	curCase.setTestResult(false, true);
            }
    	} catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
    }

    private boolean isShowExitConfirm() {
        boolean bRet = false;
        try {
        	BaseTestCase curCase = getTestingCase();
	        if (curCase != null) {
	            // Equivalent to a canceled result or another case remaining. With a result set on the
	            // last case this is false, and back does nothing.
	            if (curCase.getTestResult() == BaseTestCase.RESULT_CANCELED ||
	                    (curCase.getTestResult() != BaseTestCase.RESULT_CANCELED && hasNextTestCase())) {
	                bRet = true;
	            }
	        }
        } catch (IndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
        return bRet;
    }

    private boolean hasNextTestCase() {
        // Example: for three cases, true at index 0 and 1, false at 2; an empty list gives -1, so
        // false.
        return (index < mTestCases.size() - 1);
    }

    private boolean hasPreviousTestCase() {
        return (index > 0);
    }
    
    private boolean isShowTestFailDialog() {
    	boolean bShowDialog = false;
    	boolean retrySetting = false;
    	// Stays true when no entry matches, so only a matching entry without extra suppresses the
    	// dialog outright.
    	boolean bExtraExist = true;
    	try {
    		BaseTestCase curCase = getTestingCase();
    		if (inputJSON != null) {
    			try {
		    		JSONArray profileItems = inputJSON.getJSONArray("profile");
		    		for (int i = 0; i < profileItems.length(); i++) {
		    			JSONObject json = profileItems.getJSONObject(i);
		    			if (json.has("profile_key") && json.getString("profile_key").equals(curCase.getEnum().name())) {
		    				if (json.has("extra")) {
		    					// A missing showTestFailedScreen key throws JSONException and
		    					// leaves retrySetting false, so the dialog is not shown.
		    					retrySetting = json.getJSONObject("extra").getBoolean("showTestFailedScreen");
		    				} else {
		    					bExtraExist = false;
		    				}
		    				break;
		    			}
		    		}
    			} catch (JSONException e) {
                    e.printStackTrace();
                }
    		}
    		if (bExtraExist) {
    			// The dialog needs both the profile setting and a RESULT_FAIL result; without
    			// inputJSON retrySetting stays false.
    			if (retrySetting && curCase.getTestResult() == BaseTestCase.RESULT_FAIL) {
    				bShowDialog = true;
    			}
    		}
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    	} catch (IndexOutOfBoundsException e) {
    		e.printStackTrace();
    	}
        return bShowDialog;
    }
    
    private BaseTestCase getTestCase(int i) {
    	// Indices at or past the end throw here explicitly; a negative index throws from
    	// ArrayList.get, so callers catch one exception type.
    	if (mTestCases.size() <= i) {
    		throw new IndexOutOfBoundsException();
    	}
    	return mTestCases.get(i);
    }
    
    private BaseTestCase getPreviousTestCase() {
    	// Returns null at index 0 instead of throwing.
    	return hasPreviousTestCase() ? getTestCase(index-1) : null;
    }
    
    private BaseTestCase getTestingCase() {
    	return getTestCase(index);
    }
}
