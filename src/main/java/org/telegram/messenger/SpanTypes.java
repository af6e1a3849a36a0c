package org.telegram.messenger;

/**
 * Span types the app puts on text.
 */
public class SpanTypes {

    /** Marks one emoji (a whole sequence: modifiers, joiners, flags) in a text. */
    public static class Marker {
        public final String emoji;

        public Marker(String emoji) {
            this.emoji = emoji;
        }
    }
}
