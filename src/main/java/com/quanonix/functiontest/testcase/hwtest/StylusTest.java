/*
 * Checks that the screen reacts to a stylus by having the tester tap five targets in a fixed
 * order: left top, right top, left bottom, right bottom, then centre. onTestStart goes fullscreen,
 * wires every target to onTouch and asks whether a stylus is supported. onTouch advances through
 * the order with setVisibleImage and passes the test at the centre. A 60-second timeout fails the
 * test, and onTestStop undoes the fullscreen and action bar changes and stops vibration.
 */
package com.quanonix.functiontest.testcase.hwtest;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class StylusTest extends BaseTestCase implements View.OnTouchListener{
    private final String TAG = this.getClass().getSimpleName();
    private final int TIMEOUT_SEC = 60;
    private ImageView mBtnLeftTop;
    private ImageView mBtnRightTop;
    private ImageView mBtnLeftBottom;
    private ImageView mBtnRightBottom;
    private Vibrator mVibrator;
    /**
     * Each target has its own bit, so setVisibleImage can show any set of targets from one int.
     * MASK_DONE (32) matches none of the five, so passing it hides them all.
     */
    private int MASK_LEFT_TOP = 1;
    private int MASK_RIGHT_TOP = 1 << 1;
    private int MASK_LEFT_BOTTOM = 1 << 2;
    private int MASK_RIGHT_BOTTOM = 1 << 3;
    private int MASK_CENTER = 1 << 4;
    private int MASK_DONE = 1<<5;
    private ImageView mBtnCenter = null;
    private RelativeLayout layoutBtn=null;
    /**
     * Cached result of hasVibrate. When it is false, mVibrator is never fetched and stays null, so
     * every use of the vibrator must check this flag or test for null.
     */
    private boolean bVibrate = false;

    public StylusTest(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    @Override
    public int getNameId() {
        return R.string.stylus_test;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_stylus;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.STYLUS;
    }

    @Override
    public String getDescription() {
        return getString(R.string.stylus_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_hwtest_stylus;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {

        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        bVibrate = hasVibrate();
        if(bVibrate) mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);

        mBtnLeftTop = (ImageView)findViewById(R.id.btn_left_top);
        mBtnLeftTop.setOnTouchListener(this);
        mBtnRightTop = (ImageView)findViewById(R.id.btn_right_top);
        mBtnRightTop.setOnTouchListener(this);
        mBtnLeftBottom = (ImageView)findViewById(R.id.btn_left_bottom);
        mBtnLeftBottom.setOnTouchListener(this);
        mBtnRightBottom = (ImageView)findViewById(R.id.btn_right_bottom);
        mBtnRightBottom.setOnTouchListener(this);
        mBtnCenter = (ImageView)findViewById(R.id.btn_center);
        mBtnCenter.setOnTouchListener(this);
        layoutBtn = (RelativeLayout)findViewById(R.id.layout_btn);

        // 詢問是否支援觸控筆
        setConfirmLayout(getString(R.string.stylus_supported),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        layoutBtn.setVisibility(View.GONE);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTestNotSupport();
                    }
                });

        // If this expires before the centre target is reached, onTestTimeout records a failure.
        setTimeout(TIMEOUT_SEC);

    }

    @SuppressLint("NewApi")
    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Reverses the fullscreen flag and the hidden action bar set in onTestStart.
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }

        if (mVibrator != null) mVibrator.cancel();
    }

    @Override
    protected void onTestTimeout() {
        setTestResult(false);
    }

    /**
     * Shows a target only when its mask bit is set in flag; the others become INVISIBLE, which
     * keeps their space in the layout. Example: flag MASK_CENTER (16) shows only mBtnCenter.
     */
    private void setVisibleImage(int flag) {
        mBtnLeftTop.setVisibility( (MASK_LEFT_TOP & flag)!=0 ?View.VISIBLE:View.INVISIBLE);
        mBtnRightTop.setVisibility( (MASK_RIGHT_TOP & flag)!=0 ?View.VISIBLE:View.INVISIBLE);
        mBtnLeftBottom.setVisibility( (MASK_LEFT_BOTTOM & flag)!=0 ?View.VISIBLE:View.INVISIBLE);
        mBtnRightBottom.setVisibility( (MASK_RIGHT_BOTTOM & flag)!=0 ?View.VISIBLE:View.INVISIBLE);
        mBtnCenter.setVisibility( (MASK_CENTER & flag)!=0 ?View.VISIBLE:View.INVISIBLE);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Vibrates for 50 ms on every touch event that reaches a target, before the stylus check,
        // so finger touches also vibrate.
        if(bVibrate) mVibrator.vibrate(50);
        // From API 14, a stylus is recognised by the tool type of the first pointer. On older
        // versions, a touch whose touch-major size is below 1.0 is treated as a stylus.
        if ( ( ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) )||
                ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !(event.getTouchMajor()>=1.0) ) ) ) {
            // Each target reveals only the next one. The left-top target also hides layoutBtn, the
            // same step the prompt's first button takes.
            if (view.getId() == mBtnLeftTop.getId()) {
                layoutBtn.setVisibility(View.GONE);
                setVisibleImage(MASK_RIGHT_TOP);
            } else if (view.getId() == mBtnRightTop.getId()) {
                setVisibleImage(MASK_LEFT_BOTTOM);
            } else if (view.getId() == mBtnLeftBottom.getId()) {
                setVisibleImage(MASK_RIGHT_BOTTOM);
            } else if (view.getId() == mBtnRightBottom.getId()) {
                setVisibleImage(MASK_CENTER);
            } else if (view.getId() == mBtnCenter.getId()) {
                // MASK_DONE hides all five targets before the pass is recorded.
                setVisibleImage(MASK_DONE);
                setTestResult(true);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @SuppressLint("NewApi")
    private boolean hasVibrate() { // 判断是否有振动器
        boolean hasVibrator = false;
        // Below API 11 hasVibrator is not available, so the device is treated as having no
        // vibrator and touches never vibrate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
            hasVibrator = vibrator.hasVibrator(); //有振动器则返回true
        }
        return hasVibrator;
    }

}
