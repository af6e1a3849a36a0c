package app.chat;

/** One timed piece of a transcription: from start to end (milliseconds into the audio), its text. */
public final class Caption {
    public final long start;
    public final long end;
    public final String text;

    public Caption(long start, long end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }
}
