/*
 * Holds a kind code, a long key and options that depend on the kind, built through three
 * factories. ofSingle sets only the kind and key, ofRange adds a duration and playback flags, and
 * ofPlaceholder adds the fullscreen flag. nextId hands out increasing ids from a static counter
 * that starts at 1.
 */
package org.telegram.ui.instantview;

public final class SelectableTextLayout {

    private static long idCounter = 1;

    public static SelectableTextLayout ofSingle(long key) {
        return new SelectableTextLayout(KIND_SINGLE, key);
    }

    public static SelectableTextLayout ofRange(long key, long duration, boolean autoPlay, boolean muted, boolean looping) {
        final SelectableTextLayout layout = new SelectableTextLayout(KIND_FROM, key);
        layout.duration = duration;
        layout.autoPlay = autoPlay;
        layout.muted = muted;
        layout.looping = looping;
        return layout;
    }

    public static SelectableTextLayout ofPlaceholder(long key, boolean fullscreen) {
        final SelectableTextLayout layout = new SelectableTextLayout(KIND_PLACEHOLDER, key);
        layout.fullscreen = fullscreen;
        return layout;
    }

    public static long nextId() {
        // Post-increment returns the current value first: the first call gives 1 and the next
        // gives 2.
        return idCounter++;
    }

    public static final int KIND_SINGLE      = 1;
    public static final int KIND_FROM        = 0;
    public static final int KIND_PLACEHOLDER = 2;

    public final int kind;

    public boolean autoPlay;
    public boolean muted;
    public boolean looping;
    public boolean fullscreen;

    /**
     * No factory sets priority, so it starts at 0 unless assigned directly.
     */
    public int priority;
    public long duration;
    public long key;

    public SelectableTextLayout(int kind, long key) {
        this.kind = kind;
        this.key = key;
    }
}
