/*
 * Checks addQuoteMarker on plain LTR text and on an RTL builder: the "* " prefix, one QuoteSpan
 * over the first character only, that a builder argument is changed in place and returned, and
 * that the same span object is reused for the same icon.
 */
package spans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.R;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class SpanUtilsTest {

    /** J72: "* " goes before the text (isolated for RTL) with one shared quote span per icon on the marker. */
    @Test
    public void prependsMarkerWithSharedSpan() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        int icon = R.drawable.ic_send;
        Spanned ltr = (Spanned) SpanUtils.addQuoteMarker("quoted", icon, false);
        assertEquals("* quoted", ltr.toString());
        QuoteSpan[] spans = ltr.getSpans(0, ltr.length(), QuoteSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, ltr.getSpanStart(spans[0]));
        assertEquals(1, ltr.getSpanEnd(spans[0]));

        SpannableStringBuilder rtl = new SpannableStringBuilder("מצוטט");
        assertSame(rtl, SpanUtils.addQuoteMarker(rtl, icon, true));
        // U+2068 and U+2069 are the first-strong isolate and pop-isolate marks; they wrap the text
        // only in the RTL case.
        assertEquals("* \u2068מצוטט\u2069", rtl.toString());
        // Same instance as from the first call, not an equal copy.
        assertSame(spans[0], rtl.getSpans(0, 1, QuoteSpan.class)[0]);
    }
}
