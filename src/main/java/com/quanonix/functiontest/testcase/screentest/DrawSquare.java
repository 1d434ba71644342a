/*
 * Tracks which cells a finger has passed over during a touch screen test. The cells are the top
 * and bottom bands of columns, the left and right columns of rows, and two stepped diagonals
 * between them, all sized by the DrawPaint. draw_start and draw_move test the touch, widened to
 * its 3x3 pixel neighbourhood, against these regions. Each hit adds a 1-based column or row index,
 * or a 0-based diagonal step, to that area's set in touchMap. getTouchMap exposes the sets, and
 * drawGreenRect turns them into filled green rectangles.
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

class DrawSquare extends DrawObject {

    private static final String TAG = "DrawSquare";

    /**
     * Holds one set per area of the indices touched in it. The LinkedHashSet drops repeated hits
     * and keeps first-touch order. An area has no key until its first hit.
     */
    private HashMap<eArea, LinkedHashSet<Integer>> touchMap;

    DrawSquare(DrawPaint mPaint) {
        this.mPaint = mPaint;
        touchMap = new HashMap<>();
    }

    /**
     * Start and move work the same way: each records its status and then marks whatever cell lies
     * under the touch.
     */
    @Override
    public void draw_start(float x, float y) {
        mStatus = "start";
        checkRectTouched(x, y);
    }


    @Override
    public void draw_move(float x, float y) {
        mStatus = "move";
        checkRectTouched(x, y);
    }


    /**
     * Ending a stroke only changes the status, and every cell already marked stays in touchMap.
     */
    @Override
    public void draw_end() {
        mStatus = "end";
    }


    @Override
    public void draw(Canvas canvas) {
    }


    /**
     * Returns the field itself, so later touches keep changing the map a caller holds.
     */
    HashMap<eArea, LinkedHashSet<Integer>> getTouchMap() {
        return touchMap;
    }


    /**
     * Points in the top and bottom bands are tested first, then the side columns, and anything
     * else falls to the diagonals. Because the side tests require y strictly between the bands, a
     * corner cell counts for the top or bottom row and never for a side column.
     */
    private void checkRectTouched(float x, float y) {
        int idx = 0;
        // Once any neighbour point sets this, it stays true for the rest of the call.
        boolean isInHypotenuse = false;
        eArea mirrorArea = null;
        eArea areaFlag = null;
        // Points come in getPointList order. A band match breaks out at once, so the first
        // matching point decides. A diagonal match does not break, so later points can still
        // change areaFlag and idx.
        for (Point point : getPointList(x, y)) {
            float touchedX = point.x;
            float touchedY = point.y;

            if (touchedY >= 0 && touchedY <= mPaint.getCellHeight()) {
                // Columns count from 1, as drawGreenRect draws them. With 135-pixel cells, x = 300
                // gives idx 3, and x = 270 on a boundary stays at idx 2.
                idx = 1;
                while (mPaint.getCellWidth() * idx < touchedX) {
                    idx++;
                }
                // An index past columnCount means this point lies beyond the last column, so it is
                // skipped and the next neighbour is tried.
                if (idx <= mPaint.getColumnCount()) {
                    areaFlag = eArea.AREA1;
                    break;
                } else {
                    continue;
                }
            } else if (touchedY >= (mPaint.getScreenHeight() - mPaint.getCellHeight())
                    && touchedY <= mPaint.getScreenHeight()
                    ) {
                idx = 1;
                while (mPaint.getCellWidth() * idx < touchedX) {
                    idx++;
                }
                if (idx <= mPaint.getColumnCount()) {
                    areaFlag = eArea.AREA2;
                    break;
                } else {
                    continue;
                }
            } else if (touchedX <= mPaint.getCellWidth() &&
                    touchedY > mPaint.getCellHeight() &&
                    touchedY < (mPaint.getScreenHeight() - mPaint.getCellHeight())
                    ) {
                // Side rows are numbered from 1 just below the top band, and row idx covers y from
                // cellHeight*idx to cellHeight*(idx+1). With cellHeight 100, y = 250 stops at idx
                // 2, and y = 200 on a boundary stays at idx 1.
                idx = 1;
                while (mPaint.getCellHeight() * (idx + 1) < touchedY) {
                    idx++;
                }
                if (idx <= mPaint.getUsableRows()) {
                    areaFlag = eArea.AREA3;
                    break;
                } else {
                    continue;
                }
            } else if (touchedX >= (mPaint.getScreenWidth() - mPaint.getCellWidth()) &&
                    touchedY > mPaint.getCellHeight() &&
                    touchedY < (mPaint.getScreenHeight() - mPaint.getCellHeight())
                    ) {
                // The right column uses the same row numbering as the left, so both sides share
                // indices.
                idx = 1;
                while (mPaint.getCellHeight() * (idx + 1) < touchedY) {
                    idx++;
                }
                if (idx <= mPaint.getUsableRows()) {
                    areaFlag = eArea.AREA4;
                    break;
                } else {
                    continue;
                }
            } else {
                /*
                 *	 (from top ) calculate X coordinates of the leftmost diagonal Rect
                 *	 (from top) 	                               /
                 *	 (from top) 	                          ____/
                 *	 (from top) 	          ________       /
                 *	 (from top) 	   ______/        \____/
                 *	 (from top) 	   /
                 *	 (from top) 	   /
                 *
                 * */

                idx = (int) ((touchedY - mPaint.getCellHeight()) / mPaint.getHalfCellHeight());

                // The idx above numbers diagonal steps from 0, each half a cell tall. With
                // cellHeight 100 and halfCellHeight 50, y = 260 gives (260 - 100) / 50 = 3.2,
                // truncated to step 3.
                Logger.d(TAG, "Area 5 or Area 6 idx= " + idx);

                // Each step down moves the left square right, and the right square left, by
                // segmentSpacing. With cellWidth 135 and segmentSpacing 20, step 3 puts the left
                // square at x = 195.
                int leftX = mPaint.getCellWidth() + mPaint.getSegmentSpacing() * (idx);
                // Mirrors leftX from the right edge, inward past the right column, the square's
                // own width and the step offset.
                int rightX = (
                        mPaint.getScreenWidth()
                                - mPaint.getCellWidth()
                                - mPaint.getSquareSize()
                                - (mPaint.getSegmentSpacing() * idx)
                );

                // The left diagonal is tested first, so a point inside both squares is flagged
                // AREA5.
                if (touchedX >= leftX && touchedX <= (leftX + mPaint.getSquareSize())) {
                    areaFlag = eArea.AREA5;
                } else if (touchedX >= rightX && touchedX <= (rightX + mPaint.getSquareSize())) {
                    areaFlag = eArea.AREA6;
                }

                // Both squares contain the point only where the two diagonals cross, and the flag
                // has the crossing step recorded for the opposite diagonal as well.
                if (touchedX >= leftX && touchedX <= (leftX + mPaint.getSquareSize())
                        && touchedX >= rightX && touchedX <= (rightX + mPaint.getSquareSize())
                        ) {
                    isInHypotenuse = true;
                }

                // Steps at or past segmentCount lie beyond the last diagonal square. The area is
                // cleared, including one set by an earlier neighbour point.
                if (idx >= mPaint.getSegmentCount()) {
                    areaFlag = null;
                }
            }
        }

        // With no area found, or one cleared by the step range check, nothing is recorded.
        if (areaFlag == null) {
            return;
        }

        // ++++ for setting previous mirror hypotenuse area into map
        if (isInHypotenuse) {
            if (areaFlag.getName().equals(eArea.AREA5.getName())) {
                mirrorArea = eArea.AREA6;
            } else if (areaFlag.getName().equals(eArea.AREA6.getName())) {
                mirrorArea = eArea.AREA5;
            }
            // The mirror index is added only when that diagonal already has a set, so no new key
            // is created here.
            LinkedHashSet<Integer> list = touchMap.get(mirrorArea);
            if (list != null && !list.contains(idx)) {
                list.add(idx);
                touchMap.put(mirrorArea, list);
            }
        }
        // ---- for setting previous mirror hypotenuse area into map

        LinkedHashSet<Integer> touchedIdxList = null;
        // The first hit in an area creates its set, and later hits reuse it. Adding an index that
        // is already present leaves the set unchanged.
        if (!touchMap.containsKey(areaFlag)) {
            touchedIdxList = new LinkedHashSet<>();
        } else {
            touchedIdxList = touchMap.get(areaFlag);
        }
        touchedIdxList.add(idx);
        touchMap.put(areaFlag, touchedIdxList);
    }

    /**
     * Fills one green rectangle per recorded index, using the same geometry as checkRectTouched.
     * The +1 on the left and top edges leaves a one-pixel line between neighbouring cells.
     */
    private void drawGreenRect(Canvas canvas) {
        Paint greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL);

        for (eArea area : touchMap.keySet()) {
            LinkedHashSet<Integer> set = touchMap.get(area);
            Iterator<Integer> iterator = set.iterator();
            switch (area) {
                case AREA1:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        // Columns before the last span exactly one cellWidth; with cellWidth 135,
                        // column 2 fills x 136 to 270. The last column stretches to screenWidth to
                        // cover pixels left over when the width does not divide evenly.
                        if (idx < mPaint.getColumnCount())
                            canvas.drawRect(	1 + (idx - 1) * mPaint.getCellWidth()
                                    , 1
                                    , idx * mPaint.getCellWidth()
                                    , mPaint.getCellHeight()
                                    , greenPaint
                            );
                        else
                            canvas.drawRect(	1 + (idx - 1) * mPaint.getCellWidth()
                                    , 1
                                    , mPaint.getScreenWidth()
                                    , mPaint.getCellHeight()
                                    , greenPaint
                            );
                    }
                    break;
                case AREA2:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        if (idx < mPaint.getColumnCount())
                            canvas.drawRect(	1 + (idx - 1) * mPaint.getCellWidth()
                                    , mPaint.getScreenHeight() - mPaint.getCellHeight() + 1
                                    , idx * mPaint.getCellWidth()
                                    , mPaint.getScreenHeight()
                                    , greenPaint
                            );
                        else
                            canvas.drawRect(	1 + (idx - 1) * mPaint.getCellWidth()
                                    , mPaint.getScreenHeight() - mPaint.getCellHeight() + 1
                                    , mPaint.getScreenWidth()
                                    , mPaint.getScreenHeight()
                                    , greenPaint
                            );
                    }
                    break;
                case AREA3:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        // Rows before usableRows span one cellHeight, and the last row stretches
                        // down to the top of the bottom band.
                        if (idx < mPaint.getUsableRows())
                            canvas.drawRect(	1
                                    , (mPaint.getCellHeight() * idx) + 1
                                    , mPaint.getCellWidth()
                                    , mPaint.getCellHeight() * (idx + 1)
                                    , greenPaint
                            );
                        else
                            canvas.drawRect(	1
                                    , (mPaint.getCellHeight() * idx) + 1
                                    , mPaint.getCellWidth()
                                    , mPaint.getScreenHeight() - mPaint.getCellHeight()
                                    , greenPaint
                            );
                    }
                    break;
                case AREA4:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        if (idx < mPaint.getUsableRows())
                            canvas.drawRect(	(mPaint.getScreenWidth() - mPaint.getCellWidth()) + 1
                                    , (mPaint.getCellHeight() * idx) + 1
                                    , mPaint.getScreenWidth()
                                    , mPaint.getCellHeight() * (idx + 1)
                                    , greenPaint
                            );
                        else
                            canvas.drawRect(	(mPaint.getScreenWidth() - mPaint.getCellWidth()) + 1
                                    , (mPaint.getCellHeight() * idx) + 1
                                    , mPaint.getScreenWidth()
                                    , mPaint.getScreenHeight() - mPaint.getCellHeight()
                                    , greenPaint
                            );
                    }
                    break;
                case AREA5:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        // Each diagonal square is squareSize wide and halfCellHeight tall. With
                        // cellWidth 135, cellHeight 100, halfCellHeight 50 and segmentSpacing 20,
                        // step 2 starts at (176, 201).
                        if (idx < mPaint.getSegmentCount() - 1) {
                            canvas.drawRect(	1 + mPaint.getCellWidth() + (mPaint.getSegmentSpacing()) * (idx)
                                    , 1 + mPaint.getCellHeight() + (mPaint.getHalfCellHeight()) * (idx)
                                    , (mPaint.getCellWidth() + (mPaint.getSegmentSpacing()) * (idx)) + mPaint.getSquareSize()
                                    , mPaint.getCellHeight() + (mPaint.getHalfCellHeight()) * (idx + 1)
                                    , greenPaint
                            );
                        } else {
                            /*
                             *	 it is last ONE rect
                             * */
                            Logger.d(TAG, "Area 5 last one");
                            // The last step, segmentCount - 1, fills from its corner to the inner
                            // edges of the right column and the bottom band.
                            canvas.drawRect(	1 + mPaint.getCellWidth() + (mPaint.getSegmentSpacing()) * (idx)
                                    , 1 + mPaint.getCellHeight() + (mPaint.getHalfCellHeight()) * (idx)
                                    , mPaint.getScreenWidth() - mPaint.getCellWidth()
                                    , mPaint.getScreenHeight() - mPaint.getCellHeight()
                                    , greenPaint
                            );
                        }

                    }
                    break;
                case AREA6:
                    while (iterator.hasNext()) {
                        int idx = iterator.next();
                        // Mirrors the left diagonal: the square ends at screenWidth - cellWidth -
                        // segmentSpacing*idx and reaches squareSize to the left of that.
                        if (idx < mPaint.getSegmentCount() - 1) {
                            canvas.drawRect(	1 + (mPaint.getScreenWidth()
                                            - mPaint.getCellWidth()
                                            - mPaint.getSquareSize()
                                            - ((mPaint.getSegmentSpacing()) * (idx))
                                    )
                                    , 1 + (mPaint.getCellHeight()
                                    + (mPaint.getHalfCellHeight()) * (idx)
                                    )
                                    , (mPaint.getScreenWidth()
                                            - mPaint.getCellWidth()
                                            - ((mPaint.getSegmentSpacing()) * (idx))
                                    )
                                    , (mPaint.getCellHeight()
                                    + (mPaint.getHalfCellHeight()) * (idx + 1)
                                    )
                                    , greenPaint
                            );
                        } else {
                            // The last right step spans from the inner edge of the left column to
                            // its own right edge, down to the bottom band.
                            canvas.drawRect(	1 + (mPaint.getCellWidth())
                                    , 1 + (mPaint.getCellHeight()
                                            + (mPaint.getHalfCellHeight()) * (idx)
                                    )
                                    , (mPaint.getScreenWidth()
                                            - mPaint.getCellWidth()
                                            - ((idx) * mPaint.getSegmentSpacing())
                                    )
                                    , (mPaint.getScreenHeight() - mPaint.getCellHeight())
                                    , greenPaint
                            );
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Returns the touch point and its eight neighbours one pixel away: first x - 1 with y - 1, y
     * and y + 1, then x, then x + 1. The order decides which point wins a band match. With
     * cellHeight 100, a touch at y = 100.5 lands in the top band through its first neighbour at y
     * = 99.5.
     */
    private ArrayList<Point> getPointList(float x, float y) {
        ArrayList<Point> list = new ArrayList<>();

        list.add(new Point(x - 1, y - 1));
        list.add(new Point(x - 1, y));
        list.add(new Point(x - 1, y + 1));

        list.add(new Point(x, y - 1));
        list.add(new Point(x, y));
        list.add(new Point(x, y + 1));

        list.add(new Point(x + 1, y - 1));
        list.add(new Point(x + 1, y));
        list.add(new Point(x + 1, y + 1));

        return list;
    }

    /**
     * AREA1 and AREA2 are the top and bottom bands, AREA3 and AREA4 the left and right columns,
     * and AREA5 and AREA6 the left and right diagonals. checkRectTouched compares the names
     * returned by getName to pick the mirror diagonal.
     */
    enum eArea {
        AREA1("AREA1")
        , AREA2("AREA2")
        , AREA3("AREA3")
        , AREA4("AREA4")
        , AREA5("AREA5")
        , AREA6("AREA6");

        private String areaName;

        eArea(String aName) {
            this.areaName = aName;
        }

        public String getName() {
            return this.areaName;
        }
    }

}
