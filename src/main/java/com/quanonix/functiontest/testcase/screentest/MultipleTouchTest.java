/*
 * Passes when the user holds all three buttons at once, and fails through onTestTimeout if that
 * has not happened within TIMEOUT_SEC seconds. init looks up the buttons, marks each one as not
 * held in touchMap and attaches one shared touch listener. Each touch event updates that button's
 * entry, then checkTouchMap runs; once no entry is false, the buttons are frozen in the pressed
 * state and MSG_END is posted, which sets a passing result. Before Honeycomb, events go through
 * MultitouchButtonHandler, and onTestStop detaches the buttons from it.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

public class MultipleTouchTest extends BaseTestCase {

    final static private String TAG = MultipleTouchTest.class.getSimpleName();

    /**
     * Maps each button id to whether it is currently held; the test passes when every value is
     * true.
     */
    private SparseBooleanArray touchMap;

    private Button btn1, btn2, btn3;

    private MultitouchButtonHandler multitouch_handler;

    private final int MSG_END = 1;

    /**
     * Seconds passed to setTimeout before onTestTimeout fails the test.
     */
    private final int TIMEOUT_SEC = 10;

    public MultipleTouchTest(Context context) {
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
        return R.layout.layout_screentest_multiple_touch;
    }

    @Override
    protected void onTestStart() {
        init();
        setTimeout(TIMEOUT_SEC);
    }

    @Override
    protected void onTestStop() {
        super.onTestStop();
        if(multitouch_handler != null) {
            multitouch_handler.removeMultiTouchView(btn1);
            multitouch_handler.removeMultiTouchView(btn2);
            multitouch_handler.removeMultiTouchView(btn3);
        }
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
            case MSG_END:
                setTestResult(true);
                break;
        }
    }

    private void init() {

        touchMap = new SparseBooleanArray();

        btn1 = (Button) findViewById(R.id.btn1);
        btn2 = (Button) findViewById(R.id.btn2);
        btn3 = (Button) findViewById(R.id.btn3);

        // The handler is created only on pre-Honeycomb releases; elsewhere it stays null and the
        // listener reads events directly.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            multitouch_handler = new MultitouchButtonHandler();
            multitouch_handler.addMultiTouchView(btn1);
            multitouch_handler.addMultiTouchView(btn2);
            multitouch_handler.addMultiTouchView(btn3);
        }

        // All three start as not held, so checkTouchMap cannot pass until each one has reported a
        // press.
        touchMap.put(btn1.getId(),false);
        touchMap.put(btn2.getId(),false);
        touchMap.put(btn3.getId(),false);


        btn1.setOnTouchListener(listener);
        btn2.setOnTouchListener(listener);
        btn3.setOnTouchListener(listener);

    }

    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // An event that the handler does not resolve to a button is consumed without changing
            // the map.
            if(multitouch_handler != null){
                MultitouchButtonHandlerResult ret = multitouch_handler.onTouchEvent(v,event);
                if(ret == null || ret.view == null) {
                    return true;
                }
                if(ret.event_type == MotionEvent.ACTION_UP) {
                    touchMap.put(ret.view.getId(),false);
                } else if (ret.event_type == MotionEvent.ACTION_DOWN || ret.event_type == MotionEvent.ACTION_MOVE) {
                    touchMap.put(ret.view.getId(), ret.view.isPressed());
                }
            }else {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
                    touchMap.put(v.getId(), false);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    // isPressed gives the state from before this event, because a View calls its
                    // OnTouchListener before its own onTouchEvent.
                    touchMap.put(v.getId(), v.isPressed());
                }
            }
            checkTouchMap();
            // Returning false lets the button handle the event itself, which keeps its pressed
            // state current for later reads.
            return false;
        }
    };

    private void checkTouchMap(){
        // indexOfValue(false) == -1 means no button is still unheld; the state check stops a pass
        // from being scheduled after the test has stopped.
        if(mTestState != TEST_STATE.STOPPED && touchMap.indexOfValue(false) == -1) {
            // Disabling the buttons and forcing them pressed keeps the passing display in place
            // until MSG_END arrives 500 ms later.
            btn1.setEnabled(false);
            btn2.setEnabled(false);
            btn3.setEnabled(false);
            btn1.setPressed(true);
            btn2.setPressed(true);
            btn3.setPressed(true);
            Message msg = new Message();
            msg.what = MSG_END;
            notifyUpdateUI(msg, 500);
        }
    }
}
