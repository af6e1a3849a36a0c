/*
 * Keeps one controller per account slot in a static array indexed by account number; getInstance
 * builds it on first request, using double-checked locking on the class.
 */
package org.telegram.messenger;

/** The account's message notifications. One instance per account, reached through AccountInstances. */
public class NotificationsController extends BaseController {

    private static final NotificationsController[] instances = new NotificationsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static NotificationsController getInstance(int num) {
        NotificationsController local = instances[num];
        if (local == null) {
            synchronized (NotificationsController.class) {
                // Re-reading the slot under the lock stops two first callers from each creating an
                // instance.
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new NotificationsController(num);
                }
            }
        }
        return local;
    }

    public NotificationsController(int num) {
        super(num);
    }
}
