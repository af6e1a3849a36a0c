/*
 * Wraps one AudioRecordingSession, built in the constructor, and relays its state, level, preview,
 * result and error callbacks to a Listener. Finishing is deferred: finishWhenReady sets
 * finishRequested, and the session is finished at once if it is recording or previewing, or else
 * on the next transition into RECORDING or in onPreviewReady. Output files are kept per output id
 * under outputLock, while start and invalidation notices are posted to the main looper.
 * Invalidations are reported only for ids whose start notice reached the listener, and start
 * notices posted before release are dropped.
 */
package org.telegram.messenger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import recorder.CallbackDefaults;
import recorder.OutputListenerDefaults;
import recorderconfig.RecorderConfigs;

import org.telegram.utils.recorder.audio.AudioRecordingSession;

final class AudioRecorderV2Controller {
	interface Listener {
		void onRecordingStarted();
		void onRecordingResumed();
		void onPreviewReady(long durationMs, File file, byte[] waveform);
		void onCompleted(AudioRecordingSession.RecordingResult result);
		void onOutputStarted(File file);
		void onOutputInvalidated(File file);
		void onRecordingTooShort(long durationMs);
		void onRecordingProgress(long durationMs, double amplitude);
		void onError(Exception error);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Listener listener;
	private final AudioRecordingSession session;
	private final Object outputLock = new Object();
	/**
	 * Latest file per output id; filled on creation and finalization, and emptied on invalidation
	 * so each id is reported as invalidated at most once.
	 */
	private final HashMap<Long, File> outputFiles = new HashMap<>();
	/**
	 * Ids whose onOutputStarted was delivered; read and written only inside runnables posted to
	 * mainHandler, so it is not guarded by outputLock.
	 */
	private final HashSet<Long> deliveredOutputIds = new HashSet<>();

	// Set when the caller wants to finish as soon as the session is in a finishable state.
	private boolean finishRequested;
	/**
	 * Set by release and detachPreviewOutput; posted start notices check it when they run, so none
	 * reach the listener after teardown.
	 */
	private boolean released;
	/**
	 * Last state seen, so a RECORDING transition can be told apart as a fresh start (from
	 * STARTING) or a resume (from RESUMING).
	 */
	private AudioRecordingSession.State previousState = AudioRecordingSession.State.IDLE;

