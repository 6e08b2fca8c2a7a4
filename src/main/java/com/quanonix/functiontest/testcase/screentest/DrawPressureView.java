/*
 * Shows touch pressure on a SurfaceView. Each touch-down clears the surface to black and draws a
 * green ring of radius 200 around the point. It writes the pressure, rounded to four decimals,
 * offset toward the screen centre, and passes the same text to the callback. Drawing happens only
 * while canDraw is true, between surfaceCreated and surfaceDestroyed. The holder callback that
 * sets canDraw is added in onSizeChanged, so the view must be laid out before it can draw.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quanonix.functiontest.utility.assistant.Logger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DrawPressureView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = DrawPressureView.class.getSimpleName();

    private SurfaceHolder holder;
    private int width, height;
    /**
     * Receives each rounded pressure string. Only the two-argument constructor sets it.
     */
    private TouchPressureTest.TouchPressureCB cb;
    private boolean canDraw = false;
    /**
     * Ring radius. drawCircle sets it and drawPressureText uses it to offset the text, so the
     * circle is drawn first.
     */
    private int circleWidth;

    public DrawPressureView(Context context) {
        super(context);
    }

    public DrawPressureView(Context context, TouchPressureTest.TouchPressureCB cb) {
        super(context);
        this.cb = cb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // use the full size given by the parent
        int rw = View.MeasureSpec.getSize(widthMeasureSpec);
        int rh = View.MeasureSpec.getSize(heightMeasureSpec);

        Logger.d(TAG, "onMeasure width= " + rw + ", height= " + rh);
        setMeasuredDimension(rw, rh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d(TAG, "onSizeChanged, width= " + w + ", h= " + h);
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // canDraw becomes true only through this callback, so registering it here ties drawing to
        // the first size change.
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        canDraw = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        canDraw = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels.
        int x = (int) event.getX();
        int y = (int) event.getY();

        // get if event is ACTION_DOWN
        boolean isTouch = false;

        // DOWN
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN redraws. Moves and lifts are still consumed by returning true, so
            // the last touch stays on screen.
            isTouch = true;
        }

        if (isTouch) {
            float pressure = event.getPressure();
            draw(x, y, pressure);
        }
        return true;
    }

    private void draw(float x, float y, float pressure) {
        try {
            if (canDraw) {
                // lockCanvas and unlockCanvasAndPost bracket one frame. An IllegalStateException
                // from the holder is logged and that touch is skipped.
                Canvas c = holder.lockCanvas();

                // The black fill erases the previous ring and text, so only the latest touch
                // shows.
                c.drawColor(Color.BLACK);
                drawCircle(c, x, y);
                String roundPressure = roundPressureValue(pressure);
                drawPressureText(c, x, y, roundPressure);

                cb.onTouchPressure(roundPressure);

                holder.unlockCanvasAndPost(c);
            }
        } catch (IllegalStateException e) {
            Logger.d(TAG, "draw failed: " + e);
        }
    }

    private void drawCircle(Canvas c, float x, float y) {
        Logger.d(TAG, "drawCircle, x= " + x + ", y= " + y);

        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setColor(Color.GREEN);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3f);

        // set circle width
        circleWidth = 200;

        c.drawCircle(x, y, circleWidth, p);
    }

    private void drawPressureText(Canvas c, float x, float y, String p) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(100);

        // The text is offset 200 px toward the centre on both axes. For example, on a 1080x1920
        // view a touch at (900,300) is quadrant 1, so the text starts at (700,500).
        int quadrant = getQuadrant((int) x, (int) y);
        switch (quadrant) {
            case 1:
                c.drawText(p, x - circleWidth, y + circleWidth, paint);
                break;
            case 2:
                c.drawText(p, x + circleWidth, y + circleWidth, paint);
                break;
            case 3:
                c.drawText(p, x + circleWidth, y - circleWidth, paint);
                break;
            case 4:
                c.drawText(p, x - circleWidth, y - circleWidth, paint);
                break;
            default:
                break;
        }
    }

    private int getQuadrant(int x, int y) {
        int quadrant;

        // Points on a centre line count as right or bottom because the checks use >=. width / 2 is
        // integer division.
        if (x >= width / 2) {
            // right half
            if (y >= height / 2) {
                quadrant = 4;
            } else {
                quadrant = 1;
            }
        } else {
            if (y >= height / 2) {
                quadrant = 3;
            } else {
                // second quadrant
                quadrant = 2;
            }
        }

        return quadrant;
    }

    private String roundPressureValue(float pressure) {
        // Locale.US fixes '.' as the decimal point. '#.####' keeps at most four decimals and drops
        // trailing zeros, so 0.51234 becomes 0.5123 and 1.0 becomes 1.
        DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
        return df.format(pressure);
    }
}
