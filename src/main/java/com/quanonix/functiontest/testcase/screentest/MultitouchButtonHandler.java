/*
 * Maps touches on one view to whichever registered view lies under the acting pointer, and reports
 * the action together with that view. Views are registered with addMultiTouchView. onTouchEvent
 * converts the pointer's coordinates to screen coordinates, finds the view under them with
 * getViewByLocation, updates that view's pressed state and returns a
 * MultitouchButtonHandlerResult, or null for other actions.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.graphics.Point;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MultitouchButtonHandler {
	private static final String TAG = MultitouchButtonHandler.class.getSimpleName();
	/**
	 * Registered views in insertion order; lookups return the first view that contains a point, so
	 * earlier views win where views overlap.
	 */
	ArrayList<View> views_info = new ArrayList<View>();
	/**
	 * Keyed by view id: 1 when a view is registered, 0 once a touch has landed on it.
	 */
	private SparseIntArray touchMap = new SparseIntArray();

	MultitouchButtonHandler() {
	}

	public void addMultiTouchView(View multiTouchView) {
		views_info.add(multiTouchView);
		if(touchMap == null) {
			touchMap = new SparseIntArray();
		}
		touchMap.put(multiTouchView.getId(), 1);
	}

	public View getViewByLocation(int x, int y) {
		View view;
		for (int i = 0 ; i != views_info.size() ; i++) {
			view = views_info.get(i);
			int[] location={0,0};
			view.getLocationOnScreen(location);      
			Point left_top = new Point(location[0], location[1]);
			Point right_down = new Point(left_top.x + view.getWidth(), left_top.y + view.getHeight());

			// Bounds are inclusive on every side. Example: a view at (10,20) sized 100x50 accepts
			// x 10..110 and y 20..70.
			if (x >= left_top.x && x <= right_down.x && y >= left_top.y && y <= right_down.y) {
				touchMap.put(view.getId(), 0);
				return view;
			}
		}

		return null;
	}

	public MultitouchButtonHandlerResult onTouchEvent(View v, MotionEvent event) {
		int action = event.getAction() &MotionEvent.ACTION_MASK;
		int[] location={0,0};
		v.getLocationOnScreen(location);

		// getActionIndex names the pointer that went down or up, so a second finger's POINTER_DOWN
		// is looked up at that finger's position.
		int index =event.getActionIndex(); 

		// Event coordinates are relative to v; adding v's screen location puts them in the same
		// space that getLocationOnScreen uses in getViewByLocation.
		float screen_x = ((int)event.getX(index)) + location[0];
		float screen_y = location[1] + ((int)event.getY(index));

		View view = getViewByLocation((int)screen_x, (int)screen_y);
		MultitouchButtonHandlerResult result = new MultitouchButtonHandlerResult();
		result.view = view;
		switch(action){
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			if(result.view!=null)result.view.setPressed(true);
			// Pointer downs and ups are reported as plain ACTION_DOWN and ACTION_UP. The stored
			// MotionEvent constants are 0 for down, 1 for up, 2 for move and 3 for cancel.
			result.event_type = MotionEvent.ACTION_DOWN;

		}
		break;
		case MotionEvent.ACTION_MOVE:
		{
			if(result.view!=null)result.view.setPressed(false);
			result.event_type = MotionEvent.ACTION_MOVE;
		}
		break;
		case MotionEvent.ACTION_CANCEL:
		{
			result.event_type = MotionEvent.ACTION_CANCEL;
		}
		break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		{
			if(result.view!=null)result.view.setPressed(false);
			result.event_type = MotionEvent.ACTION_UP;
		}
		break;
		default:
			// Any other action gives null, so callers must check the result before using it.
			result = null;
		}
		return result;
	}
	public void removeMultiTouchView(View multiTouchView) {
		views_info.remove(multiTouchView);		
	}
}
