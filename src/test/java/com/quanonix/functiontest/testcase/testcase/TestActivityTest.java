/*
 * Drives TestActivity under Robolectric through CaseRunner, using real cases (IMEI, LCD crack,
 * software version, hover). The tests check the counter, title and prompt views, the back dialog,
 * and the result intent each run returns. Single, multiple, profile and retest runs differ in the
 * extras they start with and in the shape of the results they hand back. The last tests leave the
 * case screen: they check the file-reset screen and broadcast, and the crash path that opens the
 * error report. The dialog helpers read the latest AlertDialog Robolectric recorded, so each press
 * acts on whatever dialog was shown last.
 */
package com.quanonix.functiontest.testcase.testcase;

import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.IMEI;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.LCD_CRACK;
import static com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE.SW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.hwtest.IMEITest;
import com.quanonix.functiontest.testcase.hwtest.LCDCrackTest;
import com.quanonix.functiontest.testcase.screentest.HoverTest;
import com.quanonix.functiontest.testcase.swtest.SWVersionTest;
import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.rti.ui.HandleErrorActivity;
import com.quanonix.rti.ui.InitFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * Each factory builds a new case on the application context, so every run gets its own case
     * object.
     */
    private static BaseTestCase imei() {
        return new IMEITest(CaseRunner.context());
    }

    private static BaseTestCase crack() {
        return new LCDCrackTest(CaseRunner.context());
    }

    private static BaseTestCase sw() {
        return new SWVersionTest(CaseRunner.context());
    }

    /**
     * Reads a view found through the runner as a TextView; a cast error follows if id names
     * another kind of view.
     */
    private static String text(CaseRunner run, int id) {
        return ((TextView) run.view(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the given button of the latest dialog, then idles the runner so work the click posted
     * runs before the next assertion.
     */
    private static void press(CaseRunner run, int button) {
        dialog().getButton(button).performClick();
        run.idle();
    }

    @Test
    public void singleRunShowsStartPageThenReturnsTheAnswer() {
        CaseRunner run = CaseRunner.single(imei());
        // Before start, the start page shows position 1 of 1, the case title and its first prompt.
        assertEquals("1/1", text(run, R.id.tv_counter));
        assertEquals("IMEI", text(run, R.id.tv_title));
        assertEquals(run.activity.getString(R.string.imei_test_step1), text(run, R.id.tv_prompt));
        run.start();
        // After start the yes/no confirm panel is shown; yes finishes the activity with RESULT_OK
        // and records RESULT_OK for IMEI.
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(true);
        assertTrue(run.isFinished());
        assertEquals(Activity.RESULT_OK, run.resultCode());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(IMEI));

        // The same chain answering no records RESULT_FAIL instead.
        run = CaseRunner.single(imei()).start().answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(IMEI));
    }

    @Test
    public void multipleRunGoesThroughEachCaseInOrder() {
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null, imei(), sw(), crack());
        assertEquals("1/3", text(run, R.id.tv_counter));
        run.start().answer(true);
        // The automatic case skips its start page and passes on its own.
        assertNotNull(run.view(R.id.tv_version));
        // Three seconds of clock let the software-version case finish, moving the counter straight
        // to the crack case at 3/3.
        run.advance(3000);
        assertEquals("3/3", text(run, R.id.tv_counter));
        run.start().answer(false);
        // Yes on IMEI and the self-passing SW case both appear as -1, the value RESULT_OK took in
        // the single run; no on the crack case appears as 2. A multiple run marks its intent as
        // not a profile run.
        assertEquals(Map.of(IMEI, -1, SW, -1, LCD_CRACK, 2), run.results());
        assertEquals(false, run.resultIntent().getBooleanExtra("profile", true));
    }

    @Test
    public void backDialogSkipsGoesBackAndExits() {
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null, imei(), crack(), sw());
        run.activity.onBackPressed();
        // On the first case the neutral button, which below moves back one case, is disabled.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        // Two positive presses are needed here before the counter shows the second of three cases.
        press(run, DialogInterface.BUTTON_POSITIVE);
        press(run, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2/3", text(run, R.id.tv_counter));

        run.activity.onBackPressed();
        // From 2/3 the neutral button returns to 1/3.
        press(run, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("1/3", text(run, R.id.tv_counter));

        run.activity.onBackPressed();
        // In a multiple run the negative button alone does not leave; the positive press that
        // follows ends the run with RESULT_CANCELED.
        press(run, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(run.isFinished());
        press(run, DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.isFinished());
        assertEquals(Activity.RESULT_CANCELED, run.resultCode());

        // A single run leaves at once; the case on its start page started nothing to tear down.
        run = CaseRunner.single(new HoverTest(CaseRunner.context()));
        run.activity.onBackPressed();
        press(run, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(run.isFinished());
        assertEquals(Activity.RESULT_CANCELED, run.resultCode());
    }

    @Test
    public void backIsDisabledAfterAnAutomaticCase() {
        // The SW case passes on its own within three seconds, so the run is already on its second
        // case.
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null, sw(), imei()).advance(3000);
        assertEquals("2/2", text(run, R.id.tv_counter));
        run.activity.onBackPressed();
        // Going back is disabled when the previous case is automatic, even though this is not the
        // first case.
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void rotationKeepsTheCasesAndTheCurrentCase() {
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null, imei(), crack());
        run.start().answer(true);
        // Recreating the activity, as on rotation, must keep the case list and stay on the second
        // case, 2/2.
        TestActivity rotated = run.controller.recreate().get();
        // TestActivity installs a default uncaught-exception handler that ends the process, as
        // crashOpensTheErrorReport shows; clearing it keeps it from outliving this test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertFalse(rotated.isFinishing());
        assertEquals("2/2", ((TextView) rotated.findViewById(R.id.tv_counter)).getText().toString());
    }

    @Test
    public void profileRunRetriesAFailedCaseAndReturnsTheResults() {
        // The profile gives LCD_CRACK no instruction page but a failed-test screen.
        String extra = "{\"profile\":[{\"profile_key\":\"LCD_CRACK\","
                + "\"extra\":{\"showInstruction\":false,\"showTestFailedScreen\":true}}]}";
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_PROFILE, extra, crack());
        // With showInstruction false there is no start button, and the confirm panel is answered
        // at once.
        assertNull(run.view(R.id.btn_start));
        run.answer(false);
        // A no with showTestFailedScreen on shows a dialog titled test_fail. Its positive button
        // retries and brings the confirm panel back; its negative button accepts the failure.
        assertEquals(run.activity.getString(R.string.test_fail), shadowOf(dialog()).getTitle().toString());
        press(run, DialogInterface.BUTTON_POSITIVE);
        assertFalse(run.isFinished());
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(false);
        press(run, DialogInterface.BUTTON_NEGATIVE);
        // The run returns only LCD_CRACK as 2, flags the intent as a profile run and passes the
        // profile text back unchanged as extra_data.
        assertEquals(Map.of(LCD_CRACK, 2), run.results());
        assertTrue(run.resultIntent().getBooleanExtra("profile", false));
        assertEquals(extra, run.resultIntent().getStringExtra("extra_data"));
    }

    @Test
    public void retestReturnsTheOneResult() {
        // A retest intent carries one case, the profile type, the retest flag and the case's
        // previous status.
        Intent intent = new Intent(CaseRunner.context(), TestActivity.class)
                .putParcelableArrayListExtra("test_case", new ArrayList<>(Arrays.asList(imei())))
                .putExtra("test_type", TestActivity.TEST_TYPE_PROFILE)
                .putExtra("retest", true)
                .putExtra("lastStatus", 2);
        CaseRunner run = CaseRunner.run(intent).start().answer(true);
        // A retest returns the case and its result under the keys TEST_CASE and RESULT rather than
        // one entry per case. Its intent is not flagged as a profile run although the run type is
        // profile.
        assertEquals(Map.of("TEST_CASE", IMEI, "RESULT", -1), run.results());
        assertFalse(run.resultIntent().getBooleanExtra("profile", true));
    }

    /**
     * Reads a FileStore file whole as a string.
     */
    private static String read(Context context, String file) {
        return FileUtils.convertStreamToString(FileStore.openFileForRead(context, file));
    }

    @Test
    public void initFileActivityAndBroadcastEmptyTheFiles() throws Exception {
        Context context = CaseRunner.context();
        // The result, config, temp and exception files, which both reset paths must empty.
        String[] files = {"functiontest_result.txt", "functiontest_config.txt", "functiontest_temp.txt",
                "functiontest_exception.txt"};
        for (String file : files) {
            FileStore.writeFile(context, file, "old");
        }
        // Setting up InitFileActivity alone empties each file; the files are refilled so the
        // broadcast is checked on its own.
        Robolectric.buildActivity(InitFileActivity.class).setup();
        for (String file : files) {
            assertEquals("", read(context, file));
            FileStore.writeFile(context, file, "old");
        }
        context.sendBroadcast(new Intent("com.quanonix.functiontest.init.file"));
        // Idling a fresh runner lets the broadcast be handled before the files are read again.
        CaseRunner.single(imei()).idle();
        for (String file : files) {
            assertEquals("", read(context, file));
        }
    }

    @Test
    public void crashOpensTheErrorReport() throws Exception {
        Context context = CaseRunner.context();
        Intent intent = new Intent(context, TestActivity.class)
                .putParcelableArrayListExtra("test_case", new ArrayList<>(Arrays.asList(imei())))
                .putExtra("test_type", TestActivity.TEST_TYPE_SINGLE);
        // Setting up TestActivity installs the default uncaught-exception handler that is fetched
        // and called below.
        Robolectric.buildActivity(TestActivity.class, intent).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default is cleared first so an exception thrown from the call below is not passed
        // back to the handler.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Turns System.exit into a SecurityException carrying the status, so the test survives the
        // exit; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("case crashed"));
            fail("the process was not ended");
        } catch (SecurityException e) {
            // The handler ends the process with status 2.
            assertEquals("exit 2", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm the handler scheduled starts the error report; idling a fresh runner
        // delivers it.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        CaseRunner.single(imei()).idle();
        Intent report = shadowOf(CaseRunner.context()).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until one
        // names HandleErrorActivity.
        while (report != null && !HandleErrorActivity.class.getName().equals(report.getComponent().getClassName())) {
            report = shadowOf(CaseRunner.context()).getNextStartedActivity();
        }
        HandleErrorActivity error = Robolectric.buildActivity(HandleErrorActivity.class, report).setup().get();
        // By the end of setup the error screen has written its report to the exception file.
        String written = read(context, "functiontest_exception.txt");
        // The file's lines, joined without their line ends.
        assertTrue(written, written.startsWith("Android version: 35Device: "));
        assertTrue(written, written.contains("App version: 1--------- beginning of main"));
        // The latest dialog is the error screen's; the fresh runner only supplies the idle after
        // the click. Its positive button closes the screen.
        press(CaseRunner.single(imei()), DialogInterface.BUTTON_POSITIVE);
        assertTrue(error.isFinishing());
    }

    @Test
    public void errorReportThatCannotBeWrittenClosesItsScreen() {
        Context context = CaseRunner.context();
        // A directory made at the exception file's path keeps the report from being written, and
        // the error screen then finishes itself during setup.
        assertTrue(new java.io.File(context.getFilesDir(), "functiontest_exception.txt").mkdirs());
        assertTrue(Robolectric.buildActivity(HandleErrorActivity.class).setup().get().isFinishing());
    }
}
