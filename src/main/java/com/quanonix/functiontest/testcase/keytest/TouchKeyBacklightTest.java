/*
 * Manual test that asks the user to judge the touch-key backlight and records the answer from a
 * yes-or-no prompt. It is offered only on API 17 or later, and only when the display's real height
 * equals its usable height. Starting the test just shows the prompt. No timeout is set here, so
 * the result comes from the buttons.
 */
package com.quanonix.functiontest.testcase.keytest;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class TouchKeyBacklightTest extends BaseTestCase
{
    public TouchKeyBacklightTest(Context context)
    {
        super(context);
    }

    @Override
    public boolean checkSupported()
    {
        // The version check comes first, so on older systems the short-circuit never reaches
        // checkTouchKeyByRealSize, whose getRealSize call needs API 17.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                && checkTouchKeyByRealSize();
    }

    // Equal real and usable heights mean there is no on-screen navigation bar
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean checkTouchKeyByRealSize()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (null == wm)
            return false;

        Point realSize = new Point();
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(realSize);
        wm.getDefaultDisplay().getSize(size);

        // Example: a real height of 1920 with a usable height of 1794 returns false, and the test
        // is unsupported; 1280 and 1280 returns true.
        return realSize.y == size.y;
    }

    @Override
    public int getNameId()
    {
        return R.string.touch_key_backlight;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.ic_launcher;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum()
    {
        return TestCaseManager.TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST;
    }

    @Override
    public String getDescription()
    {
        return getString(R.string.touch_key_backlight_test_step1);
    }

    @Override
    public int getTestingLayout()
    {
        return R.layout.layout_keytest_touchkey;
    }

    @Override
    protected void onTestStart()
    {
        setConfirmLayout(getString(R.string.touch_key_backlight_test_result), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setTestResult(true);
            }
        }, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setTestResult(false);
            }
        });
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event)
    {
        // Back is reported as handled only while the state is TESTING. Any other key, or back
        // before or after the test, returns false.
        return keyCode == KeyEvent.KEYCODE_BACK && getTestState() == TEST_STATE.TESTING;
    }
}
