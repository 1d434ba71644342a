package com.quanonix.functiontest.testcase.sensortest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.quanonix.functiontest.testcase.testcase.CaseRunner;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: the shadowed sensors the sensor cases read. */
final class Sensors {
    private Sensors() {
    }

    static SensorManager manager() {
        return (SensorManager) CaseRunner.context().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Adds a sensor of the type; a case must find it before its onCreate runs. */
    static Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager()).addSensor(sensor);
        return sensor;
    }

    /** Delivers one reading to the listeners registered for that sensor. */
    static void send(Sensor sensor, float... values) {
        shadowOf(manager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }
}
