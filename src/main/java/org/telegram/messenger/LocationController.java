/*
 * Creates one LocationController per account index on first use and keeps it in a static array.
 */
package org.telegram.messenger;

/** The account's live locations. One instance per account, reached through AccountInstances. */
public class LocationController extends BaseController {

    private static final LocationController[] instances = new LocationController[UserConfig.MAX_ACCOUNT_COUNT];

    /**
     * num must lie in 0..MAX_ACCOUNT_COUNT-1. The second check under the lock keeps two threads
     * from both creating an instance for the same num.
     */
    public static LocationController getInstance(int num) {
        LocationController local = instances[num];
        if (local == null) {
            synchronized (LocationController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new LocationController(num);
                }
            }
        }
        return local;
    }

    public LocationController(int num) {
        super(num);
    }
}
