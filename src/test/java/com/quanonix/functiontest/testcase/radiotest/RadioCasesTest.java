/*
 * Runs the Bluetooth, Wi-Fi, RF and GPS cases one at a time through CaseRunner and drives the
 * radios through Robolectric shadows. The inputs are broadcasts for found devices and state
 * changes, shadow Wi-Fi scan results, global settings, and GpsStatusShadow for satellite updates.
 * setUp, run before every test, takes the GpsStatusShadow registered by the Config annotation from
 * the location service and turns location and the GPS provider on. Tests that need them off switch
 * them off themselves. Each test reads the stored result after the looper idles or the clock
 * passes the case's timeout, expecting null wherever no result may exist yet.
 */
package com.quanonix.functiontest.testcase.radiotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** Bluetooth, Wi-Fi, RF and GPS cases, each run alone from its start page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsStatusShadow.class)
public class RadioCasesTest {
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    private Context context;
    private GpsStatusShadow location;

    @Before
    public void setUp() {
        context = CaseRunner.context();
        // The Config annotation makes the location service's shadow a GpsStatusShadow; without it
        // this assignment fails with a ClassCastException.
        location = Shadow.extract(context.getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Sends ACTION_FOUND carrying a shadow device, the broadcast that discovery uses to report a
     * device.
     */
    private void bluetoothFindsADevice() {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")));
    }

    @Test
    public void bluetoothPassesWhenDiscoveryFindsADevice() {
        // The adapter is already on, so start must begin discovery, and after passing the adapter
        // must still be on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CaseRunner run = CaseRunner.single(new BluetoothTest(context)).start();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        bluetoothFindsADevice();
        assertEquals(PASS, run.idle().result(TEST_CASE.BLUETOOTH));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void bluetoothFailsWhenNothingIsFoundIn10Seconds() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CaseRunner run = CaseRunner.single(new BluetoothTest(context)).start();
        // With no device reported, 10,000 ms reaches the case's timeout and stores FAIL.
        assertEquals(FAIL, run.advance(10_000).result(TEST_CASE.BLUETOOTH));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenDiscoversAndTurnsItOffAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        CaseRunner run = CaseRunner.single(new BluetoothTest(context)).start();
        // With the adapter off, start must launch the enable request; enabling the shadow adapter
        // and sending the state-change broadcast then plays the user accepting it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(run.activity).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run.idle();
        bluetoothFindsADevice();
        assertEquals(PASS, run.idle().result(TEST_CASE.BLUETOOTH));
        // The case turned the adapter on itself, so it must turn it off again after passing.
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void bluetoothCountsOnlyDevicesItsOwnDiscoveryFinds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Built but not started, so the first found-device broadcast arrives before the case runs.
        CaseRunner run = CaseRunner.single(new BluetoothTest(context));
        // Another app's scan finds a device while the start page, then the enable dialog, is up.
        bluetoothFindsADevice();
        run.start();
        // A device found while the enable request is still pending must not count, so there is no
        // result yet.
        bluetoothFindsADevice();
        assertNull(run.idle().result(TEST_CASE.BLUETOOTH));
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        run.idle();
        // Only a device found after the adapter is on and the case's own discovery has begun
        // stores PASS.
        bluetoothFindsADevice();
        assertEquals(PASS, run.idle().result(TEST_CASE.BLUETOOTH));
    }

    private static WifiManager wifi() {
        return (WifiManager) CaseRunner.context().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A single access point in the shadow scan results is enough for the Wi-Fi case to pass.
     */
    private static void accessPointInRange() {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = "test-ap";
        accessPoint.BSSID = "00:11:22:33:44:66";
        shadowOf(wifi()).setScanResults(Collections.singletonList(accessPoint));
    }

    @Test
    public void wifiPassesWhenAScanFindsAnAccessPoint() {
        accessPointInRange();
        CaseRunner run = CaseRunner.single(new WifiTest(context)).start();
        assertEquals(PASS, run.idle().result(TEST_CASE.WIFI));
    }

    @Test
    public void wifiFailsWhenScansFindNothingIn10Seconds() {
        CaseRunner run = CaseRunner.single(new WifiTest(context)).start();
        // Empty scan results leave the case waiting until 10,000 ms, when it stores FAIL.
        assertEquals(FAIL, run.advance(10_000).result(TEST_CASE.WIFI));
    }

    @Test
    public void wifiOffIsTurnedOnForTheScanAndOffAgain() throws InterruptedException {
        accessPointInRange();
        wifi().setWifiEnabled(false);
        CaseRunner run = CaseRunner.single(new WifiTest(context)).start();
        // Polls in real time, at most 200 × 100 ms = 20 s, until the case has switched Wi-Fi on.
        for (int i = 0; i < 200 && !wifi().isWifiEnabled(); i++) {
            Thread.sleep(100);
        }
        // Wi-Fi being on is not yet enough: the result appears only after the enabled-state
        // broadcast, and passing switches Wi-Fi back off.
        assertNull(run.result(TEST_CASE.WIFI));
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(PASS, run.idle().result(TEST_CASE.WIFI));
        assertFalse(wifi().isWifiEnabled());
    }

    @Test
    public void wifiWithLocationOffAsksToTurnItOnBeforeScanning() {
        accessPointInRange();
        // Only the GPS provider is turned off; location stays enabled from setUp, and the case
        // must still ask before it scans.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CaseRunner run = CaseRunner.single(new WifiTest(context)).start();
        assertNull(run.result(TEST_CASE.WIFI));
        // The positive button opens location source settings; the provider is turned back on
        // before RESULT_OK is returned, and the case then scans and passes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        Intent settings = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(run.activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(PASS, run.idle().result(TEST_CASE.WIFI));
    }

    @Test
    public void rfReturnsTheUsersAnswer() {
        // The yes run waits 5,000 ms before answering and the no run answers at once; in both the
        // answer becomes the result.
        CaseRunner yes = CaseRunner.single(new RFTest(context)).start().advance(5_000).answer(true);
        assertEquals(PASS, yes.result(TEST_CASE.RF));
        CaseRunner no = CaseRunner.single(new RFTest(context)).start().answer(false);
        assertEquals(FAIL, no.result(TEST_CASE.RF));
    }

    @Test
    public void rfInAirplaneModeOpensItsSettingsAndFailsIfLeftOn() {
        // Airplane mode on makes the case open airplane mode settings at start; returning with
        // RESULT_CANCELED while it is still on stores FAIL.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        CaseRunner run = CaseRunner.single(new RFTest(context)).start();
        Intent settings = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, settings.getAction());
        shadowOf(run.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(FAIL, run.idle().result(TEST_CASE.RF));
    }

    private void satellitesInView() {
        // One GPS satellite (svid 7, cn0 30, elevation 40, azimuth 120) with ephemeris and almanac
        // but not used in a fix, which is still enough to pass.
        location.reportSatellites(new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 30, 40, 120,
                true, true, false, false, 0, false, 0).build());
    }

    @Test
    public void gpsPassesWhenASatelliteIsInView() {
        CaseRunner run = CaseRunner.single(new GPSTest(context)).start();
        // An empty satellite report must leave no result; only a report with a satellite in view
        // passes.
        location.reportSatellites(new GnssStatus.Builder().build());
        assertNull(run.idle().result(TEST_CASE.GPS));
        satellitesInView();
        assertEquals(PASS, run.idle().result(TEST_CASE.GPS));
    }

    @Test
    public void gpsFailsWithNoSatelliteIn60Seconds() {
        CaseRunner run = CaseRunner.single(new GPSTest(context)).start();
        // With no satellite report at all, 60,000 ms reaches the timeout and stores FAIL.
        assertEquals(FAIL, run.advance(60_000).result(TEST_CASE.GPS));
    }

    @Test
    public void gpsOffAsksToTurnItOnAndStartsOnReturn() {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        CaseRunner run = CaseRunner.single(new GPSTest(context)).start();
        // button1 is the platform id of a dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        run.idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run.activity).getNextStartedActivity().getAction());
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming stands for coming back from settings; with the provider now on, the
        // case starts, and the next satellite report passes.
        run.controller.pause().resume();
        satellitesInView();
        assertEquals(PASS, run.idle().result(TEST_CASE.GPS));
    }
}
