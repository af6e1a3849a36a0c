/*
 * Per-account singleton holder: the static array has MAX_ACCOUNT_COUNT (90) slots, filled on
 * demand by getInstance under the class lock, after which the same object comes back for that num.
 */
package org.telegram.messenger;

/** The account's sticker settings. One instance per account, reached through AccountInstances. */
public class SharedPrefsHolder extends BaseController {

    private static final SharedPrefsHolder[] instances = new SharedPrefsHolder[UserConfig.MAX_ACCOUNT_COUNT];

    public static SharedPrefsHolder getInstance(int num) {
        SharedPrefsHolder local = instances[num];
        if (local == null) {
            synchronized (SharedPrefsHolder.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new SharedPrefsHolder(num);
                }
            }
        }
        return local;
    }

    public SharedPrefsHolder(int num) {
        super(num);
    }
}
