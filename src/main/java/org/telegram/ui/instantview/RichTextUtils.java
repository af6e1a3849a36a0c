/*
 * Converts between the instant-view rich text tree (TL_iv.RichText nodes) and Android spanned
 * text, in both directions. appendRichText walks the tree recursively, carrying a bitmask of
 * inherited style bits, and emits characters plus style, URL, date, custom emoji, math, button and
 * diff spans. parseRichText reverses this: it scans span transitions, merges neighbouring runs
 * whose SpanState matches, and rebuilds nested wrapper nodes for each run. The range helpers
 * apply, query, trim and remove spans in place using the same flag bits, so edited text can be
 * turned back into rich text by parseRichText.
 */
package org.telegram.ui.instantview;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.Objects;

import org.telegram.messenger.SpanTypes;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FontSizes;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ClickableUrlSpan;
import org.telegram.ui.Components.EmojiUtils;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.DateSpan;
import org.telegram.ui.Components.DiffAddedSpan;
import org.telegram.ui.Components.CustomEmojiSpan;
import org.telegram.ui.Components.MonospaceSpan;

public abstract class RichTextUtils {
    // bold, italic, underline, strike, mono, spoiler, subscript, superscript, marked
    private static final int[] flagMasks = new int[]{1, 2, 16, 8, 4, 256, 16384, 32768, 65536};

    /**
     * With no block, createStyleSpan never marks spans as heading; button spans are still
     * attached.
     */
    public static CharSequence toCharSequence(TL_iv.RichText richText) {
        return toCharSequenceWithBlock(richText, null);
    }

    /**
     * The block only decides whether the style spans are created with the heading parameter set.
     */
    public static CharSequence toCharSequenceWithBlock(TL_iv.RichText richText, TL_iv.PageBlock block) {
        return buildCharSequence(richText, block, true);
    }

