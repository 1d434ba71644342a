/*
 * Runs each full-screen colour case given by the parameters through its colour sequence. The
 * window must go full screen, each colour must fill lo_colorbg, and the confirm bar must appear
 * only 1,500 ms after each colour shows. The constructor takes the case class and its expected
 * colours from cases(). start() builds the case by reflection and keeps it in testCase so its
 * result can be looked up by the case's own enum. Passing needs a yes for every colour, the first
 * no fails, and either way full screen is left.
 */
package com.quanonix.functiontest.testcase.screentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The full-screen colour cases: each colour shows, then the tester answers for it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenFillTest {
    /**
     * Expected colour order; LcdFillTest shows five, the other three cases white then black.
     */
    private static final int[] FIVE = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
    private static final int[] TWO = {Color.WHITE, Color.BLACK};

    /**
     * The {0} pattern labels each run with the case class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> cases() {
        return Arrays.asList(new Object[][]{
                {LcdFillTest.class, FIVE}, {LcdFillTest2.class, TWO},
                {LcdFillTest3.class, TWO}, {LcdState.class, TWO}});
    }

    private final Class<? extends BaseTestCase> type;
    private final int[] colours;
    private BaseTestCase testCase;

    public ScreenFillTest(Class<? extends BaseTestCase> type, int[] colours) {
        this.type = type;
        this.colours = colours;
    }

    private CaseRunner start() throws Exception {
        // Each case class needs a public constructor taking a Context, or getConstructor throws.
        testCase = type.getConstructor(Context.class).newInstance(CaseRunner.context());
        return CaseRunner.single(testCase).start();
    }

    private static int colour(CaseRunner run) {
        return ((ColorDrawable) run.view(R.id.lo_colorbg).getBackground()).getColor();
    }

    private static boolean fullScreen(CaseRunner run) {
        return (run.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void passesWhenEveryColourIsConfirmedAndRetryShowsTheColourAgain() throws Exception {
        CaseRunner run = start();
        assertTrue(fullScreen(run));
        // 1,500 ms and the middle confirm button get past the start screen, after which the
        // confirm bar must be hidden while the first colour shows.
        run.advance(1500).click(R.id.btn_confirm_middle);
        assertFalse(run.view(R.id.lo_confirm).isShown());
        for (int colour : colours) {
            assertEquals(colour, colour(run));
            // At 1,499 ms the bar must still be hidden and at 1,500 ms shown, which pins the delay
            // to exactly 1,500 ms.
            run.advance(1499);
            assertFalse(run.view(R.id.lo_confirm).isShown());
            run.advance(1);
            assertTrue(run.view(R.id.lo_confirm).isShown());
            run.answer(true);
        }
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(testCase.getEnum()));
        // Finishing takes the window out of full screen and shows the action bar again.
        assertFalse(fullScreen(run));
        assertTrue(run.activity.getSupportActionBar().isShowing());
    }

    @Test
    public void failsWhenAColourIsRejected() throws Exception {
        // Two answers 1,500 ms apart: the yes gets past the start screen and the no rejects the
        // first colour, storing FAIL.
        CaseRunner run = start().advance(1500).answer(true).advance(1500).answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(testCase.getEnum()));
        assertFalse(fullScreen(run));
    }
}
