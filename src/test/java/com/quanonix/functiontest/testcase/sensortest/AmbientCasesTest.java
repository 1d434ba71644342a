/*
 * Checks the light, proximity, pressure, temperature and heart-rate cases. Each test registers a
 * sensor with Sensors.add, starts one case in its own runner, feeds readings through Sensors.send,
 * and advances the runner's clock to reach the case's time limit. Results are read by TEST_CASE
 * key and are null while the case is undecided. Every test adds the sensor before calling started.
 */
package com.quanonix.functiontest.testcase.sensortest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.Sensor;
import android.view.View;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Light, proximity, pressure, temperature and heart-rate cases, each run alone from its start page. */
@RunWith(RobolectricTestRunner.class)
public class AmbientCasesTest {
    /**
     * These are boxed, so assertEquals compares them with the Integer that run.result returns.
     */
    private static final Integer PASS = BaseTestCase.RESULT_OK;
    private static final Integer FAIL = BaseTestCase.RESULT_FAIL;

    private static CaseRunner started(BaseTestCase testCase) {
        return CaseRunner.single(testCase).start();
    }

    private static void feed(Sensor sensor, float... readings) {
        for (float reading : readings) {
            Sensors.send(sensor, reading);
        }
    }

    @Test
    public void lightPassesAfterTwoCoverCycles() {
        Sensor light = Sensors.add(Sensor.TYPE_LIGHT);
        CaseRunner run = started(new LightSensorTest(CaseRunner.context()));
        // 300, 20, 400 and 10 are two bright-then-dark cycles and still leave no result.
        feed(light, 300, 20, 400, 10);
        assertNull(run.result(TEST_CASE.LIGHT_SENSOR_TEST));
        // Only the return to bright after the second dark reading passes.
        feed(light, 350);
        assertEquals(PASS, run.result(TEST_CASE.LIGHT_SENSOR_TEST));
    }

    @Test
    public void lightAsksTheUserAfterTimeoutAndFailsOnNo() {
        Sensor light = Sensors.add(Sensor.TYPE_LIGHT);
        CaseRunner run = started(new LightSensorTest(CaseRunner.context()));
        feed(light, 300, 20, 400);
        // At 30 s, with one full cycle and a bright reading, the case shows its confirm layout
        // instead of deciding.
        run.advance(30_000);
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        // These readings complete a second cycle, but once the confirm layout is showing they no
        // longer pass. The answer decides, and "no" records FAIL.
        feed(light, 10, 350);
        assertNull(run.result(TEST_CASE.LIGHT_SENSOR_TEST));
        run.answer(false);
        assertEquals(FAIL, run.result(TEST_CASE.LIGHT_SENSOR_TEST));
    }

    @Test
    public void proximityPassesAfterTwoReturnsToTheFarthestReading() {
        Sensor proximity = Sensors.add(Sensor.TYPE_PROXIMITY);
        CaseRunner run = started(new ProximitySensorTest(CaseRunner.context()));
        // Three readings of 5 are each followed by 0, and none of them passes.
        feed(proximity, 0, 5, 0, 5, 0);
        assertNull(run.result(TEST_CASE.PROXIMITY_SENSOR_TEST));
        // The third reading of 5 that comes after a 0 is the one that passes.
        feed(proximity, 5);
        assertEquals(PASS, run.result(TEST_CASE.PROXIMITY_SENSOR_TEST));
    }

    @Test
    public void proximityFailsAtTimeout() {
        Sensor proximity = Sensors.add(Sensor.TYPE_PROXIMITY);
        CaseRunner run = started(new ProximitySensorTest(CaseRunner.context()));
        // Only one 0-to-5 change before the 30 s limit records FAIL.
        feed(proximity, 5, 0, 5, 0);
        run.advance(30_000);
        assertEquals(FAIL, run.result(TEST_CASE.PROXIMITY_SENSOR_TEST));
    }

    @Test
    public void pressureJudgesTheLastReadingAtTimeout() {
        Sensor barometer = Sensors.add(Sensor.TYPE_PRESSURE);
        CaseRunner run = started(new PressureSensorTest(CaseRunner.context()));
        // A single reading is judged only when the 5 s limit ends, so at 4.9 s there is still no
        // result.
        feed(barometer, 1013.2f);
        assertNull(run.advance(4_900).result(TEST_CASE.PRESSURE_SENSOR_TEST));
        assertEquals(PASS, run.advance(100).result(TEST_CASE.PRESSURE_SENSOR_TEST));
    }

    @Test
    public void pressureFailsWithoutReadings() {
        Sensors.add(Sensor.TYPE_PRESSURE);
        CaseRunner run = started(new PressureSensorTest(CaseRunner.context()));
        // No reading before the 5 s limit records FAIL.
        assertEquals(FAIL, run.advance(5_000).result(TEST_CASE.PRESSURE_SENSOR_TEST));
    }

    @Test
    public void temperaturePassesAboveZeroCelsius() {
        Sensor thermometer = Sensors.add(Sensor.TYPE_AMBIENT_TEMPERATURE);
        CaseRunner run = started(new TemperatureSensorTest(CaseRunner.context()));
        feed(thermometer, 25);
        // One reading of 25 °C is judged at the 10 s limit and passes.
        assertEquals(PASS, run.advance(10_000).result(TEST_CASE.TEMPERATURE_SENSOR_TEST));
    }

    @Test
    public void temperatureFailsAtOrBelowZeroCelsius() {
        Sensor thermometer = Sensors.add(Sensor.TYPE_AMBIENT_TEMPERATURE);
        CaseRunner run = started(new TemperatureSensorTest(CaseRunner.context()));
        // -5 °C shows as 23 °F; the rule reads Celsius.
        run.click(R.id.btn_fahrenheit);
        feed(thermometer, -5);
        assertEquals(FAIL, run.advance(10_000).result(TEST_CASE.TEMPERATURE_SENSOR_TEST));
    }

    @Test
    public void heartRatePassesWithAPulse() {
        Sensor hrm = Sensors.add(Sensor.TYPE_HEART_RATE);
        CaseRunner run = started(new HRMTest(CaseRunner.context()));
        // A 0 followed by 72 passes, so one non-zero reading is enough even after a zero.
        feed(hrm, 0, 72);
        assertEquals(PASS, run.advance(10_000).result(TEST_CASE.HRM_TEST));
    }

    @Test
    public void heartRateFailsWithOnlyZeros() {
        Sensor hrm = Sensors.add(Sensor.TYPE_HEART_RATE);
        CaseRunner run = started(new HRMTest(CaseRunner.context()));
        // Zeros alone record FAIL at the 10 s limit.
        feed(hrm, 0, 0);
        assertEquals(FAIL, run.advance(10_000).result(TEST_CASE.HRM_TEST));
    }
}
