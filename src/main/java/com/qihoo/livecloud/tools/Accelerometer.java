package com.qihoo.livecloud.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Follows the accelerometer to tell how the device is held: 0 upright, 1 turned 270 degrees
 * clockwise, 2 upside down, 3 turned 90 degrees clockwise.
 */
public class Accelerometer {
    private static volatile int direction = 0;
    private final SensorManager sensorManager;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            if (Math.abs(y) >= Math.abs(x)) {
                direction = y >= 0 ? 0 : 2;
            } else {
                direction = x < 0 ? 3 : 1;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public Accelerometer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(listener);
    }

    public static int getDirection() {
        return direction;
    }
}
