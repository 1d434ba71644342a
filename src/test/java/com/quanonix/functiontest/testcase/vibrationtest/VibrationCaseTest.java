/*
 * Runs the vibration case in its two modes. Without an accelerometer it counts down from 5,
 * vibrates and asks the tester through the confirm panel. With one, it collects still readings and
 * then vibrates. Readings of 10.5 during vibration pass the case on its own, while readings at
 * gravity send it back to the panel. The shadow vibrator shows whether vibration started, its
 * pattern and its cancel.
 */
package com.quanonix.functiontest.testcase.vibrationtest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.quanonix.functiontest.testcase.R;
import com.quanonix.functiontest.testcase.testcase.BaseTestCase;
import com.quanonix.functiontest.testcase.testcase.CaseRunner;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager.TEST_CASE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrationCaseTest {
    private final Context context = CaseRunner.context();
    /**
     * The shadow of the app's vibrator, read after the case has run.
     */
    private final ShadowVibrator vibrator =
            shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    private SensorManager sensors;
    private Sensor accelerometer;

    /**
     * Declares the accelerometer feature and adds a sensor of that type; tests that skip this run
     * the case in manual mode.
     */
    private void accelerometer() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Readings of a phone lying flat, along z. */
    private void readings(int count, float z) {
        // Odd readings are 0.01 higher than even ones, so the values are not all identical; each
        // timestamp is the reading's index.
        for (int i = 0; i < count; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0, 0, z + (i % 2) * 0.01f})
                    .setTimestamp(i).build());
        }
    }

    private CaseRunner manual(boolean yes) {
        CaseRunner run = CaseRunner.single(new VibrationTest(context)).start();
        // The countdown starts at 5 with the buttons hidden; advancing 6 s covers it.
        assertEquals("5", ((TextView) run.view(R.id.tv_countdown)).getText().toString());
        assertEquals(View.GONE, run.view(R.id.layout_btn).getVisibility());
        run.advance(6_000);
        assertTrue(vibrator.isVibrating());
        // The case then vibrates with the pattern 200, 1000 and shows the confirm panel.
        assertArrayEquals(new long[]{200, 1000}, vibrator.getPattern());
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(yes);
        // Either answer cancels the vibration.
        assertTrue(vibrator.isCancelled());
        return run;
    }

    @Test
    public void withoutAccelerometerYesPasses() {
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), manual(true).result(TEST_CASE.VIBRATION));
    }

    @Test
    public void withoutAccelerometerNoFails() {
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), manual(false).result(TEST_CASE.VIBRATION));
    }

    /** Flat phone: 3 s of still readings, then vibration readings of the given level. */
    private CaseRunner auto(float vibrating) {
        accelerometer();
        CaseRunner run = CaseRunner.single(new VibrationTest(context)).start();
        // Readings at gravity give the still phase before the 4 s advance starts vibration.
        readings(1, SensorManager.GRAVITY_EARTH);
        readings(20, SensorManager.GRAVITY_EARTH);
        run.advance(4_000);
        assertTrue(vibrator.isVibrating());
        // Sixteen readings at the given level arrive while vibrating; the idle lets the case judge
        // them.
        readings(16, vibrating);
        run.idle();
        return run;
    }

    @Test
    public void sensedVibrationPasses() {
        // 10.5 is above standard gravity, about 9.81, so the case senses vibration and passes on
        // its own.
        CaseRunner run = auto(10.5f);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_OK), run.result(TEST_CASE.VIBRATION));
    }

    @Test
    public void noSensedVibrationAsksAndNoFails() {
        // Readings at gravity during vibration look still, so the case asks instead, and a no
        // fails it.
        CaseRunner run = auto(SensorManager.GRAVITY_EARTH);
        assertFalse(run.isFinished());
        assertEquals(View.VISIBLE, run.view(R.id.lo_confirm).getVisibility());
        run.answer(false);
        assertEquals(Integer.valueOf(BaseTestCase.RESULT_FAIL), run.result(TEST_CASE.VIBRATION));
    }
}
