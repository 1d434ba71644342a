/*
 * Records which screen squares a finger passes over, without drawing anything. Each start or move
 * touch is widened into nine neighbouring points, and these are classified against the DrawPaint
 * grid. The grid areas are the top and bottom rows, the left and right columns between them, and
 * two crossing diagonal tracks of squares in the middle. Hits are stored per area as
 * insertion-ordered index sets in areaIndexMap, which getAreaIndexMap returns live.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;

import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

class DrawSquareObject extends DrawObject {

    private HashMap<SquareArea, LinkedHashSet<Integer>> areaIndexMap;

    DrawSquareObject(DrawPaint mPaint) {
        this.mPaint = mPaint;
        areaIndexMap = new HashMap<SquareArea, LinkedHashSet<Integer>>();
    }

    @Override
    public void draw(Canvas canvas) {

    }

    @Override
    public void draw_end() {
        mStatus = "end";
    }

    @Override
    public void draw_move(float x, float y) {
        mStatus = "move";
        classifyTouch(x, y);
    }

    @Override
    public void draw_start(float x, float y) {
        mStatus = "start";
        classifyTouch(x, y);
    }

    /**
     * For the edge areas, the first neighbour point that matches ends the scan. An interior point
     * does not end it, so later neighbour points can replace its result. Column indices come from
     * stepping whole cell widths: with a cell width of 135, x 300 gives index 2 and x exactly 135
     * gives 0.
     */
    private void classifyTouch(float fx, float fy) {
        int grid_index = 0;
        SquareArea containedArea = null;
        SquareArea reflectedArea = null;
        boolean inBothSquares = false;
        ArrayList<TouchPoint> points = neighborPoints(fx, fy);

        Iterator<TouchPoint> it = points.iterator();
        while (it.hasNext()) {
            TouchPoint next = it.next();
            float x = next.x;
            float y = next.y;

            // Top row, AREA1, indexed by column.
            if (y >= 0 && y <= mPaint.getCellHeight()) {
                while ((grid_index + 1) * mPaint.getCellWidth() < x) {
                    grid_index += 1;
                }
                if (grid_index < mPaint.getColumnCount()) {
                    containedArea = SquareArea.AREA1;
                    break;
                }
            } else if (y >= mPaint.getScreenHeight() - mPaint.getCellHeight() && y <= mPaint.getScreenHeight()) {
                // Bottom row, AREA2. The column count restarts at 0 here.
                grid_index = 0;
                while ((grid_index + 1) * mPaint.getCellWidth() < x) {
                    grid_index += 1;
                }
                if (grid_index < mPaint.getColumnCount()) {
                    containedArea = SquareArea.AREA2;
                    break;
                }
            } else if (x <= mPaint.getCellWidth() && y > mPaint.getCellHeight() && y < (mPaint.getScreenHeight() - mPaint.getCellHeight())) {
                // Left column between the top and bottom rows, AREA3. Rows are counted from 1, so
                // with a cell height of 160, y 500 gives 3. Only rows up to getUsableRows, which
                // is 10, count.
                grid_index = 1;
                while ((grid_index + 1) * mPaint.getCellHeight() < y) {
                    grid_index += 1;
                }
                if (grid_index <= mPaint.getUsableRows()) {
                    containedArea = SquareArea.AREA3;
                    break;
                }
            } else if (x >= mPaint.getScreenWidth() - mPaint.getCellWidth() && y > mPaint.getCellHeight() && y < (mPaint.getScreenHeight() - mPaint.getCellHeight())) {
                // Right column, AREA4, indexed like AREA3.
                grid_index = 1;
                while ((grid_index + 1) * mPaint.getCellHeight() < y) {
                    grid_index += 1;
                }
                if (grid_index <= mPaint.getUsableRows()) {
                    containedArea = SquareArea.AREA4;
                    break;
                }
            } else {
                // Interior rows are half-cell bands below the top row. Example with 1080x1920, y
                // 400: index 3, x1 240, x2 705. The index is kept only with the area it matched.
                int band = (int) ((y - mPaint.getCellHeight()) / mPaint.getHalfCellHeight());
                FuncLog.debug("DrawSquare", "Area 5 or Area 6 idx= " + band);
                // x1 starts one cell in and moves right by the spacing each band. x2 starts one
                // cell plus one square from the right edge and moves left. So the two square
                // tracks meet near the middle.
                int x1 = mPaint.getCellWidth() + band * mPaint.getSegmentSpacing();
                int x2 = mPaint.getScreenWidth() - mPaint.getCellWidth() - mPaint.getSquareSize() - (band * mPaint.getSegmentSpacing());
                if (x >= x1 && x <= (x1 + mPaint.getSquareSize())) {
                    // Test cell's left
                    containedArea = SquareArea.AREA5;
                    grid_index = band;
                } else if (x >= x2 && x <= (x2 + mPaint.getSquareSize())) {
                    // Test cell's right
                    containedArea = SquareArea.AREA6;
                    grid_index = band;
                }

                if (x >= x1 && (x <= x1 + mPaint.getSquareSize()) && x >= x2 && (x <= x2 + mPaint.getSquareSize())) {
                    // Point lies inside both the AREA5 and the AREA6 square
                    inBothSquares = true;
                }

                // Bands from getSegmentCount, which is 20, onward fall outside the tracks and are
                // dropped.
                if (grid_index >= mPaint.getSegmentCount()) {
                    containedArea = null;
                }
            }
        }

        if (containedArea != null) {
            // A point in the overlap of both tracks also marks the same index for the other area,
            // but only if that area already has a set.
            if (inBothSquares) {
                if (containedArea.getLabel().equals(SquareArea.AREA5.getLabel())) {
                    reflectedArea = SquareArea.AREA6;
                } else if (containedArea.getLabel().equals(SquareArea.AREA6.getLabel())) {
                    reflectedArea = SquareArea.AREA5;
                }

                LinkedHashSet<Integer> idxSet = areaIndexMap.get(reflectedArea);
                if (idxSet != null) {
                    if (!idxSet.contains(grid_index)) {
                        idxSet.add(grid_index);
                        areaIndexMap.put(reflectedArea, idxSet);
                    }
                }

            }

            // Creates the set on an area's first hit. Adding an index that is already present
            // changes nothing.
            LinkedHashSet<Integer> idxSet;
            if (!areaIndexMap.containsKey(containedArea)) {
                idxSet = new LinkedHashSet<Integer>();
            } else {
                idxSet = areaIndexMap.get(containedArea);
            }

            idxSet.add(grid_index);
            areaIndexMap.put(containedArea, idxSet);
        }
    }

    /**
     * Returns the nine points from x-1 to x+1 and y-1 to y+1, column by column from the top left.
     * This order decides which edge-area point wins in classifyTouch.
     */
    private ArrayList<TouchPoint> neighborPoints(float x, float y) {
        ArrayList<TouchPoint> points = new ArrayList<TouchPoint>();
        x = x - 1;
        y = y - 1;
        int offset = 1;
        points.add(new TouchPoint(x, y));
        points.add(new TouchPoint(x, y + offset));
        points.add(new TouchPoint(x, y + offset * 2));
        points.add(new TouchPoint(x + offset, y));
        points.add(new TouchPoint(x + offset, y + offset));
        points.add(new TouchPoint(x + offset, y + offset * 2));
        points.add(new TouchPoint(x + offset * 2, y));
        points.add(new TouchPoint(x + offset * 2, y + offset));
        points.add(new TouchPoint(x + offset * 2, y + offset * 2));
        return points;
    }


    HashMap<SquareArea, LinkedHashSet<Integer>> getAreaIndexMap() {
        return areaIndexMap;
    }

    /**
     * Each label equals its constant's name, and classifyTouch compares areas by label.
     */
    enum SquareArea {
        AREA1("AREA1"), AREA2("AREA2"), AREA3("AREA3"), AREA4("AREA4"), AREA5("AREA5"), AREA6("AREA6");
        private String label;

        SquareArea(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }


}
