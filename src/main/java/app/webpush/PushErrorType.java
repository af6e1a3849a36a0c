/*
 * Lists four push error kinds, also exposed as Kotlin EnumEntries.
 */
package app.webpush;

public enum PushErrorType {
    INTERNAL_ERROR,
    NETWORK,
    ACTION_REQUIRED,
    VAPID_REQUIRED;

    private static final kotlin.enums.EnumEntries lookup = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
