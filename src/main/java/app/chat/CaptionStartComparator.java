/*
 * Orders captions by start time only, for sorting completed caption lists.
 */
package app.chat;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class CaptionStartComparator implements Comparator<Caption> {
    @Override public int compare(Caption a, Caption b) {
        return ComparisonsKt.compareValues(a.start, b.start);
    }
}
