package app.core.calling;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while started. Each reading updates near (something is closer
 * than the sensor's range, e.g. the ear) and runs the change callback.
 */
public class ProximityController implements SensorEventListener {
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final Runnable onChange;
    public boolean near;
    public float lastDistance = Float.MAX_VALUE;
    public boolean started;

    public ProximityController(Context context, Runnable onChange) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        this.onChange = onChange;
    }

    public void start() {
        if (!started && sensor != null) {
            started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this, sensor);
            started = false;
        }
        near = false;
    }

    /** Re-reads near from the last distance reported. */
    public void update() {
        near = sensor != null && lastDistance < sensor.getMaximumRange();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        lastDistance = event.values[0];
        update();
        onChange.run();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
