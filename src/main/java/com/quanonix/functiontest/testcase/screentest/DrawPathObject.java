/*
 * Builds one freehand stroke as a Path. draw_start begins it, draw_move adds smoothed curves,
 * draw_end finishes it, and draw paints it with the inherited paint.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;
import android.graphics.Path;

class DrawPathObject extends DrawObject {

    private Path path = null;

    private float lastX;
    private float lastY;

    DrawPathObject(DrawPaint mPaint) {
        path = new Path();
        this.mPaint = mPaint;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, mPaint);
    }

    @Override
    public void draw_end() {
        // Closes the gap from the last curve's midpoint to the last accepted point.
        path.lineTo(lastX, lastY);
        mStatus = "end";
    }

    @Override
    public void draw_move(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Ignore moves shorter than 4px on both axes
        if (dx >= 4.0F || dy >= 4.0F) {
            // Curves toward the midpoint with the last point as control, which rounds corners. For
            // example, last (100,100) and touch (110,100) give quadTo(100,100,105,100).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            mStatus = "move";
        }
    }

    @Override
    public void draw_start(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        mStatus = "start";
    }

}
