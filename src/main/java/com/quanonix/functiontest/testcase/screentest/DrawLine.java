/*
 * Draws one freehand stroke as a smoothed Path. draw_start resets it, draw_move adds quadratic
 * curves, draw_end ends with a straight segment, and draw renders it with the shared paint.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;
import android.graphics.Path;

class DrawLine extends DrawObject {
    private static final String TAG = "DrawLine";
    private static final float TOUCH_TOLERANCE = 4;

    private Path mPath= null;
    private float mX, mY;

    DrawLine(DrawPaint paint) {
        mPath = new Path();
        mPaint = paint;
    }

    @Override
    public void draw_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;

        mStatus = "start";
    }

    @Override
    public void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 px on both axes are dropped. For example, going from (0,0) to (10,0)
        // curves to the midpoint (5,0).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;

            mStatus = "move";
        }
    }

    @Override
    public void draw_end() {
        // Joins the last midpoint to the last accepted point.
        mPath.lineTo(mX, mY);
        mStatus = "end";
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }
}