	AudioRecorderV2Controller(Context context, File destination, Listener listener) {
		this.listener = listener;
		this.session = new AudioRecordingSession.Builder(context)
			.setCacheDir(destination)
			.setMinDuration(700L)
			.setMaxDuration(0L)
			.setNoiseSuppression(RecorderConfigs.DEFAULT.create())
			.setPreviewEnabled(true)
    				.setSessionListener(new AudioRecordingSession.SessionListener() {
					@Override
					public void onStateChanged(AudioRecordingSession.SessionState transition) {
						final AudioRecordingSession.State state = transition.getState();
						// Read into a local before the field is overwritten, so the checks below
						// compare against the prior state rather than the new one.
						final AudioRecordingSession.State previousState = AudioRecorderV2Controller.this.previousState;
						AudioRecorderV2Controller.this.previousState = state;
						if (state != AudioRecordingSession.State.RECORDING) {
							return;
						}
						// Start and resume notices are held back while a finish is pending, since
						// completePendingFinish below finishes the session right away.
						if (!AudioRecorderV2Controller.this.finishRequested && previousState == AudioRecordingSession.State.STARTING) {
							listener.onRecordingStarted();
						} else if (!AudioRecorderV2Controller.this.finishRequested && previousState == AudioRecordingSession.State.RESUMING) {
							listener.onRecordingResumed();
						}
						AudioRecorderV2Controller.this.completePendingFinish(state);
					}

					@Override
					public void onLevel(long durationMs, double amplitude) {
						listener.onRecordingProgress(durationMs, amplitude);
					}

					@Override
					public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform) {
						// A pending finish takes the place of the preview: the flag is cleared and
						// the session finished, so the listener hears onCompleted instead of
						// onPreviewReady.
						if (AudioRecorderV2Controller.this.finishRequested) {
							AudioRecorderV2Controller.this.finishRequested = false;
							AudioRecorderV2Controller.this.session.finish();
							return;
						}
						final File outputFile = AudioRecorderV2Controller.this.session.getPreviewFile();
						if (outputFile == null) {
							listener.onError(new IllegalStateException("Preview file is unavailable"));
							return;
						}
						listener.onPreviewReady(durationMs, outputFile, waveform);
					}

					@Override
					public void onResult(AudioRecordingSession.RecordingResult result) {
						listener.onCompleted(result);
					}

					@Override
					public void onError(Exception error) {
						listener.onError(error);
					}

					@Override
					public void onMaxDuration() {
						CallbackDefaults.onMaximumDurationReached(this);
					}

					@Override
					public void onPlayingChanged(boolean playing) {
						CallbackDefaults.onPreviewPlaybackChanged(this, playing);
					}

					@Override
					public void onPreviewPosition(long positionMs, long durationMs) {
						CallbackDefaults.onPreviewProgress(this, positionMs, durationMs);
					}

					@Override
					public void onTooShort(long durationMs) {
						listener.onRecordingTooShort(durationMs);
					}
				})
			.setOutputListener(new AudioRecordingSession.OutputListener() {
				@Override
				public void onOutputCreated(long outputId, File outputFile) {
					final File file;
					synchronized (AudioRecorderV2Controller.this.outputLock) {
						AudioRecorderV2Controller.this.outputFiles.put(outputId, outputFile);
						file = outputFile;
					}
					// The file is captured under the lock; released is checked only when the
					// runnable runs, covering a release that happens after posting.
					mainHandler.post(() -> {
						if (released) {
							return;
						}
						deliveredOutputIds.add(outputId);
						listener.onOutputStarted(file);
					});
				}

				@Override
				public void onOutputTrimmed(long outputId, File outputFile, long byteCount, long durationMs) {
					OutputListenerDefaults.onBytesAvailable(this, outputId, outputFile, byteCount, durationMs);
				}

				@Override
				public void onOutputFinalized(long outputId, File outputFile, long byteCount, long durationMs) {
					// Finalization only refreshes the stored file for the id; the listener is not
					// notified.
					synchronized (AudioRecorderV2Controller.this.outputLock) {
						AudioRecorderV2Controller.this.outputFiles.put(outputId, outputFile);
					}
				}

				@Override
				public void onOutputError(long outputId, Exception error) {
					OutputListenerDefaults.onOutputError(this, outputId, error);
				}

				@Override
				public void onOutputInvalidated(long outputId, AudioRecordingSession.InvalidationReason reason) {
					final File file;
					synchronized (AudioRecorderV2Controller.this.outputLock) {
						file = AudioRecorderV2Controller.this.outputFiles.remove(outputId);
					}
					// No post for an unknown or already removed id.
					if (file != null) {
						mainHandler.post(() -> {
							// Only report outputs that the listener was told about.
							if (deliveredOutputIds.remove(outputId)) {
								listener.onOutputInvalidated(file);
							}
						});
					}
				}
			})
			.setLogger(new AudioRecordingSession.Logger() {
				@Override
				public void info(String message) {
					if (BuildFlags.logEnabled) {
						FileLog.d("AudioRecorderV2 " + message);
					}
				}

				@Override
				public void error(String message, Throwable throwable) {
					FileLog.e("AudioRecorderV2 " + message, throwable);
				}
			})
			.build();
	}

	boolean start() {
		return session.start();
	}

	boolean togglePause() {
		// RECORDING pauses and PREVIEWING toggles preview playback; any other state, such as
		// STARTING, returns false with no action.
		final AudioRecordingSession.State state = session.getSnapshot().getState();
		if (state == AudioRecordingSession.State.RECORDING) {
			return session.pause();
		}
		if (state == AudioRecordingSession.State.PREVIEWING) {
			return session.togglePreviewPlayback();
		}
		return false;
	}

	void finishWhenReady() {
		finishRequested = true;
		// If the session is already RECORDING or PREVIEWING this finishes now; otherwise the flag
		// waits for a later callback.
		completePendingFinish(session.getSnapshot().getState());
	}

	void cancel() {
		// Clearing first keeps a later RECORDING transition or preview callback from calling
		// finish after the cancel.
		finishRequested = false;
		session.cancel();
	}

	boolean detachPreviewOutput() {
		// A null detached result leaves the session running and released unset, and returns false.
		if (session.detachResult() == null) {
			return false;
		}
		session.release();
		released = true;
		return true;
	}

	boolean setTrimRange(long startMs, long endMs) {
		return session.trim(startMs, endMs);
	}

	boolean isPreviewing() {
		return session.getSnapshot().getState() == AudioRecordingSession.State.PREVIEWING;
	}

	void release() {
		session.release();
		released = true;
	}

	private void completePendingFinish(AudioRecordingSession.State state) {
		// Finishes only when a request is pending and the state is RECORDING or PREVIEWING; the
		// flag is cleared before finish so one request triggers one finish.
		if (!finishRequested || (state != AudioRecordingSession.State.RECORDING && state != AudioRecordingSession.State.PREVIEWING)) {
			return;
		}
		finishRequested = false;
		session.finish();
	}

}
