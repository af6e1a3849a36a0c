/*
 * Lazily creates and caches one helper per account slot; getInstance returns the cached object on
 * every later call with the same num, and an out-of-range num throws from the array access.
 */
package org.telegram.messenger;

/** Sending the account's messages. One instance per account, reached through AccountInstances. */
public class SendMessagesHelper extends BaseController {

    private static final SendMessagesHelper[] instances = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];

    public static SendMessagesHelper getInstance(int num) {
        // Once the slot is filled, calls return here without taking the lock.
        SendMessagesHelper local = instances[num];
        if (local == null) {
            synchronized (SendMessagesHelper.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new SendMessagesHelper(num);
                }
            }
        }
        return local;
    }

    public SendMessagesHelper(int num) {
        super(num);
    }
}
