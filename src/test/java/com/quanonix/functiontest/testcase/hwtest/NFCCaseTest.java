/*
 * Checks the NFC case against Robolectric's NFC adapter, with the NFC feature declared and the
 * adapter turned on or off per test. startPage first shows the case does nothing before Start:
 * after 30 simulated seconds, no receiver for the tag action is registered, no dialog is open and
 * the run is unfinished. After Start, sending the intent the case handed the adapter passes. Sixty
 * seconds with no tag fails, and with NFC off the case asks to turn it on, where the negative
 * button fails.
 */
package com.quanonix.functiontest.testcase.hwtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NFCCaseTest {
    /**
     * Used only to ask whether a receiver for this action is registered; one before Start would
     * mean listening began too early.
     */
    private static final Intent TAG_FOUND = new Intent("act.broadcast.nfc");

    private NfcAdapter nfc(boolean on) {
        Application app = (Application) CaseRunner.context();
        // The feature is declared before the adapter is fetched, so the adapter and its on/off
        // state are in place when the case looks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        shadowOf(adapter).setEnabled(on);
        return adapter;
    }

    /** A single run on its start page: nothing listens for tags before Start. */
    private CaseRunner startPage() {
        CaseRunner run = CaseRunner.single(new NFCTest(CaseRunner.context()));
        run.advance(30_000);
        assertFalse(shadowOf((Application) CaseRunner.context()).hasReceiverForIntent(TAG_FOUND));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(run.isFinished());
        return run.start();
    }

    @Test
    public void tagPasses() throws Exception {
        NfcAdapter adapter = nfc(true);
        CaseRunner run = startPage();
        // Sends the PendingIntent the case gave the adapter, as a detected tag would; idle then
        // lets the case handle it.
        shadowOf(adapter).getIntent().send();
        run.idle();
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.NFC));
    }

    @Test
    public void noTagFailsAfter60s() {
        nfc(true);
        // 59 s is one second short of the timeout, and the next advance crosses it.
        CaseRunner run = startPage().advance(59_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.NFC));
    }

    @Test
    public void nfcOffAsksToTurnItOnAndCancelFails() {
        nfc(false);
        CaseRunner run = startPage();
        // With NFC off, the latest dialog is the one the case raised at Start; pressing its
        // negative button must fail the case.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.NFC));
    }
}
