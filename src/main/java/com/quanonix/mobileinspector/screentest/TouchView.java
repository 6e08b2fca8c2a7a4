/*
 * Draws a grid of 4 columns by 5 rows over the whole view and fills each cell once a touch lands
 * in it. onTouchEvent passes every touch point to setTouchAxis, which maps the point to a cell,
 * stores it in drawSet and calls invalidate. onDraw then redraws the grid lines and the filled
 * cells, and once all 20 cells are filled it calls the callback from initCB a single time. Cell
 * sizes come from the width and height saved by the latest onDraw.
 */
package com.quanonix.mobileinspector.screentest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quanonix.functiontest.testcase.screentest.TouchScreenCB;

import java.util.HashSet;
import java.util.Set;

public class TouchView extends View {

    private static final String TAG = "TouchView";

    private static final int X_SIZE = 4;
    private static final int Y_SIZE = 5;
    private static final int TOTAL_SQUARE = X_SIZE*Y_SIZE;

    Paint paint;
    /**
     * Holds each touched cell once. DrawRec's equals and hashCode compare column and row, so
     * touching a cell again adds nothing and the set size counts distinct cells.
     */
    private Set<DrawRec> drawSet;

    /**
     * Set by the first marked touch. Until then, onDraw draws only the grid lines.
     */
    private boolean bDrawSquare = false;
    private boolean bFinish = false;

    private int width;
    private int height;

    private TouchScreenCB cb;
    private Canvas canvas;

    private class DrawRec
    {
        int x = -1;
        int y = -1;

        DrawRec(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public int hashCode() {
            // For column 1, row 2 this gives (17*31+1)*31+2 = 16370.
            int hash = 17;
            hash = 31 * hash + x;
            hash = 31 * hash + y;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            DrawRec other = (DrawRec) obj;
            return x == other.x && y == other.y;
        }
    }

    public TouchView(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        drawSet = new HashSet<DrawRec>();
    }

    public TouchView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        drawSet = new HashSet<DrawRec>();
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        this.canvas = canvas;
        // setTouchAxis uses these saved sizes. Before the first draw they are 0, and every touch
        // is ignored.
        width = canvas.getWidth();
        height = canvas.getHeight();

        // Integer division leaves any remainder as a strip along the right and bottom edges that
        // belongs to no cell.
        int xLen = canvas.getWidth()/X_SIZE;
        int yLen = canvas.getHeight()/Y_SIZE;

        float startX = 0;
        float startY = 0;
        float stopX =0;
        float stopY =0;

        for(int i=1;i<X_SIZE;i++)
        {
            startX = xLen*i;
            stopX = startX;
            stopY = canvas.getHeight();
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }

        startX = 0;
        startY = 0;
        stopX =0;
        stopY =0;
        for (int j=1;j<Y_SIZE;j++)
        {
            startY = yLen*j;
            stopX = canvas.getWidth();
            stopY = startY;
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }

        if (bDrawSquare)
        {
            for(TouchView.DrawRec rec:drawSet)
            {
                // Each fill is inset by 1 pixel so the grid lines stay visible. With xLen 270 and
                // yLen 384, cell (1,2) fills from (271,769) to (539,1151).
                this.canvas.drawRect(xLen*rec.x+1, yLen*rec.y+1, xLen*(rec.x+1)-1, yLen*(rec.y+1)-1, paint);
            }
            // bFinish makes finish fire only once. cb must be set through initCB before the last
            // cell is touched.
            if (drawSet.size() == TOTAL_SQUARE && !bFinish)
            {
                cb.finish();
                bFinish = true;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setTouchAxis((int)event.getX(), (int)event.getY());
        // Returning true keeps move events coming, so dragging a finger fills every cell it
        // crosses.
        return true;
    }

    // Marks the grid cell under the touch point and redraws.
    private void setTouchAxis(int x, int y)
    {
        int xLen = width/X_SIZE;
        int yLen = height/Y_SIZE;

        int touch_x = -1;
        int touch_y = -1;

        // A coordinate that matches no column (negative, or in the leftover strip) is ignored.
        // With xLen 270, x = 1081 marks no cell.
        for (int j=0;j<X_SIZE;j++)
            if (x>=xLen*j && x<xLen*(j+1))
                touch_x = j;

        for (int j=0;j<Y_SIZE;j++)
            if (y>=yLen*j && y<yLen*(j+1))
                touch_y = j;

        if (touch_x < 0 || touch_y < 0)
            return;

        // Adding a cell that is already stored changes nothing, but the view is still redrawn.
        drawSet.add(new DrawRec(touch_x, touch_y));

        bDrawSquare = true;
        invalidate();
    }

    public void initCB(TouchScreenCB cb) {
        this.cb = cb;
    }
}
