package recorder;

import org.telegram.utils.recorder.audio.AudioRecordingSession;

/**
 * The default handling of the recording session's listener events that a listener passes on
 * here: the listener doesn't act on them, so the event is dropped.
 */
public final class CallbackDefaults {

    private CallbackDefaults() {
    }

    /** The session has already paused itself at the limit; nothing more is done. */
    public static void onMaximumDurationReached(AudioRecordingSession.SessionListener listener) {
    }

    public static void onPreviewPlaybackChanged(AudioRecordingSession.SessionListener listener, boolean playing) {
    }

    public static void onPreviewProgress(AudioRecordingSession.SessionListener listener, long positionMs, long durationMs) {
    }
}
