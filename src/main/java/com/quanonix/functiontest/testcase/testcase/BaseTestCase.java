package com.quanonix.functiontest.testcase.testcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base class of testing unit
 */
public abstract class BaseTestCase implements Parcelable {
    public static final String HASH_KEY_TEST_CASE = "TEST_CASE";
    public static final String HASH_KEY_RESULT = "RESULT";
    public static final String HASH_KEY_RESULT_DETAIL = "RESULT_DETAIL";

    /**
     * Canceled and OK reuse the values of Activity.RESULT_CANCELED and Activity.RESULT_OK; fail
     * and not-support sit outside them.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_NOT_SUPPORT = 3;
    private final String TAG = getClass().getSimpleName();
    protected Context mContext;
    protected TestActivity mActivity;
    /**
     * Every constructor overwrites this, so CREATOR builds new instances with the context of the
     * most recently constructed test case.
     */
    private static Context mStaticContext; //only used for parcalable.

    private String detailResult = null;
    private HashMap<String, Object> mParameters = null;
    private String mPath = null; //working path
    private int mTestResult = RESULT_CANCELED;

    protected TEST_STATE mTestState = TEST_STATE.INIT;

    /** Base of the codes that carry notifyUpdateUI's messages: MSG_UPDATE_UI + the inner id. */
    private static final int MSG_UPDATE_UI = 1000;
    private static final int MSG_TIMEOUT = 1;
    private LinearLayout mLoConfirm = null;
    protected boolean bProfileTest = false;
    protected boolean bMultipleTest = false;
    protected JSONObject extraJSON = null;
    protected JSONArray extraResult = null;

    private UpdateUIHandler mHandler = null;

    /**
     * Static and holding only a weak reference, so queued or delayed messages do not keep a test
     * case alive; messages that arrive after it is collected are dropped.
     */
    private static final class UpdateUIHandler extends Handler {
        WeakReference<BaseTestCase> mFrag;

        UpdateUIHandler(BaseTestCase frag) {
            mFrag = new WeakReference<>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseTestCase tc = mFrag.get();
            switch (msg.what) {
                case MSG_TIMEOUT:
                    if (tc != null)
                        tc.onTestTimeout();
                    break;
                default:
                    if (tc != null)
                        tc.doUpdateUI((Message) msg.obj);
                    break;

            }
        }
    }

    public BaseTestCase(Context context) {
        mContext = context;
        mStaticContext = context;
    }

    public abstract boolean checkSupported();

