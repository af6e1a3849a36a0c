package app.chat;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;

/**
 * User-customizable account ordering.
 * Persists custom order to SharedPreferences with fallback to auto-sort.
 */
public final class AccountOrdering {
    public static final AccountOrdering INSTANCE = new AccountOrdering();

    /**
     * Only the shared INSTANCE exists; all members are static.
     */
    private AccountOrdering() {}

    /**
     * Gets the current account order as a list of user IDs.
     * Returns empty list if no custom order is set (fallback to auto-sort).
     */
    private static ArrayList<Long> loadAccountOrder() {
        ArrayList<Long> order = new ArrayList<>();
        SharedPreferences prefs = MessagesController.getGlobalMainSettings();
        // The order is a comma-separated list of user IDs, so a position follows the account and
        // not its slot index.
        String orderStr = prefs.getString("fg_accountsOrder", null);
        if (orderStr == null || orderStr.isEmpty()) {
            return order;
        }
        String[] parts = orderStr.split(",");
        for (String part : parts) {
            Long id;
            try {
                // Unparsable entries are skipped, and repeats keep their first position: "5,x,7,5"
                // loads as [5, 7].
                id = Long.parseLong(part);
            } catch (NumberFormatException e) {
                id = null;
            }
            if (id != null && !order.contains(id)) {
                order.add(id);
            }
        }
        return order;
    }

    /**
     * Saves a new account order. Accounts are identified by their indices (0-89).
     * reordered lists accounts in their new relative order.
     */
    public static void saveAccountOrder(List<Integer> reordered) {
        // First, collect all currently active accounts
        ArrayList<Integer> connectedAccounts = new ArrayList<>();
        // Slots 0 to 89 are scanned; only those where UserConfig.getInstance(i).isClientActivated() holds take part.
        for (int i = 0; i < 90; i++) {
            if (UserConfig.getInstance(i).isClientActivated()) {
                connectedAccounts.add(i);
            }
        }
        sortAccounts(connectedAccounts); // Current order (custom or auto-sort)

        // Now apply the reordering: the slots held by reordered accounts take them in the new order
        // The reordered list contains the same accounts in a new order
        int next = 0;
        // The reordered accounts take the slots they already hold, in their new order. With
        // current [A, B, C, D] and reordered [C, A], slots 0 and 2 receive C then A, giving [C, B,
        // A, D]. This assumes reordered holds only connected indices with no repeats.
        for (int i = 0; i < connectedAccounts.size() && next < reordered.size(); i++) {
            if (reordered.contains(connectedAccounts.get(i))) {
                connectedAccounts.set(i, reordered.get(next));
                next++;
            }
        }

        // Store the final order as user IDs
        ArrayList<Long> userIds = new ArrayList<>();
        for (int accountIdx : connectedAccounts) {
            long userId = UserConfig.getInstance(accountIdx).getClientUserId();
            userIds.add(userId);
        }
        // The whole stored order is replaced, so user IDs of accounts not connected now are
        // dropped.
        String orderStr = TextUtils.join(",", userIds);
        MessagesController.getGlobalMainSettings().edit()
                .putString("fg_accountsOrder", orderStr)
                .apply();
    }

    /**
     * Sorts an ArrayList of account indices by custom order (or auto-sort fallback).
     * Accounts with found user IDs are sorted by the custom order; unknown ones go last and use auto-sort.
     */
    public static void sortAccounts(ArrayList<Integer> accounts) {
        // Loaded once per sort, not once per comparison.
        ArrayList<Long> customOrder = loadAccountOrder();
        if (customOrder.isEmpty()) {
            // No custom order; fall back to auto-sort
            Collections.sort(accounts, (a, b) -> Long.compare(UserConfig.getInstance(a).loginTime, UserConfig.getInstance(b).loginTime));
            return;
        }

        // Sort by custom order: accounts with matching user IDs sort first, then by order,
        // then unknown ones by auto-sort
        Collections.sort(accounts, (a, b) -> {
            long uidA = UserConfig.getInstance(a).getClientUserId();
            long uidB = UserConfig.getInstance(b).getClientUserId();

            // indexOf is linear, but the list is small because at most 90 slots are scanned.
            int posA = customOrder.indexOf(uidA);
            int posB = customOrder.indexOf(uidB);

            if (posA >= 0 && posB >= 0) {
                // Both in custom order: compare positions
                return Integer.compare(posA, posB);
            } else if (posA < 0 && posB < 0) {
                // Neither in custom order: fall back to auto-sort
                return Long.compare(UserConfig.getInstance(a).loginTime, UserConfig.getInstance(b).loginTime);
            } else if (posA < 0) {
                // A not in order, B is: A goes last
                return 1;
            } else {
                // B not in order, A is: B goes last
                return -1;
            }
        });
    }
}
