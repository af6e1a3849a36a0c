/*
 * Maps an action string onto PushErrorType, falling back to INTERNAL_ERROR for null or unknown
 * names.
 */
package app.webpush;

public abstract class PushErrorParser {

    public static final PushErrorType parse(String action) {
        PushErrorType msgKey = null;
        if (action != null) {
            try {
                // valueOf is case-sensitive, so "NETWORK" matches but "network" does not.
                msgKey = PushErrorType.valueOf(action);
            } catch (IllegalArgumentException e) {
                msgKey = PushErrorType.INTERNAL_ERROR;
            }
        }
        return msgKey == null ? PushErrorType.INTERNAL_ERROR : msgKey;
    }

}
