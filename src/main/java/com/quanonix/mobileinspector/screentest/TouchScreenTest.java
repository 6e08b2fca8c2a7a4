/*
 * Runs a touch screen test in which the user taps five image targets in a fixed order: left top,
 * right top, left bottom, right bottom, then center. onTestStart makes the window full screen,
 * hides the action bar and sets this object as the touch listener of every target. onTouch then
 * shows only the next target through setVisibleImage, and the center tap passes the test.
 * onTestStop restores the window and stops any vibration, and the test counts as supported only on
 * devices with a touch screen.
 */
package com.quanonix.mobileinspector.screentest;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.assistant.Logger;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class TouchScreenTest extends BaseTestCase implements View.OnTouchListener {

    private final String TAG = this.getClass().getSimpleName();
    private Vibrator mVibrator;
    /**
     * True only when the device reports a vibrator. onTouch checks it before using mVibrator,
     * which otherwise stays null.
     */
    private boolean bVibrate;

    /**
     * Bit flags, one per target, read by setVisibleImage. MASK_DONE matches no target, so passing
     * it hides them all.
     */
    private int MASK_LEFT_TOP = 0x01;
    private int MASK_RIGHT_TOP = 0x02;
    private int MASK_LEFT_BOTTOM = 0x04;
    private int MASK_RIGHT_BOTTOM = 0x08;
    private int MASK_CENTER = 0x10;
    private int MASK_DONE = 0x20;
    private ImageView mBtnLeftTop;
    private ImageView mBtnRightTop;
    private ImageView mBtnLeftBottom;
    private ImageView mBtnRightBottom;
    private ImageView mBtnCenter = null;

    public TouchScreenTest(Context context) {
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
        return getString(R.string.touch_screen_test_step1);
    }

    @Override
    public int getPhaseNumber() {
        return 1;
    }

    @Override
    protected void onTestStart() {
        // Full screen and a hidden action bar give the targets the whole screen. onTestStop undoes
        // both, under the same API 11 check that getActionBar needs.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 11)
            mActivity.getActionBar().hide();

        bVibrate = hasVibrate();
        if (bVibrate)
            mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);

        mBtnLeftTop = (ImageView) findViewById(R.id.btn_left_top);
        mBtnLeftTop.setOnTouchListener(this);
        mBtnRightTop = (ImageView) findViewById(R.id.btn_right_top);
        mBtnRightTop.setOnTouchListener(this);
        mBtnLeftBottom = (ImageView) findViewById(R.id.btn_left_bottom);
        mBtnLeftBottom.setOnTouchListener(this);
        mBtnRightBottom = (ImageView) findViewById(R.id.btn_right_bottom);
        mBtnRightBottom.setOnTouchListener(this);
        mBtnCenter = (ImageView) findViewById(R.id.btn_center);
        mBtnCenter.setOnTouchListener(this);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 11)
            mActivity.getActionBar().show();

        if (mVibrator != null)
            mVibrator.cancel();
    }

    /**
     * Makes each target VISIBLE when its bit is set and INVISIBLE otherwise, so hidden targets
     * keep their place in the layout. For example, nMask 0x04 shows only the left bottom target.
     */
    private void setVisibleImage(int nMask) {
        mBtnLeftTop.setVisibility((nMask & MASK_LEFT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightTop.setVisibility((nMask & MASK_RIGHT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnLeftBottom.setVisibility((nMask & MASK_LEFT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightBottom.setVisibility((nMask & MASK_RIGHT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnCenter.setVisibility((nMask & MASK_CENTER) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A 50 ms pulse runs on every event that reaches the listener, before the tool type check,
        // so a stylus touch vibrates too but does not advance the test.
        if (bVibrate) {
            mVibrator.vibrate(50);
        }

        Logger.d(TAG, "onTouch= " + event.getToolType(0));
        // On API 14 and above, events from any tool other than a finger are ignored. Below that,
        // every tool counts.
        if (Build.VERSION.SDK_INT >= 14 && event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) {
            return false;
        }

        // Each branch hides every target except the next one. Only the center branch calls
        // setTestResult.
        if (v.getId() == mBtnLeftTop.getId())
            setVisibleImage(MASK_RIGHT_TOP);
        else if (v.getId() == mBtnRightTop.getId())
            setVisibleImage(MASK_LEFT_BOTTOM);
        else if (v.getId() == mBtnLeftBottom.getId())
            setVisibleImage(MASK_RIGHT_BOTTOM);
        else if (v.getId() == mBtnRightBottom.getId())
            setVisibleImage(MASK_CENTER);
        else if (v.getId() == mBtnCenter.getId()) {
            setVisibleImage(MASK_DONE);
            setTestResult(true);
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchscren;
    }

    private boolean hasVibrate() {
        // Below API 11 no vibrator is reported, so bVibrate stays false and nothing vibrates.
        if (Build.VERSION.SDK_INT >= 11) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            return vibrator.hasVibrator();
        }
        return false;
    }

}
