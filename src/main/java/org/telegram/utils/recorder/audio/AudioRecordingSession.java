/*
 * Runs a main-thread state machine that records voice audio into temporary Ogg files in the cache
 * directory, pauses into a trimmable preview, can resume recording on top of the kept range, and
 * finishes with a final file and waveform. Capture threads report through callbacks that are
 * posted to the main handler and tagged with a capture token. One single-thread executor does
 * waveform extraction, cropping and deletion, and another delivers output-file events. Each
 * recording file is an OutputGeneration. Its valid, finalized and size fields, and the swap of
 * currentOutput, happen under one lock, so output events arrive in the order they were decided.
 * Reaching COMPLETED, RELEASED or ERROR schedules temporary-file cleanup and shuts both executors
 * down.
 */
package org.telegram.utils.recorder.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.PlaybackException;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioRecordingSession {

    /**
     * Shared by every session in the process, so temporary file names stay distinct even when two
     * are created in the same millisecond.
     */
    private static final AtomicLong fileCounter = new AtomicLong(1L);
    /**
     * Used when the builder is given no logger or a null one, so logging calls never need a null
     * check.
     */
    private static final Logger NO_OP_LOGGER = new Logger() {
        @Override
        public void error(String message, Throwable throwable) {
        }

        @Override
        public void info(String message) {
        }
    };
    /**
     * Capture and background results are posted here, so session fields are only read and changed
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so waveform extraction, final cropping and file deletion run one after
     * another, and cleanup queued last runs after any pending extraction.
     */
    private final ExecutorService fileExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "AudioRecorderFiles"));
    /**
     * Single thread, and tasks are submitted while holding lock, so OutputListener callbacks run
     * off the main thread in the order the session decided them.
     */
    private final ExecutorService outputExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "AudioRecorderOutput"));
    /**
     * Guards the valid, finalized and writtenMs fields of each OutputGeneration and the
     * replacement of currentOutput, because updateOutputSize is also called from capture threads.
     */
    private final Object lock = new Object();
    private final Context appContext;
    private final File cacheDir;
    /**
     * Holds every file made by createTempFile. Cleanup deletes all of them except the result file,
     * and access synchronizes on the list itself.
     */
    private final ArrayList temporaryFiles = new ArrayList();
    private final long minDurationMs;
    private final long maxDurationMs;
    private final NoiseSuppressionMode noiseSuppression;
    private final boolean previewEnabled;
    private final SessionListener sessionListener;
    private final OutputListener outputListener;
    private final AudioRecorderLogger logger;
    /**
     * Kept as fields so removeCallbacks can match the same Runnable instances that were posted.
     */
    private final Runnable maxDurationRunnable = this::onMaxDurationReached;
    private final Runnable positionRunnable = this::updatePreviewPosition;

    private State state = State.IDLE;
    private long segmentStartMs;
    /**
     * Samples kept from earlier segments, after any trim. segmentSamples counts the live capture
     * segment, and their sum gives the duration.
     */
    private long retainedSamples;
    private long segmentSamples;
    /**
     * Preview trim range in milliseconds, within 0..getDurationMs().
     */
    private long trimStart;
    private long trimEnd;
    /**
     * Incremented for each new capture. Callbacks carrying an older token are ignored, so late
     * events from a stopped capture cannot touch a newer one.
     */
    private long captureToken;
    /**
     * Next generation id, starting at 1. logSummary subtracts 1 to report how many generations
     * were created.
     */
    private long generationCount = 1L;
    /**
     * Makes max-duration handling run once per segment, whether the sample check or the timer gets
     * there first. It is reset when a capture starts.
     */
    private boolean maxDurationReached;
    /**
     * Set when finish() stops a live capture, so onCaptureFinished finalizes instead of entering
     * preview.
     */
    private boolean finishRequested;
    private boolean previewing;
    /**
     * Ensures temporary files are scheduled for deletion at most once per session.
     */
    private boolean cleanupStarted;
    private boolean summaryLogged;
    private AudioCaptureSession capture;
    private ExoPlayer previewPlayer;
    /**
     * Replaced under lock and volatile, so reads made outside the lock see the latest generation.
     */
    private volatile OutputGeneration currentOutput;
    private RecordingResult result;
    private byte[] waveform;
    /**
     * Attached only to the preview player, and removed again in releasePreviewPlayer.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Mirrors the player's playing flag, which starts or stops position polling.
            setPreviewing(isPlaying);
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // A playback failure is treated as fatal to the whole session.
            fail(error);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 4 is the player's ended state: loop the preview back to the trim start
            if (playbackState == 4 && state == State.PREVIEWING && previewPlayer != null) {
                previewPlayer.seekTo(trimStart);
                previewPlayer.play();
            }
        }
    };

    /**
     * REBUILT when a generation is replaced by a new file on resume or trimmed finish, CANCELLED
     * on cancel or a too-short result, ERROR when the session fails.
     */
    public enum InvalidationReason {
        REBUILT,
        CANCELLED,
        ERROR
    }

    public enum NoiseSuppressionMode {
        DISABLED,
        RNNOISE
    }

    /**
     * Normal path: IDLE, STARTING, RECORDING, PAUSING, PREVIEWING, then RESUMING back to
     * RECORDING, or FINISHING then COMPLETED. ERROR and RELEASED end the session, and release()
     * moves COMPLETED to RELEASED.
     */
    public enum State {
        IDLE,
        STARTING,
        RECORDING,
        PAUSING,
        PREVIEWING,
        RESUMING,
        FINISHING,
        COMPLETED,
        ERROR,
        RELEASED
    }

    public interface Logger {
        void info(String message);

        void error(String message, Throwable throwable);
    }

    /**
     * Called on the output executor thread, never the main thread. All events for one generation
     * carry the same id.
     */
    public interface OutputListener {
        void onOutputCreated(long generationId, File file);

        void onOutputTrimmed(long generationId, File file, long writtenMs, long trimmedMs);

        void onOutputFinalized(long generationId, File file, long sizeBytes, long durationMs);

        void onOutputInvalidated(long generationId, InvalidationReason reason);

        void onOutputError(long generationId, Exception exception);
    }

    /**
     * Called from main-thread code: handler posts, public methods and preview player callbacks.
     */
    public interface SessionListener {
        void onStateChanged(SessionState snapshot);

        void onLevel(long durationMs, double level);

        void onPreviewPosition(long positionMs, long durationMs);

        void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform);

        void onMaxDuration();

        void onTooShort(long durationMs);

        void onPlayingChanged(boolean playing);

        void onResult(RecordingResult recordingResult);

        void onError(Exception exception);
    }

    /**
     * Immutable. The waveform array is copied on the way in and on the way out, so no caller can
     * change the held copy.
     */
    public static final class RecordingResult {
        private final File file;
        private final long durationMs;
        private final byte[] waveform;
        private final long id;

        public File getFile() {
            return file;
        }

        public long getDurationMs() {
            return durationMs;
        }

        public byte[] getWaveform() {
            return waveform == null ? null : waveform.clone();
        }

        private RecordingResult(long generationId, File file, long durationMs, byte[] waveform) {
            this.id = generationId;
            this.file = file;
            this.durationMs = durationMs;
            this.waveform = waveform == null ? null : waveform.clone();
        }
    }

    /**
     * A point-in-time copy of the session fields, built by snapshotState. Only the state has a
     * getter here.
     */
    public static final class SessionState {
        private final State state;
        private final long durationMs;
        private final long startTimeMs;
        private final long minDurationMs;
        private final long maxDurationMs;
        private final long trimStart;
        private final long trimEnd;
        private final boolean previewing;

        public State getState() {
            return state;
        }

        private SessionState(State state, long durationMs, long startTimeMs, long minDurationMs, long maxDurationMs, long trimStart, long trimEnd, boolean previewing) {
            this.state = state;
            this.durationMs = durationMs;
            this.startTimeMs = startTimeMs;
            this.minDurationMs = minDurationMs;
            this.maxDurationMs = maxDurationMs;
            this.trimStart = trimStart;
            this.trimEnd = trimEnd;
            this.previewing = previewing;
        }
    }

    /**
     * Defaults are a 700 ms minimum, no maximum (0), noise suppression off, preview on and a no-op
     * logger. Both listeners must be set before build().
     */
    public static final class Builder {
        private final Context context;
        private long minDurationMs = 700L;
        /**
         * 0 means no limit: the timer is not scheduled and the progress check is skipped.
         */
        private long maxDurationMs;
        private NoiseSuppressionMode noiseSuppression = NoiseSuppressionMode.DISABLED;
        private File cacheDir;
        private SessionListener sessionListener;
        private OutputListener outputListener;
        private boolean previewEnabled = true;
        private Logger logger = NO_OP_LOGGER;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMinDuration(long durationMs) {
            minDurationMs = durationMs;
            return this;
        }

        public Builder setMaxDuration(long durationMs) {
            maxDurationMs = durationMs;
            return this;
        }

        public Builder setNoiseSuppression(NoiseSuppressionMode mode) {
            if (mode == null) {
                throw new IllegalArgumentException("Noise suppression mode is required");
            }
            noiseSuppression = mode;
            return this;
        }

        public Builder setCacheDir(File cacheDir) {
            this.cacheDir = cacheDir;
            return this;
        }

        public Builder setSessionListener(SessionListener sessionListener) {
            this.sessionListener = sessionListener;
            return this;
        }

        public Builder setOutputListener(OutputListener outputListener) {
            this.outputListener = outputListener;
            return this;
        }

        public Builder setPreviewEnabled(boolean previewEnabled) {
            this.previewEnabled = previewEnabled;
            return this;
        }

        public Builder setLogger(Logger logger) {
            this.logger = logger == null ? NO_OP_LOGGER : logger;
            return this;
        }

        /**
         * Checks are made at build time. For example, min 700 with max 500 throws, while max 0
         * passes because it means unlimited.
         */
        public AudioRecordingSession build() {
            if (minDurationMs < 0) {
                throw new IllegalStateException("Minimum duration cannot be negative");
            }
            if (maxDurationMs < 0) {
                throw new IllegalStateException("Maximum duration cannot be negative");
            }
            if (maxDurationMs > 0 && maxDurationMs < minDurationMs) {
                throw new IllegalStateException("Maximum duration is shorter than minimum duration");
            }
            if (sessionListener == null) {
                throw new IllegalStateException("Session listener is required");
            }
            if (outputListener == null) {
                throw new IllegalStateException("Output listener is required");
            }
            return new AudioRecordingSession(this);
        }
    }

    /**
     * Must run on the main thread. The application context is kept when one exists, and the cache
     * directory defaults to that context's cache dir.
     */
    private AudioRecordingSession(Builder builder) {
        checkMainThread();
        Context applicationContext = builder.context.getApplicationContext();
        appContext = applicationContext == null ? builder.context : applicationContext;
        cacheDir = builder.cacheDir == null ? appContext.getCacheDir() : builder.cacheDir;
        minDurationMs = builder.minDurationMs;
        maxDurationMs = builder.maxDurationMs;
        noiseSuppression = builder.noiseSuppression;
        previewEnabled = builder.previewEnabled;
        sessionListener = builder.sessionListener;
        outputListener = builder.outputListener;
        logger = new AudioRecorderLogger(builder.logger);
        logger.logInfo("session created: device=" + Build.MANUFACTURER + " " + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT +
            ", sampleRate=48000, noiseSuppression=" + noiseSuppression + ", minimumDurationMs=" + minDurationMs + ", maximumDurationMs=" + maxDurationMs);
    }

    /**
     * Only works from IDLE. The first generation is created before STARTING so the capture has a
     * file. Returns false without a state change if already started. If the directory is unusable,
     * fail() has already moved the session to ERROR.
     */
    public boolean start() {
        checkMainThread();
        if (state != State.IDLE) {
            return false;
        }
        if (!ensureOutputDirectory()) {
            return false;
        }
        logger.logInfo("start requested");
        createOutputGeneration();
        setState(State.STARTING);
        // No mix source: a fresh recording with nothing prepended.
        startCapture(null, 0, -1);
        return true;
    }

    /**
     * Only asks the capture to stop. Preview follows asynchronously: onCaptureFinished, then
     * requestPreviewWaveform, then enterPreview.
     */
    public boolean pause() {
        checkMainThread();
        if (state != State.RECORDING || capture == null) {
            return false;
        }
        logger.logInfo("pause requested: durationMs=" + getDurationMs());
        // Stops the max-duration timer from firing while the capture winds down.
        mainHandler.removeCallbacks(maxDurationRunnable);
        setState(State.PAUSING);
        capture.requestStop();
        return true;
    }

    /**
     * Refused when the kept range already fills the maximum. For example, max 60000 with trim
     * 0..60000 returns false, because there is no room left to record.
     */
    public boolean resume() {
        checkMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long trimmedDuration = trimEnd - trimStart;
        if (maxDurationMs > 0 && trimmedDuration >= maxDurationMs) {
            return false;
        }
        logger.logInfo("resume requested: trim=" + trimStart + ".." + trimEnd + ", sourceDurationMs=" + getDurationMs());
        // Stops playback before recording restarts from the preview file.
        releasePreviewPlayer();
        setState(State.RESUMING);
        resumeFromPreview();
        return true;
    }

    /**
     * Clamps both ends to the recording. For example, with duration 5000 and min 700, trim(-100,
     * 9000) keeps 0..5000, while trim(1000, 1500) is refused as 500 < 700. If the whole recording
     * is shorter than the minimum, only the full range is accepted.
     */
    public boolean trim(long startMs, long endMs) {
        checkMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long duration = getDurationMs();
        long start = clamp(startMs, 0, duration);
        long end = clamp(endMs, start, duration);
        if (end - start < Math.min(minDurationMs, duration)) {
            return false;
        }
        trimStart = start;
        trimEnd = end;
        if (previewPlayer != null) {
            // Moves playback into the new range so it does not keep playing outside it.
            previewPlayer.seekTo(trimStart);
        }
        sessionListener.onPreviewPosition(trimStart, duration);
        notifySnapshot();
        return true;
    }

    /**
     * Plays or pauses the preview player inside the trim; playback starts at the trim start when
     * the position is outside it. False when not previewing or preview is disabled.
     */
    public boolean togglePreviewPlayback() {
        checkMainThread();
        if (state != State.PREVIEWING || previewPlayer == null) {
            return false;
        }
        // Checks playWhenReady rather than isPlaying, so a buffering player counts as playing and
        // gets paused.
        if (previewPlayer.getPlayWhenReady()) {
            previewPlayer.pause();
        } else {
            long position = previewPlayer.getCurrentPosition();
            if (position < trimStart || position >= trimEnd) {
                previewPlayer.seekTo(trimStart);
            }
            previewPlayer.play();
        }
        return true;
    }

    /**
     * From RECORDING the capture must stop first, and completion continues in onCaptureFinished.
     * From PREVIEWING the file is already complete, so trimming or finalizing starts at once.
     */
    public boolean finish() {
        checkMainThread();
        if (state != State.RECORDING && state != State.PREVIEWING) {
            return false;
        }
        logger.logInfo("finish requested: state=" + state + ", durationMs=" + getDurationMs() + ", trim=" + trimStart + ".." + trimEnd);
        if (state == State.RECORDING) {
            finishRequested = true;
            mainHandler.removeCallbacks(maxDurationRunnable);
            setState(State.FINISHING);
            capture.requestStop();
        } else {
            releasePreviewPlayer();
            setState(State.FINISHING);
            finishWithTrim();
        }
        return true;
    }

    /**
     * Works from any state except RELEASED and COMPLETED, ERROR included. With a live capture,
     * cleanup and executor shutdown wait until onCaptureFinished or onCaptureError sees RELEASED.
     */
    public boolean cancel() {
        checkMainThread();
        if (state == State.RELEASED || state == State.COMPLETED) {
            return false;
        }
        logger.logInfo("cancel requested: state=" + state);
        cancelScheduledCallbacks();
        releasePreviewPlayer();
        invalidateOutput(InvalidationReason.CANCELLED);
        setState(State.RELEASED);
        if (capture != null) {
            capture.requestStop();
        } else {
            scheduleTemporaryCleanup();
            shutdownExecutors();
        }
        return true;
    }

    /**
     * A session that has not completed is cancelled instead. After completion, cleanup was already
     * scheduled, so that call does nothing and the result file is left in place.
     */
    public void release() {
        checkMainThread();
        if (state == State.RELEASED) {
            return;
        }
        if (state != State.COMPLETED) {
            cancel();
            return;
        }
        releasePreviewPlayer();
        scheduleTemporaryCleanup();
        setState(State.RELEASED);
        logSummary("released");
    }

    /**
     * Hands over the preview file as the result without re-extracting a waveform, only when the
     * preview covers the whole recording untrimmed. Otherwise returns null with no state change.
     * onResult is not called on this path.
     */
    public RecordingResult detachResult() {
        checkMainThread();
        if (state != State.PREVIEWING || currentOutput == null || trimStart != 0 || trimEnd != getDurationMs()) {
            return null;
        }
        releasePreviewPlayer();
        OutputGeneration output = currentOutput;
        long duration = getDurationMs();
        // Size is read on the main thread before the lock, then recorded through updateOutputSize.
        long fileSize = output.file.length();
        updateOutputSize(output, fileSize);
        synchronized (lock) {
            // A generation that was invalidated or already reported cannot be finalized a second
            // time.
            if (!output.valid || output.finalized) {
                return null;
            }
            output.finalized = true;
            outputExecutor.execute(() -> notifyDetachedOutputFinalized(output, fileSize, duration));
        }
        // The preview waveform is reused, copied so the result owns its own array.
        result = new RecordingResult(output.id, output.file, duration, copyBytes(waveform));
        setState(State.COMPLETED);
        scheduleTemporaryCleanup();
        shutdownExecutors();
        logSummary("detached_preview");
        return result;
    }

    public SessionState getSnapshot() {
        checkMainThread();
        return snapshotState();
    }

    /**
     * For example, 96000 retained samples and no live segment give 2000 ms.
     */
    public long getDurationMs() {
        checkMainThread();
        return samplesToMs(retainedSamples + segmentSamples);
    }

    /**
     * Null outside PREVIEWING, even if a generation exists.
     */
    public File getPreviewFile() {
        checkMainThread();
        OutputGeneration output = currentOutput;
        return state == State.PREVIEWING && output != null ? output.file : null;
    }

    /**
     * Captures into the current generation's file. On resume, mixSource and the range give a
     * prefix from the earlier file. resumeFromPreview passes -1 as the end when the kept range
     * reaches the end of that file.
     */
    private void startCapture(File mixSource, long mixStartSample, long mixEndSample) {
        // Each listener lambda keeps this token, so callbacks from a replaced capture are dropped.
        long token = ++captureToken;
        OutputGeneration output = currentOutput;
        if (output == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        capture = new AudioCaptureSession(
            output.file,
            mixSource,
            mixStartSample,
            mixEndSample,
            noiseSuppression,
            logger,
            new AudioCaptureSession.AudioCaptureListener() {
                // Runs on the capture side. Work that needs session state is posted to the main
                // thread.
                @Override
                public void onStarted() {
                    mainHandler.post(() -> onCaptureStarted(token));
                }

                @Override
                public void onLevel(long capturedSamples, double level) {
                    mainHandler.post(() -> onCaptureProgress(token, capturedSamples, level));
                }

                @Override
                public void onEncoded(long writtenMs) {
                    // Calls updateOutputSize directly from the capture side, which is safe to
                    // share because that method works under lock.
                    updateOutputSize(output, writtenMs);
                }

                @Override
                public void onStopped(long capturedSamples, long writtenMs) {
                    updateOutputSize(output, writtenMs);
                    mainHandler.post(() -> onCaptureFinished(token, capturedSamples));
                }

                @Override
                public void onFailure(Exception exception) {
                    mainHandler.post(() -> onCaptureError(token, exception));
                }
            }
        );
        // Reset before start, so progress for the new segment counts from zero.
        segmentSamples = 0;
        capture.start();
    }

    /**
     * Also ignored if the session ended while the capture was starting.
     */
    private void onCaptureStarted(long token) {
        if (token != captureToken || isTerminal()) {
            return;
        }
        // Elapsed-realtime start of this segment, reported as startTimeMs in snapshots.
        segmentStartMs = SystemClock.elapsedRealtime();
        maxDurationReached = false;
        setState(State.RECORDING);
        scheduleMaxDurationCheck();
        logger.logInfo("recording started: retainedDurationMs=" + samplesToMs(retainedSamples));
    }

    /**
     * capturedSamples is the running total for this segment. For example, 48000 retained samples
     * plus 2832000 segment samples is 60000 ms, which reaches a 60000 ms maximum and triggers the
     * stop.
     */
    private void onCaptureProgress(long token, long capturedSamples, double level) {
        if (token != captureToken || state != State.RECORDING) {
            return;
        }
        segmentSamples = capturedSamples;
        long duration = getDurationMs();
        if (maxDurationMs > 0 && duration >= maxDurationMs) {
            // Stops as soon as the sample count shows the limit, without waiting for the timer.
            maxDurationRunnable.run();
            return;
        }
        // Negative levels are not forwarded.
        if (level >= 0) {
            sessionListener.onLevel(duration, level);
        }
    }

    /**
     * Folds the finished segment into retainedSamples. What happens next depends on why the
     * capture stopped: cancel, error, finish or pause.
     */
    private void onCaptureFinished(long token, long capturedSamples) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        retainedSamples += capturedSamples;
        segmentSamples = 0;
        segmentStartMs = 0;
        mainHandler.removeCallbacks(maxDurationRunnable);
        // cancel() left cleanup to this callback while the capture was still running.
        if (state == State.RELEASED) {
            scheduleTemporaryCleanup();
            shutdownExecutors();
            logSummary("cancelled");
            return;
        }
        if (state == State.ERROR) {
            scheduleTemporaryCleanup();
            shutdownExecutors();
            return;
        }
        // finish() stopped a live capture. The state is FINISHING, so finalizeOutput goes ahead.
        if (finishRequested) {
            finishRequested = false;
            finalizeOutput();
            return;
        }
        if (state == State.PAUSING) {
            requestPreviewWaveform();
        }
    }

    /**
     * After the session has already ended, the error is only logged and the deferred cleanup runs.
     * Otherwise it becomes a session failure.
     */
    private void onCaptureError(long token, Exception exception) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        if (state == State.RELEASED || state == State.ERROR) {
            logger.logError("capture error after session end", exception);
            scheduleTemporaryCleanup();
            shutdownExecutors();
            return;
        }
        fail(exception);
    }

    /**
     * Reached from the timer or from the progress check. The guard makes only the first one notify
     * the listener and pause.
     */
    private void onMaxDurationReached() {
        if (state != State.RECORDING || maxDurationReached) {
            return;
        }
        maxDurationReached = true;
        logger.logInfo("maximum duration reached: durationMs=" + getDurationMs());
        sessionListener.onMaxDuration();
        pause();
    }

    /**
     * Resets the trim to the full recording before preview. Waveform extraction runs on the file
     * executor.
     */
    private void requestPreviewWaveform() {
        OutputGeneration output = currentOutput;
        if (output == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long duration = getDurationMs();
        trimStart = 0;
        trimEnd = duration;
        fileExecutor.execute(() -> extractPreviewWaveform(output));
    }

    /**
     * Runs on the file executor. An extraction failure leaves the waveform null, but preview still
     * opens.
     */
    private void extractPreviewWaveform(OutputGeneration output) {
        byte[] previewWaveform;
        try {
            previewWaveform = AudioRecorderNative.getWaveform(output.file.getAbsolutePath());
        } catch (Throwable throwable) {
            logger.logError("waveform extraction failed", throwable);
            previewWaveform = null;
        }
        byte[] finalWaveform = previewWaveform;
        mainHandler.post(() -> onPreviewWaveform(output, finalWaveform));
    }

    private void onPreviewWaveform(OutputGeneration output, byte[] previewWaveform) {
        enterPreview(output.file, previewWaveform);
    }

    /**
     * Ignored if the state has moved on while the waveform was extracted, for example after cancel
     * or an error.
     */
    private void enterPreview(File file, byte[] previewWaveform) {
        if (state != State.PAUSING) {
            return;
        }
        waveform = previewWaveform;
        try {
            releasePreviewPlayer();
            // With preview disabled, the session still enters PREVIEWING but has no player, so
            // togglePreviewPlayback returns false.
            if (previewEnabled) {
                previewPlayer = new ExoPlayer.Builder(appContext).build();
                previewPlayer.addListener(playerListener);
                previewPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                previewPlayer.prepare();
            }
            setState(State.PREVIEWING);
            sessionListener.onPreviewReady(getDurationMs(), trimStart, trimEnd, copyBytes(waveform));
        } catch (Throwable throwable) {
            fail(toException(throwable));
        }
    }

    /**
     * Starts a new generation and records on top of the kept range of the previous file. For
     * example, with 10000 ms retained and trim 2000..7000, the end 7000 is passed and retained
     * becomes 5000 ms (240000 samples). With trim 2000..10000, -1 is passed.
     */
    private void resumeFromPreview() {
        OutputGeneration sourceOutput = currentOutput;
        if (sourceOutput == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long start = trimStart;
        long end = trimEnd;
        boolean appendAfterSource = end >= samplesToMs(retainedSamples);
        // The old generation is dropped from listeners before being replaced. Its file stays in
        // temporaryFiles, so it remains readable as the mix source until cleanup.
        invalidateOutput(InvalidationReason.REBUILT);
        retainedSamples = msToSamples(end - start);
        trimStart = 0;
        trimEnd = samplesToMs(retainedSamples);
        createOutputGeneration();
        logger.logInfo("resume prefix selected: source=" + sourceOutput.file.getName() + ", trim=" + start + ".." + end);
        startCapture(sourceOutput.file, start, appendAfterSource ? -1 : end);
    }

    /**
     * An untrimmed recording is finalized as is. Otherwise the kept range is cropped into a new
     * generation on the file executor, and onTrimFinished continues.
     */
    private void finishWithTrim() {
        OutputGeneration sourceOutput = currentOutput;
        if (sourceOutput == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        // Only retainedSamples counts here, since no capture runs in preview and segmentSamples
        // was reset to 0.
        long sourceDuration = samplesToMs(retainedSamples);
        long start = trimStart;
        long end = trimEnd;
        if (start == 0 && end == sourceDuration) {
            finalizeOutput();
            return;
        }
        invalidateOutput(InvalidationReason.REBUILT);
        OutputGeneration trimmedOutput = createOutputGeneration();
        fileExecutor.execute(() -> trimOutputFile(sourceOutput, trimmedOutput, start, end));
    }

    /**
     * Ignored unless FINISHING. A recording shorter than the minimum is discarded: with min 700
     * and duration 500, onTooShort fires and the session ends RELEASED.
     */
    private void finalizeOutput() {
        if (state != State.FINISHING) {
            return;
        }
        OutputGeneration output = currentOutput;
        if (output == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long duration = getDurationMs();
        if (duration < minDurationMs) {
            logger.logInfo("recording rejected as too short: durationMs=" + duration);
            sessionListener.onTooShort(duration);
            invalidateOutput(InvalidationReason.CANCELLED);
            setState(State.RELEASED);
            scheduleTemporaryCleanup();
            shutdownExecutors();
            logSummary("too_short");
            return;
        }
        // Final waveform extraction runs off the main thread, and completeOutput then runs back on
        // it.
        fileExecutor.execute(() -> buildFinalWaveform(output, duration));
    }

    /**
     * A failed extraction gives a null waveform rather than failing the recording.
     */
    private void buildFinalWaveform(OutputGeneration output, long duration) {
        byte[] finalWaveform;
        try {
            finalWaveform = AudioRecorderNative.getWaveform(output.file.getAbsolutePath());
        } catch (Throwable throwable) {
            logger.logError("final waveform extraction failed", throwable);
            finalWaveform = null;
        }
        byte[] completedWaveform = finalWaveform;
        mainHandler.post(() -> completeOutputOnMain(output, duration, completedWaveform));
    }

    private void completeOutputOnMain(OutputGeneration output, long duration, byte[] finalWaveform) {
        completeOutput(output, duration, finalWaveform);
    }

    /**
     * Completes only if still FINISHING and the generation is still valid and not yet reported.
     * The result is built only after the finalized event has been queued.
     */
    private void completeOutput(OutputGeneration output, long duration, byte[] finalWaveform) {
        if (state != State.FINISHING) {
            return;
        }
        long fileSize = output.file.length();
        updateOutputSize(output, fileSize);
        synchronized (lock) {
            if (!output.valid || output.finalized) {
                return;
            }
            output.finalized = true;
            outputExecutor.execute(() -> notifyOutputFinalized(output, fileSize, duration));
        }
        result = new RecordingResult(output.id, output.file, duration, finalWaveform);
        setState(State.COMPLETED);
        sessionListener.onResult(result);
        scheduleTemporaryCleanup();
        shutdownExecutors();
        logSummary("completed");
    }

    /**
     * Called as onTrimFinished(end, start), so the kept length is end - start. For example,
     * 2000..7000 gives 5000 ms, which is 240000 samples.
     */
    private void onTrimFinished(long requestedDuration, long trimmedMs) {
        if (state != State.FINISHING) {
            return;
        }
        retainedSamples = msToSamples(requestedDuration - trimmedMs);
        trimStart = 0;
        trimEnd = samplesToMs(retainedSamples);
        finalizeOutput();
    }

    /**
     * Runs on the file executor. A false return from cropOpusFile, or any throwable, is posted to
     * the main thread as a session failure.
     */
    private void trimOutputFile(OutputGeneration sourceOutput, OutputGeneration trimmedOutput, long start, long end) {
        long startedAt = SystemClock.elapsedRealtime();
        try {
            boolean trimmed = AudioRecorderNative.cropOpusFile(sourceOutput.file.getAbsolutePath(), trimmedOutput.file.getAbsolutePath(), start, end);
            if (!trimmed) {
                throw new IllegalStateException("Unable to trim final Opus output");
            }
            logger.logInfo("final trim completed: source=" + sourceOutput.file.getName() + ", output=" + trimmedOutput.file.getName() +
                ", trim=" + start + ".." + end + ", bytes=" + trimmedOutput.file.length() + ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
            updateOutputSize(trimmedOutput, trimmedOutput.file.length());
            mainHandler.post(() -> onTrimFinished(end, start));
        } catch (Throwable throwable) {
            mainHandler.post(() -> failFromBackground(throwable));
        }
    }

    private void failFromBackground(Throwable throwable) {
        fail(toException(throwable));
    }

    /**
     * Setting currentOutput and queueing the created event happen under one lock, so listeners see
     * generations in the order they were made.
     */
    private OutputGeneration createOutputGeneration() {
        File file = createTempFile("voice", ".ogg");
        final OutputGeneration output = new OutputGeneration(generationCount++, file);
        synchronized (lock) {
            currentOutput = output;
            outputExecutor.execute(() -> notifyOutputCreated(output, file));
        }
        logger.logInfo("output generation started: id=" + output.id + ", file=" + file.getName());
        return output;
    }

    /**
     * Only forward progress is reported, and invalid or finalized generations are skipped. For
     * example, values of 1200 then 1500 report previous 1200 and added 300. A later 1400 is
     * ignored.
     */
    private void updateOutputSize(OutputGeneration output, long writtenMs) {
        if (writtenMs <= 0) {
            return;
        }
        synchronized (lock) {
            if (output.valid && !output.finalized && writtenMs > output.writtenMs) {
                long previous = output.writtenMs;
                long added = writtenMs - previous;
                output.writtenMs = writtenMs;
                outputExecutor.execute(() -> notifyOutputTrimmed(output, previous, added));
            }
        }
    }

    /**
     * Idempotent: a generation that is missing, already invalid or finalized gets no second event.
     */
    private void invalidateOutput(InvalidationReason reason) {
        final OutputGeneration output;
        synchronized (lock) {
            output = currentOutput;
            if (output == null || !output.valid || output.finalized) {
                return;
            }
            output.valid = false;
            outputExecutor.execute(() -> notifyOutputInvalidated(output, reason));
        }
        logger.logInfo("output generation invalidated: id=" + output.id + ", reason=" + reason);
    }

    /**
     * Position polling starts when playback starts. Every change is reported to the listener and
     * in a fresh snapshot.
     */
    private void setPreviewing(boolean value) {
        if (previewing == value) {
            return;
        }
        previewing = value;
        mainHandler.removeCallbacks(positionRunnable);
        if (value) {
            mainHandler.post(positionRunnable);
        }
        sessionListener.onPlayingChanged(value);
        notifySnapshot();
    }

    /**
     * Polls every 32 ms while playing. A position outside the trim range is moved back to
     * trimStart, so playback loops inside the range.
     */
    private void updatePreviewPosition() {
        if (state != State.PREVIEWING || previewPlayer == null || !previewing) {
            return;
        }
        long position = previewPlayer.getCurrentPosition();
        if (position < trimStart || position >= trimEnd) {
            previewPlayer.seekTo(trimStart);
            position = trimStart;
        }
        sessionListener.onPreviewPosition(position, getDurationMs());
        mainHandler.postDelayed(positionRunnable, 32);
    }

    /**
     * Clears previewing directly without a listener callback, since the player is going away.
     */
    private void releasePreviewPlayer() {
        mainHandler.removeCallbacks(positionRunnable);
        previewing = false;
        if (previewPlayer != null) {
            previewPlayer.removeListener(playerListener);
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    private void cancelScheduledCallbacks() {
        mainHandler.removeCallbacks(maxDurationRunnable);
        mainHandler.removeCallbacks(positionRunnable);
    }

    /**
     * Runs once. If the executor has already been shut down, the rejected task runs right away on
     * the calling thread.
     */
    private void scheduleTemporaryCleanup() {
        if (cleanupStarted) {
            return;
        }
        cleanupStarted = true;
        // The completed result file is excluded, so the caller keeps it.
        File completedFile = result == null ? null : result.file;
        Runnable cleanup = () -> deleteFiles(completedFile);
        try {
            fileExecutor.execute(cleanup);
        } catch (RejectedExecutionException exception) {
            cleanup.run();
        }
    }

    private void deleteFiles(File completedFile) {
        deleteTemporaryFiles(completedFile);
    }

    /**
     * A failed delete is logged and not retried. The list is cleared either way.
     */
    private void deleteTemporaryFiles(File completedFile) {
        synchronized (temporaryFiles) {
            for (int i = 0; i < temporaryFiles.size(); i++) {
                File file = (File) temporaryFiles.get(i);
                if ((completedFile == null || !completedFile.equals(file)) && file.exists() && !file.delete()) {
                    logger.logInfo("temporary file deletion failed: " + file.getName());
                }
            }
            temporaryFiles.clear();
        }
    }

    /**
     * The name combines a fixed prefix, the given prefix, the current time and the shared counter,
     * and every file is registered for cleanup.
     */
    private File createTempFile(String prefix, String extension) {
        File file = new File(cacheDir, "audio_recording_" + prefix + "_" + System.currentTimeMillis() + "_" + fileCounter.getAndIncrement() + extension);
        synchronized (temporaryFiles) {
            temporaryFiles.add(file);
        }
        return file;
    }

    /**
     * Creates the directory if needed and checks that it can be written. Either failure moves the
     * session to ERROR.
     */
    private boolean ensureOutputDirectory() {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            fail(new IllegalStateException("Output directory is not writable: " + cacheDir));
            return false;
        }
        if (!cacheDir.canWrite()) {
            fail(new IllegalStateException("Output directory is not writable: " + cacheDir));
            return false;
        }
        return true;
    }

    /**
     * Setting the same state does nothing. Every real change is logged and pushes a snapshot.
     */
    private void setState(State newState) {
        if (state == newState) {
            return;
        }
        State previous = state;
        state = newState;
        logger.logInfo("state: " + previous + " -> " + newState + ", durationMs=" + samplesToMs(retainedSamples + segmentSamples));
        notifySnapshot();
    }

    private void notifySnapshot() {
        sessionListener.onStateChanged(snapshotState());
    }

    private SessionState snapshotState() {
        return new SessionState(state, samplesToMs(retainedSamples + segmentSamples), segmentStartMs, minDurationMs, maxDurationMs, trimStart, trimEnd, previewing);
    }

    /**
     * Ignored once the session has ended. With a live capture, cleanup waits for its stop
     * callback, which sees ERROR. Otherwise cleanup and shutdown run here.
     */
    private void fail(Exception exception) {
        if (state == State.ERROR || state == State.RELEASED || state == State.COMPLETED) {
            return;
        }
        logger.logError("fatal error in state=" + state, exception);
        cancelScheduledCallbacks();
        releasePreviewPlayer();
        invalidateOutput(InvalidationReason.ERROR);
        setState(State.ERROR);
        // Still points at the just-invalidated generation, so the error event carries its id.
        OutputGeneration output = currentOutput;
        if (output != null) {
            outputExecutor.execute(() -> notifyOutputFailed(output, exception));
        }
        sessionListener.onError(exception);
        if (capture != null) {
            capture.requestStop();
        } else {
            scheduleTemporaryCleanup();
            shutdownExecutors();
        }
        logSummary("error");
    }

    /**
     * shutdown lets tasks already queued finish, so pending listener events and cleanup still run.
     */
    private void shutdownExecutors() {
        fileExecutor.shutdown();
        outputExecutor.shutdown();
    }

    /**
     * Only the first terminal event logs a summary.
     */
    private void logSummary(String terminal) {
        if (summaryLogged) {
            return;
        }
        summaryLogged = true;
        logger.logInfo("session summary: terminal=" + terminal + ", durationMs=" + samplesToMs(retainedSamples + segmentSamples) + ", generations=" + (generationCount - 1));
    }

    private boolean isTerminal() {
        return state == State.ERROR || state == State.RELEASED || state == State.COMPLETED;
    }

    private void notifyOutputCreated(OutputGeneration output, File file) {
        outputListener.onOutputCreated(output.id, file);
    }

    private void notifyOutputTrimmed(OutputGeneration output, long writtenMs, long trimmedMs) {
        outputListener.onOutputTrimmed(output.id, output.file, writtenMs, trimmedMs);
    }

    private void notifyOutputFinalized(OutputGeneration output, long sizeBytes, long durationMs) {
        outputListener.onOutputFinalized(output.id, output.file, sizeBytes, durationMs);
    }

    private void notifyDetachedOutputFinalized(OutputGeneration output, long sizeBytes, long durationMs) {
        outputListener.onOutputFinalized(output.id, output.file, sizeBytes, durationMs);
    }

    private void notifyOutputInvalidated(OutputGeneration output, InvalidationReason reason) {
        outputListener.onOutputInvalidated(output.id, reason);
    }

    private void notifyOutputFailed(OutputGeneration output, Exception exception) {
        outputListener.onOutputError(output.id, exception);
    }

    /**
     * Each public method calls this, so the session's unsynchronized fields are only used from the
     * main thread.
     */
    private static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("AudioRecordingSession must be used on the main thread");
        }
    }

    // Audio is captured at 48 kHz
    private static long samplesToMs(long samples) {
        // Integer division truncates. For example, 96000 samples give 2000 ms, and 47 samples give
        // 0 ms.
        return samples * 1000L / 48000L;
    }

    private static long msToSamples(long durationMs) {
        // For example, 1500 ms gives 72000 samples.
        return durationMs * 48000L / 1000L;
    }

    private static long clamp(long value, long min, long max) {
        // When min is greater than max, the result is min. trim() avoids this because start never
        // exceeds duration.
        return Math.max(min, Math.min(max, value));
    }

    private static byte[] copyBytes(byte[] value) {
        return value == null ? null : value.clone();
    }

    /**
     * Wraps Errors and other non-Exception throwables so listeners always get an Exception.
     */
    private static Exception toException(Throwable throwable) {
        return throwable instanceof Exception ? (Exception) throwable : new RuntimeException(throwable);
    }

    /**
     * Backs up the sample-based check. For example, with max 60000 and 45000 ms retained, it fires
     * after 15000 ms. A limit that is already reached is posted at once.
     */
    private void scheduleMaxDurationCheck() {
        mainHandler.removeCallbacks(maxDurationRunnable);
        if (maxDurationMs == 0) {
            return;
        }
        long remaining = maxDurationMs - getDurationMs();
        if (remaining <= 0) {
            mainHandler.post(maxDurationRunnable);
        } else {
            mainHandler.postDelayed(maxDurationRunnable, remaining);
        }
    }

    /**
     * One recording file. valid turns false when it is invalidated, and finalized turns true once
     * it is reported. Both, and writtenMs, only change under the session lock.
     */
    private static final class OutputGeneration {
        final long id;
        final File file;
        long writtenMs;
        boolean valid = true;
        boolean finalized;

        OutputGeneration(long id, File file) {
            this.id = id;
            this.file = file;
        }
    }
}
