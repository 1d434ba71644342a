/*
 * Drives the gesture case by sending multi-finger touchscreen events straight to its gesture view.
 * touch builds and sends one event, and tap, fling and pinch combine it into sequences. run and
 * downTime are fields because touch needs the runner and keeps the gesture's down time across
 * calls, so every sequence must begin with ACTION_DOWN. Each event advances the clock 10 ms, so
 * the events of one gesture are 10 ms apart, and pauses between gestures are added explicitly.
 */
package com.quanonix.functiontest.testcase.sensortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gesture case, driven by touches on its gesture view. */
@RunWith(RobolectricTestRunner.class)
public class GestureCaseTest {
    private CaseRunner run;
    private long downTime;

    /** One touch event; xy holds x, y for each finger down. */
    private void touch(int action, float... xy) {
        // Each x, y pair is one pointer with id equal to its index; an odd trailing value is
        // ignored.
        int fingers = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[fingers];
        PointerCoords[] coords = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Only ACTION_DOWN resets downTime, so later events of the same gesture share it.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        View view = run.view(R.id.view_gesture);
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, fingers,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Every event moves the clock 10 ms; a tap, for example, lasts 10 ms from down to up.
        run.advance(10);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void fling(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The finger covers the whole distance in 20 ms, from the down to the last move. In the
        // first fling of the passing test that is 250 px.
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
        // The 500 ms pause keeps the next gesture from being joined to this one.
        run.advance(500);
    }

    /** The second finger goes down at (x2, y2) and lifts at (x3, y3); the first lifts at (x1, y1). */
    private void pinch(float x0, float y0, float x2, float y2, float x3, float y3, float x1, float y1) {
        // This is pointer index 1 in the action field, which marks the second finger as the one
        // going down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The event carries both fingers, the first still at its down point.
        touch(MotionEvent.ACTION_POINTER_DOWN | second, x0, y0, x2, y2);
        touch(MotionEvent.ACTION_POINTER_UP | second, x0, y0, x3, y3);
        touch(MotionEvent.ACTION_UP, x1, y1);
        run.advance(500);
    }

    @Test
    public void passesOnceEveryGestureIsDone() {
        run = CaseRunner.single(new GestureTest(CaseRunner.context())).start();
        tap(300, 300);
        run.advance(500);
        // The first tap stands alone. This tap and the next are about 100 ms apart, within the
        // platform's double-tap timeout.
        tap(300, 300);
        run.advance(100);
        tap(300, 300);
        run.advance(500);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // Holding the finger down for 1 s gives the long press.
        run.advance(1_000);
        touch(MotionEvent.ACTION_UP, 300, 300);
        run.advance(500);
        // Flings to the left, right, up and down, each about 250 to 300 px.
        fling(500, 400, 250, 420);
        fling(250, 400, 500, 380);
        fling(400, 600, 420, 300);
        fling(400, 300, 380, 600);
        // Open: 141 px apart at the second finger's down, 566 px at the last up.
        pinch(300, 300, 400, 400, 600, 600, 200, 200);
        assertNull(run.result(TEST_CASE.GESTURE_TEST));
        // Close: 566 px apart, then 71 px.
        pinch(100, 100, 500, 500, 300, 300, 250, 250);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.GESTURE_TEST));
    }

    @Test
    public void failsAtTimeoutWithGesturesMissing() {
        run = CaseRunner.single(new GestureTest(CaseRunner.context())).start();
        tap(300, 300);
        run.advance(500);
        // A short drag is neither a swipe nor a scroll.
        fling(400, 400, 300, 400);
        // The 30 s limit passes without all gestures done and records FAIL.
        run.advance(30_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.GESTURE_TEST));
    }
}
