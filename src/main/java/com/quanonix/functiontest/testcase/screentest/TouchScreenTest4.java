/*
 * Runs two drawing stages in turn: a DrawSquareView, then a DrawXView, each with its own timeout.
 * onTestStart goes fullscreen and posts MSG_INIT_TOUCH_VIEW. initTouchView starts the first
 * timeout and adds the square view. When the square finishes, MSG_INIT_DRAW_VIEW follows after
 * 100, and initDrawXView swaps the square for an X view that uses the shared draw engine.
 * Finishing the X posts MSG_END carrying true, and a timeout in either stage fails the test.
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

public class TouchScreenTest4 extends BaseTestCase {
    private final String TAG = getClass().getSimpleName();

    private final int MSG_INIT_TOUCH_VIEW = 1;
    private final int MSG_INIT_DRAW_VIEW = 2;
    private final int MSG_END = 3;

    private final int TIMEOUT = 15;

    private DrawViewGroup viewGroup;
    /**
     * Kept so that the second stage can remove it from the group.
     */
    private DrawSquareView drawSquareView;
    /**
     * Set by initDrawXView and cleared in onDestroy.
     */
    private DrawXView drawXView = null;

    public TouchScreenTest4(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen_and_p;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TOUCH_SCREEN2;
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

        delayInitTouchView();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        //顯示狀態列
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //顯示標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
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
        // One message id per stage, plus MSG_END; other ids are ignored.
        switch (obj.what) {
            case MSG_INIT_TOUCH_VIEW:
                initTouchView();
                break;
            case MSG_INIT_DRAW_VIEW:
                initDrawXView();
                break;
            case MSG_END:
                boolean bPass = (Boolean) obj.obj;
                setTestResult(bPass);
                break;
        }
    }


    private void delayInitTouchView() {
        Message msg = new Message();
        msg.what = MSG_INIT_TOUCH_VIEW;
        notifyUpdateUI(msg, 500);
    }

    private void initTouchView() {
        setTimeout(TIMEOUT);

        drawSquareView = new DrawSquareView(mContext);
        drawSquareView.init(new TouchScreenCB() {
            @Override
            public void finish() {
                // Completing the square starts the second stage instead of ending the test.
                delayInitDrawXView();
            }
        });
        viewGroup.addView(drawSquareView);
    }

    private void delayInitDrawXView() {
        Message msg = new Message();
        msg.what = MSG_INIT_DRAW_VIEW;
        notifyUpdateUI(msg, 100);
    }

    private void initDrawXView() {
        Logger.d(TAG, "initDrawView");
        // Cancelling first gives the X stage the full TIMEOUT: if the square took 10 of 15, the X
        // still gets 15.
        cancelTimeout();
        setTimeout(TIMEOUT);

        // The square is removed before the X is added, so the group holds only one drawing view at
        // a time.
        viewGroup.removeView(drawSquareView);
        drawXView = new DrawXView(mContext);
        viewGroup.addView(drawXView);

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
        // Passes through doUpdateUI, which calls setTestResult after a delay of 500.
        notifyUpdateUI(msg, 500);
    }
}
