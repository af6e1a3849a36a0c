package recorderconfig;

import org.telegram.utils.recorder.audio.AudioRecordingSession;

/** Ready-made recording setups. */
public enum RecorderConfigs {
    /** Voice messages: speech with background noise suppressed. */
    DEFAULT;

    public AudioRecordingSession.NoiseSuppressionMode create() {
        return AudioRecordingSession.NoiseSuppressionMode.RNNOISE;
    }
}
