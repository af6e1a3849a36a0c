/*
 * Prefixes text with a star marker carrying a QuoteSpan for the given level, and bidi-isolates the
 * text for right-to-left use.
 */
package spans;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.SparseArray;

import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.QuoteSpan;

public abstract class SpanUtils {

	/**
	 * One QuoteSpan per level, created on first use and reused by every later call.
	 */
	private static final SparseArray quoteSpans;

	static {
		quoteSpans = new SparseArray(6);
	}

	public static CharSequence addQuoteMarker(CharSequence text, int level, boolean rtl) {
		// A SpannableStringBuilder argument is changed in place and returned.
		if (!(text instanceof SpannableStringBuilder)) {
			text = new SpannableStringBuilder(text);
		}

		SpannableStringBuilder builder = (SpannableStringBuilder)text;
		if (rtl) {
			// isolate the text with U+2068 ... U+2069
			builder.insert(0, "* \u2068");
		} else {
			builder.insert(0, "* ");
		}

		QuoteSpan quoteSpan = (QuoteSpan)quoteSpans.get(level);
		if (quoteSpan == null) {
			quoteSpan = new QuoteSpan(level);
			quoteSpan.setThemeKey(Theme.quoteThemeKey);
			quoteSpans.put(level, quoteSpan);
		}
		// The span covers only the star.
		builder.setSpan(quoteSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (rtl) {
			builder.append('\u2069');
		}
		return builder;
	}
}
