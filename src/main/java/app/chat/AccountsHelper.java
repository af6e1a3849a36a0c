package app.chat;

import java.util.ArrayList;

import org.telegram.messenger.UserConfig;

/** The signed-in accounts of the app. */
public final class AccountsHelper {

    private AccountsHelper() {
    }

    /**
     * Adds the signed-in accounts other than exceptAccount (-1: all of them) to accounts, in the
     * user's order (AccountOrdering).
     */
    public static void collectAccounts(ArrayList<Integer> accounts, int exceptAccount) {
        for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
            if (a != exceptAccount && UserConfig.getInstance(a).isClientActivated()) {
                accounts.add(a);
            }
        }
        AccountOrdering.sortAccounts(accounts);
    }
}
