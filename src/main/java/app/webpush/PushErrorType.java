package app.webpush;

/**
 * Constant names are the exact strings PushErrorParser.parse recognises.
 */
public enum PushErrorType {
    INTERNAL_ERROR,
    NETWORK,
    ACTION_REQUIRED,
    VAPID_REQUIRED;

    private static final d6.a_2 lookup = d6.b_2.a(values());
}
