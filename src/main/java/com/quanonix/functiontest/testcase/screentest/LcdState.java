/*
 * Runs a screen test that fills the view with each test color in turn and asks the user to confirm
 * that it looks right. onTestStart switches to fullscreen, paints the first color and posts a
 * delayed message. When doUpdateUI receives that message, the confirm layout appears with yes, no
 * and retry actions. Yes advances through TESTCOLOR via gotoNext, which repaints and posts the
 * same delayed message until the last color passes the test; no fails it, and retry repaints the
 * current color and restarts the delay. onTestStop restores the window and action bar and drops
 * any pending message.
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

public class LcdState extends BaseTestCase {

    private View mViewBg = null;
    /**
     * Delay in milliseconds used for every post of MSG_CONFIRM_BTN, so the plain color stays on
     * screen for 1.5 s before the prompt appears.
     */
    private final int displayMSecond = 1500;
    private final int MSG_CONFIRM_BTN = 1;
    private RelativeLayout mConfirmLayout = null;
    /**
     * Color currently on screen; its ordinal decides which color gotoNext paints next.
     */
    private TESTCOLOR mCurrColor;
    private Button btnRetry;

    public LcdState(Context context) {
        super(context);
    }

    @Override
    public boolean checkSupported() {
        return true;
    }

    @Override
    public int getNameId() {
        return R.string.lcd_state;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_lcd_state;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.LCD_STATE;
    }

    @Override
    public String getDescription() {
        return getString(R.string.lcd_state_step1);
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
        // Fullscreen and a hidden action bar let the color cover the whole display; onTestStop
        // undoes both.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().hide();
        }
        mViewBg = findViewById(R.id.lo_colorbg);
        mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
        btnRetry = (Button) findViewById(R.id.btn_confirm_middle);

        // Must run after mViewBg is looked up, since it paints the background; it also resets
        // mCurrColor to the first enum constant.
        initColor();

        // next color
        Message msg = new Message();
        msg.what = MSG_CONFIRM_BTN;
        // The confirm prompt appears only after displayMSecond has passed, when doUpdateUI handles
        // this message.
        notifyUpdateUI(msg, displayMSecond);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActivity.getSupportActionBar().show();
        }
        // Dropping the pending message keeps a delayed prompt from appearing after the test has
        // stopped.
        removeMessage(MSG_CONFIRM_BTN);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_CONFIRM_BTN: {
                showConfirmLayout();
            }
            break;
        }
    }

    /**
     * Shows the prompt for the current color, where color is the prompt's text color taken from
     * TESTCOLOR. The yes, no and retry listeners are rebuilt on each call and passed, with the
     * resolved string, to the four-argument setConfirmLayout.
     */
    private void setConfirmLayout(int strId, int color) {
        mConfirmLayout.setVisibility(View.VISIBLE);
        View.OnClickListener mYesListener = new View.OnClickListener() {
            public void onClick(View v) {
                gotoNext();
                btnRetry.setVisibility(View.GONE);

            }
        };
        View.OnClickListener mNoListener = new View.OnClickListener() {
            public void onClick(View v) {
                setTestResult(false);
            }
        };

        btnRetry.setVisibility(View.VISIBLE);
        // Retry hides the prompt, repaints the same color and reposts the delayed message, so the
        // prompt returns after another 1.5 s without changing mCurrColor.
        btnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnRetry.setVisibility(View.GONE);
                mConfirmLayout.setVisibility(View.GONE);
                mViewBg.setBackgroundColor(mCurrColor.getColor());
                Message msg = new Message();
                msg.what = MSG_CONFIRM_BTN;
                notifyUpdateUI(msg, displayMSecond);
            }
        });
        setConfirmLayout(mContext.getString(strId), color, mYesListener, mNoListener);
    }

    private void initColor() {
        mCurrColor = TESTCOLOR.values()[0];
        mViewBg.setBackgroundColor(mCurrColor.getColor());
    }

    /**
     * With two constants: from WHITE (ordinal 0) the check 1 < 2 holds, so BLACK is painted and
     * the prompt is rescheduled; from BLACK, 2 < 2 fails and the test passes.
     */
    private void gotoNext() {
        TESTCOLOR[] list = TESTCOLOR.values();
        if (mCurrColor.ordinal() + 1 < list.length) {
            // next color
            mCurrColor = TESTCOLOR.values()[mCurrColor.ordinal() + 1];
            mViewBg.setBackgroundColor(mCurrColor.getColor());
            Message msg = new Message();
            msg.what = MSG_CONFIRM_BTN;
            notifyUpdateUI(msg, displayMSecond);
        } else {
            // end color
            setTestResult(true);
        }
    }

    private void showConfirmLayout() {
        setConfirmLayout(mCurrColor.getStrId(), mCurrColor.getTextColor());
    }

    /**
     * Declaration order is the display order, and each constant pairs a background color with a
     * contrasting prompt text color.
     */
    private static enum TESTCOLOR {

        WHITE(Color.WHITE, R.string.lcd_state_confirm, Color.BLACK),

        BLACK(Color.BLACK, R.string.lcd_state_confirm, Color.WHITE);

        private int color;

        private int strId;

        private int textColor;

        TESTCOLOR(int color, int strId, int textColor) {
            this.color = color;
            this.strId = strId;
            this.textColor = textColor;
        }

        public int getColor() {
            return color;
        }

        public int getStrId() {
            return strId;
        }

        public int getTextColor() {
            return textColor;
        }
    }

}
