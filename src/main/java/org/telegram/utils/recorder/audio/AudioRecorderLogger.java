/*
 * Forwards messages to the session logger, prefixed with an instance id, the milliseconds since
 * this logger was created and the calling thread's name, for example "AudioRecorder[3] t+250ms
 * [AudioRecorderEncoder] …".
 */
package org.telegram.utils.recorder.audio;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

final class AudioRecorderLogger {

    /**
     * Shared by every instance in the process, so ids start at 1 and never repeat.
     */
    private static final AtomicLong instanceCounter = new AtomicLong(1);

    private final AudioRecordingSession.Logger logger;
    private final long instanceId = instanceCounter.getAndIncrement();
    private final long startTime = SystemClock.elapsedRealtime();

    AudioRecorderLogger(AudioRecordingSession.Logger logger) {
        this.logger = logger;
    }

    void logError(String message, Throwable throwable) {
        logger.error(
            "AudioRecorder[" + instanceId + "] t+" + (SystemClock.elapsedRealtime() - startTime) +
                "ms [" + Thread.currentThread().getName() + "] " + message,
            throwable
        );
    }

    void logInfo(String message) {
        logger.info(
            "AudioRecorder[" + instanceId + "] t+" + (SystemClock.elapsedRealtime() - startTime) +
                "ms [" + Thread.currentThread().getName() + "] " + message
        );
    }
}
