/*
 * Provides a DownloadController for each account slot, created on first request through
 * getInstance. Apart from that, only the account number reaches BaseController.
 */
package org.telegram.messenger;

/** The account's automatic media downloads. One instance per account, reached through AccountInstances. */
public class DownloadController extends BaseController {

    private static final DownloadController[] instances = new DownloadController[UserConfig.MAX_ACCOUNT_COUNT];

    public static DownloadController getInstance(int num) {
        // Double-checked creation: an unlocked read for the common case, then a locked re-read so
        // that only one thread builds the instance for a slot. num has to fit the array.
        DownloadController local = instances[num];
        if (local == null) {
            synchronized (DownloadController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new DownloadController(num);
                }
            }
        }
        return local;
    }

    public DownloadController(int num) {
        super(num);
    }
}
