/*
 * Exercises the display backlight by sweeping the activity window's brightness up and down until
 * the user confirms or rejects it. onTestStart switches the system brightness mode to manual if it
 * was automatic, records the current system brightness as a percentage, and starts a background
 * thread that posts brightness steps. doUpdateUI applies each step to the window and shows its
 * value. onTestStop restores the full-screen and action-bar state and, when the test ended in
 * STOPPED, restores the saved brightness and automatic mode. brightMode and mBackupLevel carry the
 * saved settings from start to stop.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Logger;

public class LcdBacklightTest extends BaseTestCase{
    private final String TAG = this.getClass().getSimpleName();
    private TextView mTvResult = null;
    /**
     * System brightness as a percentage, captured at start; it stays -1 when the setting could not
     * be read, and recoverySetting skips any value not above 0.
     */
    private float mBackupLevel = -1.0f;
    private final int MSG_SET_BACKLIGHT = 1;
    /**
     * Brightness mode read at start; it stays -1 when the setting is missing, and recoverySetting
     * then leaves the mode alone.
     */
    private int brightMode = -1;

    public LcdBacklightTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_backlight;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_luz_c;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_BACKLIGHT_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_backlight_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdbacklight;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onTestStart() {
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        mTvResult = (TextView) findViewById(R.id.tv_brightness);

        // Pass and fail come only from the user's choice; the sweep itself never sets the result.
        setConfirmLayout(getString(R.string.lcd_backlight_test_confirm), Color.WHITE, new View.OnClickListener() {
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

        // The mode is made manual before the level is read and before any window brightness is
        // applied; mBackupLevel then holds the 0-100 value from getBrightness.
        setAutoBrightness();
        mBackupLevel = getBrightness();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int brightness = 0;
                int interval = 10;

                // Sweeps 0, 10, ..., 100, 90, ..., 0 and repeats, posting each step and then
                // waiting 2 s at either end and 100 ms elsewhere. The state is checked once per
                // pass, so one step may still be posted after the test stops; doUpdateUI drops it.
                while (getTestState() == TEST_STATE.TESTING) {
                    Message msg = prepareMessage(MSG_SET_BACKLIGHT);
                    msg.obj = brightness;
                    notifyUpdateUI(msg);

                    try {
                        if (brightness == 0 || brightness == 100) {
                            Thread.sleep(2000);
                        } else {
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the wait short; the loop keeps going while the
                        // state is TESTING.
                        Logger.e(TAG, "onTestStart error: " + e.toString());
                    }

                    brightness += interval;
                    // The direction flips when the new value reaches an end: 90+10=100 turns
                    // interval to -10, and 10-10=0 turns it back to +10.
                    if(brightness >= 100 || brightness <= 0){
                        interval = interval * -1;
                    }
                }
            }
        }).start();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onTestStop() {
        super.onTestStop();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }

        // Settings are restored only when the state after super.onTestStop is STOPPED.
        if(getTestState() == TEST_STATE.STOPPED){
            recoverySetting();
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what){
            case MSG_SET_BACKLIGHT:
                // Skipping late messages keeps a step queued before the stop from overwriting the
                // brightness restored by recoverySetting.
                if(getTestState() == TEST_STATE.TESTING) {
                    int brightness =(Integer) msg.obj;
                    mTvResult.setText(String.format(
                            getString(R.string.lcd_backlight_test_result), brightness));
                    setBrightness(brightness);
                }
                break;
        }
    }

    /**
     * Reads the current mode into brightMode and switches to manual only if it was automatic; a
     * missing setting leaves brightMode at -1 and changes nothing.
     */
    private void setAutoBrightness(){
        try {
            brightMode = Settings.System.getInt(
                    mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param brightness  0-100
     */
    private void setBrightness(float brightness){
        Window w = mActivity.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Maps 0-100 onto the window's 0.0-1.0 range, e.g. 50 becomes 0.5; 0 would give 0.0 and is
        // raised below.
        lp.screenBrightness = brightness / 100.0f;

        // keep a minimum brightness level
        if(lp.screenBrightness < 0.01f){
            lp.screenBrightness = 0.01f;
        }
        w.setAttributes(lp);
    }

    /**
     * Converts the system level from 0-255 to percent, e.g. 128 gives about 50.2; returns -1 when
     * the setting is absent.
     */
    private float getBrightness(){
        float brightness = -1.0f;
        try {
            int currentDefault = Settings.System.getInt(
                    mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // level from 0~255
            // change level to percent
            brightness = (currentDefault / 255.0f * 100);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return brightness;
    }

    private void recoverySetting(){
        // A saved level of exactly 0 is not restored. Restoring goes through setBrightness, so it
        // changes this activity's window attributes, not the system brightness setting.
        if(mBackupLevel > 0){
            setBrightness(mBackupLevel);
        }
        // Automatic mode is written back only if it was automatic at start; a mode that was
        // already manual is left as it is.
        if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }
}
