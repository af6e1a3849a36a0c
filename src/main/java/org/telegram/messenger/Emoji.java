/*
 * Walks a text by code points. isEmojiStart picks where an emoji begins: a pictograph or a keycap.
 * sequenceEnd then stretches that run over modifiers, joined pictographs or a second flag letter,
 * and replaceEmoji puts one Marker span over the whole run. Characters that start no emoji are
 * stepped over one code point at a time.
 */
package org.telegram.messenger;

import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Finds the emoji in a text.
 */
public class Emoji {

    /**
     * Returns the text with each emoji sequence marked by a SpanTypes.Marker, so code can tell
     * emoji from letters. The emoji are drawn by the system font, at the size of fontMetrics.
     */
    public static CharSequence replaceEmoji(CharSequence text, Paint.FontMetricsInt fontMetrics, boolean createNew) {
        if (text == null || text.length() == 0) {
            return text;
        }
        // When createNew is false and the input is already Spannable, the spans go onto the
        // caller's own object. Otherwise they go onto a new SpannableString.
        Spannable spannable = !createNew && text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        int i = 0, length = text.length();
        while (i < length) {
            int cp = Character.codePointAt(text, i);
            if (!isEmojiStart(cp, text, i)) {
                i += Character.charCount(cp);
                continue;
            }
            int start = i;
            i = sequenceEnd(text, i);
            // A run that already overlaps a Marker is skipped, so running this twice over the same
            // Spannable adds no second span.
            if (spannable.getSpans(start, i, SpanTypes.Marker.class).length == 0) {
                spannable.setSpan(new SpanTypes.Marker(text.subSequence(start, i).toString()), start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    private static boolean isPictograph(int cp) {
        return cp >= 0x1F000 && cp <= 0x1FAFF || cp >= 0x2600 && cp <= 0x27BF || cp >= 0x2300 && cp <= 0x23FF
                || cp >= 0x2B00 && cp <= 0x2BFF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049
                || cp == 0x2122 || cp == 0x2139 || cp >= 0x2194 && cp <= 0x21AA || cp == 0x3030 || cp == 0x303D;
    }

    private static boolean isEmojiStart(int cp, CharSequence text, int i) {
        if (isPictograph(cp)) {
            return true;
        }
        // a keycap: digit, # or * followed by an optional FE0F and U+20E3
        if (cp >= '0' && cp <= '9' || cp == '#' || cp == '*') {
            // Only the one or two chars after the symbol are looked at. "1" followed by U+20E3, or
            // by FE0F then U+20E3, counts as a keycap; a bare digit or # does not.
            int j = i + 1;
            if (j < text.length() && text.charAt(j) == 0xFE0F) {
                j++;
            }
            return j < text.length() && text.charAt(j) == 0x20E3;
        }
        return false;
    }

    private static int sequenceEnd(CharSequence text, int i) {
        int length = text.length();
        int first = Character.codePointAt(text, i);
        i += Character.charCount(first);
        // Regional indicators fall inside the pictograph range, so a flag starts here. Flag mode
        // takes at most one more indicator and stops, so four indicators in a row become two
        // separate flags.
        boolean flag = first >= 0x1F1E6 && first <= 0x1F1FF;
        while (i < length) {
            int cp = Character.codePointAt(text, i);
            if (flag) {
                // two regional indicators make one flag
                if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
                    i += Character.charCount(cp);
                }
                break;
            }
            // FE0F, the keycap mark, skin tones U+1F3FB to U+1F3FF and tag chars U+E0020 to
            // U+E007F all stay inside the current emoji. The loop then keeps looking for more.
            if (cp == 0xFE0F || cp == 0x20E3 || cp >= 0x1F3FB && cp <= 0x1F3FF || cp >= 0xE0020 && cp <= 0xE007F) {
                i += Character.charCount(cp);
            } else if (cp == 0x200D && i + 1 < length && isPictograph(Character.codePointAt(text, i + 1))) {
                i++;
                i += Character.charCount(Character.codePointAt(text, i));
            } else {
                break;
            }
        }
        return i;
    }
}
