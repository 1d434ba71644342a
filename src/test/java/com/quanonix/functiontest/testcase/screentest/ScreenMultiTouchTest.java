/*
 * Drives the two multi-touch cases through CaseRunner on a Robolectric device that reports
 * multi-touch support. Each test presses buttons with Touch.press, advances the runner's simulated
 * clock to reach a pass or a timeout, and reads the recorded result by its TEST_CASE key. buttons
 * collects a layout's children, so MultipleTouchTest2's buttons can be pressed without knowing
 * their ids. The feature flag is set in @Before, so it is in place before each case starts.
 */
package com.quanonix.functiontest.testcase.screentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** MultipleTouchTest (three fixed buttons) and MultipleTouchTest2 (two, then three placed at random). */
@RunWith(RobolectricTestRunner.class)
public class ScreenMultiTouchTest {

    @Before
    public void multiTouchScreen() {
        // Sets the multi-touch feature on the shadow package manager, so any feature lookup by a
        // case in this class finds it present.
        shadowOf(CaseRunner.context().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
    }

    /**
     * Returns the group's children in layout order, so every pointer lands on a child the group
     * holds now. The array is sized from getChildCount at call time, which is why a test calls
     * this again once a third button has been added.
     */
    private static View[] buttons(ViewGroup group) {
        View[] views = new View[group.getChildCount()];
        for (int i = 0; i < views.length; i++) {
            views[i] = group.getChildAt(i);
        }
        return views;
    }

    @Test
    public void threeButtonsHeldTogetherPass() {
        CaseRunner run = CaseRunner.single(new MultipleTouchTest(CaseRunner.context())).start();
        View btn1 = run.view(R.id.btn1);
        Touch.press((ViewGroup) btn1.getParent(), btn1, run.view(R.id.btn2));
        // Two fingers held for a full second must not finish a three-button case.
        run.advance(1000);
        assertFalse(run.isFinished());
        // Touch.press begins with ACTION_DOWN, so this puts all three fingers down as a new
        // gesture rather than adding one finger to the earlier two.
        Touch.press((ViewGroup) btn1.getParent(), btn1, run.view(R.id.btn2), run.view(R.id.btn3));
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    @Test
    public void threeButtonsFailOnTimeout() {
        // Ten seconds of simulated time with no touch at all is enough to record FAIL.
        CaseRunner run = CaseRunner.single(new MultipleTouchTest(CaseRunner.context())).start().advance(10_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    /** At xhdpi the buttons, a third of the screen's shorter side, must still fit the screen. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void twoThenThreeButtonsPass() {
        CaseRunner run = CaseRunner.single(new MultipleTouchTest2(CaseRunner.context())).start();
        ViewGroup group = (ViewGroup) run.view(R.id.id_view_group);
        assertEquals(2, group.getChildCount());
        // 640 / 3 is integer division, so the expected width is 213 px.
        assertEquals(640 / 3, group.getChildAt(0).getWidth());
        Touch.press(group, buttons(group));
        run.idle();
        // After idle, the shadow vibrator must have been asked for 100 ms, and a third button must
        // have joined the same group.
        assertEquals(100, shadowOf(CaseRunner.context().getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(3, group.getChildCount());
        // buttons is called again, so this press also covers the newly added third child.
        Touch.press(group, buttons(group));
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    @Test
    public void twoButtonsTimeoutFails() {
        // 9 999 ms leaves the case running, and the single extra millisecond finishes it, which
        // pins the two-button timeout at exactly 10 000 ms from start.
        CaseRunner run = CaseRunner.single(new MultipleTouchTest2(CaseRunner.context())).start().advance(9_999);
        assertFalse(run.isFinished());
        run.advance(1);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.MULTI_TOUCH_TEST));
    }

    /** A screen that takes two touch points but not three still passes, with a notice. */
    @Test
    public void threeButtonTimeoutPassesWithNotice() {
        CaseRunner run = CaseRunner.single(new MultipleTouchTest2(CaseRunner.context())).start().advance(9_000);
        ViewGroup group = (ViewGroup) run.view(R.id.id_view_group);
        // Only two children exist at this point, so this press completes the first stage and the
        // third button is never pressed.
        Touch.press(group, buttons(group));
        // The press came at 9 s. The case still runs 9 999 ms after it, past the first stage's 10
        // s limit, so the press moved the case to a second stage with its own 10 s timer.
        run.advance(9_999);
        assertFalse(run.isFinished());
        run.advance(1);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.MULTI_TOUCH_TEST));
        // The toast is matched through the string resource, so the check does not depend on the
        // wording.
        assertTrue(ShadowToast.showedToast(CaseRunner.context().getString(R.string.multiple_touch_two_supported)));
    }
}
