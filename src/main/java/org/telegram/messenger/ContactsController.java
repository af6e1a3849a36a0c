/*
 * Holds a ContactsController per account slot, made lazily by getInstance. The constructor does
 * nothing beyond passing the account number up to BaseController.
 */
package org.telegram.messenger;

/** The account's contacts. One instance per account, reached through AccountInstances. */
public class ContactsController extends BaseController {

    private static final ContactsController[] instances = new ContactsController[UserConfig.MAX_ACCOUNT_COUNT];

    public static ContactsController getInstance(int num) {
        // The fast path returns an existing instance without locking. The second read inside the
        // synchronized block makes sure only one thread fills an empty slot. Indexes outside the
        // array throw.
        ContactsController local = instances[num];
        if (local == null) {
            synchronized (ContactsController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new ContactsController(num);
                }
            }
        }
        return local;
    }

    public ContactsController(int num) {
        super(num);
    }
}
