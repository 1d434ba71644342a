/*
 * Checks the ghost screen and LCD backlight cases, where the tester's yes or no becomes the stored
 * result. The backlight test also seeds the system brightness settings and waits for the case's
 * sweep to show its first level. It then checks that the case forces manual brightness while
 * running and puts automatic mode back once the answer is given.
 */
package com.quanonix.functiontest.testcase.screentest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GhostScreenTest and LcdBacklightTest: the tester's answer is the result. */
@RunWith(RobolectricTestRunner.class)
public class ScreenConfirmTest {

    @Test
    public void ghostScreenTakesTheAnswer() {
        CaseRunner run = CaseRunner.single(new GhostScreenTest(CaseRunner.context())).start();
        // The ghost screen case must show the ghost_screen_confirm text; each answer then gets its
        // own freshly started case.
        assertEquals(CaseRunner.context().getString(R.string.ghost_screen_confirm),
                ((TextView) run.view(R.id.tv_confirm_txt)).getText().toString());
        run.answer(true);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.GHOST_SCREEN_TEST));
        run = CaseRunner.single(new GhostScreenTest(CaseRunner.context())).start().answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.GHOST_SCREEN_TEST));
    }

    @Test
    public void backlightSweepsThenPassesAndRestoresAutoBrightness() throws Exception {
        ContentResolver resolver = CaseRunner.context().getContentResolver();
        // Automatic mode and a stored brightness of 51 are set first, so the switch to manual and
        // the later restore can both be seen.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 51);
        CaseRunner run = CaseRunner.single(new LcdBacklightTest(CaseRunner.context())).start();
        TextView level = (TextView) run.view(R.id.tv_brightness);
        // Waits in real time, at most 1000 × 10 ms = 10 s, for the level text, idling the looper
        // on each pass so posted updates land.
        for (int i = 0; i < 1000 && level.getText().length() == 0; i++) {
            Thread.sleep(10);
            run.idle();
        }
        // The sweep opens at 0%, which appears as a window brightness of 0.01 rather than 0.
        assertEquals("Brightness: 0%", level.getText().toString());
        assertEquals(0.01f, run.activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        run.answer(true);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.LCD_BACKLIGHT_TEST));
        // After yes the window brightness is 0.2, the stored 51 out of 255 (51 / 255 = 0.2).
        assertEquals(0.2f, run.activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void backlightFailsOnNo() {
        CaseRunner run = CaseRunner.single(new LcdBacklightTest(CaseRunner.context())).start().answer(false);
        // A no answer ends the run at once, without waiting for the sweep.
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.LCD_BACKLIGHT_TEST));
    }
}
