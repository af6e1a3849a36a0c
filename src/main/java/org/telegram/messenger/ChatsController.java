/*
 * Keeps one ChatsController per account slot. Each slot is built the first time getInstance asks
 * for it, and the constructor only hands the account number to BaseController.
 */
package org.telegram.messenger;

/** The account's chat drafts. One instance per account, reached through AccountInstances. */
public class ChatsController extends BaseController {

    private static final ChatsController[] instances = new ChatsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static ChatsController getInstance(int num) {
        // The slot is checked once without the lock and again under the class lock, so two threads
        // racing on an empty slot still create a single instance. num must be below
        // UserConfig.MAX_ACCOUNT_COUNT.
        ChatsController local = instances[num];
        if (local == null) {
            synchronized (ChatsController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new ChatsController(num);
                }
            }
        }
        return local;
    }

    public ChatsController(int num) {
        super(num);
    }
}
