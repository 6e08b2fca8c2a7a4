/*
 * A touch overlay for a camera preview that draws a white 5-pixel outline around the last touch
 * point. On touch-down it clears the old square, stores a 100x100 square centred on the touch,
 * converts it to focus-area coordinates and passes it with the event to the callback. initCB must
 * be called before the first touch.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class FocusSquareView extends View
{
    private static final String TAG = "FocusSquareView";

    Paint paint = new Paint();
    Paint paint2 = new Paint();

    /**
     * Holds at most one square, because each touch-down clears the set before adding to it.
     */
    private Set<DrawRec> drawSet;

    private FocusViewCB mCB;

    public FocusSquareView(Context context) {
        super(context);
        setPaint();
        drawSet = new HashSet<>();
    }

    public FocusSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaint();
        drawSet = new HashSet<>();
    }

    public void initCB(FocusViewCB callback)
    {
        mCB = callback;
    }

    private void setPaint() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        for(DrawRec r: drawSet)
            canvas.drawRect(r.getRect(), paint);
    }

    /**
     * An axis-aligned square extending 50 pixels each way from its centre; for example, a touch at
     * (200,300) gives (150,250)-(250,350).
     */
    private class DrawRec
    {
        RectF r;
        int squareSize = 50;

        DrawRec(int x, int y)
        {
            r = new RectF();
            r.left = x-squareSize;
            r.top = y-squareSize;
            r.right = x+squareSize;
            r.bottom = y+squareSize;
        }

        public RectF getRect()
        {
            return r;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Other actions change nothing but still trigger a redraw, and every event returns true so
        // the view keeps getting the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // touch down: replace any square with one centred on the touch point
            clearSquare();
            DrawRec square = new DrawRec(x,y);
            drawSet.add(square);
            mCB.touch(toFocusArea(square.getRect()), event);
        }

        this.invalidate();
        return true;
    }

    /**
     * Maps a square in view pixels onto the camera's focus-area space, -1000..1000 on both axes,
     * clamped to its edges. For example, on a 1000x2000 view the square (150,250)-(250,350)
     * becomes (-700,-750)-(-500,-650).
     */
    private Rect toFocusArea(RectF r)
    {
        return new Rect(clampArea(r.left * 2000 / getWidth() - 1000),
                clampArea(r.top * 2000 / getHeight() - 1000),
                clampArea(r.right * 2000 / getWidth() - 1000),
                clampArea(r.bottom * 2000 / getHeight() - 1000));
    }

    private static int clampArea(float v)
    {
        return (int) Math.max(-1000, Math.min(1000, v));
    }

    /**
     * rect is the touched square in focus-area space (see toFocusArea); event is the touch-down.
     */
    public interface FocusViewCB
    {
        void touch(Rect rect, MotionEvent e);
    }

    /**
     * Empties the set and redraws, which removes the square from the screen.
     */
    public void clearSquare()
    {
        drawSet.clear();
        this.invalidate();
    }

}
