/*
 * Tests MainActivity after a full login through AppFlow against a local WebService. The list of
 * enabled tests is checked row by row. Cases the list starts are run through CaseRunner, and their
 * results are handed back to it. The end button's upload is checked for success, a retry after a
 * timeout, a reply arriving after rotation, and errors. Each test first answers or dismisses the
 * profile dialog the list opens.
 */
package com.quanonix.rti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {
    private WebService service;

    @Before
    public void startService() throws Exception {
        service = new WebService();
    }

    @After
    public void stopService() {
        service.close();
    }

    /**
     * Lays out the list's rows and returns each row's name text in order, headers included.
     */
    private static List<String> rowTexts(MainActivity main) {
        ListView list = main.findViewById(R.id.lv_main);
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return texts;
    }

    /** Runs the case that TestActivity was started with, answering its confirm panel. */
    private static Intent runCase(MainActivity main, boolean pass) {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), started.getComponent().getClassName());
        CaseRunner run = CaseRunner.run(started).start().answer(pass);
        shadowOf(main).receiveResult(started, run.resultCode(), run.resultIntent());
        return started;
    }

    @Test
    public void listShowsTheEnabledTestsAndRunsThem() throws Exception {
        MainActivity main = AppFlow.login(service, "demo-1");
        AlertDialog profile = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(profile.isShowing());
        // btn_single chooses running one case at a time. The list then shows an automatic header,
        // a manual header with its count, then IMEI and Battery.
        profile.findViewById(R.id.btn_single).performClick();
        assertEquals(List.of("Automatic tests (0 selected)", "Manual tests (2 selected)", "IMEI", "Battery"),
                rowTexts(main));

        ListView list = main.findViewById(R.id.lv_main);
        // Clicking the manual header deselects both of its tests; select all selects them again.
        shadowOf(list).performItemClick(1);
        assertEquals("Manual tests (0 selected)", rowTexts(main).get(1));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_selectall));
        assertEquals("Manual tests (2 selected)", rowTexts(main).get(1));

        shadowOf(list).performItemClick(2);
        // Clicking the IMEI row starts a single run; after its result the button bar shows and the
        // row gets a result image.
        Intent single = runCase(main, true);
        assertEquals(TestActivity.TEST_TYPE_SINGLE, single.getIntExtra("test_type", 0));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_btn).getVisibility());
        // Called only to lay the rows out again before the image is checked.
        rowTexts(main);
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.img_result).getVisibility());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_play));
        // peek leaves the intent queued; play starts a multiple run of the two selected tests.
        Intent multiple = shadowOf(main).peekNextStartedActivity();
        assertEquals(TestActivity.TEST_TYPE_MULTIPLE, multiple.getIntExtra("test_type", 0));
        assertEquals(2, multiple.getParcelableArrayListExtra("test_case").size());
    }

    @Test
    public void endSendsTheResultsAndCloses() throws Exception {
        MainActivity main = AppFlow.login(service, "demo-1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ListView list = main.findViewById(R.id.lv_main);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        runCase(main, false);
        // End uploads the results, and the list finishes once the service accepts them.
        main.findViewById(R.id.btn_end).performClick();
        AppFlow.await(() -> main.isFinishing() ? true : null);
        assertEquals(main.getString(R.string.report_success), ShadowToast.getTextOfLatestToast());
        // A successful report clears the saved session id.
        assertEquals("", AppPreferences.get(main, AppPreferences.PREF.UUID, ""));
        JSONObject report = new JSONObject(service.reports().get(0));
        // IMEI answered no is reported as FAIL, with the overall result and evaluate both 0.
        assertEquals(0, report.getInt("result"));
        assertEquals("FAIL", report.getJSONObject("result_value").getString("IMEI"));
        assertEquals(0, report.getInt("evaluate"));
    }

    @Test
    public void endWithAnAccountAsksToRemoveIt() throws Exception {
        AccountManager accounts = AccountManager.get(CaseRunner.context());
        // An account on the device together with the demo-account session makes End ask to remove
        // the account first.
        shadowOf(accounts).addAccount(new Account("tester@example.com", "com.google"));
        MainActivity main = AppFlow.login(service, "demo-account");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.findViewById(R.id.btn_end).performClick();
        assertEquals(main.getString(R.string.remove_account_content), AppFlow.awaitDialogMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppFlow.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Yes opens the sync settings; cancelling the dialog re-enables End, and nothing is
        // uploaded.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        dialog.cancel();
        assertTrue(main.findViewById(R.id.btn_end).isEnabled());
        assertTrue(service.reports().isEmpty());
    }

    @Test
    public void timedOutUploadIsSentAgain() throws Exception {
        MainActivity main = AppFlow.login(service, "demo-1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        AtomicInteger posts = new AtomicInteger();
        // A second server counts posts, answering the first with 408 and later ones with 200.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{\"status\":1}".getBytes();
            exchange.sendResponseHeaders(posts.incrementAndGet() == 1 ? 408 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        try {
            // Pointing the saved service URL at that server sends the upload there; two posts show
            // the timed-out one was sent again.
            AppPreferences.set(main, AppPreferences.PREF.WEB_SERVICE_URL,
                    "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
            main.findViewById(R.id.btn_end).performClick();
            AppFlow.await(() -> main.isFinishing() ? true : null);
            assertEquals(2, posts.get());
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void turnedListGetsTheUploadReply() throws Exception {
        ActivityController<MainActivity> controller = AppFlow.loginController(service, "demo-1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        controller.get().findViewById(R.id.btn_end).performClick();
        // Turning the screen while the upload runs must not lose the reply: the recreated list
        // still finishes.
        AppFlow.turn(controller);
        AppFlow.await(() -> controller.get().isFinishing() ? true : null);
    }

    @Test
    public void failedUploadShowsTheErrorAndEnablesEndAgain() throws Exception {
        MainActivity main = AppFlow.login(service, "demo-1");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Swapping the UUID for demo-no-reason makes the service refuse the upload with 400.
        AppPreferences.set(main, AppPreferences.PREF.UUID, "demo-no-reason");
        main.findViewById(R.id.btn_end).performClick();
        assertEquals(main.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
        // Confirming the error re-enables End.
        AppFlow.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.findViewById(R.id.btn_end).isEnabled());

        // With the service closed, a second try ends in the same message, with End usable again
        // and the list still open.
        service.close();
        main.findViewById(R.id.btn_end).performClick();
        assertEquals(main.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
        AppFlow.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.findViewById(R.id.btn_end).isEnabled());
        assertFalse(main.isFinishing());
    }
}
