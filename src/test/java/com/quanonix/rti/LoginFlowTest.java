/*
 * Tests LoginActivity against a local WebService that is created for each test and closed after
 * it. A login starts the QR scanner, and the scanner's result, from a generated QR code or typed
 * fields, is handed back to the login. The login contacts the service on another thread, so
 * outcomes are awaited through AppFlow. Success opens MainActivity and saves the session's
 * settings; failures show a dialog and leave start enabled.
 */
package com.quanonix.rti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.quanonix.functiontest.filesystem.FileStore;
import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.rti.app.AppPreferences;
import com.quanonix.rti.qrcodescanner.QRCodeScannerActivity;
import com.quanonix.rti.ui.LoginActivity;
import com.quanonix.rti.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private WebService service;
    private LoginActivity login;

    /**
     * Runs before each test, giving it a new service and a freshly set-up login screen.
     */
    @Before
    public void startService() throws Exception {
        service = new WebService();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void stopService() {
        // Stops the service so its port is freed between tests.
        service.close();
    }

    /**
     * Presses start and checks that the activity started was the scanner.
     */
    private Intent pressStart() {
        login.findViewById(R.id.btn_start).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Runs the scanner on a QR code of text and returns its result to the login as the scanner's
     * reply.
     */
    private void scan(String text) throws Exception {
        Intent scanner = pressStart();
        shadowOf(login).receiveResult(scanner, Activity.RESULT_OK, AppFlow.scan(scanner, text));
    }

    @Test
    public void scannedSessionOpensItsEnabledTests() throws Exception {
        scan(service.qrText("demo-1"));
        Intent main = AppFlow.awaitStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The session's enabled tests are written to the config file, each followed by a comma.
        assertEquals("BATTERY2,IMEI,", FileUtils.convertStreamToString(
                FileStore.openFileForRead(login, "functiontest_config.txt")));
        // The saved base URL is the local service's, with a trailing slash, and the session id is
        // kept as UUID.
        assertEquals("http://127.0.0.1:" + service.port + "/",
                AppPreferences.get(login, AppPreferences.PREF.WEB_SERVICE_URL, ""));
        assertEquals("demo-1", AppPreferences.get(login, AppPreferences.PREF.UUID, ""));
        // The demo-1 session leaves account checking off.
        assertEquals(false, AppPreferences.get(login, AppPreferences.PREF.CHECK_ACCOUNT, true));
    }

    /**
     * Fills the scanner's short link and id fields by hand and returns what its OK button
     * produced.
     */
    private void type(String shortLink, String id) {
        Intent intent = pressStart();
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class, intent).setup().get();
        ((EditText) scanner.findViewById(R.id.et_url)).setText(shortLink);
        ((EditText) scanner.findViewById(R.id.et_id)).setText(id);
        scanner.findViewById(R.id.btn_ok).performClick();
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    @Test
    public void typedShortLinkResolvesThroughTheRedirect() throws Exception {
        // Routing plain HTTP through the local service as a proxy lets the short link's request
        // reach it whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.port));
        try {
            type("nope", "demo-account");
            // An unknown short link gets a 400 and leaves start usable for another try.
            assertEquals(login.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
            assertTrue(login.findViewById(R.id.btn_start).isEnabled());

            type("demo", "demo-account");
            assertEquals(MainActivity.class.getName(), AppFlow.awaitStarted(login).getComponent().getClassName());
            // The demo-account session turns account checking on.
            assertEquals(true, AppPreferences.get(login, AppPreferences.PREF.CHECK_ACCOUNT, false));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void withoutNetworkTheScannerIsNotOpened() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, pressing start shows check_network and opens no scanner.
        shadowOf(cm).setActiveNetworkInfo(null);
        login.findViewById(R.id.btn_start).performClick();
        assertEquals(login.getString(R.string.check_network), AppFlow.awaitDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowTheirReason() throws Exception {
        // An unknown id shows transaction_id_error rather than an HTTP status.
        scan(service.qrText("no-such-id"));
        assertEquals(login.getString(R.string.transaction_id_error), AppFlow.awaitDialogMessage());
        assertTrue(login.findViewById(R.id.btn_start).isEnabled());

        scan(service.qrText("demo-closed"));
        // A closed session shows the service's own reason text.
        assertEquals("This test session has already been closed.", AppFlow.awaitDialogMessage());

        // A wrong path reaches the service but gets a 404.
        scan("http://127.0.0.1:" + service.port + "/wrong/download_app?id=demo-1");
        assertEquals(login.getString(R.string.login_fail_http_response, 404), AppFlow.awaitDialogMessage());

        // A refusal without a reason, and settings in the wrong shape, both show the 400 message.
        scan(service.qrText("demo-no-reason"));
        assertEquals(login.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
        assertTrue(login.findViewById(R.id.btn_start).isEnabled());
        scan(service.qrText("demo-flat-settings"));
        assertEquals(login.getString(R.string.login_fail_http_response, 400), AppFlow.awaitDialogMessage());
        assertTrue(login.findViewById(R.id.btn_start).isEnabled());

        // A URL without an id is refused with transaction_id_error.
        scan("http://127.0.0.1:" + service.port + "/download_app");
        assertEquals(login.getString(R.string.transaction_id_error), AppFlow.awaitDialogMessage());
        assertTrue(login.findViewById(R.id.btn_start).isEnabled());
    }

    @Test
    public void cancelledScannerClosesTheLogin() {
        // Cancelling the scanner closes the login.
        shadowOf(login).receiveResult(pressStart(), Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }
}