    /**
     * Only the class name travels in the parcel. The case is rebuilt through an accessible
     * (Context) constructor, starting again in INIT with no parameters or result. Any failure
     * yields null.
     */
    public static final Creator<BaseTestCase> CREATOR = new Creator<BaseTestCase>() {
        public BaseTestCase createFromParcel(Parcel in) {
            BaseTestCase tc = null;
            try {

                String name = in.readString();
                Class<?> _temp = Class.forName(name);
                tc = (BaseTestCase) _temp.getDeclaredConstructor(Context.class)
                        .newInstance(mStaticContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return tc;
        }

        public BaseTestCase[] newArray(int size) {
            return new BaseTestCase[size];
        }
    };

    public abstract int getNameId();

    public abstract TestCaseManager.TEST_CASE getEnum();

    public abstract String getDescription();

    public abstract int getIcon();

    public boolean isAutoTestCase() {
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Determine interface display mode, if TRUE, it's a dynamic interface and the testing layout is not set automatically.
     *
     * @return default is false.
     */
    public boolean isDynamicUI() {
        return false;
    }

    /**
     * Final so subclasses cannot add fields; nothing but the class name would be restored.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(this.getClass().getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set Testcase parameters
     *
     * @param paras Hash map
     */
    final void setParameters(HashMap<String, Object> paras) {
        mParameters = paras;
    }

    /**
     * Get parameter by key
     *
     * @param paraKey string key
     * @return parameters value, default is null if parameters is empty.
     */
    protected final Object getParameter(String paraKey) {
        // Null both when no parameter map is set and when the key is absent or mapped to null.
        return mParameters != null && mParameters.containsKey(paraKey) ? mParameters.get(paraKey)
                : null;
    }

    private void setTestState(TEST_STATE state) {
        Logger.d(TAG, "test state = " + state.toString());
        mTestState = state;
    }

    protected final TEST_STATE getTestState() {
        return mTestState;
    }

    public final void init(TestActivity testActivity, boolean profileTest, boolean multipleTest, JSONObject jsonObject) {
        extraJSON = jsonObject;
        init(testActivity, profileTest, multipleTest);
    }

    /**
     * The handler is created before onCreate, so subclasses may call setTimeout or notifyUpdateUI
     * from onCreate. Those calls fail before init has run. The handler binds to the calling
     * thread's Looper.
     */
    public final void init(TestActivity testActivity, boolean profileTest, boolean multipleTest) {
        Logger.d(TAG, "init");
        mHandler = new UpdateUIHandler(this);
        mActivity = testActivity;
        bProfileTest = profileTest;
        bMultipleTest = multipleTest;
        onCreate();
    }

    protected void onCreate() {
    }


    /**
     * Stops a running test first, so the timeout is cancelled before the case is marked DESTROYED.
     */
    protected void onDestroy() {
        if (mTestState != TEST_STATE.STOPPED) {
            onTestStop();
        }
        if (mLoConfirm != null) {
            mLoConfirm.setVisibility(View.GONE);
        }
        if (mPath != null) {
            FileUtils.deleteFolders(mPath);
        }
        setTestState(TEST_STATE.DESTROYED);
    }


    protected void onResume() {
    }


    protected void onPause() {
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        //do nothing
    }

    /**
     * If onPrepare returns false, the subclass must call onPrepareReady itself once it is ready,
     * or the test stays in STARTING.
     */
    final void onStartClicked() {
        setTestState(TEST_STATE.STARTING);
        if (onPrepare()) {
            onPrepareReady();
        }
    }


    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * return true if ready to test
     *
     * @return ready or not
     */
    protected boolean onPrepare() {
        return true;
    }

    /**
     * All prepare works are done, change test state
     */
    protected final void onPrepareReady() {
        setTestState(TEST_STATE.TESTING);
        if (!isDynamicUI()) {
            // Replaces the activity content. A non-dynamic testing layout must contain lo_confirm
            // and the confirm views, or the cast or the lookup fails.
            mActivity.setContentView(getTestingLayout());
            mLoConfirm = (LinearLayout) this.findViewById(R.id.lo_confirm);
            mLoConfirm.setVisibility(View.GONE);
        }
        onTestStart();
    }

    /**
     * Do testing here
     */
    protected abstract void onTestStart();

    public abstract int getTestingLayout();

    /**
     * clear all resources obtained when testing and stop ticker
     */
    protected void onTestStop() {
        if (getTestState() != TEST_STATE.STOPPED) {
            setTestState(TEST_STATE.STOPPED);
            cancelTimeout();
        }
    }

    /**
     * Called when the timeout set by setTimeout expires; stops the test.
     */
    protected void onTestTimeout() {
        // The state is set before onTestStop, so the base onTestStop skips its work and only
        // overrides run their cleanup. The timeout message has already been delivered, so there is
        // nothing to cancel.
        if (getTestState() != TEST_STATE.STOPPED) {
            setTestState(TEST_STATE.STOPPED);
            onTestStop();
        }
    }

    protected final void setTestResult(boolean result) {
        setTestResult(result, false);
    }

    /**
     * Test unit trigger the result out. Please don't directly modify mTestResult.
     *
     * @param result     boolean
     * @param dontUpdate passed on to TestActivity.finishTest
     */
    public void setTestResult(boolean result, boolean dontUpdate) {
        Logger.d(TAG, "setTestResult, result= " + result);
        mTestResult = result ? RESULT_OK : RESULT_FAIL;
        if (getTestState() != TEST_STATE.STOPPED) {
            onTestStop();
        }
        mActivity.finishTest(dontUpdate);

    }

    /**
     * The extra results reach the activity before finishTest is triggered.
     */
    protected final void setTestResult(boolean result, JSONArray extraResults) {
        extraResult = extraResults;
        mActivity.setCustomQuestionResult(extraResults);
        setTestResult(result);
    }

    protected final void setTestResult(boolean result, String extraResult) {
        detailResult = extraResult;
        setTestResult(result);
    }

    /**
     * Always finishes with dontUpdate set to true.
     */
    protected final void setTestNotSupport() {
        mTestResult = RESULT_NOT_SUPPORT;
        if (getTestState() != TEST_STATE.STOPPED) {
            onTestStop();
        }
        mActivity.finishTest(true);
    }

    /**
     * Get test result for manager using
     *
     * @return test result
     */
    public int getTestResult() {
        return mTestResult;
    }

    /**
     * Get test result detail for manager using
     *
     * @return test result detail
     */
    public String getTestResultDetail() {
        return detailResult;
    }

    /**
     * Show a confirm UI
     *
     * @param message message
     * @param YesClick yes click listener
     * @param NoClick no click ltstener
     */
    protected void setConfirmLayout(String message, final View.OnClickListener YesClick,
                                    final View.OnClickListener NoClick) {
        setConfirmLayout(message, Color.WHITE, YesClick, NoClick);
    }

    /**
     * Show confirm UI with text color
     *
     * @param message    message
     * @param txtColor   text color
     * @param yesClicked yes click listener
     * @param noClicked  no click listener
     */
    protected void setConfirmLayout(String message, int txtColor, final View.OnClickListener yesClicked,
                                    final View.OnClickListener noClicked) {
        if (mLoConfirm != null) {
            if (mLoConfirm.getVisibility() == View.GONE)
                mLoConfirm.setVisibility(View.VISIBLE);
            if (message != null) {
                TextView textView = (TextView) findViewById(R.id.tv_confirm_txt);
                textView.setText(message);
                textView.setTextColor(txtColor);
            }
            findViewById(R.id.btn_confirm_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoConfirm.setVisibility(View.GONE);
                            yesClicked.onClick(v);
                        }
                    }
            );
            findViewById(R.id.btn_confirm_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoConfirm.setVisibility(View.GONE);
                            noClicked.onClick(v);
                        }
                    }
            );
        }
    }

    /**
     * Show confirm UI with three button layout
     *
     * @param message     message
     * @param topClicked  yes button
     * @param leftClicked no button
     * @param midClicked  middle button
     */
    protected void setConfirmLayout(String message, final View.OnClickListener topClicked, final View.OnClickListener leftClicked,
                                    final View.OnClickListener midClicked) {
        setConfirmLayout(message, Color.WHITE, topClicked, leftClicked, midClicked);
    }

    /**
     * Show confirm UI with three button layout and text color
     *
     * @param message     message
     * @param textColor   text color
     * @param topClicked  yes button
     * @param leftClicked no button
     * @param midClicked  middle button
     */
    protected void setConfirmLayout(String message, int textColor, final View.OnClickListener topClicked, final View.OnClickListener leftClicked,
                                    final View.OnClickListener midClicked) {

        if (mLoConfirm != null) {
            mLoConfirm.setVisibility(View.VISIBLE);
            if (message != null) {
                TextView textView = (TextView) findViewById(R.id.tv_confirm3_txt);
                textView.setText(message);
                textView.setTextColor(textColor);
            }
            findViewById(R.id.btn_confirm3_yes).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoConfirm.setVisibility(View.GONE);
                            topClicked.onClick(v);
                        }
                    }
            );
            findViewById(R.id.btn_confirm3_no).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoConfirm.setVisibility(View.GONE);
                            leftClicked.onClick(v);
                        }
                    }
            );
            findViewById(R.id.btn_confirm3_middle).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLoConfirm.setVisibility(View.GONE);
                            midClicked.onClick(v);
                        }
                    }
            );
        }
    }

    protected final String getString(int resId, Object... formatArgs) {
        // With no arguments the plain lookup is used, so a literal '%' in the resource is not
        // parsed as a format.
        return formatArgs.length > 0 ? mContext.getString(resId, formatArgs) : mContext.getString(resId);
    }

    protected final View findViewById(int resId) {
        return mActivity.findViewById(resId);
    }

    /**
     * Replaces any pending timeout; the delay is in seconds, e.g. 30 gives 30000 ms.
     */
    protected final void setTimeout(long sec) {
        cancelTimeout();
        Message msg = prepareMessage(MSG_TIMEOUT);
        mHandler.sendMessageDelayed(msg, sec * DateUtils.SECOND_IN_MILLIS);
    }

    protected final void cancelTimeout() {
        if (mHandler.hasMessages(MSG_TIMEOUT)) {
            mHandler.removeMessages(MSG_TIMEOUT);
        }
    }

    protected void doUpdateUI(Message msg) {
    }

    /**
     * Removes the pending messages that notifyUpdateUI was given with this id; the timeout is
     * not touched, whatever the id.
     */
    protected final void removeMessage(int what) {
        Logger.d(TAG, "removeMessage");
        mHandler.removeMessages(MSG_UPDATE_UI + what);
    }

    protected final Message prepareMessage(int what) {
        return mHandler.obtainMessage(what);

    }

    /**
     * Wraps a message with what = msgId in an MSG_UPDATE_UI + msgId message, and doUpdateUI
     * receives the inner one. Inner ids may therefore reuse 0 and 1 without clashing with the
     * timeout.
     */
    protected final void notifyUpdateUI(int msgId) {
        notifyUpdateUI(prepareMessage(msgId));
    }


    /**
     * msg must be a Message, because handleMessage casts obj to Message.
     */
    protected final void notifyUpdateUI(Object msg) {
        notifyUpdateUI(msg, 0);
    }

    protected final void notifyUpdateUI(int msgId, long delayed) {
        notifyUpdateUI(prepareMessage(msgId), delayed);
    }

    protected final void notifyUpdateUI(Object msg, long delayed) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI + ((Message) msg).what, msg), delayed);
    }


    /**
     * Normal order: INIT, STARTING, TESTING, STOPPED, DESTROYED.
     */
    public enum TEST_STATE {
        INIT, STARTING, TESTING, STOPPED, DESTROYED
    }
}
