/*
 * Shows a 4 by 5 grid and fills each cell green once it has been touched; when all 20 cells have
 * been touched, it calls the callback's finish once. Touch events map a coordinate to a cell in
 * setTouchAxis, which adds the cell to drawSet and triggers draw. draw paints only while the
 * surface exists, as tracked by the SurfaceHolder callbacks registered in onSizeChanged. Each draw
 * repaints the background grid and every recorded cell. init must supply the callback before the
 * last cell is touched.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.HashSet;
import java.util.Set;

public class DrawSquareView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = DrawSquareView.class.getSimpleName();

    private static final int X_SIZE = 4;
    private static final int Y_SIZE = 5;
    private static final int TOTAL_SQUARE = X_SIZE * Y_SIZE;

    private Paint paint = new Paint();
    private SurfaceHolder holder;
    private int width, height;

    private boolean bDrawSquare = false;
    private boolean bFinish = false;
    private boolean canDraw = false;

    private TouchScreenCB cb;
    /**
     * Holds the distinct touched cells. DrawRec compares by column and row, so repeat touches of a
     * cell count once.
     */
    private Set<DrawRec> drawSet;

    private class DrawRec {
        int x = -1;
        int y = -1;

        DrawRec(int X, int Y) {
            x = X;
            y = Y;
        }

        @Override
        public int hashCode() {
            // Combines column and row with the usual 31 multiplier: column 1, row 2 gives 31 * (31
            // * 17 + 1) + 2 = 16370.
            final int prime = 31;
            int result = 17;
            result = prime * result + x;
            result = prime * result + y;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean equal = false;
            if (obj != null) {
                DrawRec other = (DrawRec) obj;
                equal = (x == other.x) && (y == other.y);
            }
            return equal;
        }
    }

    public DrawSquareView(Context context) {
        super(context);

        paint.setColor(Color.BLACK);
        drawSet = new HashSet<>();
    }

    public void init(TouchScreenCB cb) {
        Logger.d(TAG, "init");
        this.cb = cb;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       int rw = MeasureSpec.getSize(widthMeasureSpec);
       int rh = MeasureSpec.getSize(heightMeasureSpec);
       Logger.d(TAG, "onMeasure width= "+rw+", height= "+rh);
       // Takes the sizes offered by the parent as they are, whatever the spec mode.
       setMeasuredDimension(rw, rh);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d(TAG, "onSizeChanged, width= "+w+", h= "+h);
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // Width and height are stored before the callback is registered; setTouchAxis reads them
        // to size the cells.
        holder = getHolder();
        holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        // draw paints only between surfaceCreated and surfaceDestroyed.
        canDraw = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, "surfaceChanged");
        // Repaints the grid and any cells already recorded on each surface change.
        bDrawSquare = true;
        draw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        canDraw = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action, including down, move and up, marks the cell under the pointer. Returning
        // true keeps the rest of the gesture coming to this view.
        int  x = (int) event.getX();
	    int  y= (int) event.getY();
        setTouchAxis(x, y);
        return true;
    }

    private void setTouchAxis(int x, int y) {
        // Integer division. With width 1081, columns are 270 wide and x 1080 matches no column, so
        // it is ignored, as is any negative coordinate.
        int x_width = width/X_SIZE;
        int y_height = height/Y_SIZE;

        int x_axis = -1;
        int y_axis = -1;

        for(int i = 0; i < X_SIZE; i ++){
            if(x >= x_width*i && x < x_width*(i+1))
                x_axis = i;
        }

        for(int i = 0; i < Y_SIZE; i ++){
            if(y >= y_height*i && y < y_height*(i+1))
                y_axis = i;
        }

        if (x_axis < 0 || y_axis < 0)
            return;

        drawSet.add(new DrawRec(x_axis, y_axis));
        bDrawSquare = true;
        draw();
    }

    private void draw() {
        if (canDraw) {
            // The whole frame is painted each time, background first, so earlier cells are redrawn
            // from drawSet rather than kept from the last frame.
            Canvas canvas = holder.lockCanvas();
            drawBG(canvas);
            drawSquare(canvas);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private void drawBG(Canvas canvas) {
        canvas.drawColor(Color.WHITE);

        int x = canvas.getWidth() / X_SIZE;
        int y = canvas.getHeight() / Y_SIZE;
        int i;
        for (i = 1; i < X_SIZE; i++)
            canvas.drawLine(x * i, 0, x * i, canvas.getHeight(), paint);

        for (i = 1; i < Y_SIZE; i++)
            canvas.drawLine(0, y * i, canvas.getWidth(), y * i, paint);
    }

    private void drawSquare(Canvas canvas) {
        int x = canvas.getWidth() / X_SIZE;
        int y = canvas.getHeight() / Y_SIZE;

        Paint mPaint = new Paint();
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.FILL);

        // Cells are painted on a touch-driven draw and on a redraw from surfaceChanged.
        if(bDrawSquare) {
            for (DrawRec rec : drawSet) {
                // The +1 on the left and top keeps the green fill off the black grid line at each
                // cell's left and top edges.
                canvas.drawRect((rec.x * x)+1,
                        (rec.y * y)+1,
                        ((rec.x + 1) * x),
                        ((rec.y + 1) * y),
                        mPaint);
            }
            // drawSet holds only distinct, in-range cells, so a size of 20 means every cell has
            // been touched. bFinish stops finish from running again on later draws.
            if(drawSet.size() == TOTAL_SQUARE && !bFinish) {
                finish();
                bFinish = true;
            }
            bDrawSquare = false;
        }
    }

    private void finish() {
        cb.finish();
    }
}
