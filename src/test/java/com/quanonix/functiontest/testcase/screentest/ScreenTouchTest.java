/*
 * Runs the five-target, grid, X-pattern, grid-then-X and pressure touch cases under Robolectric,
 * with ShadowCanvasSurfaceView standing in so that their SurfaceViews can lock a canvas. drawView
 * takes the case's drawing view as the first child of its view group, lets pending work run, and
 * then fires the surface callbacks. coverGrid and drawX compute their finger coordinates from that
 * view's width and height, so they need the view drawView returns. Tests advance the runner's
 * clock to reach timeouts and read results by TEST_CASE key. fullScreen reads the window flag that
 * the cases set and clear.
 */
package com.quanonix.functiontest.testcase.screentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * TouchScreenTest (five targets), TouchScreenTest2 (4x5 grid), TouchScreenTest3 (the X pattern),
 * TouchScreenTest4 (grid, then X) and TouchPressureTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class ScreenTouchTest {

    private static SurfaceView drawView(CaseRunner run) {
        // Called again after a stage change, this returns whatever view is now the group's first
        // child, which is how the grid-then-X test reaches the pattern view.
        SurfaceView view = (SurfaceView) ((ViewGroup) run.view(R.id.id_view_group)).getChildAt(0);
        // idle lets posted work run before create passes the view's current width and height to
        // surfaceChanged.
        run.idle();
        ShadowCanvasSurfaceView.create(view);
        return view;
    }

    /** A finger on the last cells of the 4x5 grid, column by column (19 leave out the top left). */
    private static void coverGrid(SurfaceView view, int cells) {
        // For cell i, the column is i / 5 and the row is i % 5, and the tap goes to that cell's
        // centre. For example, i = 7 gives column 1 and row 2, so x = w/4 + w/8 and y = 2h/5 +
        // h/10. With cells = 19 the loop starts at 1, so it skips cell 0.
        int w = view.getWidth(), h = view.getHeight();
        for (int i = 20 - cells; i < 20; i++) {
            Touch.tap(view, i / 5 * w / 4 + w / 8, i % 5 * h / 5 + h / 10);
        }
    }

    /** One stroke along each border and each diagonal band of the X pattern (the last band's first cells). */
    private static void drawX(SurfaceView view, int lastBandCells) {
        int w = view.getWidth(), h = view.getHeight();
        // The pattern is 8 cells across and 12 down. The top and bottom rows have 8 cells, and the
        // side columns have the 10 rows between them. Each diagonal band has 20 points, each half
        // a cell lower than the last and step px further across. At w = 320, cw = 40 and step =
        // (320 - 120) / 19 = 10, so the down band runs from x = 60 to 250.
        int cw = w / 8, ch = h / 12, half = ch / 2, step = (w - 3 * cw) / 19;
        float[][] top = new float[8][], bottom = new float[8][], left = new float[10][], right = new float[10][];
        float[][] down = new float[20][], up = new float[20][];
        for (int j = 0; j < 8; j++) {
            top[j] = new float[]{j * cw + cw / 2, ch / 2};
            bottom[j] = new float[]{j * cw + cw / 2, h - ch / 2};
        }
        for (int j = 0; j < 10; j++) {
            left[j] = new float[]{cw / 2, (j + 1) * ch + ch / 2};
            right[j] = new float[]{w - cw / 2, (j + 1) * ch + ch / 2};
        }
        for (int j = 0; j < 20; j++) {
            down[j] = new float[]{cw + step * j + cw / 2, ch + half * j + half / 2};
            // The up band mirrors the down band: at w = 320 it starts at x = 260 and moves left by
            // step per point to x = 70.
            up[j] = new float[]{w - 2 * cw - step * j + cw / 2, ch + half * j + half / 2};
        }
        // Each array is sent as its own down-move-up stroke, in this order, so the up band is the
        // one cut short.
        for (float[][] stroke : new float[][][]{top, bottom, left, right, down, Arrays.copyOf(up, lastBandCells)}) {
            Touch.stroke(view, stroke);
        }
    }

    private static boolean fullScreen(CaseRunner run) {
        // Reads the window's current attributes, so the result reflects the flag being cleared
        // after start.
        return (run.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void touchScreen2PassesWhenEveryCellIsTouched() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest2(CaseRunner.context())).start().advance(500);
        coverGrid(drawView(run), 20);
        run.advance(100);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.TOUCH_SCREEN));
    }

    @Test
    public void touchScreen2FailsWhenACellIsLeftOut() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest2(CaseRunner.context())).start().advance(500);
        coverGrid(drawView(run), 19);
        // 500 + 14 000 ms still leaves the case running, and 1 000 ms more records FAIL, so the
        // grid limit lies between 14.5 and 15.5 s after start.
        run.advance(14_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.TOUCH_SCREEN));
    }

    /** Drags past the right edge and the bottom mark no cell: the top left one stays untouched. */
    @Test
    public void touchScreen2CountsNoTouchOffTheGrid() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest2(CaseRunner.context())).start().advance(500);
        SurfaceView view = drawView(run);
        coverGrid(view, 19);
        int w = view.getWidth(), h = view.getHeight();
        // This stroke starts at x = w - 1 in the top row, the column 3 row 0 cell that coverGrid
        // already touched, and moves 20 px past the right edge.
        Touch.stroke(view, new float[]{w - 1, h / 10}, new float[]{w + 20, h / 10});
        // This stroke starts at y = h - 1 in the first column, cell 4, already touched, and moves
        // 20 px below the bottom. Only the off-view points could therefore add a cell.
        Touch.stroke(view, new float[]{w / 8, h - 1}, new float[]{w / 8, h + 20});
        run.advance(100);
        assertFalse(run.isFinished());
    }

    @Test
    public void xTouchPassesOnTheWholePatternAndLeavesFullScreen() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest3(CaseRunner.context())).start();
        // The X case enters full screen on start and must leave it again when it passes.
        assertTrue(fullScreen(run));
        run.advance(500);
        drawX(drawView(run), 20);
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.XTOUCH));
        assertFalse(fullScreen(run));
    }

    /** 324 px leave 4 past the eight 40-px columns: a touch there counts as no ninth top cell. */
    @Test
    @Config(qualifiers = "w324dp")
    public void xTouchCountsNoCellPastTheLastColumn() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest3(CaseRunner.context())).start().advance(500);
        SurfaceView view = drawView(run);
        // h / 24 is half a cell height, the middle of the top border row. With w = 324 the tap is
        // at x = 323, and 323 / 40 = 8.
        Touch.tap(view, view.getWidth() - 1, view.getHeight() / 24);
        // With 19 points the up band is one short, so the pattern is incomplete and the case must
        // stay unfinished.
        drawX(view, 19);
        run.advance(500);
        assertFalse(run.isFinished());
    }

    @Test
    public void xTouchFailsOnTimeout() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest3(CaseRunner.context())).start().advance(500);
        drawView(run);
        // 15 s after the view is ready, the case records FAIL and also clears full screen.
        run.advance(15_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.XTOUCH));
        assertFalse(fullScreen(run));
    }

    @Test
    public void touchScreenAndPatternPassesThroughBothStages() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest4(CaseRunner.context())).start().advance(500);
        coverGrid(drawView(run), 20);
        run.advance(100);
        SurfaceView pattern = drawView(run);
        assertTrue(pattern instanceof DrawXView);
        // No result is recorded between the two stages; the single TOUCH_SCREEN2 result comes only
        // after the pattern.
        assertNull(run.result(TEST_CASE.TOUCH_SCREEN2));
        drawX(pattern, 20);
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.TOUCH_SCREEN2));
    }

    @Test
    public void touchScreenAndPatternFailsWhenTheSecondStageTimesOut() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest4(CaseRunner.context())).start().advance(500);
        // Waiting 10 s before the grid does not fail the first stage.
        run.advance(10_000);
        coverGrid(drawView(run), 20);
        // 14 s after the grid the pattern stage still runs, and 1 s more records FAIL, so the
        // second stage times itself from its own start.
        run.advance(100).advance(14_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.TOUCH_SCREEN2));
    }

    @Test
    public void pressurePassesAfterTenPressedTouches() {
        CaseRunner run = CaseRunner.single(new TouchPressureTest(CaseRunner.context())).start();
        SurfaceView view = drawView(run);
        for (int i = 0; i < 9; i++) {
            // Each tap has pressure 1, and nine of them leave the case running.
            Touch.tap(view, 50, 50 + i);
        }
        assertFalse(run.isFinished());
        // This tenth tap repeats an earlier point and still adds a tenth row, so rows are counted
        // per touch, not per distinct position.
        Touch.tap(view, 50, 50);
        assertEquals(10, ((ListView) run.view(R.id.id_data_view)).getCount());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.TOUCH_PRESSURE));
        assertFalse(fullScreen(run));
    }

    @Test
    public void pressureFailsWhenNoTouchHasPressure() {
        CaseRunner run = CaseRunner.single(new TouchPressureTest(CaseRunner.context())).start();
        SurfaceView view = drawView(run);
        for (int i = 0; i < 10; i++) {
            // Only ACTION_DOWN events, each with pressure 0. The list's first row then reads "0"
            // and the result is FAIL.
            view.dispatchTouchEvent(Touch.finger(MotionEvent.ACTION_DOWN, 50, 50, 0));
        }
        assertEquals("0", ((ListView) run.view(R.id.id_data_view)).getItemAtPosition(0));
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.TOUCH_PRESSURE));
    }

    /** A finger on a target, through the window as the screen delivers it. */
    private static void touch(CaseRunner run, int id) {
        int[] at = new int[2];
        View target = run.view(id);
        target.getLocationInWindow(at);
        // The point is the target's centre in window coordinates, so sending it through
        // Activity.dispatchTouchEvent lets the view tree choose the hit view.
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        run.activity.dispatchTouchEvent(Touch.finger(MotionEvent.ACTION_DOWN, x, y, 1));
        run.activity.dispatchTouchEvent(Touch.finger(MotionEvent.ACTION_UP, x, y, 1));
    }

    @Test
    public void fiveTargetsPassInOrder() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest(CaseRunner.context())).start();
        // The centre target alone does not finish the case.
        touch(run, R.id.btn_center);
        assertFalse(run.isFinished());
        for (int id : new int[]{R.id.btn_left_top, R.id.btn_right_top, R.id.btn_left_bottom, R.id.btn_right_bottom}) {
            touch(run, id);
            // Each corner target hides itself once touched.
            assertEquals(View.INVISIBLE, run.view(id).getVisibility());
        }
        // The centre touched a second time, after all four corners, passes the case.
        touch(run, R.id.btn_center);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.TOUCH_SCREEN));
    }

    /** The case has no fail of its own: the tester skips it from the back dialog, which records FAIL. */
    @Test
    public void fiveTargetsSkippedFail() {
        CaseRunner run = CaseRunner.single(new TouchScreenTest(CaseRunner.context())).start();
        // Back opens the first dialog, and accepting it opens a second one; accepting that records
        // FAIL.
        run.activity.onBackPressed();
        for (int dialog = 0; dialog < 2; dialog++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // idle lets the next dialog appear before getLatestAlertDialog reads it.
            run.idle();
        }
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.TOUCH_SCREEN));
        assertFalse(fullScreen(run));
    }
}
