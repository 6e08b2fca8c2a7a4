/*
 * Runs a single DrawSquareView touch test against a timeout. onTestStart switches to fullscreen
 * and then posts MSG_INIT_TOUCH_VIEW with a delay of 500. When doUpdateUI receives that message,
 * it starts the timeout and adds the drawing view. The view's finish callback posts MSG_END
 * carrying true, which passes the test, and a timeout fails it.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class TouchScreenTest2 extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private final int MSG_INIT_TOUCH_VIEW = 1;
    private final int MSG_END = 2;

    /**
     * Passed to setTimeout when the drawing view is created.
     */
    private final int TIMEOUT = 15;

    public TouchScreenTest2(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TOUCH_SCREEN;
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
        Logger.d(TAG, "onTestStart");

        //隱藏狀態列
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //隱藏標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        delayInitTouchView();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        Logger.d(TAG, "onTestStop");

        //顯示狀態列
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //顯示標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();

    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        // Any timeout fails the test, even if the drawing is partly done.
        setTestResult(false);
    }

    @Override
    protected void doUpdateUI(Message obj) {
        super.doUpdateUI(obj);
        switch (obj.what) {
            case MSG_INIT_TOUCH_VIEW:
                initTouchView();
                break;
            case MSG_END:
                // The payload is always the Boolean set by endTest.
                boolean bPass = (Boolean) obj.obj;
                setTestResult(bPass);
                break;
        }
    }


    private void delayInitTouchView() {
        Message msg = new Message();
        msg.what = MSG_INIT_TOUCH_VIEW;
        // Defers building the view until after onTestStart has returned.
        notifyUpdateUI(msg, 500);
    }

    private void initTouchView() {
        Logger.d(TAG, "initTouchView");
        // The timeout starts here, so the initial delay is not counted against it.
        setTimeout(TIMEOUT);

        DrawSquareView drawSquareView = new DrawSquareView(mContext);
        // finish is called by DrawSquareView when its drawing is complete.
        drawSquareView.init(new TouchScreenCB() {
            @Override
            public void finish() {
                endTest(true);
            }
        });

        DrawViewGroup viewGroup = (DrawViewGroup) findViewById(R.id.id_view_group);
        viewGroup.addView(drawSquareView);
    }

    private void endTest(boolean bPass) {
        Message msg = new Message();
        msg.what = MSG_END;
        msg.obj = bPass;
        // The result is delivered through doUpdateUI after a delay of 100.
        notifyUpdateUI(msg, 100);
    }


}
