/*
 * A SurfaceView that shrinks its measured size to a requested width:height ratio while fitting
 * inside the space its parent offers; setAspectRatio stores the ratio and triggers a new layout
 * pass.
 */
package com.quanonix.functiontest.testcase.camtest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AutoFitSurfaceView extends SurfaceView {
    private static final String TAG = AutoFitSurfaceView.class.getSimpleName();
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A zero in either part, the default, means no ratio, and the view takes the full offered
        // size.
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // For a 4:3 ratio in 1080x1920, 1920*4/3 = 2560 exceeds 1080, so the width is kept and
            // the height becomes 1080*3/4 = 810; integer division truncates.
            if (width < (height * mRatioWidth / mRatioHeight)) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

}
