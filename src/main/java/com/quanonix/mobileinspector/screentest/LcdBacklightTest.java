/*
 * Sweeps the window brightness up and down so the user can confirm that the backlight responds.
 * onTestStart goes fullscreen, shows Yes and No buttons that pass or fail the test, forces manual
 * brightness mode and records the current level. It then starts a thread that posts
 * MSG_SET_BACKLIGHT with a percentage while the test is TESTING, and doUpdateUI applies each
 * percentage to the window. onTestStop clears fullscreen and shows the action bar. When the test
 * is stopped, it also restores the saved brightness and mode.
 */
package com.quanonix.mobileinspector.screentest;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class LcdBacklightTest extends BaseTestCase {
    private final String TAG = this.getClass().getSimpleName();

    private final int MSG_SET_BACKLIGHT = 1;

    private TextView mTvResult = null;
    /**
     * Brightness before the test, as a percentage of 255, or -1 when the setting could not be
     * read.
     */
    private float mBackupLevel = -1.0f;
    /**
     * The brightness mode read at start, or -1 if it could not be read. Only an automatic value is
     * written back in recoverySetting.
     */
    private int brightMode = -1;

    public LcdBacklightTest(Context context) {
        super(context);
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
    protected void onTestStart() {
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getActionBar().hide();
        }

        mTvResult = (TextView) findViewById(R.id.tv_brightness);
        setConfirmLayout(getString(R.string.lcd_backlight_test_confirm), Color.BLACK, new View.OnClickListener() {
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

        // Automatic mode is turned off before the sweep starts, and the level is read after that,
        // as a percentage.
        setAutoBrightness();
        mBackupLevel = getBrightness();

        new Thread(new Runnable() {
            @Override
            public void run() {
                int progress = 0;
                int step = 10;
                // The loop ends only when the state leaves TESTING. Interrupts are ignored.
                while (getTestState() == TEST_STATE.TESTING) {
                    Message mg = prepareMessage(MSG_SET_BACKLIGHT);
                    mg.obj = progress;
                    notifyUpdateUI(mg);
                    try {
                        // The sweep holds for 2000 at the ends, 0 and 100, and moves every 100 in
                        // between.
                        if (progress == 0 || progress == 100){
                            Thread.sleep(2000);
                        }else{
                            Thread.sleep(100);
                        }
                    } catch (InterruptedException e) {

                    }

                    // Trace: 0, 10, and so on up to 100, where step flips to -10. It then runs 90
                    // down to 0, where step flips back to 10, so values stay within 0 to 100 in
                    // steps of 10.
                    progress = progress + step;
                    if(progress >= 100 || progress <= 0){
                        step = -1 * step;
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getActionBar().show();
        }
        if(getTestState() == TEST_STATE.STOPPED) {
            recoverySetting();
        }
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        // The state check drops sweep messages that arrive after the test has ended, so they
        // cannot override the restored brightness.
        if (msg.what == MSG_SET_BACKLIGHT && getTestState()==TEST_STATE.TESTING) {
            // obj holds the boxed int set by the sweep thread.
            int progress = (Integer) msg.obj;
            mTvResult.setText(String.format(getString(R.string.lcd_backlight_test_result), progress));
            setBrightness(progress);
        }
    }

    private void setAutoBrightness(){
        try {
            brightMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            if(brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets only this window's screenBrightness, a fraction from 0 to 1, and leaves the system
     * setting unchanged. The argument is a percentage, so 40 becomes 0.4.
     */
    private void setBrightness(float progress){
        Logger.d(TAG, "set brightness "+progress);
        Window mWindow = mActivity.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.screenBrightness = (float) progress / (float)100.0;
        // Progress 0 is raised to 0.01, so the darkest step is never exactly zero.
        if(lp.screenBrightness < 0.01f){
            lp.screenBrightness = 0.01f;
        }
        mWindow.setAttributes(lp);
    }

    private float getBrightness(){
        try {
            int brightness = Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            // Scales the 0 to 255 setting to a percentage. For example, 128 gives about 50.2.
            return ( (float) brightness / (float) 255) * (float) 100;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return -1f;
    }

    private void recoverySetting(){
        // A backup of -1 (unreadable setting) or 0 is skipped, and the window keeps its last swept
        // level.
        if(mBackupLevel > 0){
            setBrightness(mBackupLevel);
        }

        // Only automatic mode is written back, because setAutoBrightness never changed a manual
        // mode.
        if(brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        }
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_luz_c;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_backlight;
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdbacklight;
    }

    @Override
    public boolean checkSupported() {
        return true;
    }
}
