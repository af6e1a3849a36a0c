package app.video;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

import org.telegram.messenger.FileLog;

/**
 * Lightweight diagnostic log for round-video work.
 *
 * <p>Every line carries an instance number and an elapsed-time stamp
 * so logs from multiple concurrent jobs can be told apart.
 */
final class RoundVideoLog {
    /**
     * Numbering starts at 1 and each instance takes the next value, even across threads.
     */
    private static final AtomicLong instanceCounter = new AtomicLong(1);
    private final long instanceNumber = instanceCounter.getAndIncrement();
    private final long startedAt = SystemClock.elapsedRealtime();

    private String describe() {
        // elapsedRealtime is monotonic, so the stamp is not shifted by wall-clock changes.
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        return "RoundVideo[" + instanceNumber + "] t+" + elapsed + "ms ["
                + Thread.currentThread().getName() + "] ";
    }

    void logError(String msg, Throwable e) {
        FileLog.e(describe() + msg + ": " + e);
        FileLog.e(e);
    }

    void logDebug(String msg) {
        FileLog.d(describe() + msg);
    }
}
