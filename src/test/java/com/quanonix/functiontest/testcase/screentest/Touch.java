/*
 * Builds synthetic finger MotionEvents and dispatches them straight to a view. finger makes one
 * single-pointer event, tap and stroke chain finger into down/up and down/move/up sequences, and
 * press puts several pointers down in one gesture ending in a move. Every event has finger tool
 * type, size 1, and both down time and event time taken from SystemClock at the moment it is
 * built.
 */
package com.quanonix.functiontest.testcase.screentest;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Finger touches on a case's view. */
final class Touch {
    private Touch() {
    }

    /**
     * Pressure is a parameter so that callers can send zero-pressure touches. x and y are in the
     * receiving view's coordinates.
     */
    static MotionEvent finger(int action, float x, float y, float pressure) {
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        coords.pressure = pressure;
        coords.size = 1;
        long now = SystemClock.uptimeMillis();
        // The remaining arguments give meta state 0, button state 0, x and y precision 1, and
        // device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, x, y, 1));
        view.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, x, y, 1));
    }

    /** One finger stroke: down at the first point, moves through the rest, up at the last. */
    static void stroke(View view, float[]... points) {
        // A single point gives a down and an up at that point with no move; an empty array throws
        // on points[0].
        int last = points.length - 1;
        view.dispatchTouchEvent(finger(MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 1));
        for (int i = 1; i <= last; i++) {
            view.dispatchTouchEvent(finger(MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 1));
        }
        view.dispatchTouchEvent(finger(MotionEvent.ACTION_UP, points[last][0], points[last][1], 1));
    }

    /** Fingers put down one after another, each on the centre of one of the views (children of group). */
    static void press(ViewGroup group, View... views) {
        // Coordinates come from getLeft and getTop, which are relative to the parent, so the views
        // must be direct children of group for the points to land on them.
        int n = views.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = views[i].getLeft() + views[i].getWidth() / 2f;
            coords[i].y = views[i].getTop() + views[i].getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < n; i++) {
            // Pointer i = 2, for example, goes down with ACTION_POINTER_DOWN | (2 <<
            // ACTION_POINTER_INDEX_SHIFT). That event has a pointer count of 3, so it uses only
            // the first three entries of the shared arrays.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            group.dispatchTouchEvent(MotionEvent.obtain(now, now, action, i + 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A closing move carries all n pointers. No up is sent, so every finger is left down.
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
