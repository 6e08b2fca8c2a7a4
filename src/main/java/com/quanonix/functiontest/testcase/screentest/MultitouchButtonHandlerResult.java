package com.quanonix.functiontest.testcase.screentest;

import android.view.View;

/**
 * What MultitouchButtonHandler.onTouchEvent found: the registered view under the touch point (null
 * when none) and the event type, 0 down, 1 up, 2 move, 3 cancel.
 */
public class MultitouchButtonHandlerResult {
    public View view;
    public int event_type;
}