    /**
     * withButtons false keeps a button's text but attaches no ButtonSpan to it; the builder always
     * starts with zero inherited flags.
     */
    private static CharSequence buildCharSequence(TL_iv.RichText richText, TL_iv.PageBlock block, boolean withButtons) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        appendRichText(result, richText, 0, block, withButtons);
        return result;
    }

    /**
     * Rebuilds one run of uniform spans. A button span wins outright, then math; otherwise the
     * text becomes custom emoji or plain text and is wrapped from the inside out. Example: flags
     * 1|0x10 with a URL gives textUrl(textUnderline(textBold(textPlain))).
     */
    private static TL_iv.RichText toRichText(String text, SpanState state) {
        TL_iv.RichText result;

        // The button's stored rich text is returned as is, so style, URL or date spans lying over
        // the button run are not added to it.
        if (state.buttonSpan != null) {
            return state.buttonSpan.getRichText();
        }

        // The run's characters (the placeholder written by appendRichText) are discarded; only the
        // source is kept, without style wrappers.
        if (state.mathSource != null) {
            TL_iv.textMath math = new TL_iv.textMath();
            math.source = state.mathSource;
            return math;
        }

        // For an emoji run the run's characters become the alt text.
        if (state.documentId != 0) {
            result = createCustomEmoji(state.documentId, text);
        } else {
            result = createPlainText(text);
        }

        // Wrapping order is fixed: bold is the innermost wrapper and marked the outermost of the
        // style wrappers, whatever order the spans had.
        if ((state.flags & 1) != 0) {
            result = wrapStyle(new TL_iv.textBold(), result);
        }
        if ((state.flags & 2) != 0) {
            result = wrapStyle(new TL_iv.textItalic(), result);
        }
        if ((state.flags & 0x10) != 0) {
            result = wrapStyle(new TL_iv.textUnderline(), result);
        }
        if ((state.flags & 8) != 0) {
            result = wrapStyle(new TL_iv.textStrike(), result);
        }
        if ((state.flags & 4) != 0) {
            result = wrapStyle(new TL_iv.textFixed(), result);
        }
        if ((state.flags & 0x100) != 0) {
            result = wrapStyle(new TL_iv.textSpoiler(), result);
        }
        if ((state.flags & 0x4000) != 0) {
            result = wrapStyle(new TL_iv.textSubscript(), result);
        }
        if ((state.flags & 0x8000) != 0) {
            result = wrapStyle(new TL_iv.textSuperscript(), result);
        }
        if ((state.flags & 0x10000) != 0) {
            result = wrapStyle(new TL_iv.textMarked(), result);
        }
        // The URL wraps all style wrappers, so a styled link becomes textUrl around the style
        // nodes.
        if (state.url != null) {
            TL_iv.textUrl urlText = new TL_iv.textUrl();
            urlText.text = result;
            urlText.url = state.url;
            result = urlText;
        }
        // The date is the outermost wrapper, around the URL if there is one.
        if (state.dateSpan != null) {
            result = toDateText(state.dateSpan, result);
        }

        return result;
    }

    /**
     * Reuses the new style node as the wrapper by setting its inner text; the returned node is the
     * style node itself.
     */
    private static TL_iv.RichText wrapStyle(TL_iv.RichText style, TL_iv.RichText text) {
        style.text = text;
        return style;
    }

    /**
     * The inherited flags are not turned into nested spans: style wrapper nodes only OR their bit
     * into activeFlags, and each leaf gets a single TextStyleSpan with the combined bits.
     */
    private static void appendRichText(
            SpannableStringBuilder result,
            TL_iv.RichText text,
            int activeFlags,
            TL_iv.PageBlock block,
            boolean withButtons
    ) {
        // Null and textEmpty add nothing, so the callers' "length > start" checks skip zero-length
        // spans for them.
        if (text == null || text instanceof TL_iv.textEmpty) {
            return;
        }

        if (text instanceof TL_iv.textConcat) {
            TL_iv.textConcat concat = (TL_iv.textConcat) text;
            for (TL_iv.RichText child : concat.texts) {
                appendRichText(result, child, activeFlags, block, withButtons);
            }
            return;
        }

        // There are three cases. If the new text is empty, the old text is shown with the removed
        // style. If only the old text is empty, the new text is shown with the inserted style. If
        // both are non-empty, the new text gets a DiffAddedSpan. The diff span lies over the leaf
        // spans and does not carry activeFlags.
        if (text instanceof TL_iv.textDiff) {
            TL_iv.textDiff diff = (TL_iv.textDiff) text;
            boolean newEmpty = isEmptyText(diff.text);
            boolean oldEmpty = isEmptyText(diff.old_text);
            int start = result.length();
            if (newEmpty) {
                // removed text
                appendRichText(result, diff.old_text, activeFlags, block, withButtons);
                addStyleSpan(result, start, 8192);
            } else {
                appendRichText(result, diff.text, activeFlags, block, withButtons);
                if (oldEmpty) {
                    // inserted text
                    addStyleSpan(result, start, 4096);
                } else if (result.length() > start) {
                    result.setSpan(new DiffAddedSpan(), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return;
        }

        if (text instanceof TL_iv.textPlain) {
            TL_iv.textPlain plain = (TL_iv.textPlain) text;
            appendPlain(result, plain.text, activeFlags, block);
            return;
        }

        // The alt text, or a fixed fallback character when alt is empty, gives the emoji span at
        // least one character to cover; inherited styles go in a separate span over the same
        // range.
        if (text instanceof TL_iv.textCustomEmoji) {
            TL_iv.textCustomEmoji emoji = (TL_iv.textCustomEmoji) text;
            String content = emoji.alt != null && !emoji.alt.isEmpty() ? emoji.alt : "\uD83D\uDE00";
            int start = result.length();
            result.append(content);
            CustomEmojiSpan span = new CustomEmojiSpan(emoji.document_id, null);
            span.cacheType = EmojiUtils.getCacheType();
            result.setSpan(span, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (activeFlags != 0) {
                result.setSpan(createStyleSpan(activeFlags, block), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }

        // The URL span covers everything the inner text appended, and the leaves still carry their
        // own style spans. A null URL or empty inner text leaves no link.
        if (text instanceof TL_iv.textUrl) {
            TL_iv.textUrl url = (TL_iv.textUrl) text;
            int start = result.length();
            appendRichText(result, url.text, activeFlags, block, withButtons);
            if (result.length() > start && url.url != null) {
                result.setSpan(createUrlSpan(url.url), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }

        // The date span's display text is taken from the characters just appended for the inner
        // text.
        if (text instanceof TL_iv.textDate) {
            TL_iv.textDate date = (TL_iv.textDate) text;
            int start = result.length();
            appendRichText(result, date.text, activeFlags, block, withButtons);
            if (result.length() > start) {
                result.setSpan(createDateSpan(date, result.subSequence(start, result.length()).toString()), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }

        // A single space is the placeholder that MathSpan draws over. If MathSpan.create returns
        // null, the space is replaced by the raw source, or by nothing when the source is null,
        // and then no style span is added.
        if (text instanceof TL_iv.textMath) {
            TL_iv.textMath math = (TL_iv.textMath) text;
            int start = result.length();
            result.append(" ");
            MathSpan span = MathSpan.create(math.source, Theme.getColor(Theme.key_mathText), AndroidUtilities.dp(FontSizes.fontSize + 4));
            if (span != null) {
                result.setSpan(span, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                result.replace(start, result.length(), math.source != null ? math.source : "");
            }
            if (result.length() > start && activeFlags != 0) {
                result.setSpan(createStyleSpan(activeFlags, block), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }

        // The button text is always appended. The ButtonSpan is added only when buttons are
        // wanted, the text is non-empty and ButtonSpan.isSupported accepts the type.
        if (text instanceof TL_iv.textButton) {
            TL_iv.textButton button = (TL_iv.textButton) text;
            int start = result.length();
            appendRichText(result, button.text, activeFlags, block, withButtons);
            if (withButtons && result.length() > start && ButtonSpan.isSupported(button.type)) {
                result.setSpan(new ButtonSpan(button), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return;
        }

        // Example: textBold(textItalic(textPlain "x")) recurses twice and appends "x" with one
        // span whose flags are 1|2 = 3.
        int flagDelta = styleFlagOf(text);
        if (flagDelta != 0) {
            appendRichText(result, text.text, activeFlags | flagDelta, block, withButtons);
            return;
        }

        // Node types not handled above are flattened through toPlainString and keep only the
        // inherited styles.
        appendPlain(result, toPlainString(text), activeFlags, block);
    }

    /**
     * Empty strings are skipped so that no zero-length style span is ever created here.
     */
    private static void appendPlain(SpannableStringBuilder result, String text, int activeFlags, TL_iv.PageBlock block) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int start = result.length();
        result.append(text);
        if (activeFlags != 0) {
            result.setSpan(createStyleSpan(activeFlags, block), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Empty ranges and zero flags add nothing; applyStyleWithBlock relies on this to drop pieces
     * that vanish after a split.
     */
    private static void setStyleSpan(Spannable spannable, int start, int end, int flags, TL_iv.PageBlock block) {
        if (start < end && flags != 0) {
            spannable.setSpan(createStyleSpan(flags, block), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * A null fallback becomes an empty alt string, so alt is never null here.
     */
    private static TL_iv.textCustomEmoji createCustomEmoji(long documentId, String fallbackText) {
        TL_iv.textCustomEmoji emoji = new TL_iv.textCustomEmoji();
        emoji.document_id = documentId;
        emoji.alt = fallbackText != null ? fallbackText : "";
        return emoji;
    }

    /**
     * Copies every date field from the span's entity onto a textDate that wraps the run's text,
     * reversing createDateSpan.
     */
    private static TL_iv.RichText toDateText(DateSpan span, TL_iv.RichText text) {
        TLRPC.TL_messageEntityFormattedDate entity = span.entity;
        TL_iv.textDate result = new TL_iv.textDate();
        result.text = text;
        result.flags = entity.flags;
        result.relative = entity.relative;
        result.short_time = entity.short_time;
        result.long_time = entity.long_time;
        result.short_date = entity.short_date;
        result.long_date = entity.long_date;
        result.day_of_week = entity.day_of_week;
        result.date = entity.date;
        return result;
    }

    /**
     * Only flags and date are copied from the node before entity.applyFlags() is called. The span
     * always gets the fixed style bit 0x80.
     */
    private static DateSpan createDateSpan(TL_iv.textDate textDate, String text) {
        TLRPC.TL_messageEntityFormattedDate entity = new TLRPC.TL_messageEntityFormattedDate();
        entity.flags = textDate.flags;
        entity.date = textDate.date;
        entity.applyFlags();
        TextStyleSpan.Params params = new TextStyleSpan.Params();
        params.flags |= 0x80;
        return new DateSpan(text, params, entity);
    }

    /**
     * Returns how many custom emoji and marker spans exist when together they cover every
     * character, otherwise 0. A marker exactly matching an emoji's range is not counted again.
     * Example: in "ab", emoji on 0..1 and a marker on 1..2 give 2; if the marker were on 0..1,
     * index 1 is uncovered and the result is 0.
     */
    public static int countCoveringSpans(CharSequence text) {
        if (!(text instanceof Spanned) || text.length() == 0) {
            return 0;
        }

        Spanned spanned = (Spanned) text;
        ArrayList<Object> spans = new ArrayList<>();

        CustomEmojiSpan[] customEmoji = spanned.getSpans(0, text.length(), CustomEmojiSpan.class);
        for (CustomEmojiSpan span : customEmoji) {
            spans.add(span);
        }

        SpanTypes.Marker[] markers = spanned.getSpans(0, text.length(), SpanTypes.Marker.class);
        for (SpanTypes.Marker marker : markers) {
            boolean covered = false;
            int start = spanned.getSpanStart(marker);
            int end = spanned.getSpanEnd(marker);
            for (CustomEmojiSpan span : customEmoji) {
                if (spanned.getSpanStart(span) == start && spanned.getSpanEnd(span) == end) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                spans.add(marker);
            }
        }

        if (spans.isEmpty()) {
            return 0;
        }

        // Checks each index against every collected span, so the cost grows with length times span
        // count.
        for (int i = 0; i < text.length(); ++i) {
            boolean covered = false;
            for (Object span : spans) {
                if (spanned.getSpanStart(span) <= i && spanned.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return 0;
            }
        }

        return spans.size();
    }

    /**
     * Returns 0 for any node that is not one of the nine style wrappers; appendRichText uses that
     * to fall through to plain text.
     */
    private static int styleFlagOf(TL_iv.RichText text) {
        if (text instanceof TL_iv.textBold) {
            return 1;
        }
        if (text instanceof TL_iv.textItalic) {
            return 2;
        }
        if (text instanceof TL_iv.textUnderline) {
            return 16;
        }
        if (text instanceof TL_iv.textStrike) {
            return 8;
        }
        if (text instanceof TL_iv.textFixed) {
            return 4;
        }
        if (text instanceof TL_iv.textSpoiler) {
            return 256;
        }
        if (text instanceof TL_iv.textSubscript) {
            return 16384;
        }
        if (text instanceof TL_iv.textSuperscript) {
            return 32768;
        }
        if (text instanceof TL_iv.textMarked) {
            return 65536;
        }
        return 0;
    }

    /**
     * ORs the flags of every TextStyleSpan overlapping the range. The final mask 0x1c11f is
     * exactly the OR of the nine flagMasks bits, so other bits, such as the URL span's 1024, never
     * count.
     */
    private static int collectStyleFlags(Spanned text, int start, int end) {
        TextStyleSpan[] spans = text.getSpans(start, end, TextStyleSpan.class);
        int mask = 0;
        for (TextStyleSpan span : spans) {
            int flags = span.getFlags();
            // a revealed spoiler still counts as a spoiler
            if ((flags & 0x200) != 0) {
                flags |= 0x100;
            }
            mask |= flags;
        }
        // keep only the style bits that have a rich text counterpart
        return mask & 0x1c11f;
    }

    /**
     * Empty or null input gives textEmpty and unspanned input gives one textPlain. Otherwise each
     * transition segment gets a SpanState, and matching neighbours are merged into one piece.
     * Example: "ab" with bold on "a" only gives textConcat[textBold("a"), textPlain("b")].
     */
    public static TL_iv.RichText parseRichText(CharSequence text) {
        if (text == null || text.length() == 0) {
            return new TL_iv.textEmpty();
        }
        if (!(text instanceof Spanned)) {
            return createPlainText(text.toString());
        }

        Spanned spanned = (Spanned) text;
        ArrayList<TL_iv.RichText> pieces = new ArrayList<>();
        SpanState previous = null;
        int segmentStart = 0;
        int position = 0;
        int end = text.length();
        while (position < end) {
            int next = spanned.nextSpanTransition(position, end, CharacterStyle.class);
            SpanState state = buildSpanState(spanned, position, next);
            if (previous == null) {
                previous = state;
            } else if (!previous.matches(state)) {
                pieces.add(toRichText(text.subSequence(segmentStart, position).toString(), previous));
                segmentStart = position;
                previous = state;
            }
            position = next;
        }

        // The last open piece is flushed after the loop. A single piece is returned bare rather
        // than inside a one-element textConcat.
        pieces.add(toRichText(text.subSequence(segmentStart, end).toString(), previous != null ? previous : new SpanState()));
        if (pieces.size() == 1) {
            return pieces.get(0);
        }
        TL_iv.textConcat result = new TL_iv.textConcat();
        result.texts = pieces;
        return result;
    }

    /**
     * Clamps the range to the text. Returns true only if every transition segment inside it has a
     * DateSpan; null, unspanned or empty ranges give false.
     */
    public static boolean isRangeDated(CharSequence text, int start, int end) {
        int length = text == null ? 0 : text.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end || !(text instanceof Spanned)) {
            return false;
        }
        Spanned spanned = (Spanned) text;
        int position = start;
        while (position < end) {
            int next = spanned.nextSpanTransition(position, end, DateSpan.class);
            if (spanned.getSpans(position, next, DateSpan.class).length == 0) {
                return false;
            }
            position = next;
        }
        return true;
    }

    /**
     * Same segment walk as isRangeDated, but for ClickableUrlSpan; a single uncovered segment
     * makes the result false.
     */
    public static boolean isRangeUrl(CharSequence text, int start, int end) {
        int length = text == null ? 0 : text.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end || !(text instanceof Spanned)) {
            return false;
        }
        Spanned spanned = (Spanned) text;
        int position = start;
        while (position < end) {
            int next = spanned.nextSpanTransition(position, end, ClickableUrlSpan.class);
            if (spanned.getSpans(position, next, ClickableUrlSpan.class).length == 0) {
                return false;
            }
            position = next;
        }
        return true;
    }

    /**
     * With a multi-bit mask, each segment only needs one of the bits, and the bit may differ from
     * segment to segment. Only bits kept by collectStyleFlags can ever match.
     */
    public static boolean hasStyleFlags(CharSequence text, int start, int end, int mask) {
        int length = text == null ? 0 : text.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end || !(text instanceof Spanned)) {
            return false;
        }
        Spanned spanned = (Spanned) text;
        int position = start;
        while (position < end) {
            int next = spanned.nextSpanTransition(position, end, TextStyleSpan.class);
            if ((collectStyleFlags(spanned, position, next) & mask) == 0) {
                return false;
            }
            position = next;
        }
        return true;
    }

    /**
     * Custom emoji always count as non-empty; math counts as empty when its source is empty; a
     * diff is empty only when both sides are.
     */
    public static boolean isEmptyText(TL_iv.RichText text) {
        if (text == null || text instanceof TL_iv.textEmpty) {
            return true;
        }

        if (text instanceof TL_iv.textPlain) {
            return ((TL_iv.textPlain) text).text == null || ((TL_iv.textPlain) text).text.isEmpty();
        }

        if (text instanceof TL_iv.textCustomEmoji) {
            return false;
        }

        if (text instanceof TL_iv.textMath) {
            return ((TL_iv.textMath) text).source == null || ((TL_iv.textMath) text).source.isEmpty();
        }

        if (text instanceof TL_iv.textConcat) {
            ArrayList<TL_iv.RichText> texts = ((TL_iv.textConcat) text).texts;
            for (TL_iv.RichText item : texts) {
                if (!isEmptyText(item)) {
                    return false;
                }
            }
            return true;
        }

        if (text instanceof TL_iv.textDiff) {
            return isEmptyText(((TL_iv.textDiff) text).text) && isEmptyText(((TL_iv.textDiff) text).old_text);
        }

        // Style wrappers, URL, date, button and any other node types are judged by their inner
        // text field.
        return isEmptyText(text.text);
    }

    /**
     * Every link span gets the fixed style bit 1024; trimUrlSpans uses this to rebuild the split
     * pieces.
     */
    static ClickableUrlSpan createUrlSpan(String url) {
        TextStyleSpan.Params params = new TextStyleSpan.Params();
        params.flags = 1024;
        return new ClickableUrlSpan(url, params);
    }

    private static TL_iv.textPlain createPlainText(String text) {
        TL_iv.textPlain result = new TL_iv.textPlain();
        result.text = text;
        return result;
    }

    /**
     * Mirrors what appendRichText shows: math becomes the same single space placeholder, and a
     * diff yields its new text unless that is empty, in which case it yields the old text.
     */
    public static String toPlainString(TL_iv.RichText text) {
        if (text == null || text instanceof TL_iv.textEmpty) {
            return "";
        }

        if (text instanceof TL_iv.textPlain) {
            return ((TL_iv.textPlain) text).text != null ? ((TL_iv.textPlain) text).text : "";
        }

        if (text instanceof TL_iv.textCustomEmoji) {
            return ((TL_iv.textCustomEmoji) text).alt != null ? ((TL_iv.textCustomEmoji) text).alt : "";
        }

        if (text instanceof TL_iv.textMath) {
            return " ";
        }

        if (text instanceof TL_iv.textConcat) {
            StringBuilder result = new StringBuilder();
            ArrayList<TL_iv.RichText> texts = ((TL_iv.textConcat) text).texts;
            for (TL_iv.RichText item : texts) {
                result.append(toPlainString(item));
            }
            return result.toString();
        }

        if (text instanceof TL_iv.textDiff) {
            String value = toPlainString(((TL_iv.textDiff) text).text);
            return isEmptyText(((TL_iv.textDiff) text).text) ? toPlainString(((TL_iv.textDiff) text).old_text) : value;
        }

        return toPlainString(text.text);
    }

    /**
     * Removes whole DateSpans that overlap the clamped range, including their parts outside it;
     * unlike trimUrlSpans, nothing is kept outside the range.
     */
    public static void removeDateSpans(Spannable spannable, int start, int end) {
        int length = spannable.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end) {
            return;
        }
        DateSpan[] spans = spannable.getSpans(start, end, DateSpan.class);
        for (DateSpan span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Cuts links out of the range and keeps the parts outside it as new spans with the same URL.
     * Example: a link on 2..10 trimmed over 4..6 becomes links on 2..4 and 6..10.
     */
    public static void trimUrlSpans(Spannable spannable, int start, int end) {
        int length = spannable.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end) {
            return;
        }
        ClickableUrlSpan[] spans = spannable.getSpans(start, end, ClickableUrlSpan.class);
        for (URLSpan span : spans) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            if (spanStart < start) {
                spannable.setSpan(createUrlSpan(span.getURL()), spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                spannable.setSpan(createUrlSpan(span.getURL()), end, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * When several spans of one kind overlap a segment, only the first one returned is used. A
     * MonospaceSpan adds bit 4, the same bit textFixed gives, so it parses back as fixed-width
     * text.
     */
    private static SpanState buildSpanState(Spanned text, int start, int end) {
        SpanState state = new SpanState();
        state.flags = collectStyleFlags(text, start, end);
        if (text.getSpans(start, end, MonospaceSpan.class).length > 0) {
            state.flags |= 4;
        }

        ClickableUrlSpan[] urlSpans = text.getSpans(start, end, ClickableUrlSpan.class);
        if (urlSpans.length > 0) {
            state.url = urlSpans[0].getURL();
        }

        DateSpan[] dateSpans = text.getSpans(start, end, DateSpan.class);
        if (dateSpans.length > 0) {
            state.dateSpan = dateSpans[0];
        }

        CustomEmojiSpan[] emojiSpans = text.getSpans(start, end, CustomEmojiSpan.class);
        if (emojiSpans.length > 0) {
            state.documentId = emojiSpans[0].getDocumentId();
        }

        MathSpan[] mathSpans = text.getSpans(start, end, MathSpan.class);
        if (mathSpans.length > 0) {
            state.mathSource = mathSpans[0].source;
        }

        ButtonSpan[] buttonSpans = text.getSpans(start, end, ButtonSpan.class);
        if (buttonSpans.length > 0) {
            state.buttonSpan = buttonSpans[0];
        }
        return state;
    }

    /**
     * Adds a separate span carrying only the given flag over everything appended since start; it
     * does nothing when nothing was appended.
     */
    private static void addStyleSpan(SpannableStringBuilder result, int start, int styleFlag) {
        if (result.length() <= start) {
            return;
        }
        TextStyleSpan.Params params = new TextStyleSpan.Params();
        params.flags = styleFlag;
        result.setSpan(new TextStyleSpan(params), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Same as applyStyleWithBlock without a block, so the rebuilt spans are never marked as
     * heading.
     */
    public static void applyStyle(Spannable spannable, int start, int end, int flag, boolean apply) {
        applyStyleWithBlock(spannable, start, end, flag, apply, null);
    }

    /**
     * Each overlapping style span is split into up to three pieces. The parts before and after the
     * range keep their old flags, and the middle gets the flag added or cleared. Example: flags 1
     * on 0..10 with flag 2 applied on 3..5 gives 0..3 with 1, 3..5 with 3, and 5..10 with 1. When
     * clearing leaves zero, the middle piece is dropped.
     */
    public static void applyStyleWithBlock(Spannable spannable, int start, int end, int flag, boolean apply, TL_iv.PageBlock block) {
        int length = spannable.length();
        start = Math.max(0, Math.min(start, length));
        end = Math.max(0, Math.min(end, length));
        if (start >= end) {
            return;
        }

        TextStyleSpan[] spans = spannable.getSpans(start, end, TextStyleSpan.class);
        for (TextStyleSpan span : spans) {
            int spanStart = spannable.getSpanStart(span);
            int spanEnd = spannable.getSpanEnd(span);
            int spanFlags = span.getFlags();

            // Removing first keeps the old span from overlapping its replacements. The pieces are
            // rebuilt from flags and block only, so any other parameters of the old span are not
            // carried over.
            spannable.removeSpan(span);

            setStyleSpan(spannable, spanStart, start, spanFlags, block);
            setStyleSpan(spannable, end, spanEnd, spanFlags, block);
            setStyleSpan(spannable, Math.max(spanStart, start), Math.min(spanEnd, end), apply ? spanFlags | flag : spanFlags & ~flag, block);
        }

        // Segments with no style span still lack the flag after the split loop, so each one gets a
        // span with just the flag. A segment whose spans carry only unmasked bits also counts as
        // unstyled.
        if (apply) {
            int position = start;
            while (position < end) {
                int next = spannable.nextSpanTransition(position, end, TextStyleSpan.class);
                if (collectStyleFlags(spannable, position, next) == 0) {
                    setStyleSpan(spannable, position, next, flag, block);
                }
                position = next;
            }
        }
    }

    /**
     * Heading is set only for the title, subheader, header and heading 1 to 6 blocks; a null block
     * gives false.
     */
    private static TextStyleSpan createStyleSpan(int flags, TL_iv.PageBlock block) {
        TextStyleSpan.Params params = new TextStyleSpan.Params();
        params.flags = flags;
        params.heading = block instanceof TL_iv.pageBlockTitle
                || block instanceof TL_iv.pageBlockSubheader
                || block instanceof TL_iv.pageBlockHeader
                || block instanceof TL_iv.pageBlockHeading1
                || block instanceof TL_iv.pageBlockHeading2
                || block instanceof TL_iv.pageBlockHeading3
                || block instanceof TL_iv.pageBlockHeading4
                || block instanceof TL_iv.pageBlockHeading5
                || block instanceof TL_iv.pageBlockHeading6;
        return new TextStyleSpan(params);
    }

    /**
     * A bit is set only if the whole range carries it. Example: bold on 0..5 gives 1 for the range
     * 0..3 but 0 for the range 0..8.
     */
    public static int collectActiveFlags(CharSequence text, int start, int end) {
        int mask = 0;
        for (int flag : flagMasks) {
            if (hasStyleFlags(text, start, end, flag)) {
                mask |= flag;
            }
        }
        return mask;
    }

    /**
     * Display variant of toCharSequenceWithBlock: the button text appears without a ButtonSpan.
     */
    public static CharSequence toDisplayText(TL_iv.RichText richText, TL_iv.PageBlock block) {
        return buildCharSequence(richText, block, false);
    }

    /**
     * The span attributes of one segment, as used by parseRichText to decide where pieces split
     * and how toRichText wraps them.
     */
    private static class SpanState {
        int flags;
        String url;
        DateSpan dateSpan;
        long documentId;
        String mathSource;
        ButtonSpan buttonSpan;

        /**
         * Runs inside a button match only the same button instance, whatever styles change inside
         * it. Runs with emoji or math never match, so each such segment becomes its own piece.
         * Dates are compared by identity, and URLs by equal string.
         */
        boolean matches(SpanState other) {
            if (buttonSpan != null || other.buttonSpan != null) {
                return buttonSpan != null && buttonSpan == other.buttonSpan;
            }
            return documentId == 0 && other.documentId == 0
                    && mathSource == null && other.mathSource == null
                    && flags == other.flags
                    && Objects.equals(url, other.url)
                    && dateSpan == other.dateSpan;
        }
    }
}
