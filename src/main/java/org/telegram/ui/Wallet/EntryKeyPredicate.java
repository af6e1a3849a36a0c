package org.telegram.ui.Wallet;

import java.util.Map;
import java.util.function.Predicate;

public final class EntryKeyPredicate implements Predicate {
    public final long entryKey;

    public EntryKeyPredicate(long entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * The cast to Map.Entry means this predicate only suits a map's entry set.
     */
    @Override
    public final boolean test(Object obj) {
        return VisibilityPollTask.isStale(this.entryKey, (Map.Entry) obj);
    }
}
