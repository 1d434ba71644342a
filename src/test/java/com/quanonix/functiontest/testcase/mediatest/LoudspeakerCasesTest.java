/*
 * Checks three speaker cases that ask the tester about what was heard. Through playAndAnswer, the
 * loudspeaker and low-frequency cases must already be playing their mediaPlayer with the confirm
 * panel up; yes passes and no fails. The operator check asks whether there is a defect, so its
 * answers map the other way. Other tests cover the 30 s timeout, a clip that cannot play, and a
 * plugged-in headset that holds playback until unplugged. The last test covers exit during that
 * wait.
 */
package com.quanonix.functiontest.testcase.mediatest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LoudspeakerTest, LowFreqAudioTest and LoudspeakerOperatorCheckTest in TestActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoudspeakerCasesTest {
    /**
     * Plain ints, boxed with Integer.valueOf at each comparison.
     */
    private static final int PASS = BaseTestCase.RESULT_OK;
    private static final int FAIL = BaseTestCase.RESULT_FAIL;

    /**
     * Text of the confirm question, compared with a string resource so it holds in any locale.
     */
    private static String prompt(CaseRunner run) {
        return ((TextView) run.view(R.id.tv_confirm_txt)).getText().toString();
    }

    /** Start, hear the clip, answer: yes passes, no fails. */
    private static void playAndAnswer(BaseTestCase testCase, TEST_CASE key, boolean yes) {
        CaseRunner run = CaseRunner.single(testCase).start();
        // Reads the case's field named mediaPlayer through MediaShadows; the clip must be playing
        // right after start.
        assertTrue(MediaShadows.playing(testCase, "mediaPlayer"));
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(yes);
        assertTrue(run.isFinished());
        // Yes expects RESULT_OK, no RESULT_FAIL.
        assertEquals(Integer.valueOf(yes ? PASS : FAIL), run.result(key));
    }

    @Test
    public void loudspeakerPassesOnYesAndFailsOnNo() {
        // Before any case is built; true lets clips play.
        MediaShadows.setUp(true);
        playAndAnswer(new LoudspeakerTest(CaseRunner.context()), TEST_CASE.LOUDSPEAKER, true);
        playAndAnswer(new LoudspeakerTest(CaseRunner.context()), TEST_CASE.LOUDSPEAKER, false);
    }

    @Test
    public void lowFreqAudioPassesOnYesAndFailsOnNo() {
        MediaShadows.setUp(true);
        playAndAnswer(new LowFreqAudioTest(CaseRunner.context()), TEST_CASE.LOW_FREQ_AUDIO, true);
        playAndAnswer(new LowFreqAudioTest(CaseRunner.context()), TEST_CASE.LOW_FREQ_AUDIO, false);
    }

    @Test
    public void operatorCheckAsksForADefectSoYesFails() {
        // No MediaShadows set-up here: only this case's prompt and answer mapping are checked.
        CaseRunner run = CaseRunner.single(new LoudspeakerOperatorCheckTest(CaseRunner.context())).start();
        assertEquals(CaseRunner.context().getString(R.string.loudspeaker_operator_confirm), prompt(run));
        // No defect heard: PASS.
        run.answer(false);
        assertEquals(Integer.valueOf(PASS), run.result(TEST_CASE.AUDIO_OPERATOR_CHECK));

        run = CaseRunner.single(new LoudspeakerOperatorCheckTest(CaseRunner.context())).start();
        // Yes reports a defect: FAIL.
        run.answer(true);
        assertEquals(Integer.valueOf(FAIL), run.result(TEST_CASE.AUDIO_OPERATOR_CHECK));
    }

    @Test
    public void unansweredClipFailsAfterTheTimeout() {
        MediaShadows.setUp(true);
        CaseRunner low = CaseRunner.single(new LowFreqAudioTest(CaseRunner.context())).start();
        // Still running at 29 s; failed once 30 s are reached.
        low.advance(29_000);
        assertFalse(low.isFinished());
        low.advance(1_000);
        assertEquals(Integer.valueOf(FAIL), low.result(TEST_CASE.LOW_FREQ_AUDIO));

        CaseRunner speaker = CaseRunner.single(new LoudspeakerTest(CaseRunner.context())).start();
        // The loudspeaker case fails at the same 30 s.
        speaker.advance(30_000);
        assertEquals(Integer.valueOf(FAIL), speaker.result(TEST_CASE.LOUDSPEAKER));
    }

    @Test
    public void clipThatCannotPlayFailsWithAToast() {
        // With false, clips cannot play, and both cases fail at start without an answer, leaving
        // the player-failed toast.
        MediaShadows.setUp(false);
        CaseRunner speaker = CaseRunner.single(new LoudspeakerTest(CaseRunner.context())).start();
        assertEquals(Integer.valueOf(FAIL), speaker.result(TEST_CASE.LOUDSPEAKER));
        CaseRunner low = CaseRunner.single(new LowFreqAudioTest(CaseRunner.context())).start();
        assertEquals(Integer.valueOf(FAIL), low.result(TEST_CASE.LOW_FREQ_AUDIO));
        assertEquals(CaseRunner.context().getString(R.string.media_player_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headsetInHoldsPlaybackUntilUnplugged() {
        MediaShadows.setUp(true);
        // Headset in before start: the case shows the unplug warning and holds the clip back.
        MediaShadows.headset(true);
        LoudspeakerTest speaker = new LoudspeakerTest(CaseRunner.context());
        CaseRunner run = CaseRunner.single(speaker).start();
        assertEquals(CaseRunner.context().getString(R.string.headset_warning1), ShadowToast.getTextOfLatestToast());
        assertFalse(MediaShadows.playing(speaker, "mediaPlayer"));
        // Unplugging alone starts playback, with no further start call.
        MediaShadows.headset(false);
        assertTrue(MediaShadows.playing(speaker, "mediaPlayer"));
        run.answer(true);
        assertEquals(Integer.valueOf(PASS), run.result(TEST_CASE.LOUDSPEAKER));
    }

    @Test
    public void exitWhileWaitingForUnplugClosesCleanly() {
        MediaShadows.setUp(true);
        MediaShadows.headset(true);
        CaseRunner run = CaseRunner.single(new LoudspeakerTest(CaseRunner.context())).start();
        // Exit while the case still waits for the unplug; the run finishes and the activity is
        // then destroyed.
        MediaShadows.exit(run);
        run.idle();
        assertTrue(run.isFinished());
        run.controller.destroy();
        // An exit stores no result for the case.
        assertNull(run.result(TEST_CASE.LOUDSPEAKER));
    }
}
