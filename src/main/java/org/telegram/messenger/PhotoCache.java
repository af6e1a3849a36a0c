/*
 * A per-account-slot singleton: getInstance fills the static array lazily, so num must lie in 0 to
 * MAX_ACCOUNT_COUNT − 1 (89), or the array access throws.
 */
package org.telegram.messenger;

/** The account's cached photos. One instance per account, reached through AccountInstances. */
public class PhotoCache extends BaseController {

    private static final PhotoCache[] instances = new PhotoCache[UserConfig.MAX_ACCOUNT_COUNT];

    public static PhotoCache getInstance(int num) {
        PhotoCache local = instances[num];
        if (local == null) {
            synchronized (PhotoCache.class) {
                // Checked again under the lock in case another thread filled the slot meanwhile.
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new PhotoCache(num);
                }
            }
        }
        return local;
    }

    public PhotoCache(int num) {
        super(num);
    }
}
