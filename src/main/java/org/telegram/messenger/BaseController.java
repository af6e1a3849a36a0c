/*
 * Holds one account number, fixed at construction, and resolves that account's messages
 * controller, storage, connections, notification center, user config and file loader through their
 * getInstance methods on each call. A subclass reaches its sibling instances for the same account
 * this way without storing them.
 */
package org.telegram.messenger;

import org.telegram.tgnet.ConnectionsManager;

/** Base of the per-account controllers: the account number and its sibling instances. */
public class BaseController {

    /**
     * Final, so a controller never switches accounts; every getter below indexes with it.
     */
    protected final int currentAccount;

    public BaseController(int num) {
        currentAccount = num;
    }

    public final int getCurrentAccount() {
        return currentAccount;
    }

    protected final MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    protected final MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    protected final ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    protected final NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    protected final UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    protected final FileLoader getFileLoader() {
        return FileLoader.getInstance(currentAccount);
    }
}
