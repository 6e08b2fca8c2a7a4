package com.quanonix.functiontest.testcase.screentest;

/**
 * A touch position in view pixels. Unlike android.graphics.Point it keeps the fractions of a
 * MotionEvent's coordinates.
 */
class Point {
    final float x;
    final float y;

    Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
