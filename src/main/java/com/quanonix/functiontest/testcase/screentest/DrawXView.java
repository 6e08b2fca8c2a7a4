/*
 * Runs a touch-screen coverage check on a SurfaceView. It draws a grid of cells along the four
 * screen edges and along two diagonals, paints each cell green once a stroke has crossed it, and
 * calls the callback when every cell is covered. Each stroke builds a DrawLine and a DrawSquare
 * from touch events. The square's touch map is handed to the DrawEngine, which also holds the
 * in-progress and completed strokes that each redraw paints over the grid. No touch is handled
 * until init supplies an engine, and nothing is drawn until onSizeChanged has set up the grid and
 * holder and surfaceCreated has allowed drawing.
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

import com.quanonix.functiontest.testcase.screentest.DrawSquare.eArea;
import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

public class DrawXView extends SurfaceView implements SurfaceHolder.Callback{
    private static final String TAG = DrawXView.class.getSimpleName();

    /**
     * Completion callback set by init; it is nulled after its first finish call, so it fires once
     * per init.
     */
    private TouchScreenCB cb;
    /**
     * Surface holder fetched in onSizeChanged; draw depends on this field being assigned.
     */
    private SurfaceHolder holder;
    /**
     * Grid geometry (screen size, cell sizes and cell counts), created on the first size change
     * and reused afterwards.
     */
    private DrawPaint mPaint;
    private DrawEngine drawEngine;

    /**
     * Objects for the current stroke, replaced on every ACTION_DOWN; the line is kept as a
     * completed object and the square supplies the touch map of crossed cells.
     */
    private DrawLine mDrawLine;
    private DrawSquare mDrawSquare;


    /**
     * True only between surfaceCreated and surfaceDestroyed, so lockCanvas is never called without
     * a live surface.
     */
    private boolean canDraw;

    public DrawXView(Context context) {
        super(context);
    }


    /**
     * Stores the engine and callback and clears the engine.
     * @param drawEngine     image painter
     * @param cb             callback, when the drawing is finished
     */
    public void init(DrawEngine drawEngine, TouchScreenCB cb){
        Logger.d(TAG, "init");
        // Until this runs, drawEngine is null: onTouchEvent ignores every event and surfaceChanged
        // skips drawing.
        this.drawEngine = drawEngine;
        this.cb = cb;
        this.drawEngine.cleanDrawEngine();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //        set canvas size
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        Logger.d(TAG, "onMeasure width= " + width  + ", height= " + height);
        // Both measure modes are ignored; the view takes exactly the size each spec carries, so it
        // fills whatever space its parent offers.
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Logger.d(TAG, "onSizeChanged, width= " + w  + ", h= " + h);
        super.onSizeChanged(w, h, oldw, oldh);
        // One DrawPaint is reused across size changes; only its screen size is updated.
        if (mPaint == null){
            mPaint = new DrawPaint();
        }
        mPaint.setScreenSize(w,h);

        // holder is first assigned here, and surface callbacks reach this view only from this
        // registration on.
        holder = getHolder();
        holder.addCallback(this);
    }

    //        holder callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceCreated");
        canDraw = true;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.d(TAG, "surfaceChanged");
        if (drawEngine !=null){
            // Pass the new surface size to the engine and redraw at once, so the empty grid shows
            // before the first touch.
            drawEngine.setScreenSize(width,height);
            draw();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.d(TAG, "surfaceDestroyed");
        canDraw = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawEngine !=null) {
            float event_XPosition = event.getX();
            float event_YPosition = event.getY();

            // Action codes not listed here fall to default, which changes no stroke but still
            // updates the touch map and redraws.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Each press starts a new line and square, both using the engine's current
                    // paint and both anchored at the touch point.
                    mDrawLine = new DrawLine(drawEngine.getPaint());
                    mDrawSquare = new DrawSquare(drawEngine.getPaint());

                    mDrawLine.draw_start(event_XPosition, event_YPosition);
                    mDrawSquare.draw_start(event_XPosition, event_YPosition);

                    break;
                }

                case MotionEvent.ACTION_UP: {

                    // An UP with no preceding DOWN has no stroke, so it returns before touching
                    // the engine or redrawing.
                    if (mDrawLine!=null ){
                        // do the square first, then you can draw line
                        mDrawSquare.draw_end();
                        mDrawLine.draw_end();

                        // Only the line is pushed as a completed object; the square's result lives
                        // on through the touch map set below.
                        drawEngine.drawingObjectDone();
                        drawEngine.pushDrawedObject(mDrawLine);

                    }else {
                        return true;
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    if (mDrawLine!=null){
                        // Both objects extend to the new point and are pushed as in-progress
                        // objects for the next frame.
                        mDrawSquare.draw_move(event_XPosition, event_YPosition);
                        mDrawLine.draw_move(event_XPosition, event_YPosition);

                        drawEngine.pushDrawingObject(mDrawSquare);
                        drawEngine.pushDrawingObject(mDrawLine);

                    }else {
                        return true;

                    }
                    break;
                }

                default: {

                }
            }

            // After every handled event the square's touch map replaces the engine's map; onDrawBG
            // colours cells from this map and isDone counts them.
            drawEngine.setTouchMap(mDrawSquare.getTouchMap());

            draw();

            // cb is nulled right after finish, so later touches on a grid that is still complete
            // do not call it again.
            if (isDone() && cb !=null){
                cb.finish();
                cb = null;
            }
        }
        return true;
    }

    /**
     * Paints one frame in this order: background grid, then in-progress strokes, then completed
     * strokes, so strokes appear above the cells. It does nothing while the surface is not alive.
     */
    private void draw(){
        if (canDraw) {
            Canvas canvas = holder.lockCanvas();

            onDrawBG(canvas);
            onDrawingObj(canvas);
            onDrawedObj(canvas);

            // Every lockCanvas must be paired with this call so the surface is released and the
            // frame is shown.
            holder.unlockCanvasAndPost(canvas);
        }

    }

    /**
     * Draws six cell groups: top row (AREA1), bottom row (AREA2), left and right columns (AREA3,
     * AREA4), and the diagonal strips AREA5 from the top-left and AREA6 from the top-right. Each
     * cell gets a black outline, plus a green fill if its index is in that area's touch set.
     */
    private void onDrawBG(Canvas canvas){
        // clear the background
        canvas.drawColor(Color.WHITE);

        // Before the first size change the screen size is not positive, so only the white
        // background is drawn.
        if (!(mPaint.getScreenWidth() > 0 && mPaint.getScreenHeight() > 0)){
            return;
        }

        int numW = mPaint.getNumHorizontalRect();
        int numH = mPaint.getNumVerticalRect();
        int numHyp = mPaint.getNumHypotenuseRect();

        // Paints are built per frame: black outlines for every cell and solid green for touched
        // ones.
        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);

        Paint touchedPaint = new Paint();
        touchedPaint.setColor(Color.GREEN);
        touchedPaint.setStyle(Paint.Style.FILL);

        eArea[] areaArr =DrawSquare.eArea.values();
        for (eArea area: areaArr){
            switch (area){
                case AREA1: {
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA1);

                    // In the top row, cell i spans rectWidth*i to rectWidth*(i+1) and the last
                    // cell stretches to the screen edge; e.g. rectWidth 100, numW 5 and width 540
                    // give 0-100, ..., 300-400 and 400-540.
                    for (int i = 0; i < numW; i++) {
                        if(i<numW-1){
                            canvas.drawRect(mPaint.getRectWidth() * i, 0,
                                    mPaint.getRectWidth() * (i + 1), mPaint.getRectHeight(),
                                    gridPaint);
                        }else {
                            canvas.drawRect(mPaint.getRectWidth() * i, 0,
                                    mPaint.getScreenWidth(), mPaint.getRectHeight(),
                                    gridPaint);
                        }

                        // The fill starts at (rectWidth*i)+1 and y 1, one pixel inside the
                        // outline, so the black left and top edges stay visible.
                        if (integerSet.contains(i)){
                            if(i<numW-1){
                                canvas.drawRect(mPaint.getRectWidth() * i+1, 1,
                                        mPaint.getRectWidth() * (i + 1), mPaint.getRectHeight(),
                                        touchedPaint);
                            }else {
                                canvas.drawRect(mPaint.getRectWidth() * i+1, 1,
                                        mPaint.getScreenWidth(), mPaint.getRectHeight(),
                                        touchedPaint);
                            }

                        }
                    }
                    break;

                }
                case AREA2: {
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA2);

                    // The bottom row uses the same column split as the top row, placed in the last
                    // rectHeight pixels of the screen height.
                    for (int i = 0; i < numW; i++) {
                        if(i<numW-1){
                            canvas.drawRect(mPaint.getRectWidth() * i,
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                    mPaint.getRectWidth() * (i + 1), mPaint.getScreenHeight(),
                                    gridPaint);
                        }else {
                            canvas.drawRect(mPaint.getRectWidth() * i,
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                    mPaint.getScreenWidth(), mPaint.getScreenHeight(),
                                    gridPaint);
                        }

                        if (integerSet.contains(i)){
                            if(i<numW-1){
                                canvas.drawRect(mPaint.getRectWidth() * i+1,
                                        mPaint.getScreenHeight() - mPaint.getRectHeight()+1,
                                        mPaint.getRectWidth() * (i + 1), mPaint.getScreenHeight(),
                                        touchedPaint);
                            }else {
                                canvas.drawRect(mPaint.getRectWidth() * i+1,
                                        mPaint.getScreenHeight() - mPaint.getRectHeight()+1,
                                        mPaint.getScreenWidth(), mPaint.getScreenHeight(),
                                        touchedPaint);
                            }
                        }

                    }
                    break;

                }

                case AREA3 :{
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA3);

                    // Side columns count from 1 because row 0 is the corner cell of the top row.
                    // The last cell stretches down to the top of the bottom row; e.g. rectHeight
                    // 100, numH 3 and height 560 give 100-200, 200-300 and 300-460.
                    for (int i = 1; i <= numH; i++) {
                        if(i<numH){
                            canvas.drawRect(0, mPaint.getRectHeight() * i,
                                    mPaint.getRectWidth(), mPaint.getRectHeight() * (i + 1),
                                    gridPaint);
                        }else {
                            canvas.drawRect(0, mPaint.getRectHeight() * i,
                                    mPaint.getRectWidth(), (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                    gridPaint);
                        }

                        if (integerSet.contains(i)){
                            if(i<numH){
                                canvas.drawRect(1, mPaint.getRectHeight() * i+1,
                                        mPaint.getRectWidth(), mPaint.getRectHeight() * (i + 1),
                                        touchedPaint);
                            }else {
                                canvas.drawRect(1, mPaint.getRectHeight() * i+1,
                                        mPaint.getRectWidth(), (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                        touchedPaint);
                            }
                        }
                    }
                    break;

                }
                case AREA4 :{
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA4);

                    // The right column mirrors the left one, occupying the last rectWidth pixels
                    // of the screen width.
                    for (int i = 1; i <= numH; i++) {
                        if(i<numH){
                            canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()),
                                    mPaint.getRectHeight() * i, mPaint.getScreenWidth(),
                                    mPaint.getRectHeight() * (i + 1), gridPaint);
                        }else{
                            canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()),
                                    mPaint.getRectHeight() * i, mPaint.getScreenWidth(),
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight()), gridPaint);
                        }

                        if (integerSet.contains(i)){
                            if(i<numH){
                                canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()+1),
                                        mPaint.getRectHeight() * i+1, mPaint.getScreenWidth(),
                                        mPaint.getRectHeight() * (i + 1), touchedPaint);
                            }else{
                                canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()+1),
                                        mPaint.getRectHeight() * i+1, mPaint.getScreenWidth(),
                                        (mPaint.getScreenHeight() - mPaint.getRectHeight()), touchedPaint);
                            }
                        }
                    }
                    break;

                }

                case AREA5: {
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA5);

                    // Cell i of the top-left diagonal starts at (rectWidth + i*shift, rectHeight +
                    // i*hypHeight) and is hypWidth by hypHeight. The last cell stretches to the
                    // inner bottom-right corner of the border cells.
                    for (int i = 0; i < numHyp; i++) {
                        if (i<numHyp-1){
                            canvas.drawRect((mPaint.getRectWidth()+i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight()),
                                    (mPaint.getRectWidth()+mPaint.getHypotenuseWidth()+i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getRectHeight()+(i+1)*mPaint.getHypotenuseHeight()),
                                    gridPaint);
                        }else {
                            canvas.drawRect((mPaint.getRectWidth()+i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight()),
                                    (mPaint.getScreenWidth() - mPaint.getRectWidth()), (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                    gridPaint);
                        }

                        // draw square
                        if (integerSet.contains(i)){

                            if (i<numHyp-1){
                                canvas.drawRect((mPaint.getRectWidth()+i*mPaint.getHypotenuseShiftLength())+1,
                                        (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight())+1,
                                        (mPaint.getRectWidth()+mPaint.getHypotenuseWidth()+i*mPaint.getHypotenuseShiftLength()),
                                        (mPaint.getRectHeight()+(i+1)*mPaint.getHypotenuseHeight()),
                                        touchedPaint);
                            }else {
                                canvas.drawRect((mPaint.getRectWidth()+i*mPaint.getHypotenuseShiftLength())+1,
                                        (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight())+1,
                                        (mPaint.getScreenWidth() - mPaint.getRectWidth()), (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                        touchedPaint);
                            }
                        }

                    }
                    break;
                }

                case AREA6: {
                    LinkedHashSet<Integer> integerSet = getTouchMapData(eArea.AREA6);

                    // The top-right diagonal mirrors AREA5, with the right edge of cell i at
                    // screenWidth - rectWidth - i*shift. Its last cell stretches left to x =
                    // rectWidth and down to the top of the bottom row.
                    for (int i = 0; i < numHyp; i++) {
                        if(i<numHyp-1){
                            canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()-mPaint.getHypotenuseWidth()-i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight()),
                                    (mPaint.getScreenWidth() - mPaint.getRectWidth()-i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getRectHeight()+(i+1)*mPaint.getHypotenuseHeight()),
                                    gridPaint);
                        }else {
                            canvas.drawRect((mPaint.getRectWidth()),
                                    (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight()),
                                    (mPaint.getScreenWidth() - mPaint.getRectWidth()- i*mPaint.getHypotenuseShiftLength()),
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                    gridPaint);
                        }

                        // draw square
                        if (integerSet.contains(i)){
                            if(i<numHyp-1){
                                canvas.drawRect((mPaint.getScreenWidth() - mPaint.getRectWidth()-mPaint.getHypotenuseWidth()-i*mPaint.getHypotenuseShiftLength())+1,
                                        (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight())+1,
                                        (mPaint.getScreenWidth() - mPaint.getRectWidth()-i*mPaint.getHypotenuseShiftLength()),
                                        (mPaint.getRectHeight()+(i+1)*mPaint.getHypotenuseHeight()),
                                        touchedPaint);
                            }else {
                                canvas.drawRect((mPaint.getRectWidth())+1,
                                        (mPaint.getRectHeight()+i*mPaint.getHypotenuseHeight())+1,
                                        (mPaint.getScreenWidth() - mPaint.getRectWidth()- i*mPaint.getHypotenuseShiftLength()),
                                        (mPaint.getScreenHeight() - mPaint.getRectHeight()),
                                        touchedPaint);
                            }
                        }

                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the touched cell indices for one area, or an empty set when there is no engine or
     * the area has no entry yet, so callers can use contains without null checks.
     */
    private LinkedHashSet<Integer> getTouchMapData(eArea area){
        LinkedHashSet<Integer> integerSet;
        if (drawEngine !=null) {
            HashMap<eArea, LinkedHashSet<Integer>> touchMap = drawEngine.getTouchMap();

            if (touchMap.containsKey(area)) {
                integerSet = touchMap.get(area);
            } else {
                integerSet = new LinkedHashSet<>();
            }
        }else {
            integerSet = new LinkedHashSet<>();
        }
        return integerSet;
    }

    //    draw in-progress obj
    private void onDrawingObj(Canvas canvas){
        // In-progress objects pushed during ACTION_MOVE are drawn over the grid.
        ArrayList<DrawObject> drawingObjectList = drawEngine.popDrawingObjectList();

        for (DrawObject obj: drawingObjectList){
            obj.draw(canvas);
        }
    }

    //    draw completed obj
    private void onDrawedObj(Canvas canvas){

        // Each frame starts from a cleared background, so every completed stroke has to be redrawn
        // every frame.
        LinkedList<DrawObject> drawedObjectList = drawEngine.getDrawedObject();

        for (DrawObject obj: drawedObjectList){
            obj.draw(canvas);
        }
    }


    /**
     * Done when the touch map has six area entries and their set sizes add up to getMaxSquare. The
     * sets hold distinct indices, so crossing a cell twice does not count twice.
     */
    public boolean isDone(){

        if (drawEngine != null){
            HashMap<eArea, LinkedHashSet<Integer>> touchMap = drawEngine.getTouchMap();
            int count = 0;

            if (touchMap.size() == 6){
                for (eArea area: touchMap.keySet()){
                    count += touchMap.get(area).size();
                }
                Logger.d(TAG, "isDone? count= " + count);
                // E.g. numW 5, numH 4 and numHyp 6 need 30 distinct touched cells; with mPaint
                // null the target is -1, which a count never equals.
                return getMaxSquare() == count;
            }else {
                return false;
            }

        }else {
            return false;
        }
    }

    /**
     * Total cell count: each size appears twice because there are two rows, two side columns and
     * two diagonals. Returns -1 before the grid geometry exists.
     */
    private int getMaxSquare(){

        if (mPaint !=null) {
            int numW = mPaint.getNumHorizontalRect();
            int numH = mPaint.getNumVerticalRect();
            int numHyp = mPaint.getNumHypotenuseRect();

            int max = numW * 2 + numH * 2 + numHyp * 2;
            Logger.d(TAG, "getMaxSquare, " + max);

            return numW * 2 + numH * 2 + numHyp * 2;
        }else {
            return -1;
        }


    }

}
