/*
 * Keeps a smoothed transfer speed in bytes per second from the samples given to addSample, and
 * getSpeed reports it. When no sample has arrived in the last minute, getSpeed falls back to the
 * estimate from the shared media3 bandwidth meter. Both methods lock the class, so the average and
 * its timestamp always change together.
 */
package org.telegram.messenger;

import android.os.SystemClock;

import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public abstract class TransferSpeedMeter {
	private static double averageSpeed;
	private static long   lastSampleTime;

	public static synchronized long getSpeed() {
		final long now = SystemClock.elapsedRealtime();
		final long last = lastSampleTime;
		final double avg = averageSpeed;
		// lastSampleTime stays 0 until the first accepted sample arrives. The meter's estimate is
		// in bits per second, so dividing it by 8 gives bytes, the same unit as averageSpeed.
		if (last == 0L || now - last > 60_000L) {
			return DefaultBandwidthMeter.getSingletonInstance(AppContext.applicationContext).getBitrateEstimate() / 8;
		}
		return (long) avg;
	}

	public static boolean isHighSpeed() {
		// The threshold is 3,000,000 bytes per second, for example 600,000 bytes in 200 ms.
		return getSpeed() >= 3_000_000L;
	}

	public static synchronized void addSample(long bytes, long timeMs) {
		// Empty or zero-length samples are dropped before they can divide by zero or pull the
		// average toward zero.
		if (bytes <= 0L || timeMs <= 0L) return;
		final long currentTime = SystemClock.elapsedRealtime();
		// For example, 600,000 bytes in 200 ms gives 3,000,000.0. With a fresh previous average of
		// 1,000,000, the new average is 0.7 × 1,000,000 + 0.3 × 3,000,000 = 1,600,000.
		final double newSpeed = bytes * 1000.0 / timeMs;
		// Smooth with the previous average unless it is older than a minute.
		averageSpeed = lastSampleTime == 0L || currentTime - lastSampleTime > 60_000L
		             ? newSpeed
		             : 0.7 * averageSpeed + 0.3 * newSpeed;
		lastSampleTime = currentTime;
	}
}
