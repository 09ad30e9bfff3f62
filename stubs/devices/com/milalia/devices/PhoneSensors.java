/*
 * Stand-in for the phone's motion and pressure sensors, over Robolectric's sensor shadows: the
 * phone has an accelerometer, a magnetometer, an orientation sensor and a barometer, and reports
 * readings to whoever listens.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public final class PhoneSensors {
    private PhoneSensors() {
    }

    private static SensorManager manager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    public static void install() {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_PRESSURE}) {
            if (manager().getDefaultSensor(type) == null) {
                shadowOf(manager()).addSensor(ShadowSensor.newInstance(type));
            }
        }
    }

    /** The sensor of this type reads these values. */
    public static void report(int type, float... values) {
        Sensor sensor = manager().getDefaultSensor(type);
        shadowOf(manager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }
}
