package org.telegram.messenger;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Vibration patterns the UI plays as feedback.
 */
public enum HapticEffects {
    /** A double buzz for input the app refuses. */
    ERROR(new long[]{0, 40, 60, 40});

    private final long[] timings;

    HapticEffects(long[] timings) {
        this.timings = timings;
    }

    public void vibrate() {
        Context context = AppContext.applicationContext;
        Vibrator vibrator = context != null ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null;
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
        }
    }
}
