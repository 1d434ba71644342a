/*
 * Runs the three main-mic cases in CASES through a record-then-playback flow on Robolectric
 * shadows and checks the result each one stores. Every test first calls MediaShadows.setUp, which
 * runs AsyncTasks inline, decides whether the shadow player can play and clears the cached
 * MediaItemSingleton. Only after that is a fresh case built, on each loop pass, from
 * CaseRunner.context(). recordAndPlay is the shared path: start, wait out the countdown, check the
 * recorder is recording, then report its max duration so playback begins. answerAndCheck then
 * settles the tester's answer, while the headset tests drive the countdown and back-key dialogs
 * through MediaShadows instead.
 */
package com.quanonix.functiontest.testcase.mediatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** MainMicRecordTest, MainMicLoopbackTest2 and MainMicLoopbackTest in TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainMicCasesTest {
    /**
     * Boxed as Integer so they compare as objects with what run.result returns, which the tests
     * elsewhere expect to be null when no result is stored.
     */
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    /**
     * Constructor references taking a Context, so each loop pass builds a new case instead of
     * reusing one that has already finished.
     */
    private static final List<Function<Context, BaseTestCase>> CASES = Arrays.asList(
            MainMicRecordTest::new, MainMicLoopbackTest2::new, MainMicLoopbackTest::new);

    /** Start, 3-s countdown, record until the recorder's max duration, then play back. */
    private static CaseRunner recordAndPlay(BaseTestCase testCase) {
        // After start, 2,900 ms must leave the countdown layout visible, and 100 ms more (3,000 ms
        // in all) must have the recorder recording; the recorder is read from the field named
        // "recorder" by reflection, so renaming that field breaks this helper.
        CaseRunner run = CaseRunner.single(testCase).start();
        run.advance(2_900);
        assertEquals(View.VISIBLE, run.view(R.id.layout_timer).getVisibility());
        run.advance(100);
        MediaRecorder recorder = ReflectionHelpers.getField(testCase, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Firing the max-duration info and idling the looper stands in for a whole recording, so
        // playback starts without moving the clock through the recording's length.
        MediaShadows.recordingDone(recorder);
        return run;
    }

    /**
     * The answer alone must not finish the run; only 500 ms later must the result be PASS for yes
     * and FAIL for no, with the class name as the message so the failing case in the loop is
     * named.
     */
    private static void answerAndCheck(CaseRunner run, BaseTestCase testCase, boolean yes) {
        run.answer(yes);
        assertFalse(run.isFinished());
        run.advance(500);
        assertEquals(testCase.getClass().getSimpleName(), yes ? PASS : FAIL, run.result(testCase.getEnum()));
    }

    @Test
    public void recordingPlayedBackPassesOnYesAndFailsOnNo() {
        // true gives every data source a 10-minute clip, so the player is still playing when it is
        // checked.
        MediaShadows.setUp(true);
        for (Function<Context, BaseTestCase> newCase : CASES) {
            // Each case runs once per answer, six runs in all, each with a newly built case.
            for (boolean yes : new boolean[] {true, false}) {
                BaseTestCase testCase = newCase.apply(CaseRunner.context());
                CaseRunner run = recordAndPlay(testCase);
                assertTrue(MediaShadows.playing(testCase, "player"));
                assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
                answerAndCheck(run, testCase, yes);
                assertEquals(AudioManager.MODE_NORMAL, MediaShadows.audio().getMode());
            }
        }
    }

    @Test
    public void recordingThatCannotPlayFailsWithAToast() {
        // false leaves the shadow player with no media info for the recording, so the case must
        // fail straight after recordAndPlay, with no answer given, and show the media_player_fail
        // toast.
        MediaShadows.setUp(false);
        for (Function<Context, BaseTestCase> newCase : CASES) {
            BaseTestCase testCase = newCase.apply(CaseRunner.context());
            CaseRunner run = recordAndPlay(testCase);
            assertEquals(testCase.getClass().getSimpleName(), FAIL, run.result(testCase.getEnum()));
            assertEquals(CaseRunner.context().getString(R.string.media_player_fail), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pausingAfterTheAnswerKeepsTheResult() {
        MediaShadows.setUp(true);
        for (Function<Context, BaseTestCase> newCase : CASES) {
            BaseTestCase testCase = newCase.apply(CaseRunner.context());
            CaseRunner run = recordAndPlay(testCase);
            // The answer comes before the pause and resume, and the result must still be PASS 500
            // ms later, so the pause path must not overwrite an answer already taken.
            run.answer(true);
            run.controller.pause().resume();
            run.advance(500);
            assertEquals(testCase.getClass().getSimpleName(), PASS, run.result(testCase.getEnum()));
        }
    }

    @Test
    public void headsetInHoldsTheCountdownAndExitClosesCleanly() {
        MediaShadows.setUp(true);
        for (Function<Context, BaseTestCase> newCase : CASES) {
            // Plugged in before the case is built, so the headset is present at start; the
            // countdown must stay GONE until it is unplugged.
            MediaShadows.headset(true);
            BaseTestCase testCase = newCase.apply(CaseRunner.context());
            CaseRunner run = CaseRunner.single(testCase).start();
            assertEquals(CaseRunner.context().getString(R.string.headset_warning1), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, run.view(R.id.layout_timer).getVisibility());
            MediaShadows.headset(false);
            assertEquals(View.VISIBLE, run.view(R.id.layout_timer).getVisibility());
            // The Exit click takes effect only on the idle that follows, and destroying the
            // activity afterwards must leave no stored result.
            MediaShadows.exit(run);
            run.idle();
            run.controller.destroy();
            assertNull(run.result(testCase.getEnum()));
        }
    }

    @Test
    public void unplugAfterSkipWhileWaitingRecordsNothing() {
        MediaShadows.setUp(true);
        for (Function<Context, BaseTestCase> newCase : CASES) {
            MediaShadows.headset(true);
            BaseTestCase testCase = newCase.apply(CaseRunner.context());
            CaseRunner run = CaseRunner.single(testCase).start();
            // Back opens the skip/exit/back dialog; its positive button leads, after an idle, to a
            // second dialog whose positive button must store FAIL.
            run.activity.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.idle();
            assertEquals(FAIL, run.result(testCase.getEnum()));
            // Unplugging after the skip and waiting 4,000 ms, past the 3-s countdown, must not
            // start a recording, so the recorder field stays null.
            MediaShadows.headset(false);
            run.advance(4_000);
            assertNull(testCase.getClass().getSimpleName(), ReflectionHelpers.getField(testCase, "recorder"));
        }
    }
}
