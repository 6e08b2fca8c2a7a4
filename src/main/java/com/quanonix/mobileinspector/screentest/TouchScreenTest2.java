/*
 * Runs a touch screen test on a TouchView grid. onTestStart makes the window full screen, hides
 * the action bar and hands the view a callback, and the test passes once that callback's testDone
 * runs. testDone does not set the result itself: it posts MSG_END with a 500 ms delay through
 * notifyUpdateUI, and doUpdateUI then calls setTestResult(true). onTestStop restores the window
 * and the action bar.
 */
package com.quanonix.mobileinspector.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.view.WindowManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class TouchScreenTest2 extends BaseTestCase {

    private final String TAG = this.getClass().getSimpleName();
    private TouchView drawView;
    /**
     * Message code shared by testDone and doUpdateUI. Any other message code leaves the result
     * unset.
     */
    private final int MSG_END = 1;

    public TouchScreenTest2(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TOUCH_SCREEN;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon_screen;
    }

    @Override
    public int getNameId() {
        return R.string.touch_screen;
    }

    @Override
    public String getDescription() {
        return getString(R.string.touch_screen_p_step1);
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    protected void onTestStart() {
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 11)
            mActivity.getActionBar().hide();

        // The view is looked up in the activity, so the testing layout must already be set and
        // contain id_drawview before this runs.
        drawView = (TouchView) mActivity.findViewById(R.id.id_drawview);
        drawView.initCB(new TouchScreenCB() {
            @Override
            public void testDone() {
                Message msg = new Message();
                msg.what = MSG_END;
                notifyUpdateUI(msg, 500);
            }
        });
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 11)
            mActivity.getActionBar().show();
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        if (msg.what == MSG_END) {
            setTestResult(true);
        }
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchscren2;
    }

}
