/*
 * Two static helpers that take a media session; as shown, neither method body does any work.
 */
package app.video;

public abstract class TrimHelpers {
    public static void setTrimRange(MediaSource.MediaSession session, long startTime, long endTime) {
    }

    public static void configureTrack(MediaSource.MediaSession session, boolean setAudioEnabled) {
    }
}
