/*
 * Runs a stylus check that leads the user through five on-screen targets in order: top-left,
 * top-right, bottom-left, bottom-right, then center. onTestStart makes the window fullscreen,
 * wires every target to the shared onTouch listener, shows a confirm prompt and starts a 60-second
 * timeout. onTestStop undoes the fullscreen and action bar changes. Each accepted touch calls
 * setVisibleImage with the next target's mask. A touch on the center target passes the test, and
 * the timeout fails it.
 */
package com.quanonix.mobileinspector.hwtest;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanonix.mobileinspector.R;
import com.quanonix.mobileinspector.testcase.BaseTestCase;
import com.quanonix.mobileinspector.testcase.TestCaseManager;

public class StylusTest extends BaseTestCase implements View.OnTouchListener
{
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Seconds handed to setTimeout; when it fires, onTestTimeout records a failure.
	 */
	private final int TIMEOUT_SEC = 60;

	/**
	 * Bit flags for setVisibleImage, one per target view. MASK_DONE (0x20) matches none of the
	 * five, so passing it hides them all.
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
	private RelativeLayout layoutBtn = null;

	/**
	 * Set once in onTestStart from hasVibrate. onTouch only uses mVibrator when this is true, so
	 * mVibrator stays null on devices without a vibrator.
	 */
	private boolean bVibrate = false;
	private Vibrator mVibrator;

	public StylusTest(Context context)
	{
		super(context);
	}


	@Override
	public boolean checkSupported()
	{
		// Requires API 14, the level at which MotionEvent.getToolType, used in onTouch, became
		// available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return true;

		return false;
	}


	@Override
	public TestCaseManager.TEST_CASE getEnum()
	{
		return TestCaseManager.TEST_CASE.STYLUS;
	}


	@Override
	public String getDescription()
	{
		return getString(R.string.stylus_test_step1);
	}


	@Override
	protected void onTestStart()
	{
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= 11)
		{
			mActivity.getActionBar().hide();
		}

		bVibrate = hasVibrate();
		if (bVibrate)
			mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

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

		layoutBtn = (RelativeLayout) findViewById(R.id.layout_btn);

		// The confirm prompt's first listener only hides layoutBtn; the second reports the device
		// as not supporting the test.
		setConfirmLayout(getString(R.string.stylus_supported),
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						layoutBtn.setVisibility(View.GONE);
					}
				}
				, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setTestNotSupport();
					}
				});

		setTimeout(TIMEOUT_SEC);
	}


	@Override
	protected void onTestStop()
	{
		super.onTestStop();
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			mActivity.getActionBar().show();
		}

		// mVibrator is null when hasVibrate returned false, so it must be checked before
		// cancelling.
		if (mVibrator != null)
			mVibrator.cancel();
	}


	@Override
	protected void onTestTimeout()
	{
		setTestResult(false);
	}


	/**
	 * Shows each target whose bit is set in mask and makes the rest INVISIBLE, which keeps their
	 * place in the layout. Example: MASK_CENTER (0x10) leaves only mBtnCenter visible.
	 */
	private void setVisibleImage(int mask)
	{
		mBtnLeftTop.setVisibility((mask & MASK_LEFT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
		mBtnRightTop.setVisibility((mask & MASK_RIGHT_TOP) != 0 ? View.VISIBLE : View.INVISIBLE);
		mBtnLeftBottom.setVisibility((mask & MASK_LEFT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
		mBtnRightBottom.setVisibility((mask & MASK_RIGHT_BOTTOM) != 0 ? View.VISIBLE : View.INVISIBLE);
		mBtnCenter.setVisibility((mask & MASK_CENTER) != 0 ? View.VISIBLE : View.INVISIBLE);
	}


	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The feedback vibration happens before the tool check, so finger touches on a target
		// vibrate too.
		if (bVibrate)
		{
			mVibrator.vibrate(50);
		}

		// Non-stylus touches are dropped here: from API 14 by the first pointer's tool type,
		// otherwise by requiring a touch major below 1.0.
		if (Build.VERSION.SDK_INT >= 14)
		{
			int toolType = event.getToolType(0);
			if (toolType != MotionEvent.TOOL_TYPE_STYLUS)
			{
				return false;
			}
		}
		else
		{
			if (event.getTouchMajor() >= 1.0f)
				return false;
		}

		// Targets are told apart by view id, and each one reveals only the next target, giving the
		// order top-left, top-right, bottom-left, bottom-right, center. The first touch also hides
		// layoutBtn, as the prompt's first listener does.
		if (v.getId() == mBtnLeftTop.getId())
		{
			layoutBtn.setVisibility(View.GONE);
			setVisibleImage(MASK_RIGHT_TOP);
		}
		else if (v.getId() == mBtnRightTop.getId())
		{
			setVisibleImage(MASK_LEFT_BOTTOM);
		}
		else if (v.getId() == mBtnLeftBottom.getId())
		{
			setVisibleImage(MASK_RIGHT_BOTTOM);
		}
		else if (v.getId() == mBtnRightBottom.getId())
		{
			setVisibleImage(MASK_CENTER);
		}
		else if (v.getId() == mBtnCenter.getId()) // Center button
		{
			setVisibleImage(MASK_DONE);
			setTestResult(true);
		}

		return false;
	}


	private boolean hasVibrate()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
			return (v.hasVibrator());
		}
		return false;
	}


	@Override
	public int getIcon()
	{
		return R.drawable.icono_stylus;
	}


	@Override
	public int getNameId()
	{
		return R.string.stylus_test;
	}


	@Override
	public int getPhaseNumber()
	{
		return 2;
	}


	@Override
	public int getTestingLayout()
	{
		return R.layout.layout_hwtest_stylus;
	}
}
