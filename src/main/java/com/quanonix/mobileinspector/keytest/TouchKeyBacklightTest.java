/*
 * Asks the user whether the touch-key backlight lights up, answered with yes/no buttons that set
 * the result directly. checkSupported offers the test on API 17+ only when the display's real
 * height equals its usable height, and on older APIs always. Back is swallowed while testing, so
 * the question has to be answered.
 */
package com.quanonix.mobileinspector.keytest;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class TouchKeyBacklightTest extends BaseTestCase {
    
    public TouchKeyBacklightTest(Context context) {
        super(context);
    }
    
    /**
     * Returns false unless the "WindowManager" parameter holds a WindowManager. Otherwise it
     * compares heights: real 1920 against usable 1794 means part of the screen is reserved, for
     * example by an on-screen navigation bar, so it returns false; 1280 against 1280 returns true.
     */
    private boolean checkTouchKeyByRealSize() {
        Object obj = getParameter("WindowManager");
        if (obj == null || !(obj instanceof WindowManager)) {
            return false;
        }

        WindowManager manager = (WindowManager)obj;
        Point point1 = new Point();
        Point point2 = new Point();
        manager.getDefaultDisplay().getRealSize(point1);
        manager.getDefaultDisplay().getSize(point2);
        
        return (point1.y == point2.y);
    }
    
    @Override
    public boolean checkSupported() {
        // getRealSize exists only from API 17, so older devices skip the size check and are always
        // treated as supported.
        return (Build.VERSION.SDK_INT >= 17)?checkTouchKeyByRealSize():true;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.TOUCH_KEY_BACKLIGHT_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.touch_key_backlight_test_step1);
    }

    @Override
    protected void onTestStart() {
        String strAsk = getString(R.string.touch_key_backlight_test_result);
        setConfirmLayout(strAsk, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(true);
            }
            
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        });
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Consumes only Back and only during testing; every other key, or Back in another state,
        // returns false and is left unconsumed.
        return (keyCode == KeyEvent.KEYCODE_BACK && getTestState() == TEST_STATE.TESTING) ? true : false;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getNameId() {
        return R.string.touch_key_backlight;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_keytest_touchkey;
    }

}
