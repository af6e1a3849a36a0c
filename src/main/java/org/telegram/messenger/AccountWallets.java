package org.telegram.messenger;

/** The account's wallets: which one is selected (kept in the account's settings). */
public class AccountWallets extends BaseController {

    private static final AccountWallets[] instances = new AccountWallets[UserConfig.MAX_ACCOUNT_COUNT];

    public static AccountWallets getInstance(int num) {
        AccountWallets local = instances[num];
        if (local == null) {
            synchronized (AccountWallets.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new AccountWallets(num);
                }
            }
        }
        return local;
    }

    public AccountWallets(int num) {
        super(num);
    }

    /** The selected wallet's id, 0 when none is selected. */
    public long getSelectedId() {
        return MessagesController.getMainSettings(currentAccount).getLong("selectedWalletId", 0);
    }
}
