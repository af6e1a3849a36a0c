package app.chats;

/**
 * What the account can do with a chat or user met in a community.
 */
public enum ChatAccess {
    /** A member (or a user): the chat opens. */
    YouAreIn,
    /** A public channel: it can be read without joining. */
    YouCanView,
    /** A public group the account isn't in: it can ask to join. */
    YouCanSendJoinRequest,
    /** A private chat the account isn't in (or was removed from): nothing opens. */
    HiddenUnavailable
}
