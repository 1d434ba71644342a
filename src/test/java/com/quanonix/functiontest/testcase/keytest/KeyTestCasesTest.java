/*
 * Drives the key cases in TestActivity with the inputs the system would give. Keys the app sees
 * arrive as onKeyUp calls. HOME, recent apps and the power menu arrive as
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcasts with their reason. The app coming back arrives as pause
 * and resume. deviceHasKey adds codes to the shadow input manager's key map for cases that ask
 * whether the device has a key. Each case is checked on its pass path and its timeout. thenIntact
 * places it before a confirm case in a multiple run, to show the first case ends only once even
 * when inputs repeat or race the timeout.
 */
package com.quanonix.functiontest.testcase.keytest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Multimap;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyTestCasesTest {
    /**
     * Typed Integer so assertEquals uses the Object overload against the Integer that result
     * returns.
     */
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    private static Context ctx() {
        return CaseRunner.context();
    }

    /** The key map reports this key (KeyCharacterMap.deviceHasKey). */
    private static void deviceHasKey(int keyCode) {
        // Reaches the shadow's static key map by reflection and adds the code under -1. The map is
        // static, so the key stays reported for the rest of the test, including later runs such as
        // timedOut.
        Multimap<Integer, Integer> keys = ReflectionHelpers.getStaticField(ShadowInputManager.class, "deviceKeys");
        keys.put(-1, keyCode);
    }

    private static void key(CaseRunner run, int keyCode) {
        // Only key-up is sent, and the runner idles so the case's reaction has run before any
        // check.
        run.activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        run.idle();
    }

    /** What the system sends for HOME ("homekey"), recent apps and the power menu ("globalactions"). */
    private static void closeSystemDialogs(CaseRunner run, String reason) {
        // Sent through the app context with the reason extra; idle delivers it before returning.
        ctx().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        run.idle();
    }

    /** HOME: the case's "resume" broadcast reached ResumeReceiver, which started ResumeActivity. */
    private static void assertResumeActivityStarted() {
        // Takes the next started activity, so each call consumes one start.
        Intent started = shadowOf((Application) ctx()).getNextStartedActivity();
        assertEquals(ResumeActivity.class.getName(), started.getComponent().getClassName());
        // ResumeActivity must be finishing straight after onCreate, leaving no screen of its own
        // on top.
        assertTrue(Robolectric.buildActivity(ResumeActivity.class, started).create().get().isFinishing());
    }

    private static int rows(CaseRunner run) {
        // Row count of the key list shown by the case.
        return ((ListView) run.view(R.id.lv_keys_result)).getAdapter().getCount();
    }

    private static Integer answered(BaseTestCase testCase, boolean yes) {
        CaseRunner run = CaseRunner.single(testCase).start();
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        // answer returns the runner, so the result is read from the same run.
        return run.answer(yes).result(testCase.getEnum());
    }

    private static Integer timedOut(BaseTestCase testCase, long seconds) {
        CaseRunner run = CaseRunner.single(testCase).start();
        // Advances exactly the given timeout, e.g. 30 s as 30 000 ms, with no input, so only the
        // case's own timer can end it.
        return run.advance(seconds * 1000).result(testCase.getEnum());
    }

    /** Multiple run whose 2nd case is PhysicalKeysIntactTest: the first ends once, the 2nd still runs. */
    private static CaseRunner thenIntact(BaseTestCase first) {
        // The first case starts at once; the confirm case runs only after the first one ends.
        return CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null, first, new PhysicalKeysIntactTest(ctx())).start();
    }

    private static void assertIntactStillRuns(CaseRunner run, TEST_CASE first, Integer firstResult) {
        assertFalse(run.isFinished());
        // The counter reads 2/2 and the run is unfinished, so the first case ended and handed over
        // to the second.
        assertEquals("2/2", ((TextView) run.view(R.id.tv_counter)).getText().toString());
        // The second case needs its own start; yes ends the run, and the first case's stored
        // result must still be the expected one.
        run.start().answer(true);
        assertEquals(firstResult, run.result(first));
        assertEquals(PASS, run.result(TEST_CASE.PHYSICAL_KEYS_INTACT_TEST));
    }

    @Test
    public void physicalKeysPassOnceBackAndRecentAppsArePressed() {
        // With APP_SWITCH reported, the list has two rows, and back plus recent apps together
        // pass.
        deviceHasKey(KeyEvent.KEYCODE_APP_SWITCH);
        CaseRunner run = CaseRunner.single(new PhysicalKeysTest(ctx())).start();
        assertEquals(2, rows(run));
        key(run, KeyEvent.KEYCODE_BACK);
        // Back alone stores nothing; results stays null until recent apps also arrives.
        assertEquals(null, run.results());
        // Recent apps reaches the case as a close-dialogs broadcast, not as a key.
        closeSystemDialogs(run, "recentapps");
        assertEquals(PASS, run.result(TEST_CASE.PHYSICAL_KEYS_TEST));
        // A fresh instance with no input fails after 30 s.
        assertEquals(FAIL, timedOut(new PhysicalKeysTest(ctx()), 30));
    }

    @Test
    public void physicalKeys2PassWithBacklightHomeLastAndTheAppResumed() {
        CaseRunner run = CaseRunner.single(new PhysicalKeysTest2(ctx())).start();
        // Four rows here with no deviceHasKey call.
        assertEquals(4, rows(run));
        key(run, KeyEvent.KEYCODE_BACK);
        // Yes answers the backlight question between the keys.
        run.answer(true);
        closeSystemDialogs(run, "globalactions");
        // HOME last starts ResumeActivity; the pass is read only after the activity pauses,
        // resumes and one more second runs.
        closeSystemDialogs(run, "homekey");
        assertResumeActivityStarted();
        run.controller.pause().resume();
        run.advance(1000);
        assertEquals(PASS, run.result(TEST_CASE.PHYSICAL_KEYS_TEST2));
    }

    @Test
    public void physicalKeys2FailWhenTheBacklightIsDenied() {
        CaseRunner run = CaseRunner.single(new PhysicalKeysTest2(ctx())).start();
        key(run, KeyEvent.KEYCODE_BACK);
        // Denying the backlight fails the case even though every key follows, here with HOME
        // before the power menu.
        run.answer(false);
        closeSystemDialogs(run, "homekey");
        closeSystemDialogs(run, "globalactions");
        // 30 s more lets any pending timer run out before the result is read.
        run.advance(30_000);
        assertEquals(FAIL, run.result(TEST_CASE.PHYSICAL_KEYS_TEST2));
    }

    @Test
    public void physicalKeys2EndsOnceWhenMoreBroadcastsFollowTheLastKey() {
        CaseRunner run = thenIntact(new PhysicalKeysTest2(ctx()));
        key(run, KeyEvent.KEYCODE_BACK);
        run.answer(true);
        closeSystemDialogs(run, "homekey");
        closeSystemDialogs(run, "globalactions");
        // Recent apps arrives after the last broadcast the case waits for; the case must not end a
        // second time on it.
        closeSystemDialogs(run, "recentapps");
        run.advance(1000);
        assertIntactStillRuns(run, TEST_CASE.PHYSICAL_KEYS_TEST2, PASS);
    }

    @Test
    public void homeKeyPassesWhenTheAppComesBack() {
        CaseRunner run = CaseRunner.single(new HomeKeyTest(ctx())).start();
        // The action text takes the app name as its argument.
        assertEquals(ctx().getString(R.string.home_key_action, ctx().getString(R.string.app_name)),
                ((TextView) run.view(R.id.tv_action)).getText().toString());
        closeSystemDialogs(run, "homekey");
        assertResumeActivityStarted();
        run.controller.pause().resume();
        run.advance(1000);
        assertEquals(PASS, run.result(TEST_CASE.HOME_KEY_TEST));
        assertEquals(FAIL, timedOut(new HomeKeyTest(ctx()), 30));
    }

    @Test
    public void homeKeyEndsOnceWhenResumedTwice() {
        CaseRunner run = thenIntact(new HomeKeyTest(ctx()));
        closeSystemDialogs(run, "homekey");
        // Two resumes after HOME, each of which could end the case; only one end may reach the
        // runner.
        run.controller.pause().resume();
        run.controller.pause().resume();
        run.advance(1000);
        assertIntactStillRuns(run, TEST_CASE.HOME_KEY_TEST, PASS);
    }

    @Test
    public void powerKeyPassesOnThePowerMenu() {
        deviceHasKey(KeyEvent.KEYCODE_POWER);
        CaseRunner run = CaseRunner.single(new PowerKeyTest(ctx())).start();
        assertEquals(1, rows(run));
        closeSystemDialogs(run, "globalactions");
        run.advance(1000);
        assertEquals(PASS, run.result(TEST_CASE.POWER_KEY_TEST));
        assertEquals(FAIL, timedOut(new PowerKeyTest(ctx()), 30));
    }

    @Test
    public void powerKeyPressedJustBeforeTheTimeoutEndsOnce() {
        deviceHasKey(KeyEvent.KEYCODE_POWER);
        CaseRunner run = thenIntact(new PowerKeyTest(ctx()));
        // The press lands at 29.5 s, but the 30 s timeout fires within the following second. The
        // expected FAIL and 2/2 show the timeout won and the case ended once.
        run.advance(29_500);
        closeSystemDialogs(run, "globalactions");
        run.advance(1000);
        assertIntactStillRuns(run, TEST_CASE.POWER_KEY_TEST, FAIL);
    }

    @Test
    public void mediaKeysNeedAHeadsetThenPassOnTheHookKey() {
        AudioManager audio = (AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE);
        CaseRunner run = CaseRunner.single(new MediaKeysTest(ctx())).start();
        // Started with no headset: the case shows the warning toast and keeps its Start button up.
        assertEquals(ctx().getString(R.string.headset_warning2), ShadowToast.getTextOfLatestToast());
        assertTrue(run.view(R.id.btn_start).isShown());
        audio.setWiredHeadsetOn(true);
        deviceHasKey(KeyEvent.KEYCODE_HEADSETHOOK);
        // Started again once the headset is in and the hook key is reported.
        run.start();
        assertEquals(1, rows(run));
        key(run, KeyEvent.KEYCODE_HEADSETHOOK);
        // 200 ms after the hook key is enough for the pass, while 60 s with no key fails.
        run.advance(200);
        assertEquals(PASS, run.result(TEST_CASE.MEDIA_KEYS_TEST));
        assertEquals(FAIL, timedOut(new MediaKeysTest(ctx()), 60));
    }

    @Test
    public void mediaKeysEndOnceWhenTheHookKeyIsPressedTwice() {
        ((AudioManager) ctx().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        deviceHasKey(KeyEvent.KEYCODE_HEADSETHOOK);
        CaseRunner run = thenIntact(new MediaKeysTest(ctx()));
        key(run, KeyEvent.KEYCODE_HEADSETHOOK);
        // A second hook press must not end the case twice.
        key(run, KeyEvent.KEYCODE_HEADSETHOOK);
        run.advance(200);
        assertIntactStillRuns(run, TEST_CASE.MEDIA_KEYS_TEST, PASS);
    }

    @Test
    public void confirmOnlyCasesReturnTheAnswer() {
        // For these two cases the answer alone sets the result.
        assertEquals(PASS, answered(new PhysicalKeysIntactTest(ctx()), true));
        assertEquals(FAIL, answered(new PhysicalKeysIntactTest(ctx()), false));
        assertEquals(PASS, answered(new TouchKeyBacklightTest(ctx()), true));
        assertEquals(FAIL, answered(new TouchKeyBacklightTest(ctx()), false));
    }
}
