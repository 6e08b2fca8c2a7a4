/*
 * Robolectric tests for the grid touch check, the X-drawing check, the combined grid-then-X check
 * and the pressure check. Each check draws on a SurfaceView that is added after a delay; surface
 * waits for that view, takes it as the group's last child and fires its surface callbacks, and
 * strokes are then fed in view-relative points computed from the view's size. grid aims at cell
 * middles of a 4 x 5 layout, and drawX at a frame of cells w / 8 wide and h / 12 high plus two
 * 20-step diagonals. The class registers ScreenInput.Surface so the checks can lock a canvas while
 * they draw.
 */
package com.quanonix.functiontest.screen;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.quanonix.functiontest.CheckRun;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.screentest.TouchPressureTest;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest2;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest3;
import com.quanonix.functiontest.testcase.screentest.TouchScreenTest4;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenInput.Surface.class)
public class TouchScreenChecksTest {
    /** Lets the delayed drawing view be added and laid out, then gives it its surface. */
    private static SurfaceView surface(CheckRun run, long delay) {
        run.advance(delay).advance(20);
        ViewGroup group = (ViewGroup) run.view(R.id.id_view_group);
        // The drawing view is taken as the group's last child, so it must be the child added most
        // recently.
        SurfaceView view = (SurfaceView) group.getChildAt(group.getChildCount() - 1);
        ScreenInput.showSurface(view);
        return view;
    }

    /** One finger stroke through the given points. */
    private static void stroke(SurfaceView v, float[][] points) {
        // The first point gets both the DOWN and a MOVE, and the last point both a MOVE and the
        // UP; a one-point array still gives down, move, up.
        ScreenInput.touch(v, MotionEvent.ACTION_DOWN, points[0][0], points[0][1]);
        for (float[] p : points) {
            ScreenInput.touch(v, MotionEvent.ACTION_MOVE, p[0], p[1]);
        }
        ScreenInput.touch(v, MotionEvent.ACTION_UP, points[points.length - 1][0], points[points.length - 1][1]);
    }

    /** Slides over the first cells of the 4 x 5 grid, row by row. */
    private static void grid(SurfaceView v, int cells) {
        float[][] points = new float[cells][];
        for (int i = 0; i < cells; i++) {
            // Cell i lies in column i % 4 and row i / 4; e.g. on a 400 x 500 view, cell 5 is at
            // (1.5 * 100, 1.5 * 100) = (150, 150). Cells fill row by row, so 19 cells leave the
            // last cell of the bottom row, and the whole path is one stroke.
            points[i] = new float[]{(i % 4 + 0.5f) * v.getWidth() / 4, (i / 4 + 0.5f) * v.getHeight() / 5};
        }
        stroke(v, points);
    }

    /** Draws the frame and both diagonals over the middles of their cells. */
    private static void drawX(SurfaceView v) {
        drawX(v, -1);
    }

    /** As drawX, but diagonal cell skip is left out: the finger only reaches the foot of the cell above it. */
    private static void drawX(SurfaceView v, int skip) {
        // Cells are rw = w / 8 wide and rh = h / 12 high in integer arithmetic, and diagonal steps
        // are hh = half a cell high; e.g. w = 480, h = 720 gives rw = 60, rh = 60, hh = 30, numW =
        // 8 and shift = (480 - 180) / 19 = 15.
        int w = v.getWidth(), h = v.getHeight(), rw = w / 8, rh = h / 12, hh = rh / 2;
        int numW = w / rw, shift = (w - 3 * rw) / 19;
        float[][] top = new float[numW][], bottom = new float[numW][], left = new float[10][],
                right = new float[10][], diag = new float[20][], diag2 = new float[20][];
        // The top and bottom strokes run along the first and last rows through each of the numW
        // cell centres.
        for (int i = 0; i < numW; i++) {
            top[i] = new float[]{i * rw + rw / 2f, rh / 2f};
            bottom[i] = new float[]{i * rw + rw / 2f, h - rh / 2f};
        }
        // The side strokes cover the ten rows between top and bottom, with centres at (i + 1.5) *
        // rh, e.g. 90 through 630 for rh = 60.
        for (int i = 0; i < 10; i++) {
            left[i] = new float[]{rw / 2f, (i + 1.5f) * rh};
            right[i] = new float[]{w - rw / 2f, (i + 1.5f) * rh};
        }
        // Each diagonal takes 20 half-cell steps down from the second row, moving shift to the
        // right (diag) or to the left (diag2) at each step; with the numbers above, diag starts at
        // (90, 75) and diag2 at (390, 75).
        for (int i = 0; i < 20; i++) {
            diag[i] = new float[]{rw + i * shift + rw / 2f, rh + i * hh + hh / 2f};
            diag2[i] = new float[]{w - 2 * rw - i * shift + rw / 2f, rh + i * hh + hh / 2f};
        }
        if (skip > 0) {
            // Only skip > 0 changes a point, so skip -1 and 0 leave the diagonals whole. With skip
            // = 3 and the numbers above, point 3 becomes (91, 149), 1 px right of the left edge
            // and 1 px above the bottom of step 2's cell (x 90, y 120 to 150).
            diag[skip] = new float[]{rw + (skip - 1) * shift + 1, rh + skip * hh - 1};
        }
        // Six separate strokes in this order, each with its own down and up.
        for (float[][] s : new float[][][]{top, bottom, left, right, diag, diag2}) {
            stroke(v, s);
        }
    }

