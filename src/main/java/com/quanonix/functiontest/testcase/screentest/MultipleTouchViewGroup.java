/*
 * Lays out its children at random, non-overlapping positions inside its padded area. onMeasure
 * reports the full size it is offered and measures each child. onLayout then clears the list of
 * placed rectangles and, child by child, asks setChildRect for a random free spot before laying
 * the child there. childRectArrayList and mTmpChildRect are shared between onLayout and
 * setChildRect, so each layout pass rebuilds the placement from scratch and positions change on
 * every pass.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.util.FuncLog;

import java.util.ArrayList;
import java.util.Random;

public class MultipleTouchViewGroup extends ViewGroup{
	private final static String TAG = MultipleTouchViewGroup.class.getSimpleName();	
	private final Rect mTmpContainerRect = new Rect();
	private final Rect mTmpChildRect = new Rect();
	/**
	 * Rectangles already given to children in the current layout pass; setChildRect checks new
	 * spots against them, and onLayout clears them at the start of each pass.
	 */
	private final ArrayList<Rect> childRectArrayList = new ArrayList<Rect>();
	/**
	 * Widths kept free inside the left and right padding; onLayout narrows the random area by
	 * them.
	 */
	private int mLeftWidth;
	private int mRightWidth;

	/**
	 * checkLayoutParams accepts only this type, so children added with other params are converted
	 * through the generateLayoutParams overloads.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public static int	POSITION_MIDDLE		= 0;
		public int gravity = Gravity.TOP | Gravity.START;
		public int position = POSITION_MIDDLE;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}

	public MultipleTouchViewGroup(Context context){
		super(context);
	}	

	public MultipleTouchViewGroup(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public MultipleTouchViewGroup(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
	}

	private int getRandomValue(int maxValue){		
		// Returns 1..maxValue inclusive. Random.nextInt throws when maxValue is not positive, so a
		// child must be strictly smaller than the container in both directions.
		return new Random().nextInt(maxValue) + 1;
	}

	/**
	 * Picks a random position and stores it in mTmpChildRect and childRectArrayList. With
	 * containerRect.left = 20, right = 1000 and childWidth = 200, new_left falls in 21..800, so
	 * new_right stays at or below 1000.
	 */
	private void setChildRect(Rect containerRect, int childWidth, int childHeight){
		int new_left = containerRect.left + getRandomValue(containerRect.width() - childWidth);
		int new_right = new_left + childWidth;
		int new_top = containerRect.top + getRandomValue(containerRect.height() - childHeight);
		int new_bottom = new_top + childHeight;
		boolean isCovered = false;		

		for(Rect rec: childRectArrayList){

			FuncLog.debug(TAG,"new rec= left: " + new_left + ", right= " + new_right
					+ ", top= " + new_top + ", bottom= " + new_bottom);						
			FuncLog.debug(TAG,"ori rec= left: " + rec.left + ", right= " + rec.right
					+ ", top= " + rec.top + ", bottom= " + rec.bottom);	

			// A spot is rejected when any of its four corners lies inside or on the border of a
			// placed rectangle; the branches test top-left, top-right, bottom-right and
			// bottom-left in turn. Example: with (100,100,300,300) placed, a new top-left at
			// (300,150) lies on the right edge and counts as covered.
			if(	(new_left >= rec.left && new_left <= rec.right ) &&
					(new_top >= rec.top && new_top <=  rec.bottom)){
				isCovered = true;
				break;
			}else if((new_right >= rec.left && new_right <= rec.right) &&
					(new_top >= rec.top && new_top <= rec.bottom)){
				isCovered = true;
				break;
			}else if((new_right >= rec.left && new_right <= rec.right) &&
					(new_bottom >= rec.top && new_bottom <= rec.bottom)){
				isCovered = true;
				break;
			}else if((new_left >= rec.left && new_left <= rec.right) &&
					(new_bottom >= rec.top && new_bottom <= rec.bottom)){
				isCovered = true;
				break;
			}
		}

		// On a collision nothing is added to the list and a fresh random spot is drawn by
		// recursion, so the call returns only once a free spot is found.
		if(isCovered){
			FuncLog.debug(TAG,"Covered, recalculate rec location");	
			//re-calculate the rectangle
			setChildRect(containerRect, childWidth, childHeight);	
		}else{			
			// The caller reads the result from mTmpChildRect, and the list keeps a copy because
			// mTmpChildRect is overwritten for the next child.
			mTmpChildRect.set(new_left, new_top, new_right, new_bottom);
			childRectArrayList.add(new Rect(mTmpChildRect));
		}
	}
	
	@Override
	protected boolean checkLayoutParams (ViewGroup.LayoutParams p){
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int count = this.getChildCount();
		final int parentLeft = this.getPaddingLeft() ;
		// Layout works in the group's own coordinates, so the bounds are the size (r - l, b - t)
		// minus padding, not the raw r and b.
		final int parentRight = r - l - this.getPaddingRight();
		final int randomLeft = parentLeft + mLeftWidth;
		final int randomRight = parentRight  - mRightWidth;
		final int parentTop = this.getPaddingTop() ;
		final int parentBottom = b - t - this.getPaddingBottom();			

		childRectArrayList.clear();

		for (int i = 0; i < count; i++) {
			final View child = this.getChildAt(i);
			// GONE children get no rectangle, so they cannot block the others.
			if (child.getVisibility() == GONE) {
				continue;
			}

			final int width = child.getMeasuredWidth();
			final int height = child.getMeasuredHeight();

			FuncLog.debug(TAG,"onLayout, child= " + i +", width= " + width + ", height= " + height);

			mTmpContainerRect.left = randomLeft;
			mTmpContainerRect.right = randomRight;
			mTmpContainerRect.top = parentTop;
			mTmpContainerRect.bottom = parentBottom;

			FuncLog.debug(TAG,"onLayout, mTmpContainerRect= " + mTmpContainerRect.toString());

			this.setChildRect(mTmpContainerRect, width, height);			
			child.layout(this.mTmpChildRect.left, this.mTmpChildRect.top, this.mTmpChildRect.right, this.mTmpChildRect.bottom);			

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);	
		int count = this.getChildCount();

		for (int i = 0; i < count; i++) {
			final View child = this.getChildAt(i);
			this.measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);			
			this.measureChild(child, widthMeasureSpec, heightMeasureSpec);	
		}		

		FuncLog.debug(TAG,"onMeasure width= " + parentWidth + ", height= " + parentHeight);
		// The measure mode is ignored: the group always reports exactly the sizes in the specs.
		setMeasuredDimension(parentWidth, parentHeight);

	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// Returning false tells the framework not to delay children's pressed state, which is only
		// done for scrolling containers.
		return false;
	}

}
