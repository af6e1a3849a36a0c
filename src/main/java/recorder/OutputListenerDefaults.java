package recorder;

import java.io.File;

import org.telegram.utils.recorder.audio.AudioRecordingSession;

/**
 * The default handling of the output events that an output listener passes on here: the listener
 * doesn't act on them, so the event is dropped (an output error also reaches the session
 * listener's onError).
 */
public final class OutputListenerDefaults {

    private OutputListenerDefaults() {
    }

    public static void onBytesAvailable(AudioRecordingSession.OutputListener listener, long outputId, File outputFile, long byteCount, long durationMs) {
    }

    public static void onOutputError(AudioRecordingSession.OutputListener listener, long outputId, Exception error) {
    }
}
