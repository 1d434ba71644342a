/*
 * Checks the stylus case by dispatching synthetic taps at its target buttons through the activity
 * window. After a yes to the opening question, each of the five targets must be visible when its
 * turn comes. A stylus tap on each in turn ends in a pass. A finger tap does not bring up the next
 * target, and an unfinished case fails after 60 seconds. A no to the opening question marks the
 * case not supported.
 */
package com.quanonix.functiontest.testcase.hwtest;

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

@RunWith(RobolectricTestRunner.class)
public class StylusCaseTest {
    /**
     * Order in which the pass test taps the targets.
     */
    private static final int[] TARGETS = {R.id.btn_left_top, R.id.btn_right_top, R.id.btn_left_bottom,
            R.id.btn_right_bottom, R.id.btn_center};

    /** Touches the middle of a target through the window, with a stylus or a finger. */
    private static void touch(CaseRunner run, int id, int toolType) {
        View target = run.view(id);
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // One pointer whose tool type alone tells stylus from finger. The point is the target's
        // centre in window coordinates, since the event goes to the activity, not the view.
        // Example: a 100x60 button at (20, 40) is hit at (70, 70).
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = at[0] + target.getWidth() / 2f;
        coords.y = at[1] + target.getHeight() / 2f;
        coords.pressure = 1;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at the same time and place make one tap; the source is STYLUS for both
            // tool types, so only toolType differs between them.
            run.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1,
                    new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0));
        }
        // Idles so whatever the tap posts runs before the caller checks visibility or results.
        run.idle();
    }

    @Test
    public void stylusOnEveryTargetInTurnPasses() {
        CaseRunner run = CaseRunner.single(new StylusTest(CaseRunner.context())).start();
        // Yes says a stylus is present; no gives RESULT_NOT_SUPPORT in the last test.
        run.answer(true);
        for (int id : TARGETS) {
            assertEquals(View.VISIBLE, run.view(id).getVisibility());
            touch(run, id, MotionEvent.TOOL_TYPE_STYLUS);
        }
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.STYLUS));
    }

    @Test
    public void fingerDoesNotCountAndTimeoutFails() {
        CaseRunner run = CaseRunner.single(new StylusTest(CaseRunner.context())).start();
        touch(run, R.id.btn_center, MotionEvent.TOOL_TYPE_STYLUS);
        // The finger tap must leave the top-right target hidden. The case is still running at 59 s
        // and fails at the 60th second.
        touch(run, R.id.btn_left_top, MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(View.INVISIBLE, run.view(R.id.btn_right_top).getVisibility());
        run.advance(59_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.STYLUS));
    }

    @Test
    public void noStylusIsNotSupported() {
        CaseRunner run = CaseRunner.single(new StylusTest(CaseRunner.context())).start();
        // No is not a fail: the result is RESULT_NOT_SUPPORT.
        run.answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_NOT_SUPPORT), run.result(TEST_CASE.STYLUS));
    }
}
