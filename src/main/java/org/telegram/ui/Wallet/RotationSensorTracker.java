/*
 * Turns rotation-vector sensor readings into two smoothed tilt offsets in -1..1 for views to read.
 * One shared instance listens only while its weak view map is non-empty. It uses the game rotation
 * sensor, or the plain rotation vector when that sensor is absent. addView records a view with the
 * current uptime and starts listening, and each sensor event invalidates every recorded view.
 * VisibilityPollTask runs every 250 ms and drops stale views, and the sensor stops once none
 * remain. Tilt is measured from a baseline captured at start and again after each display rotation
 * change.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.Set;
import java.util.WeakHashMap;

final class RotationSensorTracker implements SensorEventListener {
    private static RotationSensorTracker instance;
    private final SensorManager sensorManager;
    private final WindowManager windowManager;
    private final Sensor sensor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keys are views and values are their last addView uptime; weak keys let views be collected
     * without removeView.
     */
    private final WeakHashMap viewTimestamps = new WeakHashMap();
    private boolean registered;
    private boolean hasBaseline;
    private float baseRoll;
    private float basePitch;
    float offsetX;
    float offsetY;
    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * -1 matches no Surface rotation, so the first event records the real rotation and resets the
     * baseline.
     */
    private int lastRotation = -1;

    private final Runnable cleanupTask = new VisibilityPollTask(this);

    private RotationSensorTracker(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Sensor rotationSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (rotationSensor == null && sensorManager != null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        sensor = rotationSensor;
    }

    static Handler getHandler(RotationSensorTracker tracker) {
        return tracker.handler;
    }

    static WeakHashMap getViewTimestamps(RotationSensorTracker tracker) {
        return tracker.viewTimestamps;
    }

    static void stopIfIdle(RotationSensorTracker tracker) {
        tracker.stopListening();
    }

    private static float clamp(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }

    static RotationSensorTracker getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, not the context passed in.
            instance = new RotationSensorTracker(context.getApplicationContext());
        }
        return instance;
    }

    private void stopListening() {
        if (registered) {
            sensorManager.unregisterListener(this);
        }
        // Clearing the baseline and zeroing the offsets makes the next start measure tilt from the
        // pose the device has then.
        hasBaseline = false;
        registered = false;
        handler.removeCallbacks(cleanupTask);
        offsetY = 0f;
        offsetX = 0f;
    }

    void removeView(View view) {
        viewTimestamps.remove(view);
        if (viewTimestamps.isEmpty()) {
            stopListening();
        }
    }

    void addView(View view) {
        if (sensor == null ||
                !view.isAttachedToWindow() ||
                !view.isShown() ||
                view.getWindowVisibility() != View.VISIBLE) {
            return;
        }
        // Re-adding a view refreshes its timestamp, so a view must be re-added within 300 ms to
        // stay registered.
        viewTimestamps.put(view, SystemClock.uptimeMillis());
        if (!registered) {
            hasBaseline = false;
            // If registration fails, registered stays false and no poll is posted, so the next
            // addView tries again.
            registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
            if (registered) {
                handler.postDelayed(cleanupTask, 250L);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (lastRotation != rotation) {
            hasBaseline = false;
            lastRotation = rotation;
        }

        // Remap the axes to match the current display rotation
        int axisX = SensorManager.AXIS_X;
        int axisY = SensorManager.AXIS_Y;
        // Device axes are remapped to the current display rotation before orientation is computed.
        if (lastRotation == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y;
            axisY = SensorManager.AXIS_MINUS_X;
        } else if (lastRotation == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X;
            axisY = SensorManager.AXIS_MINUS_Y;
        } else if (lastRotation == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y;
            axisY = SensorManager.AXIS_X;
        }

        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
        SensorManager.getOrientation(remappedMatrix, orientation);
        if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) {
            return;
        }

        if (!hasBaseline) {
            baseRoll = orientation[1];
            basePitch = orientation[2];
            hasBaseline = true;
        }

        // IEEEremainder wraps the difference into -π..π, so crossing the seam causes no jump.
        // Dividing by 0.45 reaches full deflection at 0.45 rad, and 0.225 rad gives 0.5.
        // orientation[2] feeds offsetX and orientation[1] feeds offsetY.
        float targetY = clamp((float) Math.IEEEremainder(orientation[2] - basePitch, Math.PI * 2f) / 0.45f);
        float targetX = clamp((float) Math.IEEEremainder(orientation[1] - baseRoll, Math.PI * 2f) / 0.45f);
        // Each event moves an offset 12% of the way to its target: starting from 0 toward 1, it
        // reaches 0.12, then about 0.226.
        offsetX += (targetY - offsetX) * 0.12f;
        offsetY += (targetX - offsetY) * 0.12f;

        for (View view : (Set<View>) viewTimestamps.keySet()) {
            view.invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
