/*
 * Runs the fingerprint case against Robolectric's ShadowFingerprintManager, with USE_FINGERPRINT
 * granted and FakeAndroidKeyStore installed before each test and removed after it. The shadow
 * plays the sensor: authenticationFails and authenticationSucceeds deliver callbacks to the
 * authentication the case has started, and idle lets the case handle each one before the result is
 * read. setUp marks a finger enrolled, and the tests that begin without one clear that mark before
 * starting the case.
 */
package com.quanonix.functiontest.testcase.sensortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The fingerprint case, with an enrolled finger and a stand-in AndroidKeyStore. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintCaseTest {
    /**
     * Set in setUp, so each test can enrol or remove a finger and trigger matches.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        // Installed first, so the provider is registered before any case is started.
        FakeAndroidKeyStore.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract((FingerprintManager) CaseRunner.context().getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setHasEnrolledFingerprints(true);
    }

    @After
    public void tearDown() {
        FakeAndroidKeyStore.uninstall();
    }

    @Test
    public void passesOnAMatch() {
        CaseRunner run = CaseRunner.single(new FingerprintTest(CaseRunner.context())).start();
        // A failed match leaves the case waiting with no result.
        sensor.authenticationFails();
        run.idle();
        assertNull(run.result(TEST_CASE.FINGERPRINT));
        sensor.authenticationSucceeds();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.FINGERPRINT));
    }

    @Test
    public void failsAtTimeoutAndStopsListening() {
        CaseRunner run = CaseRunner.single(new FingerprintTest(CaseRunner.context())).start();
        // With no match within 30 s, the case records FAIL.
        run.advance(30_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.FINGERPRINT));
        // A late match must find no authentication running.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void withoutAFingerSendsToSettingsAndFailsIfStillNone() {
        sensor.setHasEnrolledFingerprints(false);
        CaseRunner run = CaseRunner.single(new FingerprintTest(CaseRunner.context())).start();
        // Without an enrolled finger, the case starts the security settings screen first.
        Intent settings = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.getAction());
        // Returning from it with RESULT_OK while still no finger is enrolled records FAIL.
        shadowOf(run.activity).receiveResult(settings, Activity.RESULT_OK, null);
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.FINGERPRINT));
    }

    @Test
    public void withoutAFingerStartsOnceOneIsAddedInSettings() {
        sensor.setHasEnrolledFingerprints(false);
        CaseRunner run = CaseRunner.single(new FingerprintTest(CaseRunner.context())).start();
        Intent settings = shadowOf(run.activity).getNextStartedActivity();
        sensor.setHasEnrolledFingerprints(true);
        // The finger was enrolled before this RESULT_CANCELED return, and the case goes on to
        // listen. Together with the previous test, this shows that the enrolment state decides,
        // not the result code.
        shadowOf(run.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        run.idle();
        sensor.authenticationSucceeds();
        run.idle();
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.FINGERPRINT));
    }
}
