/*
 * Exercises the headset case through sticky ACTION_HEADSET_PLUG broadcasts, Robolectric's fake
 * clock and a recorder info event. The case waits for a plug-in, counts down, records, plays the
 * clip back, asks for confirmation, and records its result only after the headset is unplugged
 * again. MediaItemSingleton holds the recorder and player the case uses; setUp clears it, along
 * with the AsyncTask executor and the media info provider, before each test. The helpers
 * startAndPlug, recordingEnds and exit are combined to reach each stage.
 */
package com.quanonix.functiontest.testcase.headsettest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.mediatest.MediaItemSingleton;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HeadsetTestTest {
    private static final TestCaseManager.TEST_CASE HEADSET = TestCaseManager.TEST_CASE.HEADSET_TEST;

    @Before
    public void setUp() {
        // Background work runs on its own thread, as on a device; execute() waits for it.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                // The join blocks until the task's thread ends, and an interruption fails the test
                // rather than letting it go on with the task unfinished.
                thread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Every data source gets an empty MediaInfo, so the player shadow accepts whatever clip
        // the case sets.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Nulling the static instance makes getInstance build a new recorder and player in each
        // test, instead of reusing those left by an earlier one.
        ReflectionHelpers.setStaticField(MediaItemSingleton.class, "instance", null);
    }

    /** The system's sticky ACTION_HEADSET_PLUG for a headset with a microphone. */
    private static void plug(CaseRunner run, boolean in) {
        // A state of 1 means plugged in and 0 means out, and a microphone value of 1 marks a
        // headset with a mic. Being sticky, the last state also reaches receivers registered
        // later; idle delivers the broadcast.
        CaseRunner.context().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
        run.idle();
    }

    private static String action(CaseRunner run) {
        return ((TextView) run.view(R.id.tv_action)).getText().toString();
    }

    /** Start with the headset out, plug it in and wait out the 3-s countdown to the recording. */
    private static CaseRunner startAndPlug() {
        CaseRunner run = CaseRunner.single(new HeadsetTest(CaseRunner.context()));
        // The headset is reported out before start, so the case begins by waiting for a plug-in.
        plug(run, false);
        run.start();
        plug(run, true);
        assertEquals(CaseRunner.context().getString(R.string.headset_action2), action(run));
        // 4000 ms of fake time covers the 3-second countdown with 1000 ms to spare.
        run.advance(4000);
        return run;
    }

    /** Back key, then Exit in the skip/exit/back dialog. */
    private static void exit(CaseRunner run) {
        run.activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
    }

    private static void recordingEnds(CaseRunner run) {
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        // This fires the info event a recorder sends at its maximum duration; the pass test then
        // expects the confirm layout and the player running.
        shadowOf(recorder).getInfoListener()
                .onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        run.idle();
    }

    @Test
    public void plugRecordPlayAndUnplugPasses() {
        AudioManager am = (AudioManager) CaseRunner.context().getSystemService(Context.AUDIO_SERVICE);
        // The test expects this volume of 10 to be in place again once the case has passed.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        CaseRunner run = startAndPlug();
        recordingEnds(run);
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        assertTrue(MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
        run.answer(true);
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(true);
        assertEquals(CaseRunner.context().getString(R.string.headset_action5), action(run));
        plug(run, false);
        // 500 ms after the unplug is enough for the case to record its result.
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(HEADSET));
        assertEquals(10, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void exitStopsTheRecordingAndThePlayback() {
        CaseRunner run = startAndPlug();
        MediaRecorder recorder = MediaItemSingleton.getInstance().getMediaRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        exit(run);
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The second run exits during playback and expects the player to have stopped.
        run = startAndPlug();
        recordingEnds(run);
        exit(run);
        assertFalse(MediaItemSingleton.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void noPlugInWithin30SecondsFails() {
        CaseRunner run = CaseRunner.single(new HeadsetTest(CaseRunner.context()));
        plug(run, false);
        run.start();
        // 30,000 ms of fake time with no plug-in ends the case with RESULT_FAIL.
        run.advance(30_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(HEADSET));
    }

    @Test
    public void recordingNotHeardFailsAfterTheClipAndUnplug() {
        CaseRunner run = startAndPlug();
        recordingEnds(run);
        // A no to the first question switches the action text to headset_action4; after the second
        // answer and an unplug, the result is still a failure.
        run.answer(false);
        assertEquals(CaseRunner.context().getString(R.string.headset_action4), action(run));
        run.answer(true);
        plug(run, false);
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(HEADSET));
    }

    /** Text is measured natively, so the action text's new line count lays the screen out again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recorderThatCannotPrepareGoesOnToTheClip() {
        // The singleton's recorder is swapped for one whose prepare throws. The case is then
        // expected to skip recording, show headset_action3 with the confirm layout, and fail after
        // the unplug.
        ReflectionHelpers.setField(MediaItemSingleton.getInstance(), "recorder", new MediaRecorder() {
            @Override
            public void prepare() throws IOException {
                throw new IOException("no microphone");
            }
        });
        CaseRunner run = startAndPlug();
        assertEquals(CaseRunner.context().getString(R.string.headset_action3), action(run));
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(true);
        plug(run, false);
        run.advance(500);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(HEADSET));
    }

    @Test
    public void skipOnTheStartPageFails() {
        CaseRunner run = CaseRunner.single(new HeadsetTest(CaseRunner.context()));
        run.activity.onBackPressed();
        // On the start page, two positive-button clicks in turn, first in the back-key dialog and
        // then in the dialog that follows, record RESULT_FAIL.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(HEADSET));
    }

    @Test
    public void headsetInAtStartCountsOnlyAfterBeingPulledOut() {
        ((AudioManager) CaseRunner.context().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        CaseRunner run = CaseRunner.single(new HeadsetTest(CaseRunner.context()));
        // With the headset already in at start, the case shows the warning2 toast and an empty
        // action text; only an out-then-in sequence reaches headset_action2.
        plug(run, true);
        run.start();
        assertEquals(CaseRunner.context().getString(R.string.headset_warning2), ShadowToast.getTextOfLatestToast());
        assertEquals("", action(run));
        plug(run, false);
        plug(run, true);
        assertEquals(CaseRunner.context().getString(R.string.headset_action2), action(run));
    }
}
