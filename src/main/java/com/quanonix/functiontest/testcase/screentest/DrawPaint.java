/*
 * Paint subclass that also turns the screen size into a grid: 8 columns of width/8 and 12 rows of
 * height/12. The 10 middle rows are split into 20 half-height bands. For example, 1080x1920 gives
 * cells of 135x160, a half height of 80 and a band spacing of (1080-405)/19 = 35.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Paint;

import com.quanonix.functiontest.util.FuncLog;

class DrawPaint extends Paint {
    public int screenWidth = 0;
    public int screenHeight = 0;
    private int rowCount = 12;
    private int columnCount = 8;

    int getScreenWidth() {
        return this.screenWidth;
    }

    void setScreenSize(int w, int h) {
        FuncLog.debug("DrawPaint", "setScreenSize, w=" + w + ", h=" + h);
        this.screenWidth = w;
        this.screenHeight = h;
    }

    int getScreenHeight() {
        return this.screenHeight;
    }

    int getCellWidth() {
        return this.screenWidth / columnCount;
    }

    int getCellHeight() {
        return getScreenHeight() / rowCount;
    }

    int getSquareSize() {
        return getCellWidth();
    }

    int getHalfCellHeight() {
        return getCellHeight() / 2;
    }

    int getColumnCount() {
        // Needs the screen size set first. With a width below 8 the cell width is 0, and this
        // division throws ArithmeticException.
        return getScreenWidth() / getCellWidth();
    }

    int getUsableRows() {
        return rowCount - 2;
    }

    int getSegmentCount() {
        return getUsableRows() * 2;
    }

    int getSegmentSpacing() {
        return (screenWidth - getCellWidth() * 3) / (getSegmentCount() - 1);
    }


}
