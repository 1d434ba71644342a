/*
 * Checks the audio case's chain of confirm steps, from a mic loopback through the earpiece to one
 * through the speakerphone, plus clip steps reached after a no. MediaShadows prepares the media
 * and audio shadows. nextStep runs exactly one main-looper task, the step scheduled after start or
 * after each answer. The tests check audio mode and speakerphone per step and the restored mode at
 * the end. They also check the per-part JSON in the profile result intent, and that an exit stops
 * a running loop or clip.
 */
package com.quanonix.functiontest.testcase.mediatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * AudioTest in TestActivity. While a loopback step runs, the mic-to-speaker loop re-posts itself
 * on the main looper, so the steps are taken one task at a time, never by idling.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTestCaseTest {

    /** Runs the next task: the step that follows 300 ms after start or after an answer. */
    private static void nextStep() {
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /**
     * Kept so tests can read the case's private mPlayer field by reflection.
     */
    private AudioTest audioTest;

    private CaseRunner startFirstStep(int testType) {
        // Prepared before the case is built, with clips able to play.
        MediaShadows.setUp(true);
        audioTest = new AudioTest(CaseRunner.context());
        CaseRunner run = CaseRunner.run(testType, null, audioTest).start();
        // The first step begins only with this task; after it the confirm panel is up.
        nextStep();
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        return run;
    }

    @Test
    public void passesWhenBothLoopbacksAreHeard() {
        CaseRunner run = startFirstStep(TestActivity.TEST_TYPE_SINGLE);
        AudioManager am = MediaShadows.audio();
        // The first loopback runs in communication mode with the speakerphone off, so through the
        // earpiece.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
        run.answer(true);
        nextStep();
        // After a yes, the next loopback turns the speakerphone on.
        assertTrue(am.isSpeakerphoneOn());
        run.answer(true);
        nextStep();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.AUDIO_TEST));
        // Passing must leave normal mode restored and the speakerphone off.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void failsWhenNothingIsHeard() {
        CaseRunner run = startFirstStep(TestActivity.TEST_TYPE_SINGLE);
        // Four no answers, each followed by its step, carry the case to its end.
        for (int step = 0; step < 4; step++) {
            run.answer(false);
            nextStep();
        }
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.AUDIO_TEST));
    }

    @Test
    public void clipStepJudgesTheEarpieceWhenTheMainMicIsNotHeard() {
        // The profile type is used because its result intent carries the per-part JSON.
        CaseRunner run = startFirstStep(TestActivity.TEST_TYPE_PROFILE);
        run.answer(false);
        nextStep();
        // The clip player started after a no to the first loopback; a yes must release it (END)
        // before the next step runs.
        MediaPlayer clip = ReflectionHelpers.getField(audioTest, "mPlayer");
        assertTrue(clip.isPlaying());
        run.answer(true);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());
        nextStep();
        run.answer(true);
        nextStep();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.AUDIO_TEST));
        // Main mic UNKNOWN after the no and the other three parts SUCCESS, yet the overall result
        // is FAIL.
        assertEquals("[{\"AUDIO_TEST_MAIN_MIC\":\"UNKNOWN\"},{\"AUDIO_TEST_PRIMARY_SPEAKER\":\"SUCCESS\"},"
                + "{\"AUDIO_TEST_2ND_MIC\":\"SUCCESS\"},{\"AUDIO_TEST_LOUD_SPEAKER\":\"SUCCESS\"}]",
                run.resultIntent().getStringExtra("extra_result"));
    }

    @Test
    public void exitDuringLoopbackEndsTheLoop() {
        CaseRunner run = startFirstStep(TestActivity.TEST_TYPE_SINGLE);
        MediaShadows.exit(run);
        // A loop left running would re-post itself forever, so a bounded number of tasks is run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Idle afterwards shows the loop stopped re-posting within those 20 tasks.
        assertTrue(run.isFinished());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void exitDuringAClipStepStopsTheClip() {
        CaseRunner run = startFirstStep(TestActivity.TEST_TYPE_SINGLE);
        run.answer(false);
        nextStep();
        MediaPlayer clip = ReflectionHelpers.getField(audioTest, "mPlayer");
        MediaShadows.exit(run);
        // A clip step runs no loopback, so the looper can idle.
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state after release, not just a pause.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());
    }
}
