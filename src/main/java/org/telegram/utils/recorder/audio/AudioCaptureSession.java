/*
 * Records 48 kHz mono 16-bit PCM from the microphone on one thread, and passes each chunk it reads
 * to a second thread. That second thread regroups the chunks into 960-sample frames, can run them
 * through a noise suppressor, and writes them to a native Opus recorder. start posts encoder setup
 * and capture setup to their own threads. Capture then reposts readAudio after every read and
 * posts each filled buffer to the encoder queue, with buffers shared through a pool and a pending
 * counter. A stop request or a failure leads to shutdown on the capture thread, which releases
 * AudioRecord and posts finishOnEncoder; that runs after every queued chunk, encodes the partial
 * frame, finalizes the file and reports one of onStopped or onFailure.
 */
package org.telegram.utils.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class AudioCaptureSession {

    /**
     * onStarted and onLevel are called on the capture thread; onEncoded, onFailure and onStopped
     * are called on the encoder thread.
     */
    interface AudioCaptureListener {
        void onStarted();
        void onLevel(long capturedSamples, double rms);
        void onEncoded(long encodedBytes);
        void onFailure(Exception exception);
        void onStopped(long totalSamples, long outputBytes);
    }

    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 960 samples at 48000 Hz is 20 ms of audio; at 2 bytes per 16-bit sample that is 1920 bytes.
     */
    private static final int CAPTURE_FRAME_SAMPLES = 960;
    private static final int CAPTURE_FRAME_BYTES = CAPTURE_FRAME_SAMPLES * 2;
    /**
     * onLevel fires at most about every 32 ms, and the encoder is flushed for progress at most
     * every 100 ms.
     */
    private static final long LEVEL_INTERVAL_MS = 32L;
    private static final long PROGRESS_INTERVAL_MS = 100L;

    private final File outputFile;
    private final File prefixFile;
    private final long prefixStart;
    private final long prefixEnd;
    private final AudioRecordingSession.NoiseSuppressionMode noiseSuppressionMode;
    private final AudioRecorderLogger logger;
    private final AudioCaptureListener listener;

    private final HandlerThread captureThread;
    private final Handler captureHandler;
    private final HandlerThread encoderThread;
    private final Handler encoderHandler;
    /**
     * Direct buffers are polled on the capture thread and offered back mostly from the encoder
     * thread, so the pool must be a concurrent queue.
     */
    private final ConcurrentLinkedQueue<ByteBuffer> bufferPool = new ConcurrentLinkedQueue<>();
    /**
     * Incremented on capture before each post and decremented on the encoder, so its value is the
     * number of chunks still waiting to be encoded.
     */
    private final AtomicInteger queuedChunks = new AtomicInteger();

    private AudioRecord audioRecord;
    private AudioRecorderNative opusRecorder;
    private AudioNoiseSuppressor noiseSuppressor;
    /**
     * Used only on the encoder thread; it collects bytes across chunks until it holds one full
     * 1920-byte frame.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(CAPTURE_FRAME_BYTES).order(ByteOrder.nativeOrder());

    /**
     * Only the capture thread updates sampleCount; the noise statistics, maxQueuedChunks,
     * finalized and failure are only touched on the encoder thread.
     */
    private long sampleCount;
    private long noiseFrameCount;
    private long totalNoiseProcessingNanos;
    private long maxNoiseProcessingNanos;
    private int maxQueuedChunks;
    private long lastLevelTime;
    private long lastProgressTime;
    /**
     * Volatile because the caller thread and the encoder thread (through recordFailure) set it
     * while the capture thread reads it.
     */
    private volatile boolean stopRequested;
    private volatile boolean stopped;
    private boolean finalized;
    private Exception failure;

    AudioCaptureSession(
        File outputFile,
        File prefixFile,
        long prefixStart,
        long prefixEnd,
        AudioRecordingSession.NoiseSuppressionMode noiseSuppressionMode,
        AudioRecorderLogger logger,
        AudioCaptureListener listener
    ) {
        this.outputFile = outputFile;
        this.prefixFile = prefixFile;
        this.prefixStart = prefixStart;
        this.prefixEnd = prefixEnd;
        this.noiseSuppressionMode = noiseSuppressionMode;
        this.logger = logger;
        this.listener = listener;

        captureThread = new HandlerThread("AudioRecorderCapture", Process.THREAD_PRIORITY_AUDIO);
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());

        encoderThread = new HandlerThread("AudioRecorderEncoder", Process.THREAD_PRIORITY_DEFAULT);
        encoderThread.start();
        encoderHandler = new Handler(encoderThread.getLooper());
    }

    /**
     * Setup is posted to the encoder before any handleBuffer can be, so the encoder queue always
     * runs startEncoder first.
     */
    void start() {
        encoderHandler.post(this::startEncoder);
        captureHandler.post(this::startAudioRecord);
    }

    /**
     * postAtFrontOfQueue lets stopRecording run ahead of a readAudio that is already queued;
     * readAudio also checks stopRequested itself, so the stop is seen either way.
     */
    void requestStop() {
        stopRequested = true;
        if (!stopped) {
            captureHandler.postAtFrontOfQueue(this::stopRecording);
        }
    }

    private void startAudioRecord() {
        try {
            // A stop that arrives before capture begins shuts down without opening the microphone,
            // so the encoder still finalizes and reports.
            if (stopRequested) {
                shutdown(null);
                return;
            }

            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            // Error codes are negative, so they fall back to 7680 bytes and the buffer becomes
            // max(15360, 7680) = 15360 bytes; a valid 3840 gives max(7680, 7680) = 7680.
            if (minBufferSize <= 0) {
                minBufferSize = CAPTURE_FRAME_BYTES * 4;
            }
            final int bufferSize = Math.max(minBufferSize * 2, CAPTURE_FRAME_BYTES * 4);
            audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                AUDIO_FORMAT,
                bufferSize
            );
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Unable to initialize AudioRecord");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Unable to start AudioRecord");
            }
            logger.logInfo(
                "AudioRecord started: minBufferBytes=" + minBufferSize +
                    ", bufferBytes=" + bufferSize +
                    ", sessionId=" + audioRecord.getAudioSessionId()
            );
            // Starting the level clock here delays the first onLevel until at least 32 ms of reads
            // have passed.
            lastLevelTime = SystemClock.elapsedRealtime();
            listener.onStarted();
            // Each read is a separate message rather than a loop, so a stop posted to the same
            // queue can run between reads.
            captureHandler.post(this::readAudio);
        } catch (Throwable e) {
            shutdown(toException(e));
        }
    }

    private void startEncoder() {
        try {
            final long startedAt = SystemClock.elapsedRealtime();
            opusRecorder = AudioRecorderNative.create(outputFile, SAMPLE_RATE, prefixFile, prefixStart, prefixEnd);
            if (opusRecorder == null) {
                throw new IllegalStateException("Unable to initialize native Opus recorder");
            }
            // If the suppressor cannot be created, frames are encoded unfiltered instead of
            // failing the recording.
            if (noiseSuppressionMode == AudioRecordingSession.NoiseSuppressionMode.RNNOISE) {
                noiseSuppressor = AudioNoiseSuppressor.create();
                if (noiseSuppressor == null) {
                    logger.logInfo("RNNoise unavailable; recording unprocessed PCM");
                } else {
                    logger.logInfo("RNNoise started: sampleRate=" + SAMPLE_RATE + ", captureFrameSamples=" + CAPTURE_FRAME_SAMPLES);
                }
            }
            // The recorder's byte count right after creation is reported only when it is positive.
            final long encoderBytes = opusRecorder.flush();
            logger.logInfo(
                "Opus encoder started: " +
                    "prefix=" + (prefixFile == null ? "none" : prefixFile.getName() + " " + prefixStart + ".." + prefixEnd) +
                    ", initialBytes=" + encoderBytes +
                    ", queuedChunks=" + queuedChunks.get() +
                    ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
            );
            lastProgressTime = SystemClock.elapsedRealtime();
            if (encoderBytes > 0) {
                listener.onEncoded(encoderBytes);
            }
        } catch (Throwable e) {
            // A setup failure sets stopRequested, so capture shuts down at its next read and
            // finishOnEncoder reports this failure.
            recordFailure(e);
        }
    }

    private void readAudio() {
        if (stopped) {
            return;
        }
        if (stopRequested) {
            shutdown(null);
            return;
        }
        final ByteBuffer pcmBuffer = obtainBuffer();
        boolean queued = false;
        try {
            // A read may return fewer than 1920 bytes; the limit is set to the real count, and
            // zero or a negative error code counts as a failure.
            final int byteCount = audioRecord.read(pcmBuffer, pcmBuffer.capacity());
            if (byteCount <= 0) {
                throw new IllegalStateException("AudioRecord read failed: " + byteCount);
            }
            pcmBuffer.limit(byteCount);
            final int readSamples = byteCount / 2;

            long sum = 0;
            // Reads native-order 16-bit samples; i + 1 < byteCount skips a trailing odd byte. Each
            // square fits in an int (32768² = 1073741824), and 960 of them fit in the long sum.
            for (int i = 0; i + 1 < byteCount; i += 2) {
                final int sample = pcmBuffer.getShort(i);
                sum += sample * sample;
            }
            sampleCount += readSamples;
            queuedChunks.incrementAndGet();
            encoderHandler.post(() -> handleBuffer(pcmBuffer));
            queued = true;

            final long now = SystemClock.elapsedRealtime();
            if (now - lastLevelTime >= LEVEL_INTERVAL_MS) {
                // RMS covers this chunk only: 960 samples all equal to 1000 give sqrt(960000000 /
                // 960) = 1000.
                final double rms = readSamples == 0 ? 0d : Math.sqrt((double) sum / readSamples);
                listener.onLevel(sampleCount, rms);
                lastLevelTime = now;
            }
            captureHandler.post(this::readAudio);
        } catch (Throwable e) {
            // Once posted, the buffer belongs to handleBuffer, which recycles it; recycling it
            // here too would put it in the pool twice.
            if (!queued) {
                recycleBuffer(pcmBuffer);
            }
            // A read error after a stop was requested is treated as a normal stop, not a failure.
            shutdown(stopRequested ? null : toException(e));
        }
    }

    private void handleBuffer(ByteBuffer pcmBuffer) {
        // The value before the decrement counts this chunk too, so a single pending chunk records
        // a backlog of 1.
        final int pending = queuedChunks.getAndDecrement();
        try {
            // After a failure or after finalization, chunks are dropped, but the finally block
            // still recycles them.
            if (failure != null || finalized) {
                return;
            }
            maxQueuedChunks = Math.max(maxQueuedChunks, pending);
            appendFrame(pcmBuffer);
            final long now = SystemClock.elapsedRealtime();
            if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                final long encoderBytes = opusRecorder.flush();
                lastProgressTime = now;
                // Unlike the start-up report, a flush result of zero is still passed to onEncoded
                // here.
                if (encoderBytes >= 0) {
                    listener.onEncoded(encoderBytes);
                }
            }
        } catch (Throwable e) {
            recordFailure(e);
        } finally {
            recycleBuffer(pcmBuffer);
        }
    }

    private void recordFailure(Throwable e) {
        // The first encoder failure wins; setting stopRequested makes the capture loop shut down
        // at its next read.
        if (failure != null) {
            return;
        }
        logger.logError("encoding failed", e);
        failure = toException(e);
        stopRequested = true;
    }

    private void stopRecording() {
        shutdown(null);
    }

    /**
     * Always runs on the capture thread, and the stopped flag limits it to one run. A stop() error
     * is reported only if no earlier failure exists, and release always runs.
     */
    private void shutdown(Exception shutdownFailure) {
        if (stopped) {
            return;
        }
        stopped = true;
        stopRequested = true;
        if (shutdownFailure != null) {
            logger.logError("capture failed", shutdownFailure);
        }

        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Throwable e) {
                if (shutdownFailure == null) {
                    shutdownFailure = toException(e);
                }
            } finally {
                audioRecord.release();
                audioRecord = null;
            }
        }

        // The sample count is copied into a local because the lambda reads it later on the encoder
        // thread.
        final long outputSamples = sampleCount;
        final Exception finalFailure = shutdownFailure;
        encoderHandler.post(() -> finishOnEncoder(outputSamples, finalFailure));
        // quitSafely still runs messages that are already due; anything posted to the capture
        // handler afterwards is not run.
        captureThread.quitSafely();
    }

    /**
     * Posted from shutdown after every chunk that capture queued, so all captured audio has been
     * handled before the file is finalized.
     */
    private void finishOnEncoder(long outputSamples, Exception encoderFailure) {
        if (finalized) {
            return;
        }
        finalized = true;
        // An encoder-side failure takes priority over the capture-side failure passed in.
        Exception recordingFailure = failure != null ? failure : encoderFailure;
        try {
            // Leftover bytes shorter than a full frame are encoded with their real length, but
            // only when nothing has failed.
            if (recordingFailure == null && opusRecorder != null && frameBuffer.position() > 0) {
                encodeFrame(frameBuffer.position());
                frameBuffer.clear();
            }
        } catch (Throwable e) {
            recordingFailure = toException(e);
        } finally {
            if (noiseSuppressor != null) {
                noiseSuppressor.release();
                noiseSuppressor = null;
            }
            if (opusRecorder != null) {
                try {
                    // finish returning false counts as a failure only if no earlier failure is
                    // known.
                    if (!opusRecorder.finish() && recordingFailure == null) {
                        recordingFailure = new IllegalStateException("Unable to finalize native Opus recorder");
                    }
                } catch (Throwable e) {
                    if (recordingFailure == null) {
                        recordingFailure = toException(e);
                    }
                } finally {
                    opusRecorder.release();
                    opusRecorder = null;
                }
            }
        }

        // Size is read after finalization; a missing file reports 0 bytes.
        final long outputBytes = outputFile.isFile() ? outputFile.length() : 0;
        if (noiseFrameCount > 0) {
            logger.logInfo(
                "RNNoise summary: frames=" + noiseFrameCount +
                    ", averageMs=" + nanosToMillis(totalNoiseProcessingNanos / noiseFrameCount) +
                    ", maxMs=" + nanosToMillis(maxNoiseProcessingNanos)
            );
        }
        logger.logInfo(
            "capture stopped: samples=" + outputSamples +
                ", durationMs=" + samplesToMillis(outputSamples) +
                ", bytes=" + outputBytes +
                ", maxQueuedChunks=" + maxQueuedChunks
        );
        if (recordingFailure == null) {
            listener.onStopped(outputSamples, outputBytes);
        } else {
            listener.onFailure(recordingFailure);
        }
        // Once finalized is true, recycleBuffer stops refilling the pool, so clearing it here
        // drops every pooled buffer.
        encoderThread.quitSafely();
        bufferPool.clear();
    }

    private ByteBuffer obtainBuffer() {
        ByteBuffer buffer = bufferPool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(CAPTURE_FRAME_BYTES).order(ByteOrder.nativeOrder());
        }
        // clear resets position to 0 and limit to the full 1920-byte capacity for the next read.
        buffer.clear();
        return buffer;
    }

    private void recycleBuffer(ByteBuffer buffer) {
        if (!finalized) {
            bufferPool.offer(buffer);
        }
    }

    /**
     * ByteBuffer.put(ByteBuffer) throws if the source has more bytes left than the target has room
     * for, so the source limit is narrowed to what fits. Example: with 1000 bytes already buffered
     * and a 1500-byte chunk, 920 bytes fill the frame and it is encoded, then the other 580 start
     * the next frame.
     */
    private void appendFrame(ByteBuffer pcmBuffer) {
        pcmBuffer.position(0);
        while (pcmBuffer.hasRemaining()) {
            final int count = Math.min(pcmBuffer.remaining(), frameBuffer.remaining());
            final int oldLimit = pcmBuffer.limit();
            pcmBuffer.limit(pcmBuffer.position() + count);
            frameBuffer.put(pcmBuffer);
            pcmBuffer.limit(oldLimit);

            if (!frameBuffer.hasRemaining()) {
                encodeFrame(CAPTURE_FRAME_BYTES);
                frameBuffer.clear();
            }
        }
    }

    /**
     * byteCount / 2 is the sample count for the suppressor; position and limit are reset after
     * processing so the writer gets the same byteCount bytes from zero.
     */
    private void encodeFrame(int byteCount) {
        frameBuffer.position(0);
        frameBuffer.limit(byteCount);
        if (noiseSuppressor != null) {
            final long processingStartedAt = System.nanoTime();
            final boolean processed = noiseSuppressor.process(frameBuffer, byteCount / 2);
            final long processingDuration = System.nanoTime() - processingStartedAt;
            noiseFrameCount++;
            totalNoiseProcessingNanos += processingDuration;
            maxNoiseProcessingNanos = Math.max(maxNoiseProcessingNanos, processingDuration);
            // After one failed frame the suppressor is released and nulled, so all later frames
            // are encoded without it.
            if (!processed) {
                logger.logInfo("RNNoise processing failed; recording unprocessed PCM");
                noiseSuppressor.release();
                noiseSuppressor = null;
            } else if (noiseFrameCount % 100 == 0) {
                logger.logInfo(
                    "RNNoise processing: averageMs=" + nanosToMillis(totalNoiseProcessingNanos / noiseFrameCount) +
                        ", maxMs=" + nanosToMillis(maxNoiseProcessingNanos)
                );
            }
            frameBuffer.position(0);
            frameBuffer.limit(byteCount);
        }
        // An exception here reaches recordFailure through handleBuffer, or replaces the failure in
        // finishOnEncoder.
        if (opusRecorder == null || opusRecorder.writeFrame(frameBuffer, byteCount) == 0) {
            throw new IllegalStateException("Native Opus encoding failed");
        }
    }

    private static Exception toException(Throwable throwable) {
        // Errors are wrapped so that listeners and the failure field always hold an Exception.
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }

    private static long samplesToMillis(long samples) {
        // Multiplies before dividing to keep precision: 96000 samples give 2000 ms.
        return samples * 1000L / SAMPLE_RATE;
    }

    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000D;
    }
}
