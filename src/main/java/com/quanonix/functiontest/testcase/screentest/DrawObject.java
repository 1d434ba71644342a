/*
 * Abstract base for a touch-drawn stroke: subclasses render it to a Canvas, track start, move and
 * end points, and expose a status string.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Canvas;

/**
 * Abstract draw Pen-Touch or Finger-touch.
 */
public abstract class DrawObject {
    private static final String TAG = "DrawObject";

    DrawPaint mPaint;
    String mStatus = "";

    public abstract void draw(Canvas canvas);

    public abstract void draw_start(float x, float y);

    public abstract void draw_move(float x, float y);

    public abstract void draw_end();

    public String getStatus() {
        return mStatus;
    }

}
