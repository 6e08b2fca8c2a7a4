/*
 * Fills the screen with five solid colors in turn so the user can confirm each one. onTestStart
 * goes fullscreen, paints white and posts MSG_CONFIRM_BTN with a delay of 2500, after which
 * doUpdateUI shows the confirm layout for the current color. Yes moves to the next color and posts
 * the message again, No fails the test, and Retry repaints the current color and re-posts. After
 * black, Yes passes the test.
 */
package com.quanonix.mobileinspector.screentest;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class LcdFillTest extends BaseTestCase {

	private final int MSG_CONFIRM_BTN = 1;

	/**
	 * Declaration order is the test order, which gotoNext follows through ordinal(). textColor is
	 * the prompt's text color on that background.
	 */
	private enum TESTCOLOR {
		WHITE(Color.WHITE, R.string.lcd_fill_test__confirm_white, Color.BLACK), 
		RED(Color.RED, R.string.lcd_fill_test__confirm_red, Color.WHITE), 
		GREEN(Color.GREEN, R.string.lcd_fill_test__confirm_green, Color.BLACK), 
		BLUE(Color.BLUE, R.string.lcd_fill_test__confirm_blue, Color.WHITE), 
		BLACK(Color.BLACK, R.string.lcd_fill_test__confirm_black, Color.WHITE);

		public int color;
		public int strId;
		public int textColor;

		private TESTCOLOR(int color, int message, int textColor) {
			this.color = color;
			this.strId = message;
			this.textColor = textColor;
		}
	}

	private View mViewBg = null;
	private RelativeLayout mConfirmLayout = null;
	private Button btnRetry;
	/**
	 * The color now on screen. The Retry handler and showConfirmLayout read it, and only gotoNext
	 * advances it.
	 */
	private TESTCOLOR mCurrColor;

	public LcdFillTest(Context context) {
		super(context);
	}

	@Override
	public TestCaseManager.TEST_CASE getEnum() {
		return TestCaseManager.TEST_CASE.LCD_FILL_TEST;
	}

	@Override
	public String getDescription() {
		return getString(R.string.lcd_fill_test_step1);
	}

	@Override
	protected void onCreate() {

	}

	@Override
	protected void onTestStart() {
		mCurrColor = TESTCOLOR.WHITE;

		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActivity.getActionBar().hide();
		}

		mViewBg = findViewById(R.id.lo_colorbg);
		mConfirmLayout = (RelativeLayout) findViewById(R.id.layout_btn);
		btnRetry = (Button) findViewById(R.id.btn_confirm_middle);

		initColor();

		Message mg = new Message();
		mg.what = MSG_CONFIRM_BTN;
		notifyUpdateUI(mg, 2500);
	}

	@Override
	protected void onTestStop() {
		super.onTestStop();
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mActivity.getActionBar().show();
		}
		// Drops a pending confirm message so the layout is not shown after the test has stopped.
		removeMessage(MSG_CONFIRM_BTN);
	}

	@Override
	protected void doUpdateUI(Message msg) {
		super.doUpdateUI(msg);
		if (msg.what == MSG_CONFIRM_BTN) {
			showConfirmLayout();
		}
	}

	/**
	 * Each call sets fresh listeners for Yes, No and Retry. It then passes the text and the Yes
	 * and No listeners to the inherited four-argument setConfirmLayout.
	 */
	private void setConfirmLayout(int strRes, int textColor) {
		mConfirmLayout.setVisibility(View.VISIBLE);

		View.OnClickListener listenerYes = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNext();
				// Retry is hidden here. If another color follows, Retry shows again with that
				// color's confirm layout.
				btnRetry.setVisibility(View.GONE);
			}
		};

		View.OnClickListener listenerNo = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestResult(false);
			}
		};
		btnRetry.setVisibility(View.VISIBLE);
		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the buttons and repaints the current color, so the user can look again
				// before the prompt returns after 2500.
				btnRetry.setVisibility(View.GONE);
				mConfirmLayout.setVisibility(View.GONE);
				mViewBg.setBackgroundColor(mCurrColor.color);
				Message mg = new Message();
				mg.what = MSG_CONFIRM_BTN;
				notifyUpdateUI(mg, 2500);
			}
		});

		setConfirmLayout(mContext.getString(strRes), textColor, listenerYes, listenerNo);
	}

	private void initColor() {
		mCurrColor = TESTCOLOR.values()[0];
		mViewBg.setBackgroundColor(mCurrColor.color);
	}

	private void gotoNext() {
		TESTCOLOR[] allColor = TESTCOLOR.values();
		// Trace: from BLUE (ordinal 3), the next color is BLACK at 4. From BLACK, 4 + 1 is not
		// below 5, so the test passes.
		if (mCurrColor.ordinal() + 1 < allColor.length) {
			mCurrColor = allColor[mCurrColor.ordinal() + 1];
			mViewBg.setBackgroundColor(mCurrColor.color);
			
			Message mg = new Message();
			mg.what = MSG_CONFIRM_BTN;
			notifyUpdateUI(mg, 2500);
		} else {
			setTestResult(true);
		}
	}

	private void showConfirmLayout() {
		setConfirmLayout(mCurrColor.strId, mCurrColor.textColor);
	}

	@Override
	public int getIcon() {
		return R.drawable.icono_pantalla_c;
	}

	@Override
	public int getNameId() {
		return R.string.lcd_fill_test;
	}

	@Override
	public int getPhaseNumber() {
		return 1;
	}

	@Override
	public int getTestingLayout() {
		return R.layout.layout_screentest_lcdfill;
	}

	@Override
	public boolean checkSupported() {
		return true;
	}
}
