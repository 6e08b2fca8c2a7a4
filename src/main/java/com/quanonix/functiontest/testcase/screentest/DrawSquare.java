/*
 * Tracks which cells of a border-and-diagonal touch pattern have been hit, with each hit filed
 * under one of six areas. Each start or move event passes a coordinate to checkRectTouched. That
 * method tests the point and its eight neighbours against geometry read from the shared DrawPaint:
 * the top and bottom strips, the left and right columns between them, and two diagonal bands. The
 * cell index it finds is added to that area's LinkedHashSet in touchMap, which callers read
 * through getTouchMap. The end event only updates the status.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.quanonix.functiontest.utility.assistant.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

class DrawSquare extends DrawObject {
    private static final String TAG = "DrawSquare";
    /**
     * Maps each area to the indices touched in it. A set is created on the first hit in its area,
     * so an untouched area has no key. LinkedHashSet drops repeat hits and keeps the order of
     * first touch.
     */
    private HashMap<eArea, LinkedHashSet<Integer>> touchMap;

    /**
     * Areas as checkRectTouched assigns them: AREA1 is the top strip, AREA2 the bottom strip,
     * AREA3 the left column and AREA4 the right column. AREA5 is the band that starts beside the
     * left column and shifts right each row, and AREA6 is the band that starts beside the right
     * column and shifts left.
     */
    enum eArea {
        AREA1("AREA1"),
        AREA2("AREA2"),
        AREA3("AREA3"),
        AREA4("AREA4"),
        AREA5("AREA5"),
        AREA6("AREA6");

        private String areaName;

        eArea(String _areaName) {
            this.areaName = _areaName;
        }

        /**
         * Each name equals the constant's own identifier, so comparing names, as checkRectTouched
         * does, gives the same result as comparing the constants.
         */
        public String getName() {
            return areaName;
        }
    }

    DrawSquare(DrawPaint mPaint) {
        // Every hit test reads strip sizes, counts and band offsets from this object at the time
        // of the touch.
        this.mPaint = mPaint;
        touchMap = new HashMap<>();
    }

    @Override
    public void draw_start(float X, float Y) {
        // Start and move both record the touch; draw_end only changes the inherited status.
        mStatus = "start";
        checkRectTouched(X, Y);
    }

    @Override
    public void draw_move(float X, float Y) {
        mStatus = "move";
        checkRectTouched(X, Y);
    }

    @Override
    public void draw_end() {
        mStatus = "end";
    }

    @Override
    public void draw(Canvas canvas) {
    }

    /**
     * Returns the field itself, not a copy, so touches recorded later show up in it and changes
     * made by the caller alter what is stored.
     */
    HashMap<eArea, LinkedHashSet<Integer>> getTouchMap() {
        return touchMap;
    }

    // Maps the touch point and its neighbours to a border or diagonal area and records the touched cell index.
    private void checkRectTouched(float X, float Y) {
        // area keeps the last value set during the scan. A border hit stops the scan at once,
        // while a diagonal hit lets later neighbours overwrite it.
        eArea area = null;
        boolean overlay = false;
        ArrayList<Point> pointList = getPointList(X, Y);
        int idx = 0;

        // Points are tried in getPointList order. The first one that lands in a border strip with
        // an index in range ends the whole scan through break exit.
        exit:
        for (Point point : pointList) {
            X = point.x;
            Y = point.y;
            if (Y >= 0 && Y <= mPaint.getRectHeight()) {
                // Finds the column by stepping right until the cell's right edge reaches X. With
                // rectWidth 100 and X 250, idx goes 0, 1, 2 and stops, since 300 is not below 250.
                // X 200 gives 1, so a shared edge counts as the left cell.
                while (mPaint.getRectWidth() * (idx + 1) < X) {
                    idx++;
                }

                // An index past the column count skips this point, and the next neighbour is
                // tried.
                if (idx > mPaint.getNumHorizontalRect())
                    continue;

                area = eArea.AREA1;
                break exit;
            } else if (Y >= (mPaint.getScreenHeight() - mPaint.getRectHeight()) && Y <= mPaint.getScreenHeight()) {
                // The bottom strip is tested only when the top one fails, so if the two overlap
                // the top strip wins. The column search is the same as for the top strip.
                idx = 0;
                while (mPaint.getRectWidth() * (idx + 1) < X) {
                    idx++;
                }

                if (idx > mPaint.getNumHorizontalRect())
                    continue;

                area = eArea.AREA2;
                break exit;
            } else if (X <= mPaint.getRectWidth() && Y > mPaint.getRectHeight() && Y < (mPaint.getScreenHeight() - mPaint.getRectHeight())) {
                // Rows start at 1 because row 0 lies in the top strip. With rectHeight 100 and Y
                // 250, 200 is below 250 so idx becomes 2; then 300 is not, and it stops.
                idx = 1;
                while (mPaint.getRectHeight() * (idx + 1) < Y) {
                    idx++;
                }

                if (idx > mPaint.getNumVerticalRect())
                    continue;

                area = eArea.AREA3;
                break exit;
            } else if (X >= mPaint.getScreenWidth() - mPaint.getRectWidth() && Y > mPaint.getRectHeight() && Y < (mPaint.getScreenHeight() - mPaint.getRectHeight())) {
                // Same row search as the left column. A point that fits both side columns is
                // counted as left, since that branch comes first.
                idx = 1;
                while (mPaint.getRectHeight() * (idx + 1) < Y) {
                    idx++;
                }

                if (idx > mPaint.getNumVerticalRect())
                    continue;

                area = eArea.AREA4;
                break exit;
            } else {
                // Diagonal row, truncated toward zero. With rectHeight 100, hypotenuseHeight 50
                // and Y 275, row is 175 / 50 = 3.
                int row = (int) ((Y - mPaint.getRectHeight()) / mPaint.getHypotenuseHeight());
                Logger.d(TAG, "Area 5 or Area 6 idx= " + row);
                // X1 is the left edge of the AREA5 band in this row, moved right by one shift per
                // row; X2 is the left edge of the AREA6 band, moved left. With rectWidth 100,
                // shift 20, row 3, screenWidth 1000 and hypotenuseWidth 80, X1 is 160 and X2 is
                // 1000 - 100 - 80 - 60 = 760.
                int X1 = mPaint.getRectWidth() + row * mPaint.getHypotenuseShiftLength();
                int X2 = (mPaint.getScreenWidth() - mPaint.getRectWidth() - mPaint.getHypotenuseWidth()) - row * mPaint.getHypotenuseShiftLength();

                // AREA5 is checked first. Where the two bands meet, the point is stored as AREA5,
                // and the overlay flag below also marks it for AREA6.
                if (X >= X1 && X <= X1 + mPaint.getHypotenuseWidth()) {
                    area = eArea.AREA5;
                    idx = row;
                } else if(X >= X2 && X <= X2 + mPaint.getHypotenuseWidth()) {
                    area = eArea.AREA6;
                    idx = row;
                }

                if ((X >= X1 && X <= X1 + mPaint.getHypotenuseWidth()) && (X >= X2 && X <= X2 + mPaint.getHypotenuseWidth()))
                    overlay = true;

                // When idx is at or past the band count, area is cleared, even if an earlier
                // neighbour set it.
                if (idx >= mPaint.getNumHypotenuseRect())
                    area = null;
                // Diagonal results never end the scan. The remaining neighbours are still tested,
                // and a later border or band hit replaces this one.
                continue;
            }
        }

        if (area != null) {
            eArea overlayArea = null;
            // The same index is also added to the other band's set, but only when that set already
            // exists. The first hit in a band must therefore come through its own branch.
            if (overlay) {
                if (area.getName().equals(eArea.AREA5.getName()))
                    overlayArea = eArea.AREA6;
                else if(area.getName().equals(eArea.AREA6.getName()))
                    overlayArea = eArea.AREA5;

                LinkedHashSet<Integer> overlayList = touchMap.get(overlayArea);
                if (overlayList != null && !overlayList.contains(idx)) {
                    overlayList.add(idx);
                    touchMap.put(overlayArea, overlayList);
                }
            }

            LinkedHashSet<Integer> list;
            // The first hit in an area creates its set. Putting back an existing set changes
            // nothing, since it is the same object.
            if (!touchMap.containsKey(area)) {
                list = new LinkedHashSet<>();
            } else {
                list = touchMap.get(area);
            }

            list.add(idx);
            touchMap.put(area, list);
        }
    }

    private void drawGreenRect(Canvas canvas) {
        Paint greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL);

        Set<eArea> areaSet = touchMap.keySet();

        Iterator<Integer> listIt;
        for (eArea area : areaSet) {
            LinkedHashSet<Integer> list = touchMap.get(area);
            listIt = list.iterator();
            switch (area) {
                case AREA1:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        if (idx < mPaint.getNumHorizontalRect()) {
                            canvas.drawRect(mPaint.getRectWidth() * idx + 1,
                                    1,
                                    mPaint.getRectWidth() * (idx + 1),
                                    mPaint.getRectHeight(), greenPaint);
                        } else {
                            canvas.drawRect(mPaint.getRectWidth() * idx + 1,
                                    1,
                                    mPaint.getScreenWidth(),
                                    mPaint.getRectHeight(), greenPaint);
                        }
                    }
                    break;

                case AREA2:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        if (idx < mPaint.getNumHorizontalRect()) {
                            canvas.drawRect(mPaint.getRectWidth() * idx + 1,
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight() + 1),
                                    mPaint.getRectWidth() * (idx + 1),
                                    mPaint.getScreenHeight(), greenPaint);
                        } else {
                            canvas.drawRect(mPaint.getRectWidth() * idx + 1,
                                    (mPaint.getScreenHeight() - mPaint.getRectHeight() + 1),
                                    mPaint.getScreenWidth(),
                                    mPaint.getScreenHeight(), greenPaint);
                        }
                    }
                    break;

                case AREA3:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        if (idx < mPaint.getNumVerticalRect()) {
                            canvas.drawRect(1, mPaint.getRectHeight() * idx + 1,
                                    mPaint.getRectWidth(),
                                    mPaint.getRectHeight() * (idx + 1), greenPaint);
                        } else {
                            canvas.drawRect(1, mPaint.getRectHeight() * idx + 1,
                                    mPaint.getRectWidth(),
                                    mPaint.getScreenHeight() - mPaint.getRectHeight(), greenPaint);
                        }
                    }
                    break;

                case AREA4:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        if (idx < mPaint.getNumVerticalRect()) {
                            canvas.drawRect(mPaint.getScreenWidth() - mPaint.getRectWidth() + 1,
                                    mPaint.getRectHeight() * idx + 1,
                                    mPaint.getScreenWidth(),
                                    mPaint.getRectHeight() * (idx + 1), greenPaint);
                        } else {
                            canvas.drawRect(mPaint.getScreenWidth() - mPaint.getRectWidth() + 1,
                                    mPaint.getRectHeight() * idx + 1,
                                    mPaint.getScreenWidth(),
                                    mPaint.getScreenHeight() - mPaint.getRectHeight(), greenPaint);
                        }
                    }
                    break;

                case AREA5:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        mPaint.getNumHypotenuseRect();
                        if (idx < mPaint.getNumHypotenuseRect() - 1) {
                            canvas.drawRect(mPaint.getRectWidth() + idx * mPaint.getHypotenuseShiftLength() + 1,
                                    mPaint.getRectHeight() + idx * mPaint.getHypotenuseHeight() + 1,
                                    mPaint.getRectWidth() + idx * mPaint.getHypotenuseShiftLength() + mPaint.getHypotenuseWidth(),
                                    mPaint.getRectHeight() + (idx + 1) * mPaint.getHypotenuseHeight(), greenPaint);
                        } else {
                            Logger.d(TAG, "Area 5 last one");
                            canvas.drawRect(mPaint.getRectWidth() + idx * mPaint.getHypotenuseShiftLength() + 1,
                                    mPaint.getRectHeight() + idx * mPaint.getHypotenuseHeight() + 1,
                                    mPaint.getScreenWidth() - mPaint.getRectWidth(),
                                    mPaint.getScreenHeight() - mPaint.getRectHeight(), greenPaint);
                        }
                    }
                    break;

                case AREA6:
                    while (listIt.hasNext()) {
                        int idx = listIt.next();
                        if (idx < mPaint.getNumHypotenuseRect() - 1) {
                            canvas.drawRect(mPaint.getScreenWidth() - mPaint.getRectWidth() - mPaint.getHypotenuseWidth() - idx *mPaint.getHypotenuseShiftLength() + 1,
                                    mPaint.getRectHeight() + idx * mPaint.getHypotenuseHeight() + 1,
                                    mPaint.getScreenWidth() - mPaint.getRectWidth() - idx * mPaint.getHypotenuseShiftLength(),
                                    mPaint.getRectHeight() + (idx + 1) * mPaint.getHypotenuseHeight(), greenPaint);
                        } else {
                            canvas.drawRect(mPaint.getRectWidth() + 1,
                                    mPaint.getRectHeight() + idx * mPaint.getHypotenuseHeight() + 1,
                                    mPaint.getScreenWidth() - mPaint.getRectWidth() - idx * mPaint.getHypotenuseShiftLength(),
                                    mPaint.getScreenHeight() - mPaint.getRectHeight(), greenPaint);
                        }
                    }
                    break;
            }
        }
    }

    // The touch point and its eight neighbours.
    private ArrayList<Point> getPointList(float X, float Y) {
        // The order is column X-1, then X, then X+1, each from Y-1 to Y+1. checkRectTouched
        // depends on this order: the first border hit wins and the last diagonal hit stands.
        ArrayList<Point> pointArrayList = new ArrayList<>();

        pointArrayList.add(new Point(X - 1, Y - 1));
        pointArrayList.add(new Point(X - 1, Y));
        pointArrayList.add(new Point(X - 1, Y + 1));

        pointArrayList.add(new Point(X, Y - 1));
        pointArrayList.add(new Point(X, Y));
        pointArrayList.add(new Point(X, Y + 1));

        pointArrayList.add(new Point(X + 1, Y - 1));
        pointArrayList.add(new Point(X + 1, Y));
        pointArrayList.add(new Point(X + 1, Y + 1));

        return pointArrayList;
    }
}
