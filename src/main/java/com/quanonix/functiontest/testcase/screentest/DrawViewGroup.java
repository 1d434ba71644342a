/*
 * Container that takes the full size its parent offers and measures each child with the parent's
 * own specs. It places each visible child inside the padded area, narrowed by the left and right
 * insets and the child's margins, and positions it there by the gravity in its LayoutParams.
 * Children added without parameters get MATCH_PARENT in both directions, and foreign parameters
 * are converted to this class's LayoutParams.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.util.FuncLog;

public class DrawViewGroup extends ViewGroup {
    private static final String TAG = DrawViewGroup.class.getSimpleName();

	/**
	 * Reused for every child in onLayout, so layout allocates no rectangles.
	 */
	private final Rect mTmpContainerRect = new Rect();
	private final Rect mTmpChildRect = new Rect();

    /**
     * Insets that onLayout subtracts from the left and right of the area given to children.
     */
    private int mLeftWidth;
    private int mRightWidth;

    public DrawViewGroup(Context context) {
        super(context);
    }

    public DrawViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false makes ViewGroup convert the parameters through generateLayoutParams; the
        // copy keeps only width and height, with zero margins and the default gravity.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
		// Children added without parameters fill the group.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    	return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
    	return new DrawViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int count = getChildCount();
    	
        final int parentLeft = getPaddingLeft();
        final int parentRight = r - l - getPaddingRight();
        final int parentTop = getPaddingTop();
        final int parentBottom = b - t - getPaddingBottom();
        
        // The child area runs between the padding edges, reduced by the insets.
        final int childLeft = parentLeft + mLeftWidth;
        final int childRight = parentRight - mRightWidth;
        
    	for(int i=0; i< count; i++) {
    		View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();    
                
                mTmpContainerRect.left = childLeft + lp.leftMargin;
                mTmpContainerRect.right = childRight - lp.rightMargin;
                mTmpContainerRect.top = parentTop + lp.topMargin;
                mTmpContainerRect.bottom = parentBottom - lp.bottomMargin;
                // Gravity.apply fits the measured size into the margin-reduced container. With the
                // default TOP|START, a 500x300 child in a container starting at (0, 0) lands at
                // (0, 0)-(500, 300).
                Gravity.apply(lp.gravity, width, height, mTmpContainerRect, mTmpChildRect);

                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);
            }
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int count = getChildCount();		
		for(int i=0; i<count;i++) {
			View view = getChildAt(i);			
			// measureChild ignores margins, so they take effect only at layout, where they shrink
			// the container.
			measureChild(view, widthMeasureSpec, heightMeasureSpec);
		}
		FuncLog.debug(TAG, "onMeasure width= " + width + ", height= " + height);
		setMeasuredDimension(width, height);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // The group does not scroll, so a child's pressed state shows without delay.
        return false;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public static int POSITION_MIDDLE = 0;

		/**
		 * Default placement is the top-left corner of the child area.
		 */
		public int gravity = Gravity.TOP | Gravity.START;
		public int position = POSITION_MIDDLE;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }


        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }    
    }


}
