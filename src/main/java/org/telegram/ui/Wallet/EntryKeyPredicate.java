/*
 * Predicate over Map entries that asks VisibilityPollTask.isStale whether each entry is stale
 * against the now value stored at construction.
 */
package org.telegram.ui.Wallet;

import java.util.Map;
import java.util.function.Predicate;

public final class EntryKeyPredicate implements Predicate {
    public final long now;

    public EntryKeyPredicate(long now) {
        this.now = now;
    }

    @Override
    public final boolean test(Object entry) {
        return VisibilityPollTask.isStale(this.now, (Map.Entry) entry);
    }
}
