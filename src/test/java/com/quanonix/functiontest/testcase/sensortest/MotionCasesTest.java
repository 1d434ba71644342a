/*
 * Robolectric tests that drive the accelerometer (both versions), gyroscope, compass and
 * motion-sensor cases through CaseRunner. Each test first adds the shadow sensors it needs, then
 * opens the case and presses Start. It then feeds readings with Sensors.send and moves the
 * main-looper clock with advance to reach countdowns and timeouts. Finally it reads the case's
 * entry in the returned results map: PASS, FAIL, or null while no result has been returned.
 */
package com.quanonix.functiontest.testcase.sensortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestActivity;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accelerometer (both versions), gyroscope, compass and motion-sensor cases. */
@RunWith(RobolectricTestRunner.class)
public class MotionCasesTest {
    /**
     * Boxed as Integer so assertEquals compares them as objects with the Integer that
     * CaseRunner.result returns, where null means no result yet.
     */
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    @Test
    public void accelerometerPassesWhenEachAxisPointsUpAndDown() {
        // Sensors must be added before CaseRunner is built, because its constructor runs setup()
        // and so the case's onCreate.
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        CaseRunner run = CaseRunner.single(new AccelerometerTest(CaseRunner.context())).start();
        // Z up first counts for nothing: only the current axis (X) is read.
        Sensors.send(acc, 0, 0, 9.8f);
        // Each axis needs a reading near +9.8 and one near -9.8 on that axis alone; here the order
        // is X, then Y, then Z.
        Sensors.send(acc, 9.8f, 0, 0);
        Sensors.send(acc, -9.8f, 0, 0);
        Sensors.send(acc, 0, 9.8f, 0);
        Sensors.send(acc, 0, -9.8f, 0);
        Sensors.send(acc, 0, 0, -9.8f);
        // After only Z down, the Z-up status view is still disabled, so each direction is tracked
        // on its own.
        assertFalse(run.view(R.id.view_z_status_p).isEnabled());
        Sensors.send(acc, 0, 0, 9.8f);
        // The Z-up reading completes the last axis, yet the test expects no result until the next
        // reading arrives.
        assertNull(run.result(TEST_CASE.ACCELEROMETER_TEST));
        Sensors.send(acc, 0, 0, 9.8f);
        assertEquals(PASS, run.result(TEST_CASE.ACCELEROMETER_TEST));
    }

