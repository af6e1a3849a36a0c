package app.video;

/** Media a trim works on (the tree names only its MediaSession type, and reads none of its members). */
final class MediaSource {
    interface MediaSession {
    }

    private MediaSource() {
    }
}
