package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Paint;

import com.quanonix.functiontest.utility.assistant.Logger;

/**
 * Paint that also carries the screen size and a 12-row by 8-column grid used to lay out the test
 * cells.
 */
class DrawPaint extends Paint {
    private static final String TAG = "DrawPaint";

    public int width = 0;
    public int height = 0;
    // rows
    private int numVer = 12;
    // columns
    private int numHori = 8;

    void setScreenSize(int w, int h) {
        Logger.d(TAG, "setScreenSize, w=" + w + ", h=" + h);
        width = w;
        height = h;
    }

    int getScreenWidth() {
        return width;
    }

    int getScreenHeight() {
        return height;
    }

    // the width of rectangle
    int getRectWidth() {
        return width / numHori;
    }

    // the height of rectangle
    int getRectHeight() {
        return getScreenHeight() / numVer;
    }

    // the width of hypotenuse
    int getHypotenuseWidth() {
        return getRectWidth();
    }

    // the height of hypotenuse
    int getHypotenuseHeight() {
        return getRectHeight() / 2;
    }

    // the number of rectangle in a row
    int getNumHorizontalRect() {
        // Normally 8, but integer rounding can raise it. Example: width 20 gives rect width 2 and
        // 10 rects. A width below 8 makes rect width 0 and this division throws.
        return getScreenWidth() / getRectWidth();
    }

    // the number of rectangle in a column
    int getNumVerticalRect() {
        // Two of the 12 rows are left out, so this is 10.
        return numVer - 2;
    }

    // the number of hypotenuse
    int getNumHypotenuseRect() {
        return getNumVerticalRect() * 2;
    }

    // the shift length between hypotenuse rectangles
    int getHypotenuseShiftLength() {
        // Example: width 1080 gives rect width 135 and 20 hypotenuse rects, so (1080 - 405) / 19 =
        // 35 after integer division.
        return (width - 3 * getRectWidth()) / (getNumHypotenuseRect() - 1);
    }
}