    @Test
    public void touchScreenPassesWhenAllTwentyCellsAreTouched() {
        CheckRun run = CheckRun.open(TouchScreenTest2.class).start();
        grid(surface(run, 500), 20);
        run.advance(100);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.TOUCH_SCREEN));
    }

    @Test
    public void touchScreenFailsAfterFifteenSecondsWithACellLeft() {
        CheckRun run = CheckRun.open(TouchScreenTest2.class).start();
        grid(surface(run, 500), 19);
        // No result 14,000 ms after the 19-cell stroke but a fail 1,000 ms later, so the timeout
        // lands between the two.
        run.advance(14_000);
        assertNull(run.result(TEST_CASE.TOUCH_SCREEN));
        run.advance(1_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.TOUCH_SCREEN));
    }

    @Test
    public void touchScreenCountsNoCellForAFingerSlidingOffTheEdge() {
        CheckRun run = CheckRun.open(TouchScreenTest2.class).start();
        SurfaceView v = surface(run, 500);
        // Sixteen cells cover the first four rows, leaving the bottom row to the stroke below.
        grid(v, 16);
        // The bottom row from its second cell on, then off the right edge: the first cell stays untouched.
        float w = v.getWidth(), y = 4.5f * v.getHeight() / 5;
        stroke(v, new float[][]{{1.5f * w / 4, y}, {2.5f * w / 4, y}, {3.5f * w / 4, y}, {w + 10, y}});
        run.advance(15_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.TOUCH_SCREEN));
    }

    @Test
    public void xTouchPassesWhenFrameAndDiagonalsAreDrawn() {
        CheckRun run = CheckRun.open(TouchScreenTest3.class).start();
        drawX(surface(run, 500));
        run.advance(500);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.XTOUCH));
        // After passing, the X check must also leave the window without FLAG_FULLSCREEN.
        assertEquals(0, run.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void xTouchCountsOnlyTheCellsTouched() {
        CheckRun run = CheckRun.open(TouchScreenTest3.class).start();
        // Diagonal point 3 is moved off its cell, so the run must end in a fail after 15,000 ms.
        drawX(surface(run, 500), 3);
        run.advance(15_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.XTOUCH));
    }

    @Test
    public void touchScreen2NeedsTheGridThenTheX() {
        CheckRun run = CheckRun.open(TouchScreenTest4.class).start();
        grid(surface(run, 500), 20);
        // The second surface call waits 100 ms more for the X view, which by then is the group's
        // last child.
        drawX(surface(run, 100));
        run.advance(500);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.TOUCH_SCREEN2));

        run = CheckRun.open(TouchScreenTest4.class).start();
        grid(surface(run, 500), 20);
        // The X view is shown but never drawn on, so the run fails.
        surface(run, 100);
        run.advance(15_000);
        assertEquals(BaseTestCase.RESULT_FAIL, (int) run.result(TEST_CASE.TOUCH_SCREEN2));
    }

    private static CheckRun tapTenTimes(float pressure) {
        CheckRun run = CheckRun.open(TouchPressureTest.class).start();
        // With a delay of 0, only the 20 ms advance runs before the surface is shown.
        SurfaceView v = surface(run, 0);
        for (int i = 0; i < 10; i++) {
            // The taps step 20 px along the diagonal, from (10, 10) to (190, 190), all at the same
            // pressure.
            ScreenInput.touch(v, MotionEvent.ACTION_DOWN, 10 + 20 * i, 10 + 20 * i, pressure, MotionEvent.TOOL_TYPE_FINGER);
            ScreenInput.touch(v, MotionEvent.ACTION_UP, 10 + 20 * i, 10 + 20 * i, pressure, MotionEvent.TOOL_TYPE_FINGER);
        }
        return run;
    }

    @Test
    public void touchPressureListsTenTapsAndNeedsSomePressure() {
        CheckRun run = tapTenTimes(0.25f);
        // The list holds one entry per tap, and item 9, a string, is the last tap's pressure.
        assertEquals(10, ((ListView) run.view(R.id.id_data_view)).getAdapter().getCount());
        assertEquals(0.25f, Float.valueOf((String) ((ListView) run.view(R.id.id_data_view)).getAdapter().getItem(9)), 0f);
        assertEquals(BaseTestCase.RESULT_OK, (int) run.result(TEST_CASE.TOUCH_PRESSURE));
        // The same ten taps at zero pressure give a fail.
        assertEquals(BaseTestCase.RESULT_FAIL, (int) tapTenTimes(0f).result(TEST_CASE.TOUCH_PRESSURE));
    }
}
