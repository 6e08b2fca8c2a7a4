/*
 * Runs one test through a fixed lifecycle inside TestActivity. init binds the activity and a
 * message handler; onStartClicked goes through STARTING and onPrepare to onPrepareReady, which
 * sets the subclass's testing layout and calls onTestStart. A subclass finishes by calling
 * setTestResult or setTestNotSupport, which stop the test and ask the activity to advance.
 * Timeouts and UI updates are posted to a handler that calls back onTestTimeout or doUpdateUI. A
 * case survives activity recreation by being parcelled as a JSON string and rebuilt through
 * reflection.
 */
package com.quanonix.mobileinspector.testcase;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.FileUtils;
import com.quanonix.mobileinspector.assistant.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class BaseTestCase implements Parcelable {

    protected TestActivity mActivity;
    private final String TAG = getClass().getSimpleName();
    /**
     * Stays 0 until a result is set: setTestResult stores -1 for success and 2 for failure, and
     * setTestNotSupport stores 3. TestActivity treats 0 as "no result yet".
     */
    private int mTestResult = 0;
    private String detailResult = null;
    /**
     * Set through setParameters and may be null, in which case getParameter returns null for every
     * key.
     */
    private HashMap<String, Object> mParameters = null;
    /**
     * Built lazily by getCachePath and deleted in onDestroy.
     */
    private String mPath = null;

    /** Base of the codes that carry notifyUpdateUI's messages: MSG_UPDATE_UI + the inner what. */
    private static final int MSG_UPDATE_UI = 1000;
    private static final int MSG_TIMEOUT = 1;
    public static final int PHASE_I = 1;
    public static final int PHASE_II = 2;
    public static final int PHASE_III = 3;

    public enum TEST_STATE {
        INIT, STARTING, TESTING, STOPPED, DESTROYED
    }

    protected TEST_STATE mTestState = TEST_STATE.INIT;
    protected Context mContext;
    /**
     * Shared by all instances and overwritten by every constructor. CREATOR uses it to rebuild
     * parcelled cases, so a restored case gets the context of the most recently constructed one.
     */
    private static Context mStaticContext;
    /**
     * Confirmation bar from the testing layout. It is null until onPrepareReady, and
     * setConfirmLayout does nothing while it is null.
     */
    private LinearLayout mLoConfirm = null;
    protected boolean bProfileTest = false;
    protected boolean bMultipleTest = false;
    /**
     * Created in init. setTimeout, cancelTimeout, removeMessage and the notifyUpdateUI methods all
     * dereference it, so init must run before any of them.
     */
    private UpdateUIHandler mHandler = null;

    /**
     * Holds the test case only weakly, so pending delayed messages do not keep a finished case
     * reachable. A message that arrives after the case is collected is dropped.
     */
    private final static class UpdateUIHandler extends Handler {

        WeakReference<BaseTestCase> mFrag;

        public UpdateUIHandler(BaseTestCase aFragment) {
            mFrag = new WeakReference<BaseTestCase>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseTestCase btc = mFrag.get();
            // MSG_TIMEOUT means the timeout fired. Every other code is an outer UI message whose
            // obj is the inner Message handed to doUpdateUI.
            switch (msg.what) {
                case MSG_TIMEOUT:
                    if (btc != null)
                        btc.onTestTimeout();
                    break;
                default:
                    if (btc != null)
                        btc.doUpdateUI((Message)msg.obj);
                    break;
            }

        }
    }

    // A test case is parcelled as JSON holding its class name plus the subclass's own state
    public static final Parcelable.Creator<BaseTestCase> CREATOR
            = new Parcelable.Creator<BaseTestCase>() {
        // Reads back the JSON written by writeToParcel, loads the named class and calls its
        // constructor taking a Context, so each subclass must declare one. The subclass then
        // restores its own fields from the same JSON. Any failure prints the stack trace and
        // yields null.
        public BaseTestCase createFromParcel(Parcel in) {
            try {
                JSONObject json = new JSONObject(in.readString());
                String clsName = json.getString("name");
                Logger.d("", "restoring BaseTestCase: " + clsName);
                Class cls = Class.forName(clsName);
                Constructor<BaseTestCase> con = cls.getDeclaredConstructor(Context.class);
                BaseTestCase btc = con.newInstance(mStaticContext);
                btc.restoreInstance(json);
                return btc;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public BaseTestCase[] newArray(int size) {
            return new BaseTestCase[size];
        }
    };

    public BaseTestCase(Context context) {
        mContext = context;
        mStaticContext = context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The class name goes in first, then saveInstance adds the subclass state. If anything
        // throws, the stack trace is printed and no string is written.
        try {
            JSONObject json = new JSONObject();
            json.put("name", getClass().getName());
            saveInstance(json);
            dest.writeString(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setParameters(HashMap<String, Object> paras) {
        mParameters = paras;
    }

    protected final Object getParameter(String key) {
        if (mParameters != null && mParameters.containsKey(key)) {
            return mParameters.get(key);
        }
        return null;
    }

    protected final String getCachePath() {
        if (mPath == null) {
            // The path is the cache directory plus the current time in milliseconds, and it stays
            // fixed for the life of this instance. Only the path is built here; nothing is created
            // on disk.
            mPath = mContext.getCacheDir() + File.separator + (new Date().getTime());
        }
        return mPath;
    }

    private final void setTestState(TEST_STATE state) {
        Logger.d(TAG, "test state = " + state.toString());
        mTestState = state;
    }

    protected final TEST_STATE getTestState() {
        return mTestState;
    }

    /**
     * TestActivity calls this each time the case becomes current, so on re-entry the handler is
     * replaced and onCreate runs again. The Handler binds to the calling thread's looper.
     */
    public final void init(TestActivity activity, boolean profile, boolean multipleTest) {
        mHandler = new UpdateUIHandler(this);
        mActivity = activity;
        bProfileTest = profile;
        bMultipleTest = multipleTest;
        onCreate();
    }

    protected void onCreate() {

    }

    /**
     * Stops a still-running test first so the subclass cleanup in onTestStop runs. It then hides
     * the confirm bar, removes the cache folder if one was made, and ends in DESTROYED.
     */
    protected void onDestroy() {
        if (mTestState != TEST_STATE.STOPPED) {
            onTestStop();
        }

        if (mLoConfirm != null)
            mLoConfirm.setVisibility(View.GONE);

        if (mPath != null)
            FileUtils.deleteFolders(mPath);
        
        setTestState(TEST_STATE.DESTROYED);
    }

    protected void onResume() {

    }

    protected void onPause() {

    }


    public final void onStartClicked() {
        setTestState(TEST_STATE.STARTING);
        
        // When onPrepare returns false, the case stays in STARTING until the subclass calls
        // onPrepareReady itself, for example after asynchronous setup.
        if (onPrepare())
            onPrepareReady();
    }

    protected boolean onPrepare() {
        return true;
    }

    protected final void onPrepareReady() {
        setTestState(TEST_STATE.TESTING);
        // The testing layout must contain R.id.lo_confirm, since that view is cast and hidden
        // right after the layout is set.
        mActivity.setContentView(getTestingLayout());
        mLoConfirm = (LinearLayout) findViewById(R.id.lo_confirm);
        mLoConfirm.setVisibility(View.GONE);
        onTestStart();
    }

    protected abstract void onTestStart();

    /**
     * Only the first call acts; once the state is STOPPED, later calls do nothing, so pending
     * timeouts are cancelled only on that first stop.
     */
    protected void onTestStop() {
        if (getTestState() != TEST_STATE.STOPPED) {
            setTestState(TEST_STATE.STOPPED);
            cancelTimeout();
        }
    }

    protected void onTestTimeout() {
        // The state is set before onTestStop is called, so the base onTestStop skips its own body
        // while overrides still run their cleanup.
        if (getTestState() != TEST_STATE.STOPPED) {
            setTestState(TEST_STATE.STOPPED);
            onTestStop();
        }
    }
    
    protected void onWindowFocusChanged(boolean hasFocus) {
        
    }
    
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected final void setTestResult(boolean bSuccess) {
        // Success maps to -1 and failure to 2. The test is stopped if it is still running, then
        // the activity files this result and moves on or exits.
        mTestResult = bSuccess ? -1 : 2;
        
        if (getTestState() != TEST_STATE.STOPPED)
            onTestStop();
        
        mActivity.gotoNextTestCase();
    }

    protected final void setTestResult(boolean bSuccess, String detailResult) {
        this.detailResult = detailResult;
        setTestResult(bSuccess);
    }
    
    /**
     * Follows the same flow as setTestResult but stores code 3.
     */
    protected final void setTestNotSupport() {
        mTestResult = 3;
        
        if (getTestState() != TEST_STATE.STOPPED)
            onTestStop();
        
        mActivity.gotoNextTestCase();
    }

    public abstract boolean checkSupported();

    public abstract int getPhaseNumber();

    public abstract int getIcon();

    public abstract int getNameId();

    public abstract String getDescription();

    public abstract int getTestingLayout();

    public abstract TestCaseManager.TEST_CASE getEnum();

    public void saveInstance(JSONObject json) {

    }

    public void restoreInstance(JSONObject json) {

    }

    public int getTestResult() {
        return mTestResult;
    }

    public String getTestResultDetail() {
        return detailResult;
    }

    public boolean isAutoTestCase() {
        return false;
    }

    protected void setConfirmLayout(String text, final OnClickListener onYes, final OnClickListener onNo) {
        setConfirmLayout(text, Color.WHITE, onYes, onNo);
    }

    /**
     * Two-button form using tv_confirm_txt, btn_confirm_yes and btn_confirm_no; a null text keeps
     * the current label. Each button hides the bar before calling its listener, and that listener
     * must be non-null when its button is clicked.
     */
    protected void setConfirmLayout(String text, int textColor, final OnClickListener onYes, final OnClickListener onNo) {
        if (mLoConfirm != null) {
            mLoConfirm.setVisibility(View.VISIBLE);
            if (text != null) {
                TextView tvText = (TextView) findViewById(R.id.tv_confirm_txt);
                tvText.setText(text);
                tvText.setTextColor(textColor);
            }
            findViewById(R.id.btn_confirm_yes).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    onYes.onClick(v);
                }
            });
            findViewById(R.id.btn_confirm_no).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    onNo.onClick(v);
                }
            });
        }
    }

    protected void setConfirmLayout(String text, final OnClickListener onYes, final OnClickListener onNo, final OnClickListener onMid) {
        setConfirmLayout(text, Color.WHITE, onYes, onNo, onMid);
    }

    /**
     * Three-button form using the confirm3 views, so the testing layout needs those ids for this
     * overload.
     */
    protected void setConfirmLayout(String text, int textColor, final OnClickListener onYes, final OnClickListener onNo, final OnClickListener onMid) {
        if (mLoConfirm != null) {
            mLoConfirm.setVisibility(View.VISIBLE);
            if (text != null) {
                TextView tvText = (TextView) findViewById(R.id.tv_confirm3_txt);
                tvText.setText(text);
                tvText.setTextColor(textColor);
            }
            findViewById(R.id.btn_confirm3_yes).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    onYes.onClick(v);
                }
            });
            findViewById(R.id.btn_confirm3_no).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    onNo.onClick(v);
                }
            });
            findViewById(R.id.btn_confirm3_middle).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLoConfirm.setVisibility(View.GONE);
                    onMid.onClick(v);
                }
            });
        }
    }

    protected final String getString(int resId) {
        return mContext.getString(resId);
    }

    protected final String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }

    /**
     * Searches the activity's current content view, which is the testing layout only after
     * onPrepareReady.
     */
    protected final View findViewById(int id) {
        return mActivity.findViewById(id);
    }

    protected final void setTimeout(long sec) {
        Message hmsg = prepareMessage(MSG_TIMEOUT);
        // Seconds become milliseconds, so setTimeout(10) fires after 10000 ms. Each call queues
        // another message, and cancelTimeout removes all of them.
        mHandler.sendMessageDelayed(hmsg, sec * 1000);
    }

    protected final void cancelTimeout() {
        if (mHandler.hasMessages(MSG_TIMEOUT))
            mHandler.removeMessages(MSG_TIMEOUT);
    }

    /**
     * UI messages are queued under MSG_UPDATE_UI plus the caller's code, so a what of 5 removes
     * pending messages with code 1005.
     */
    protected final void removeMessage(int what) {
        if (mHandler.hasMessages(MSG_UPDATE_UI + what))
            mHandler.removeMessages(MSG_UPDATE_UI + what);
    }

    protected final Message prepareMessage(int what){
        return mHandler.obtainMessage(what);
    }
    
    protected final void notifyUpdateUI(int what) {
        // The inner message carries the caller's code as what and reaches doUpdateUI unchanged,
        // wrapped in an outer MSG_UPDATE_UI + what.
        Message obj = prepareMessage(what);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI + what, obj));
    }

    protected final void notifyUpdateUI(Object obj) {
        // obj must be a Message, usually one from prepareMessage with its fields filled in; its
        // what picks the outer code the same way.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_UI + ((Message) obj).what, obj));
    }

    protected final void notifyUpdateUI(int what, long delayMs) {
        Message obj = prepareMessage(what);
        // notifyUpdateUI(5, 200) posts code 1005, which reaches doUpdateUI with inner what 5 after
        // 200 ms.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI + what, obj),
                delayMs);
    }

    protected final void notifyUpdateUI(Object obj, long delayMs) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_UI + ((Message) obj).what, obj),
                delayMs);
    }

    /**
     * Runs on the handler's looper thread with the inner Message, whose what carries the code the
     * caller passed.
     */
    protected void doUpdateUI(Message msg) {

    }
}
