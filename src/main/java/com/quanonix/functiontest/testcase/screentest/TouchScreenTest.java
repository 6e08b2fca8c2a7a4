/*
 * Walks the user through touching five image targets in a fixed order: top-left, top-right,
 * bottom-left, bottom-right, then center. Each touch on a target makes only the next target
 * visible, and touching the center hides all of them and passes the test. Hidden views get no
 * touch events, so the sequence can advance only from the target that is showing. On API 14 and
 * up, touches whose first pointer is not a finger are ignored. When the device has a vibrator,
 * every touch vibrates.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class TouchScreenTest extends BaseTestCase implements View.OnTouchListener {
    private final String TAG = getClass().getSimpleName();

    private Vibrator mVibrator;
    private ImageView mBtnLeftTop;
    private ImageView mBtnRightTop;
    private ImageView mBtnLeftBottom;
    private ImageView mBtnRightBottom;
    private ImageView mBtnCenter;

    /**
     * One bit per target for setVisibleImage; MASK_DONE matches none of the five, so passing it
     * hides every target.
     */
    private int MASK_LEFT_TOP = (1 << 0);
    private int MASK_RIGHT_TOP = (1 << 1);
    private int MASK_LEFT_BOTTOM = (1 << 2);
    private int MASK_RIGHT_BOTTOM = (1 << 3);
    private int MASK_CENTER = (1 << 4);
    private int MASK_DONE = (1 << 5);

    private boolean bVibrate = false;


    public TouchScreenTest(Context context) {
        super(context);
        mBtnCenter = null;

        bVibrate = false;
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
        return getString(R.string.touch_screen_test_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_touchscren;
    }

    /**
     * The window's fullscreen flag and the hidden action bar are undone in onTestStop.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onTestStart() {
        //隱藏狀態列
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //隱藏標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().hide();

        //檢查裝置是否有震動
        bVibrate = hasVibrate();
        // mVibrator stays null without a vibrator; both onTouch and onTestStop guard against that.
        if (bVibrate == true)
            mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);

        // Views come from the testing layout, so this must run after it is shown; all five share
        // this object as their touch listener.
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

    @SuppressLint("NewApi")
    @Override
    protected void onTestStop() {
        super.onTestStop();

        //顯示狀態列
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //顯示標題列
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mActivity.getSupportActionBar().show();

        if (mVibrator != null)
            mVibrator.cancel();
    }

    /**
     * Shows each target whose bit is set in flag and hides the rest. For example, MASK_CENTER (16)
     * leaves only the center visible.
     */
    private void setVisibleImage(int flag) {
        mBtnLeftTop.setVisibility((flag & MASK_LEFT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightTop.setVisibility((flag & MASK_RIGHT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnLeftBottom.setVisibility((flag & MASK_LEFT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnRightBottom.setVisibility((flag & MASK_RIGHT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
        mBtnCenter.setVisibility((flag & MASK_CENTER) != 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        //震動回饋
        if (bVibrate)
            mVibrator.vibrate(50);

        // Vibration has already fired by this point, so a stylus touch vibrates but does not move
        // the sequence forward. Only pointer 0's tool type is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER)
            return false;

        // Compares view ids, so each of the five targets needs a distinct id in the layout.
        if (view.getId() == mBtnLeftTop.getId())
            setVisibleImage(MASK_RIGHT_TOP);
        else if (view.getId() == mBtnRightTop.getId())
            setVisibleImage(MASK_LEFT_BOTTOM);
        else if (view.getId() == mBtnLeftBottom.getId())
            setVisibleImage(MASK_RIGHT_BOTTOM);
        else if (view.getId() == mBtnRightBottom.getId())
            setVisibleImage(MASK_CENTER);
        else if (view.getId() == mBtnCenter.getId()) {
            setVisibleImage(MASK_DONE);
            //done
            setTestResult(true);
        }
        // Returning false leaves the event to the view's own handling.
        return false;
    }


    @SuppressLint("NewApi")
    private boolean hasVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);
            return vibrator.hasVibrator();
        } else {
            return false;
        }
    }
}
