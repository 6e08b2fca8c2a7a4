/*
 * Holds the shared state of a touch-drawing screen test. This covers a DrawPaint created lazily
 * with round-stroke settings and sized to the screen, objects being drawn in the current step,
 * finished objects, and touched indices per DrawSquare.eArea. pushDrawingObject adds pending
 * objects and popDrawingObjectList drains them, both synchronized on the engine. pushDrawedObject
 * appends finished objects. setScreenSize clears all three collections before resizing the paint,
 * so each call starts a new drawing.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Paint;

import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

class DrawEngine {
    private static final String TAG = "DrawEngine";
    private final static int DEFAULT_PEN_THICKNESS = 5;
    private DrawPaint paint;
    private Paint bitmapPaint;
    /**
     * Finished objects in push order. getDrawedObject returns this same list, not a copy.
     */
    private LinkedList<DrawObject> drawList = new LinkedList<>();
    private ArrayList<DrawObject> currentStep = new ArrayList<>();
    private DrawedObject drawObject;
    /**
     * For each area, the touched indices merged across every setTouchMap call.
     */
    private HashMap<DrawSquare.eArea, LinkedHashSet<Integer>> touchMap;

    /**
     * Wraps one append. pushDrawedObject calls run() directly, so the add happens on the caller's
     * thread.
     */
    private class PushDrawedObject implements Runnable {
        private DrawObject obj;

        PushDrawedObject(DrawObject object) {
            obj = object;
        }

        @Override
        public void run() {
            drawObject.pushDrawedObject(obj);
        }
    }

    private class DrawedObject {
        private void pushDrawedObject(DrawObject object) {
            drawList.add(object);
        }

        LinkedList<DrawObject> getDrawedObject() {
            return drawList;
        }
    }

    DrawEngine() {
        Logger.d(TAG, "initial");
        drawObject = new DrawedObject();
        touchMap = new HashMap<>();
    }

    DrawPaint getPaint() {
        if (paint == null) {
            initPaint();
        }

        return paint;
    }

    void setScreenSize(int width, int height) {
        Logger.d(TAG, "initBitmap");

        cleanDrawEngine();

        if (paint == null) {
            initPaint();
        }

        paint.setScreenSize(width, height);
    }

    private void initPaint() {
        Logger.d(TAG, "initPaint");

        paint = new DrawPaint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(DEFAULT_PEN_THICKNESS);
        paint.setXfermode(null);
        paint.setAlpha(0xFF);
    }

    synchronized void pushDrawingObject(DrawObject object) {
        currentStep.add(object);
    }

    /**
     * Moves every pending object into a new list and empties currentStep within one synchronized
     * call, so a concurrent push lands in either this batch or the next. Returns an empty list
     * when nothing is pending.
     */
    synchronized ArrayList<DrawObject> popDrawingObjectList() {
        ArrayList<DrawObject> list = new ArrayList<>();
        if (currentStep.size() > 0) {
            Iterator<DrawObject> iter = currentStep.iterator();
            while (iter.hasNext()) {
                DrawObject object = iter.next();
                list.add(object);
                iter.remove();
            }
        }

        return list;
    }

    /**
     * Empties currentStep like popDrawingObjectList, but discards the objects instead of returning
     * them.
     */
    void drawingObjectDone() {
        Iterator<DrawObject> itObj = currentStep.iterator();
        while (itObj.hasNext()) {
            itObj.next();
            itObj.remove();
        }
    }

    void pushDrawedObject(DrawObject obj) {
        new PushDrawedObject(obj).run();
    }

    LinkedList<DrawObject> getDrawedObject() {
        return drawObject.getDrawedObject();
    }

    void setTouchMap(HashMap<DrawSquare.eArea, LinkedHashSet<Integer>> map) {
        Logger.d(TAG, "setTouchMap");

        Set<DrawSquare.eArea> eAreaSet =  map.keySet();
        for (DrawSquare.eArea area: eAreaSet) {
            LinkedHashSet<Integer> idxList = map.get(area);
            // For an area already stored, the old indices are added into the incoming set, which
            // then replaces the entry. For example, stored {1,2} and incoming {2,3} give {2,3,1}.
            // The caller's set itself is kept and changed. Areas absent from map stay untouched.
            if (touchMap.containsKey(area)) {
                LinkedHashSet<Integer> currValue = touchMap.get(area);
                for (int idx: currValue) {
                    if (!idxList.contains(idx)) {
                        idxList.add(idx);
                    }
                }
            }

            touchMap.put(area, idxList);
        }
    }

    HashMap<DrawSquare.eArea, LinkedHashSet<Integer>> getTouchMap() {
        return touchMap;
    }

    void cleanDrawEngine() {
        Logger.d(TAG, "cleanDrawEngine");
        cleanCurrentStep();
        cleanTouchMap();
        cleanDrawedList();
    }

    private void cleanTouchMap() {
        if (touchMap.size() > 0)
            touchMap.clear();
    }

    private void cleanCurrentStep() {
        currentStep.clear();
    }

    private void cleanDrawedList() {
        drawList.clear();
    }
}
