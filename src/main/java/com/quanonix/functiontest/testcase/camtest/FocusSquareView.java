/*
 * Turns a tap on the preview into a drawn green square and a camera focus area. On ACTION_DOWN it
 * stores a square around the touch point in view pixels for onDraw. It also maps the point into
 * camera area coordinates and passes the area and the event to the FocusViewCB set by initCB.
 * clearSquare removes the square.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FocusSquareView extends View {
    private static final String TAG = FocusSquareView.class.getSimpleName();
    private static final int SQUARE_SIZE = 100;
    private static final int AREA_SIZE = 100;
    private final Paint mPaint = new Paint();
    private FocusViewCB mCB = null;
    private Rect mSquare = null;

    public FocusSquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GREEN);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    public void initCB(FocusViewCB cb) {
        mCB = cb;
    }

    public void clearSquare() {
        mSquare = null;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through until a callback is set.
        if (mCB == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            mSquare = new Rect(x - SQUARE_SIZE / 2, y - SQUARE_SIZE / 2, x + SQUARE_SIZE / 2, y + SQUARE_SIZE / 2);
            invalidate();
            // Camera areas run from -1000 to 1000 across the preview on both axes.
            int cx = clamp(x * 2000 / Math.max(getWidth(), 1) - 1000);
            int cy = clamp(y * 2000 / Math.max(getHeight(), 1) - 1000);
            mCB.touch(new Rect(cx - AREA_SIZE, cy - AREA_SIZE, cx + AREA_SIZE, cy + AREA_SIZE), event);
        }
        return true;
    }

    private int clamp(int value) {
        // Keeps the centre at least AREA_SIZE inside each edge, so the 200-wide area stays within
        // -1000 to 1000.
        return Math.max(-1000 + AREA_SIZE, Math.min(1000 - AREA_SIZE, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSquare != null) {
            canvas.drawRect(mSquare, mPaint);
        }
    }

    public interface FocusViewCB {
        void touch(Rect focusRect, MotionEvent event);
    }
}
