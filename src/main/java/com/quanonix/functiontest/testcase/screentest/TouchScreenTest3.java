/*
 * Runs a single DrawXView drawing test that uses the draw engine from DrawEngineSingleton.
 * onTestStart goes fullscreen, looks up the view group and posts MSG_INIT_DRAW_VIEW with a delay
 * of 500. When doUpdateUI receives that message, it starts the timeout, adds a full-size DrawXView
 * and hands it the engine and a finish callback. Finishing posts MSG_END carrying true after 500,
 * and a timeout fails the test.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class TouchScreenTest3 extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private final int MSG_INIT_DRAW_VIEW = 1;
    private final int MSG_END = 2;

    private final int TIMEOUT = 15;

    /**
     * Looked up in onTestStart, before the delayed initDrawView uses it.
     */
    private DrawViewGroup viewGroup;

    /**
     * initDrawView keeps its view in a local of the same name, so this field is not set there;
     * onDestroy only clears it.
     */
    private DrawXView drawXView = null;

    public TouchScreenTest3(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen_p;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.XTOUCH;
    }

    @Override
    public String getDescription() {
        return getString(R.string.touch_screen_p_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchscren2;
    }

    @Override
    protected void onTestStart() {

        //隱藏狀態列
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //隱藏標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        viewGroup = (DrawViewGroup) findViewById(R.id.id_view_group);

        delayInitDrawView();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //顯示標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // A timeout reports failure whatever progress has been made.
        setTestResult(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (drawXView != null) {
            drawXView = null;
        }
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        // Ids not listed here are ignored.
        switch (obj.what) {
            case MSG_INIT_DRAW_VIEW:
                initDrawView();
                break;
            case MSG_END:
                boolean bPass = (Boolean) obj.obj;
                setTestResult(bPass);
                break;
        }
    }


    private void delayInitDrawView() {
        Message msg = new Message();
        msg.what = MSG_INIT_DRAW_VIEW;
        notifyUpdateUI(msg, 500);
    }

    private void initDrawView() {
        Logger.d(TAG, "initDrawView");
        // The timeout starts when the view is built, not when the test starts.
        setTimeout(TIMEOUT);

        DrawXView drawXView = new DrawXView(mContext);
        drawXView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is added to the group before init is called on it.
        viewGroup.addView(drawXView);

        // The engine comes from the shared singleton.
        drawXView.init(DrawEngineSingleton.getInstance().getDrawEngine(), new TouchScreenCB() {
            @Override
            public void finish() {
                endTest(true);
            }
        });
    }

    private void endTest(boolean bPass) {
        Message msg = new Message();
        msg.what = MSG_END;
        msg.obj = bPass;
        // The pass result reaches setTestResult through doUpdateUI after a delay of 500.
        notifyUpdateUI(msg, 500);
    }


}
