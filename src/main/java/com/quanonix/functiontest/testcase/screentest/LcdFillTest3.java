/*
 * Fills the screen with white and then black so the user can look for faulty pixels on each,
 * asking the same confirmation question for both fills. onTestStart paints white and schedules
 * MSG_CONFIRM_BTN after displayMSecond, and doUpdateUI shows the prompt in the text color of
 * mCurrColor. Yes advances through gotoNext, No fails the test, and retry repaints the fill and
 * schedules the prompt again. Confirming black passes the test; onTestStop cancels a pending
 * prompt.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class LcdFillTest3 extends BaseTestCase{
    // colors on lcd
    private enum TESTCOLOR {
        /**
         * Both fills share one prompt string and differ only in fill and text color: black text on
         * white and white text on black.
         */
        WHITE(Color.WHITE,R.string.lcd_fill_test3_confirm,Color.BLACK),
        BLACK(Color.BLACK,R.string.lcd_fill_test3_confirm,Color.WHITE);

        public int color;
        public int strId;
        public int textColor;

        TESTCOLOR(int color, int strId, int textColor){
            this.color = color;
            this.strId = strId;
            this.textColor = textColor;
        }
    }

    /**
     * Time each fill is shown alone before its prompt appears.
     */
    private final int displayMSecond = 1500; // milliseconds
    private final int MSG_CONFIRM_BTN = 1;

    private View mViewBg = null;
    private RelativeLayout mConfirmLayout = null;
    private Button btnRetry;
    private TESTCOLOR mCurrColor;

    public LcdFillTest3(Context context){
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_fill_test3;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_lcd_dead_pixels_test;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_FILL_TEST3;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_fill_test3_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_lcdfill;
    }

    @Override
    protected void onCreate() {
    }

    @Override
    protected void onTestStart() {
        mCurrColor = TESTCOLOR.WHITE;

        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button)findViewById(R.id.btn_confirm_middle);

        // initColor paints mViewBg, so it must follow the view lookups.
        initColor();

        Message msg = new Message();
        msg.what = MSG_CONFIRM_BTN;
        notifyUpdateUI(msg, displayMSecond);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();

        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }
        // Drops a prompt scheduled before the stop so it cannot appear later.
        removeMessage(MSG_CONFIRM_BTN);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);

        switch (msg.what){
            case MSG_CONFIRM_BTN:
                showConfirmLayout();
                break;
        }
    }

    /**
     * Overloads the inherited four-argument setConfirmLayout, wiring Yes to gotoNext, No to a
     * failed result and retry to repaint and reschedule.
     */
    private void setConfirmLayout(int strId, int color){
        mConfirmLayout.setVisibility(View.VISIBLE);
        View.OnClickListener mYesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNext();
                btnRetry.setVisibility(View.GONE);
            }
        };

        View.OnClickListener mNoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTestResult(false);
            }
        };

        btnRetry.setVisibility(View.VISIBLE);
        // Retry hides the prompt and itself, repaints mCurrColor and schedules a new prompt after
        // displayMSecond.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnRetry.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.GONE);
                mViewBg.setBackgroundColor(mCurrColor.color);
                Message msg = new Message();
                msg.what = MSG_CONFIRM_BTN;
                notifyUpdateUI(msg, displayMSecond);
            }
        });

        setConfirmLayout(mContext.getString(strId),color,mYesListener,mNoListener);
    }

    private void initColor(){
        mCurrColor = TESTCOLOR.values()[0];
        mViewBg.setBackgroundColor(mCurrColor.color);
    }

    private void gotoNext(){
        TESTCOLOR [] values = TESTCOLOR.values();
        // From WHITE (0) this moves to BLACK; at BLACK, 1+1=2 is not below 2, so confirming it
        // passes the test.
        if (mCurrColor.ordinal()+1 < values.length) {
            mCurrColor = values[mCurrColor.ordinal() + 1];
            mViewBg.setBackgroundColor(mCurrColor.color);

            Message msg = new Message();
            msg.what = MSG_CONFIRM_BTN;
            notifyUpdateUI(msg, displayMSecond);
        }else {
            setTestResult(true);
        }
    }

    private void showConfirmLayout(){
        TESTCOLOR color = mCurrColor;
        setConfirmLayout(color.strId, color.textColor);
    }
}
