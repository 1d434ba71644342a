/*
 * Checks the AC-charger and computer-USB plug cases against battery-changed broadcasts. The state
 * at start is sent sticky, so the case can read it as it starts; later changes go out as plain
 * broadcasts followed by an idle. Each case passes on charging from its own plug type, shows a
 * toast for the other type, and fails once 30 seconds pass without its own.
 */
package com.quanonix.functiontest.testcase.usbtest;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** AC charger and computer USB plug: battery broadcasts with their plug type. */
@RunWith(RobolectricTestRunner.class)
public class UsbCasesTest {

    /**
     * Builds an ACTION_BATTERY_CHANGED intent with the given status and plug type; plugged 0 means
     * on battery.
     */
    private static Intent battery(int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /** Starts the case with the given sticky battery state. */
    private static CaseRunner start(BaseTestCase testCase, int status, int plugged) {
        // Sticky, so the state is already there when the case starts and registers for it.
        CaseRunner.context().sendStickyBroadcast(battery(status, plugged));
        return CaseRunner.single(testCase).start();
    }

    private static void plug(CaseRunner run, int status, int plugged) {
        // A plain broadcast reaches only receivers the case has registered; the idle runs them.
        CaseRunner.context().sendBroadcast(battery(status, plugged));
        run.idle();
    }

    @Test
    public void acPluggedAtStartPasses() {
        // AC already charging at start passes without any broadcast during the test.
        CaseRunner run = start(new ACUsbTest(CaseRunner.context()), BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.AC_USB_PLUG_TEST));
    }

    @Test
    public void acPluggedDuringTheTestPassesAndUsbOnlyWarns() {
        CaseRunner run = start(new ACUsbTest(CaseRunner.context()), BATTERY_STATUS_DISCHARGING, 0);
        // Charging over USB keeps the AC case running and shows the ac_usb_error toast.
        plug(run, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        assertFalse(run.isFinished());
        assertEquals(CaseRunner.context().getString(R.string.ac_usb_error), ShadowToast.getTextOfLatestToast());
        plug(run, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.AC_USB_PLUG_TEST));
    }

    @Test
    public void noAcFailsAfter30s() {
        // Charging from USB at start does not count for the AC case.
        CaseRunner run = start(new ACUsbTest(CaseRunner.context()), BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        // At 29 s the limit is not yet reached; the next second reaches 30 s and fails the case.
        run.advance(29_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.AC_USB_PLUG_TEST));
    }

    @Test
    public void usbPluggedAtStartPasses() {
        CaseRunner run = start(new ComputerUsbTest(CaseRunner.context()), BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        assertTrue(run.isFinished());
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.COMPUTER_USB_PLUG_TEST));
    }

    @Test
    public void usbChargingDuringTheTestPassesAndAcOnlyWarns() {
        CaseRunner run = start(new ComputerUsbTest(CaseRunner.context()), BATTERY_STATUS_DISCHARGING, 0);
        plug(run, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        assertFalse(run.isFinished());
        assertEquals(CaseRunner.context().getString(R.string.pc_usb_error), ShadowToast.getTextOfLatestToast());
        // USB plugged but discharging is not enough; the status must also be charging.
        plug(run, BATTERY_STATUS_DISCHARGING, BATTERY_PLUGGED_USB);
        assertFalse(run.isFinished());
        plug(run, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_USB);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.COMPUTER_USB_PLUG_TEST));
    }

    @Test
    public void noUsbFailsAfter30s() {
        // AC charging at start does not count for the computer USB case, which then times out the
        // same way.
        CaseRunner run = start(new ComputerUsbTest(CaseRunner.context()), BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
        run.advance(29_000);
        assertFalse(run.isFinished());
        run.advance(1_000);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.COMPUTER_USB_PLUG_TEST));
    }
}
