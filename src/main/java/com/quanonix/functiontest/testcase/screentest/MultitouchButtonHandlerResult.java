package com.quanonix.functiontest.testcase.screentest;

import android.view.View;

/**
 * What MultitouchButtonHandler.onTouchEvent found: the registered view under the touch point (null
 * when none) and the event type, MotionEvent.ACTION_DOWN, ACTION_UP, ACTION_MOVE or ACTION_CANCEL.
 */
public class MultitouchButtonHandlerResult {
    public View view;
    public int event_type;
}