    @Test
    public void accelerometerFailsAtTimeout() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        CaseRunner run = CaseRunner.single(new AccelerometerTest(CaseRunner.context())).start();
        Sensors.send(acc, 9.8f, 0, 0);
        Sensors.send(acc, -9.8f, 0, 0);
        // Only X was completed, and the test expects a FAIL once 30 seconds have passed.
        assertEquals(FAIL, run.advance(30_000).result(TEST_CASE.ACCELEROMETER_TEST));
    }

    /** The countdown shows 3, 2, 1, 0 a second apart; the tick after 0 starts the test. */
    private static void countdown(CaseRunner run) {
        for (int tick = 0; tick < 4; tick++) {
            run.advance(1_000);
        }
    }

    @Test
    public void accelerometer2PassesWhenEachAxisIsShakenAfterTheCountdown() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        CaseRunner run = CaseRunner.single(new AccelerometerTest2(CaseRunner.context())).start();
        // Shakes during the countdown count for nothing.
        Sensors.send(acc, 30, 0, 0);
        Sensors.send(acc, -30, 0, 0);
        countdown(run);
        assertEquals(View.GONE, run.view(R.id.layout_countdown).getVisibility());
        // One hard jolt per axis spreads its gravity-free reading by more than 10.
        Sensors.send(acc, 30, 0, 0);
        Sensors.send(acc, 0, 30, 0);
        // After X and Y, the Z status view is still disabled, so each axis is marked separately.
        assertFalse(run.view(R.id.view_z_status).isEnabled());
        Sensors.send(acc, 0, 0, 30);
        assertNull(run.result(TEST_CASE.ACCELEROMETER_TEST));
        // A neutral reading after the Z jolt is what makes the result appear, matching the
        // one-reading lag seen in the first test.
        Sensors.send(acc, 0, 0, 0);
        assertEquals(PASS, run.result(TEST_CASE.ACCELEROMETER_TEST));
    }

    @Test
    public void accelerometer2FailsWhenTheShakeIsTooWeak() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        CaseRunner run = CaseRunner.single(new AccelerometerTest2(CaseRunner.context())).start();
        countdown(run);
        // Readings of 5 and -4 leave the X status disabled, so they are too weak to count.
        Sensors.send(acc, 5, 0, 0);
        Sensors.send(acc, -4, 0, 0);
        assertFalse(run.view(R.id.view_x_status).isEnabled());
        // This case's timeout is checked at 60 seconds, not the 30 used for AccelerometerTest.
        assertEquals(FAIL, run.advance(60_000).result(TEST_CASE.ACCELEROMETER_TEST));
    }

    @Test
    public void gyroPassesWhenTurnedFastAboutEachAxis() {
        Sensor gyro = Sensors.add(Sensor.TYPE_GYROSCOPE);
        CaseRunner run = CaseRunner.single(new GyroTest(CaseRunner.context())).start();
        // A rate of -6 on X counts as a turn, so the sign of the rotation does not matter.
        Sensors.send(gyro, -6, 0, 0);
        Sensors.send(gyro, 0, 6, 0);
        Sensors.send(gyro, 0, 0, 6);
        assertNull(run.result(TEST_CASE.GYRO_TEST));
        // As with the accelerometer, the pass is recorded on the reading that follows the third
        // axis.
        Sensors.send(gyro, 0, 0, 0);
        assertEquals(PASS, run.result(TEST_CASE.GYRO_TEST));
    }

    @Test
    public void gyroFailsAtTimeout() {
        Sensor gyro = Sensors.add(Sensor.TYPE_GYROSCOPE);
        CaseRunner run = CaseRunner.single(new GyroTest(CaseRunner.context())).start();
        // A turn of 4.9 about X is not enough to complete it; with no other turns, the case fails
        // once 60 seconds have passed.
        Sensors.send(gyro, 4.9f, 0, 0);
        assertEquals(FAIL, run.advance(60_000).result(TEST_CASE.GYRO_TEST));
    }

    @Test
    public void compassAsksTheUserOnceBothSensorsReport() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new CompassTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        // An accelerometer reading alone keeps the Yes/No panel hidden; it appears only after the
        // magnetometer also reports.
        assertEquals(View.GONE, run.view(R.id.lo_confirm).getVisibility());
        Sensors.send(mag, 0, 30, -40);
        // The buttons stay; the timeout no longer applies.
        run.advance(15_000).answer(true);
        assertEquals(PASS, run.result(TEST_CASE.COMPASS));
    }

    @Test
    public void compassFailsOnNo() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new CompassTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        Sensors.send(mag, 0, 30, -40);
        run.answer(false);
        assertEquals(FAIL, run.result(TEST_CASE.COMPASS));
    }

    @Test
    public void compassFailsWhenNoPairedReadingArrivesInTime() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new CompassTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        // With only the accelerometer reporting, the case fails once 15 seconds have passed.
        assertEquals(FAIL, run.advance(15_000).result(TEST_CASE.COMPASS));
    }

    @Test
    public void compassStopsListeningOnceItHasAResult() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyro = Sensors.add(Sensor.TYPE_GYROSCOPE);
        // A multiple run (no extra data) of two cases in order: once the compass case gets its
        // answer, the gyro case's start page follows.
        CaseRunner run = CaseRunner.run(TestActivity.TEST_TYPE_MULTIPLE, null,
                new CompassTest(CaseRunner.context()), new GyroTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        Sensors.send(mag, 0, 30, -40);
        run.answer(true);
        // The gyro case's start page is up; compass readings must not reach it.
        Sensors.send(acc, 0, 0, 9.8f);
        Sensors.send(mag, 30, 0, -40);
        // Pressing Start here starts the gyro case, so the compass readings sent before this point
        // arrived while its start page was up.
        run.start();
        Sensors.send(gyro, 6, 0, 0);
        Sensors.send(gyro, 0, 6, 0);
        Sensors.send(gyro, 0, 0, 6);
        Sensors.send(gyro, 0, 0, 0);
        // Both results land in the same returned map.
        assertEquals(PASS, run.result(TEST_CASE.COMPASS));
        assertEquals(PASS, run.result(TEST_CASE.GYRO_TEST));
    }

    @Test
    public void motionPassesWhenShakenTurnedAndRotatedThroughEverySector() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = Sensors.add(Sensor.TYPE_GYROSCOPE);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new MotionSensorsTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        // Phone flat, turned a full circle in 10° steps: the field turns through all 18 sectors.
        for (int deg = 5; deg < 360; deg += 10) {
            // At deg = 5 the reading is about (2.61, 29.89, -40), so the horizontal field keeps a
            // length of 30 and turns with deg. The loop sends 36 readings, two per sector.
            double rad = Math.toRadians(deg);
            Sensors.send(mag, (float) (30 * Math.sin(rad)), (float) (30 * Math.cos(rad)), -40);
        }
        assertTrue(run.view(R.id.view_m_status).isEnabled());
        // One reading at +30 and one at -30 on every axis is enough to enable the accelerometer
        // status.
        Sensors.send(acc, 30, 30, 30);
        Sensors.send(acc, -30, -30, -30);
        assertTrue(run.view(R.id.view_a_status).isEnabled());
        // With the magnetometer and accelerometer done, the result waits on the gyroscope.
        assertNull(run.result(TEST_CASE.MOTION_SENSOR_TEST));
        Sensors.send(gyro, 11, 0, -11);
        Sensors.send(gyro, 0, 11, 0);
        // Here the pass follows the last gyro reading directly, with no extra reading needed.
        assertEquals(PASS, run.result(TEST_CASE.MOTION_SENSOR_TEST));
    }

    @Test
    public void motionTracksTheTurnOfAPhoneLyingStill() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensors.add(Sensor.TYPE_GYROSCOPE);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new MotionSensorsTest(CaseRunner.context())).start();
        // Lying still, the accelerometer reads gravity alone, reading after reading.
        for (int i = 0; i < 60; i++) {
            Sensors.send(acc, 0, 0, 9.8f);
        }
        for (int deg = 5; deg < 360; deg += 10) {
            double rad = Math.toRadians(deg);
            // Each magnetometer reading is paired with a fresh gravity reading, so both sensors
            // stay current throughout the turn.
            Sensors.send(acc, 0, 0, 9.8f);
            Sensors.send(mag, (float) (30 * Math.sin(rad)), (float) (30 * Math.cos(rad)), -40);
        }
        assertTrue(run.view(R.id.view_m_status).isEnabled());
    }

    @Test
    public void motionOffersSkipAtTimeoutWhichFails() {
        Sensor acc = Sensors.add(Sensor.TYPE_ACCELEROMETER);
        Sensors.add(Sensor.TYPE_GYROSCOPE);
        Sensor mag = Sensors.add(Sensor.TYPE_MAGNETIC_FIELD);
        CaseRunner run = CaseRunner.single(new MotionSensorsTest(CaseRunner.context())).start();
        Sensors.send(acc, 0, 0, 9.8f);
        // Half a turn leaves sectors unvisited.
        for (int deg = 5; deg < 180; deg += 10) {
            double rad = Math.toRadians(deg);
            Sensors.send(mag, (float) (30 * Math.sin(rad)), (float) (30 * Math.cos(rad)), -40);
        }
        run.advance(30_000);
        assertFalse(run.view(R.id.view_m_status).isEnabled());
        // At 30 seconds, with the turn incomplete, the test expects a figure-8 prompt rather than
        // a result.
        assertEquals(View.VISIBLE, run.view(R.id.id_figure8_confirm).getVisibility());
        assertNull(run.result(TEST_CASE.MOTION_SENSOR_TEST));
        run.click(R.id.btn_skip);
        // Choosing Skip on that prompt records a FAIL.
        assertEquals(FAIL, run.result(TEST_CASE.MOTION_SENSOR_TEST));
    }
}
