/*
 * Keeps a lazily made DraftsManager in each account slot. getInstance creates it on demand, and
 * the constructor forwards the account number to BaseController.
 */
package org.telegram.messenger;

/** The account's saved drafts. One instance per account, reached through AccountInstances. */
public class DraftsManager extends BaseController {

    private static final DraftsManager[] instances = new DraftsManager[UserConfig.MAX_ACCOUNT_COUNT];

    public static DraftsManager getInstance(int num) {
        // The first read skips the lock once the slot is filled. The repeat read under the class
        // lock stops two threads from both creating one.
        DraftsManager local = instances[num];
        if (local == null) {
            synchronized (DraftsManager.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new DraftsManager(num);
                }
            }
        }
        return local;
    }

    public DraftsManager(int num) {
        super(num);
    }
}
