/*
 * Checks multitouch in two steps: first two buttons must be pressed at the same time, then three,
 * each set placed at random spots by MultipleTouchViewGroup. init rebuilds the buttons for a step,
 * clears the touch state and schedules that step's failure message after TIMEOUT_SEC seconds. The
 * shared touch listener tracks which buttons are down; when the step's count is reached,
 * doNextTest vibrates and either starts the three-button step or posts MSG_END after 500 ms.
 * doUpdateUI turns these delayed messages into the result: the two-button timeout fails the test,
 * while the three-button timeout shows a notice and still passes.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.functiontest.utility.assistant.Assistant;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.HashSet;

public class MultipleTouchTest2 extends BaseTestCase {

    final static private String TAG = MultipleTouchTest2.class.getSimpleName();

    /**
     * Buttons of the current step; each button's id is its index in this list.
     */
    private ArrayList<Button> btnArrayList;
    /**
     * On Honeycomb and later, holds the ids of buttons currently down; its size is compared with
     * btnArrayList's size to detect that every button is held.
     */
    private HashSet<Integer> touchSet;

    private MultipleTouchViewGroup viewGroup;

    private final int MSG_TWO_BUTTON_FAIL = 0;
    private final int MSG_THREE_BUTTON_FAIL = 1;
    private final int MSG_END = 2;

    private final int TIMEOUT_SEC = 10;

    /**
     * Current step, read by the touch listener to learn how many points are required.
     */
    private eTestStep step;

    /**
     * Steps run in declaration order; getPoints is the number of buttons, and of simultaneous
     * touches, that each step needs.
     */
    enum eTestStep {
        TWO_BUTTON(2),
        THREE_BUTTON(3);

        private int point;

        eTestStep(int point) {
            this.point = point;
        }

        public int getPoints() {
            return point;
        }
    }

    public MultipleTouchTest2(Context context) {
        super(context);
    }


    @Override
    public boolean checkSupported() {
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
    }


    @Override
    public boolean isAutoTestCase() {
        return false;
    }

    @Override
    public int getNameId() {
        return R.string.multiple_touch;
    }

    @Override
    public int getIcon() {
        return R.drawable.icono_multiple_touch;
    }

    @Override
    public TestCaseManager.TEST_CASE getEnum() {
        return TestCaseManager.TEST_CASE.MULTI_TOUCH_TEST;
    }

    @Override
    public String getDescription() {
        return getString(R.string.multiple_touch_step1);
    }

    @Override
    public int getTestingLayout() {
        return R.layout.layout_screentest_multiple_touch2;
    }

    @Override
    protected void onTestStart() {
        viewGroup = (MultipleTouchViewGroup) findViewById(R.id.id_view_group);
        init(eTestStep.TWO_BUTTON);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        // Cancels both pending failure messages so that neither reaches doUpdateUI after the test
        // stops.
        removeTimeout();
    }

    @Override
    protected void onTestTimeout() {
        super.onTestTimeout();
        setTestResult(false);
    }

    @Override
    protected void doUpdateUI(Message msg) {
        super.doUpdateUI(msg);
        switch (msg.what) {
            case MSG_TWO_BUTTON_FAIL:{
                setTestResult(false);
                break;
            }
            case MSG_THREE_BUTTON_FAIL:{
                // With no break, control falls through to MSG_END, so a timeout in the
                // three-button step reports a pass after showing the notice.
                showTwoButtonToast();
            }
            case MSG_END:
                setTestResult(true);
                break;
        }
    }

    private void init(eTestStep step) {
        this.step = step;
        // The previous step's failure message is cancelled first; otherwise the two-button timeout
        // could still fail the test during the three-button step.
        removeTimeout();
        setTimeout(step);
        btnArrayList = new ArrayList<>();
        touchSet = new HashSet<>();
        // Removing the old buttons and starting with empty collections makes the new step's ids
        // restart at 0.
        viewGroup.removeAllViews();
        for (int idx = 0; idx < step.getPoints(); idx++) {
            viewGroup.addView(getButton());
        }
    }

    private void doNextTest(eTestStep current) {
        vibrate();
        if (current == eTestStep.TWO_BUTTON) {
            init(eTestStep.THREE_BUTTON);
        } else {
            finish();
        }
    }

    private Button getButton() {
        Button btn = new Button(mContext);
        // The side length starts at a third of the shorter screen edge, for example 360 px on a
        // 1080 by 1920 display, before it goes through Assistant.convertPixelToDp.
        int width = (int) Assistant.convertPixelToDp(getBtnSize(), mContext);
        int height = (int) Assistant.convertPixelToDp(getBtnSize(), mContext);
        btn.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // Ids 0, 1, 2 come from the list size before the add below, so they are unique within one
        // step.
        btn.setId(btnArrayList.size());
        Logger.d(TAG, "getButton, id= " + btn.getId());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            btn.setBackground(mContext.getResources().getDrawable(R.drawable.btn_touch_point));
        } else {
            btn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.btn_touch_point));
        }

        btn.setOnTouchListener(btnTouchListener);
        btnArrayList.add(btn);
        return btn;
    }

    private View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Logger.d(TAG, "onTouch, id= " + v.getId() + ", pressed= " + v.isPressed()
                    + ", point index= " + event.getPointerCount() + ", event action= " + event.getAction()
                    + ", action index= " + event.getActionIndex() + ", masked " + event.getActionMasked());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Only plain ACTION_DOWN and ACTION_UP are compared here, and a DOWN for an id
                // already in the set is ignored, so the step advances only on a new press that
                // completes the set.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchSet.remove(v.getId());
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!touchSet.contains(v.getId())) {
                        touchSet.add(v.getId());

                        if (isAllBtnClick()) {
                            Logger.d(TAG, "All pressed");
                            doNextTest(step);
                        }
                    }
                }
            } else {
                // Before Honeycomb the set is not used: a DOWN or POINTER_DOWN whose event carries
                // exactly the step's point count advances the step, for example the third finger
                // in the three-button step.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP) {
                    touchSet.remove(v.getId());
                } else if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    if (event.getPointerCount() == step.getPoints()) {
                        Logger.d(TAG, "All pressed");
                        doNextTest(step);
                    }
                }
            }
            // Returning false lets the button also handle the event, which keeps its pressed
            // drawable in step with the finger.
            return false;
        }
    };

    private boolean isAllBtnClick() {
        if (btnArrayList.size() == touchSet.size()) {
            return true;
        } else {
            return false;
        }
    }

    private void showTwoButtonToast(){
        Toast.makeText(mContext, R.string.multiple_touch_two_supported, Toast.LENGTH_SHORT)
                .show();
    }

    private void setTimeout(eTestStep step) {
        if (step == eTestStep.TWO_BUTTON) {
            Message msg = new Message();
            msg.what = MSG_TWO_BUTTON_FAIL;
            notifyUpdateUI(msg, TIMEOUT_SEC * 1000);
        } else {
            Message msg = new Message();
            msg.what = MSG_THREE_BUTTON_FAIL;
            notifyUpdateUI(msg, TIMEOUT_SEC * 1000);
        }
    }

    private void removeTimeout() {
        removeMessage(MSG_TWO_BUTTON_FAIL);
        removeMessage(MSG_THREE_BUTTON_FAIL);
    }

    private void finish() {
        Message msg = new Message();
        msg.what = MSG_END;
        notifyUpdateUI(msg, 500);
    }

    /**
     * Metrics come from the activity's default display in pixels, and the result is the shorter
     * edge divided by three, truncated.
     */
    private int getBtnSize() {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Logger.d(TAG, "getBtnSize, screen size= " + dm.widthPixels + "* " + dm.heightPixels);
        return Math.min(dm.widthPixels, dm.heightPixels) / 3;
    }

    private void vibrate() {
        Logger.d(TAG, "vibrate");
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
    }
}
