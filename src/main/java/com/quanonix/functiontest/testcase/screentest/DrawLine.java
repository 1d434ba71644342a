/*
 * Records one freehand stroke as a smoothed Path painted with its DrawPaint. draw_start clears the
 * path and anchors it at the touch. draw_move skips moves under 4 pixels on both axes and
 * otherwise curves toward the new point. draw_end adds a straight line to the last kept point, and
 * draw paints the path.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;
import android.graphics.Path;

class DrawLine extends DrawObject {
    private static final String TAG = "DrawLine";
    private static final float TOUCH_TOLERANCE = 4;


    private Path mPath;
    private float mX, mY;

    DrawLine(DrawPaint mPaint) {
        mPath = null;
        mPath = new Path();
        this.mPaint = mPaint;
    }


    @Override
    public void draw_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mStatus = "start";
    }


    @Override
    public void draw_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end: going from (10,
            // 10) to (20, 30) ends the curve at (15, 20).
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            mStatus = "move";
        }
    }


    @Override
    public void draw_end() {
        mPath.lineTo(mX, mY);
        mStatus = "end";
    }


    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

}
