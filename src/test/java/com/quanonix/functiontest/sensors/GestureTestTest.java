/*
 * Drives the gesture check with touch sequences built by hand and dispatched straight to the
 * gesture view, moving CheckRun's time between events so that the gaps between taps and the hold
 * time of a press come from the run clock. The fields run, area and down are shared by the
 * helpers: a test must set run and area before calling any of them, and down is set by each
 * ACTION_DOWN and used as the down time of every later event in that gesture. The test feeds taps,
 * a long press, swipes and pinches and asserts there is no result until the last swipe, then
 * checks a 30,000 ms timeout.
 */
package com.quanonix.functiontest.sensors;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.sensortest.GestureTest;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_FAIL;
import static com.quanonix.functiontest.testcase.testcase.BaseTestCase.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Strokes on the gesture area as a touch screen reports them. */
@RunWith(RobolectricTestRunner.class)
public class GestureTestTest {
    private CheckRun run;
    private View area;
    private long down;

    /** One touch event with a pointer at each (x, y) pair, then {@code pause} ms pass. */
    private void touch(int action, long pause, float... xy) {
        // Values are taken in pairs as pointer positions, so an odd-length xy drops its last
        // value; positions are in the area's own coordinates because the event goes straight to
        // it.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // down changes only on ACTION_DOWN, so every gesture must begin with one.
        if (action == MotionEvent.ACTION_DOWN) {
            down = SystemClock.uptimeMillis();
        }
        area.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n,
                props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // The pause is run time after the event, e.g. 50 ms between a tap's down and up.
        run.advance(pause);
    }

    private void tap(long pause) {
        touch(MotionEvent.ACTION_DOWN, 50, 150, 150);
        touch(MotionEvent.ACTION_UP, pause, 150, 150);
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, 10, x0, y0);
        for (int i = 1; i <= 4; i++) {
            // Four moves reach a quarter, a half, three quarters and the end point; e.g. from
            // (400, 150) to (50, 150) they pass x = 312.5, 225, 137.5 and 50.
            touch(MotionEvent.ACTION_MOVE, 10, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, 500, x1, y1);
    }

    /** Two fingers go down {@code from} apart and lift {@code to} apart. */
    private void pinch(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, 10, 100, 100);
        // The second finger goes down at 100 + from and lifts at 100 + to, 100 ms later, while the
        // first stays at (100, 100); e.g. pinch(200, 350) spreads from 200 px apart to 350 px
        // apart.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100,
                100, 100, 100 + from, 100);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10,
                100, 100, 100 + to, 100);
        touch(MotionEvent.ACTION_UP, 500, 100, 100);
    }

    @Test
    public void allNineGesturesPassAndTheTimeoutFails() {
        run = CheckRun.open(GestureTest.class).start();
        area = run.view(R.id.view_gesture);
        tap(500);
        tap(100);
        tap(500);                      // double tap
        // The finger is held 1,000 ms before it lifts.
        touch(MotionEvent.ACTION_DOWN, 1_000, 150, 150);
        touch(MotionEvent.ACTION_UP, 500, 150, 150);   // long press
        swipe(400, 150, 50, 150);
        swipe(50, 150, 400, 150);
        swipe(150, 450, 150, 50);
        swipe(150, 50, 150, 190);      // 140 px: too short to count
        pinch(200, 350);
        pinch(200, 100);
        // Every gesture but the full downward swipe has been given, so there is no result yet; the
        // 400 px swipe down then completes the check.
        assertNull(run.result(TEST_CASE.GESTURE_TEST));
        swipe(150, 50, 150, 450);
        assertEquals(RESULT_OK, (int) run.result(TEST_CASE.GESTURE_TEST));

        run = CheckRun.open(GestureTest.class).start();
        area = run.view(R.id.view_gesture);
        tap(500);
        // A single tap followed by 30,000 ms gives a fail.
        assertEquals(RESULT_FAIL, (int) run.advance(30_000).result(TEST_CASE.GESTURE_TEST));
    }
}
