/*
 * Drives the hover case with synthetic stylus hover events aimed at the centre of view_hover and
 * checks its result. hover builds one event from the view's window position and sends it through
 * the activity's generic motion dispatch. An enter, a move and then an exit is the sequence that
 * passes, while with no hover at all the case runs until its one-minute limit.
 */
package com.quanonix.functiontest.testcase.screentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HoverTest: a stylus hovering into, over and out of the hover area. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHoverTest {

    private static void hover(CaseRunner run, int action) {
        int[] at = new int[2];
        View area = run.view(R.id.view_hover);
        area.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Aims at the area's centre in window coordinates: an area at (100, 200) sized 300 × 400
        // gives (250, 400).
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + area.getWidth() / 2f, at[1] + area.getHeight() / 2f, 0);
        event.setSource(InputDevice.SOURCE_STYLUS);
        run.activity.dispatchGenericMotionEvent(event);
    }

    @Test
    public void passesAfterEnterMoveAndExit() {
        CaseRunner run = CaseRunner.single(new HoverTest(CaseRunner.context())).start();
        hover(run, MotionEvent.ACTION_HOVER_ENTER);
        hover(run, MotionEvent.ACTION_HOVER_MOVE);
        run.advance(1000);
        // Enter and move alone do not finish the case, even 1,000 ms later; the exit has to come
        // first.
        assertFalse(run.isFinished());
        hover(run, MotionEvent.ACTION_HOVER_EXIT);
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.HOVER));
    }

    @Test
    public void failsAfterAMinuteWithoutHover() {
        // At 59,999 ms the case is still running and at 60,000 ms it stores FAIL, so the limit is
        // exactly one minute.
        CaseRunner run = CaseRunner.single(new HoverTest(CaseRunner.context())).start().advance(59_999);
        assertFalse(run.isFinished());
        run.advance(1);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.HOVER));
    }
}
