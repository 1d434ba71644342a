/*
 * Drives the summary screen against the Python web service that WebService launches. Setup logs
 * in, chooses to run all cases, feeds the runner's result back to the main screen, and opens the
 * summary activity that main then starts. Each test works on that summary, or on one built from
 * its own extras, and checks its counts, the reports the service wrote, its dialogs and the stored
 * session. A fresh service and reports file are used for each test and closed afterwards.
 */
package com.quanonix.rti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.ui.MainActivity;
import com.quanonix.rti.ui.TestSummaryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SummaryFlowTest {
    private WebService service;
    /**
     * Kept next to the activity so a test can recreate the screen through it.
     */
    private ActivityController<TestSummaryActivity> controller;
    private TestSummaryActivity summary;

    /** Logs in, runs the whole profile (IMEI passes, battery fails) and opens its summary. */
    @Before
    public void runProfile() throws Exception {
        service = new WebService();
        MainActivity main = AppFlow.login(service, "demo-1");
        // Picks the run-all button in the latest dialog, the one left open after login.
        AppFlow.click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_all));
        Intent started = shadowOf(main).getNextStartedActivity();
        // A missing extra would read as 0 and fail here.
        assertEquals(TestActivity.TEST_TYPE_PROFILE, started.getIntExtra("test_type", 0));
        // The two cases are answered in order: the first passes, the second fails.
        CaseRunner run = CaseRunner.run(started).start().answer(true).start().answer(false);
        // Main should finish once it gets the result and start the summary, which the next lines
        // rely on.
        shadowOf(main).receiveResult(started, run.resultCode(), run.resultIntent());
        assertTrue(main.isFinishing());
        controller = Robolectric.buildActivity(TestSummaryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        summary = controller.get();
    }

    @After
    public void stopService() {
        service.close();
    }

    /**
     * Joins the two labels with a space, e.g. "Passed:1" and "Failed:1" give "Passed:1 Failed:1".
     */
    private String counts() {
        return ((TextView) summary.findViewById(R.id.tv_summary_p)).getText() + " "
                + ((TextView) summary.findViewById(R.id.tv_summary_n)).getText();
    }

    @Test
    public void retestEvaluateAndEnd() throws Exception {
        assertEquals("Passed:1 Failed:1", counts());
        ListView list = summary.findViewById(R.id.lv_result);
        // Creates the row views so that an item click can be performed.
        shadowOf(list).populateItems();
        // Position 1 is the second row, the failed case, so the retest intent carries lastStatus
        // 2.
        shadowOf(list).performItemClick(1);
        Intent retest = shadowOf(summary).getNextStartedActivity();
        assertEquals(2, retest.getIntExtra("lastStatus", 0));
        CaseRunner run = CaseRunner.run(retest).start().answer(true);
        shadowOf(summary).receiveResult(retest, run.resultCode(), run.resultIntent());
        // Passing the retest moves one case from failed to passed.
        assertEquals("Passed:2 Failed:0", counts());

        summary.findViewById(R.id.btn_evaluate).performClick();
        // first(0) stays null until the service has recorded a report, so this ends once the
        // evaluate report exists.
        JSONObject evaluated = new JSONObject(AppFlow.await(() -> first(0)));
        assertEquals(1, evaluated.getInt("evaluate"));
        assertEquals(1, evaluated.getInt("result"));
        // The false case is mapped to null so the wait goes on until the end button is enabled
        // again.
        AppFlow.await(() -> summary.findViewById(R.id.btn_end).isEnabled() ? true : null);
        assertFalse(summary.isFinishing());

        summary.findViewById(R.id.btn_end).performClick();
        AppFlow.await(() -> summary.isFinishing() ? true : null);
        // Index 1 is the report that ending sent, after the evaluate report at index 0.
        assertEquals(0, new JSONObject(first(1)).getInt("evaluate"));
        assertEquals("", AppPreferences.get(summary, AppPreferences.PREF.UUID, ""));
    }

    /**
     * Returns null rather than throwing while too few reports exist, and wraps IOException because
     * the lambdas passed to await cannot throw it.
     */
    private String first(int index) {
        try {
            return service.reports().size() > index ? service.reports().get(index) : null;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unreadableReplyShowsAnErrorAndEnablesTheButtons() throws Exception {
        // The service answers this id with HTTP 400, which the expected message below depends on.
        AppPreferences.set(summary, AppPreferences.PREF.UUID, "demo-no-reason");
        summary.findViewById(R.id.btn_end).performClick();
        assertEquals(summary.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
        AppFlow.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(summary.findViewById(R.id.btn_end).isEnabled());
        assertFalse(summary.isFinishing());
    }

    @Test
    public void turnedScreenGetsTheReply() throws Exception {
        summary.findViewById(R.id.btn_end).performClick();
        AppFlow.turn(controller);
        // Reads controller.get() again after the turn, so the check is made on the activity the
        // controller holds by then.
        AppFlow.await(() -> controller.get().isFinishing() ? true : null);
    }

    @Test
    public void rowWithoutPassOrFailShowsNoResultIcon() {
        // Neither -1 nor 3 is a pass or fail value, so no row should get an icon.
        HashMap<Object, Integer> results = new HashMap<>();
        results.put(TestCaseManager.TEST_CASE.IMEI, -1);
        results.put(TestCaseManager.TEST_CASE.BATTERY2, 3);
        TestSummaryActivity shown = Robolectric.buildActivity(TestSummaryActivity.class,
                new Intent().putExtra("results", results)).setup().get();
        ListView list = shown.findViewById(R.id.lv_result);
        View row = list.getAdapter().getView(0, null, list);
        // Passing the first row back as convertView reuses it for the second position, so the test
        // shows that reuse clears the icon.
        list.getAdapter().getView(1, row, list);
        assertNull(((ImageView) row.findViewById(R.id.img_result)).getDrawable());
    }

    @Test
    public void backAsksThenClearsTheSession() {
        // Back first asks for confirmation, and only the positive button ends the session.
        summary.onBackPressed();
        AppFlow.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(summary.isFinishing());
        assertEquals("", AppPreferences.get(summary, AppPreferences.PREF.UUID, ""));
        // Ending this way clears the service address as well as the session id.
        assertEquals("", AppPreferences.get(summary, AppPreferences.PREF.WEB_SERVICE_URL, ""));
    }
}
