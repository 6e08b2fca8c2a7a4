/*
 * Robolectric tests drive the multi-touch, hover and stylus check screens with synthetic input
 * from ScreenInput and read each check's recorded result through CheckRun. Each test opens a
 * check, feeds it events, moves run time on with advance, and asserts either the result code or
 * the state of the views in between. The multi-touch tests read the button group afresh with
 * buttons after every press, because the group's child count changes from two to three as the
 * check moves on.
 */
package com.quanonix.functiontest.screen;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.StylusTest;
import com.quanonix.functiontest.testcase.screentest.HoverTest;
import com.quanonix.functiontest.testcase.screentest.MultipleTouchTest2;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchHoverStylusTest {
    /**
     * Advances the run 20 ms before looking up the group, then returns the group's children as
     * they are now, in child order; an empty group gives an empty array.
     */
    private static View[] buttons(CheckRun run) {
        ViewGroup group = (ViewGroup) run.advance(20).view(R.id.id_view_group);
        View[] views = new View[group.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = group.getChildAt(i);
        }
        return views;
    }

    @Test
    public void multiTouchPassesWithTwoThenThreeFingers() {
        CheckRun run = CheckRun.open(MultipleTouchTest2.class).start();
        View[] two = buttons(run);
        assertEquals(2, two.length);
        // A single finger on one of the two buttons must not move the check on: the group still
        // holds two buttons afterwards.
        ScreenInput.press(two[0]);
        assertEquals(2, buttons(run).length);
        // Both buttons held at once by two pointers moves the check to its three-button stage.
        ScreenInput.press(two);
        View[] three = buttons(run);
        assertEquals(3, three.length);
        ScreenInput.press(three);
        run.advance(500);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    @Test
    public void multiTouchTimeoutFailsOnTwoButPassesOnThree() {
        // No result after 9,900 ms but a fail after 100 ms more, so the timeout with nothing
        // pressed falls at 10,000 ms.
        CheckRun run = CheckRun.open(MultipleTouchTest2.class).start().advance(9_900);
        assertNull(run.result(TEST_CASE.MULTI_TOUCH_TEST));
        run.advance(100);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.MULTI_TOUCH_TEST));

        run = CheckRun.open(MultipleTouchTest2.class).start();
        // Two fingers pass the two-button stage, then the three-button stage is left untouched;
        // when the 10,000 ms run out, the check shows the two-point toast and still records OK.
        ScreenInput.press(buttons(run));
        // The return value is dropped; the call is here for its 20 ms advance before the timeout
        // runs.
        buttons(run);
        run.advance(10_000);
        assertEquals("Only two touch points were detected at once.", ShadowToast.getTextOfLatestToast());
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    @Test
    public void hoverPassesAfterEnterMoveAndExit() {
        CheckRun run = CheckRun.open(HoverTest.class).start().advance(20);
        View area = run.view(R.id.view_hover);
        ScreenInput.hover(area, MotionEvent.ACTION_HOVER_ENTER);
        ScreenInput.hover(area, MotionEvent.ACTION_HOVER_MOVE);
        run.advance(20);
        ListView list = (ListView) run.view(R.id.lv_keys_result);
        // After hover enter and move, the second list row shows its tested mark and the third does
        // not; rows are read by child index, so the list's order matters.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_tested).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.img_tested).getVisibility());
        ScreenInput.hover(area, MotionEvent.ACTION_HOVER_EXIT);
        run.advance(500);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.HOVER));

        // A second run gets a hover enter but no exit, and must end in a fail once 60,000 ms pass.
        run = CheckRun.open(HoverTest.class).start().advance(20);
        ScreenInput.hover(run.view(R.id.view_hover), MotionEvent.ACTION_HOVER_ENTER);
        run.advance(60_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.HOVER));
    }

    /**
     * Presses and lifts at (10, 10) inside the view with the given tool type, then lets 20 ms pass
     * before the next tap.
     */
    private static void stylusTap(CheckRun run, int id, int toolType) {
        View target = run.view(id);
        ScreenInput.touch(target, MotionEvent.ACTION_DOWN, 10, 10, 1f, toolType);
        ScreenInput.touch(target, MotionEvent.ACTION_UP, 10, 10, 1f, toolType);
        run.advance(20);
    }

    @Test
    public void stylusPassesOnTheFiveTargetsInOrder() {
        // answer(true) is given before any tap; after it the layout_btn group is GONE.
        CheckRun run = CheckRun.open(StylusTest.class).start().answer(true).advance(20);
        assertEquals(View.GONE, run.view(R.id.layout_btn).getVisibility());
        // A finger tap on the first target does not count: the second target stays invisible.
        stylusTap(run, R.id.btn_left_top, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(View.INVISIBLE, run.view(R.id.btn_right_top).getVisibility());
        // Each target must be visible before the stylus taps it, so the loop also checks that
        // every stylus tap reveals the next target in this order.
        int[] order = {R.id.btn_left_top, R.id.btn_right_top, R.id.btn_left_bottom, R.id.btn_right_bottom, R.id.btn_center};
        for (int id : order) {
            assertEquals(View.VISIBLE, run.view(id).getVisibility());
            stylusTap(run, id, MotionEvent.TOOL_TYPE_STYLUS);
        }
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.STYLUS));
    }

    @Test
    public void stylusNoIsNotSupportedAndSilenceTimesOut() {
        // answer(false) gives not-supported with no time advanced; answer(true) followed by 60,000
        // ms without a tap gives a fail.
        assertEquals(BaseTestCase.RESULT_NOT_SUPPORT, (int) CheckRun.open(StylusTest.class).start()
                .answer(false).result(TEST_CASE.STYLUS));
        assertEquals(BaseTestCase.RESULT_FAIL, (int) CheckRun.open(StylusTest.class).start()
                .answer(true).advance(60_000).result(TEST_CASE.STYLUS));
    }
}
