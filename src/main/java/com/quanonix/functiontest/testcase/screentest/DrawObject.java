/*
 * Base for drawable shapes. Subclasses build geometry through draw_start, draw_move and draw_end,
 * note progress in mStatus, and render with mPaint.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;

public abstract class DrawObject {
    private final static String TAG = "DrawObject";
    String mStatus = "";
    DrawPaint mPaint;

    public String getStatus() {
        return mStatus;
    }

    public abstract void draw_start(float x, float y);
    public abstract void draw_move(float x, float y);
    public abstract void draw_end();
    public abstract void draw(Canvas canvas);
}
