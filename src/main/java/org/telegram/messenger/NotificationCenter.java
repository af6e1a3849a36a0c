/*
 * Routes events by integer id to registered observers, with one center per account plus a global
 * one that reports account -1. postNotificationName moves posts onto the main thread, then either
 * delivers them at once or, while animation holds are active, queues them until onAnimationFinish
 * releases the last hold. Registrations and removals made during a delivery are parked in side
 * maps and applied when the outermost delivery ends, so observers can unregister from inside their
 * own callback.
 */
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Per-account event bus. Posts are delivered on the UI thread to the observers registered for the
 * id; while an animation holds the center, posts not allowed during it wait until it ends.
 */
public class NotificationCenter {

    /**
     * Each constant below takes the current value and increments it, so ids are assigned 1, 2, 3
     * in declaration order (updateInterfaces 1, userInfoDidLoad 2, chatInfoDidLoad 3). This field
     * must stay declared above them, and inserting a constant shifts every later id.
     */
    private static int totalEvents = 1;

    // per account
    public static final int updateInterfaces = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int chatInfoDidLoad = totalEvents++;
    public static final int contactsDidLoad = totalEvents++;
    public static final int fileLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    public static final int closeChats = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int messageReceivedByServer = totalEvents++;
    public static final int messageSendError = totalEvents++;
    public static final int messagesDeleted = totalEvents++;
    public static final int starsUpdated = totalEvents++;
    public static final int starsBalanceChanged = totalEvents++;
    public static final int starBalanceUpdated = totalEvents++;
    public static final int starTransactionsLoaded = totalEvents++;
    public static final int starSubscriptionsLoaded = totalEvents++;
    public static final int cyreTixUpdated = totalEvents++;
    public static final int walletUpdated = totalEvents++;
    public static final int walletBalanceUpdated = totalEvents++;
    public static final int walletEntriesUpdated = totalEvents++;
    public static final int connectedAppsUpdated = totalEvents++;
    public static final int privacyRulesUpdated = totalEvents++;

    // global
    public static final int albumsUpdated = totalEvents++;
    public static final int screenStateChanged = totalEvents++;

    public interface NotificationCenterDelegate {
        /**
         * account is the center's account index, or -1 for the global center; args are passed
         * through exactly as posted.
         */
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] instances = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();
    /**
     * Observers removed during a delivery, keyed by id; deliver skips them for the rest of that
     * broadcast and removes them once it is over.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> removeAfterBroadcast = new SparseArray<>();
    /**
     * Observers added during a delivery; they receive nothing from the ongoing broadcast and are
     * registered when it ends.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> addAfterBroadcast = new SparseArray<>();
    /**
     * Each entry is {Integer id, Object[] args}, kept in post order until the last animation hold
     * ends.
     */
    private final ArrayList<Object[]> delayedPosts = new ArrayList<>();
    /**
     * Active holds by index, each mapped to the ids still let through, or to null to let none
     * through.
     */
    private final HashMap<Integer, int[]> animationHolds = new HashMap<>();
    /**
     * Depth of nested deliver calls; non-zero means an observer callback is running.
     */
    private int broadcasting;
    /**
     * Source of hold indexes, so the first hold gets 1.
     */
    private int lastAnimationIndex;

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    /**
     * Same lazy double-checked creation as the global instance; account must be below
     * UserConfig.MAX_ACCOUNT_COUNT.
     */
    public static NotificationCenter getInstance(int account) {
        NotificationCenter local = instances[account];
        if (local == null) {
            synchronized (NotificationCenter.class) {
                local = instances[account];
                if (local == null) {
                    instances[account] = local = new NotificationCenter(account);
                }
            }
        }
        return local;
    }

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter local = globalInstance;
        if (local == null) {
            synchronized (NotificationCenter.class) {
                local = globalInstance;
                if (local == null) {
                    globalInstance = local = new NotificationCenter(-1);
                }
            }
        }
        return local;
    }

    /**
     * Adding an observer twice for one id is ignored, so it still gets one call per post. During a
     * broadcast the add is deferred and deduplicated when it is applied.
     */
    public void addObserver(NotificationCenterDelegate observer, int id) {
        if (broadcasting != 0) {
            listFor(addAfterBroadcast, id).add(observer);
            return;
        }
        ArrayList<NotificationCenterDelegate> list = listFor(observers, id);
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        if (broadcasting != 0) {
            listFor(removeAfterBroadcast, id).add(observer);
            // Dropping a pending add means add then remove within one broadcast leaves the
            // observer unregistered; remove then add ends with it registered, since removals are
            // applied before additions.
            ArrayList<NotificationCenterDelegate> pending = addAfterBroadcast.get(id);
            if (pending != null) {
                pending.remove(observer);
            }
            return;
        }
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list != null) {
            list.remove(observer);
        }
    }

    /** Starts a group of registrations for one observer that can be removed together. */
    public ObserverGroup observe(NotificationCenterDelegate observer) {
        return new ObserverGroup(observer);
    }

    public final class ObserverGroup {
        private final NotificationCenterDelegate observer;
        private final ArrayList<Integer> ids = new ArrayList<>();

        private ObserverGroup(NotificationCenterDelegate observer) {
            this.observer = observer;
        }

        /**
         * Registers at once, or deferred when called during a broadcast, and remembers the id for
         * removeAll; calls can be chained to register several ids.
         */
        public ObserverGroup add(int id) {
            addObserver(observer, id);
            ids.add(id);
            return this;
        }

        /**
         * Clearing the ids makes a second removeAll do nothing.
         */
        public void removeAll() {
            for (int id : ids) {
                removeObserver(observer, id);
            }
            ids.clear();
        }
    }

    public void postNotificationName(int id, Object... args) {
        // Posts from other threads are re-posted to the UI thread, so observers reached through
        // this method run there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
            return;
        }
        // A post blocked by any active hold is queued with its args.
        if (!animationHolds.isEmpty() && !isAllowedDuringAnimation(id)) {
            delayedPosts.add(new Object[]{id, args});
            return;
        }
        deliver(id, args);
    }

    private void deliver(int id, Object[] args) {
        broadcasting++;
        try {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null && !list.isEmpty()) {
                // Iterates over a copy so observers that register or unregister during their
                // callback cannot disturb the loop; a nested post from a callback enters deliver
                // again and raises broadcasting.
                for (NotificationCenterDelegate observer : new ArrayList<>(list)) {
                    // Checked per observer because an earlier callback in this same loop may have
                    // removed a later observer.
                    ArrayList<NotificationCenterDelegate> removed = removeAfterBroadcast.get(id);
                    if (removed != null && removed.contains(observer)) {
                        continue;
                    }
                    observer.didReceivedNotification(id, currentAccount, args);
                }
            }
        } finally {
            broadcasting--;
        }
        // Only the outermost delivery applies the parked changes; with broadcasting back at 0,
        // removeObserver and addObserver act on the observer lists directly.
        if (broadcasting == 0) {
            for (int i = 0; i < removeAfterBroadcast.size(); i++) {
                int key = removeAfterBroadcast.keyAt(i);
                for (NotificationCenterDelegate observer : removeAfterBroadcast.valueAt(i)) {
                    removeObserver(observer, key);
                }
            }
            removeAfterBroadcast.clear();
            for (int i = 0; i < addAfterBroadcast.size(); i++) {
                int key = addAfterBroadcast.keyAt(i);
                for (NotificationCenterDelegate observer : addAfterBroadcast.valueAt(i)) {
                    addObserver(observer, key);
                }
            }
            addAfterBroadcast.clear();
        }
    }

    /**
     * An id passes only if every active hold lists it, and a hold mapped to null blocks all ids.
     * Example: holds {1: [3, 5], 2: [3]} let id 3 through but queue id 5.
     */
    private boolean isAllowedDuringAnimation(int id) {
        for (int[] allowed : animationHolds.values()) {
            if (allowed == null) {
                return false;
            }
            boolean found = false;
            for (int a : allowed) {
                if (a == id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds back posts (except allowedNotifications) until onAnimationFinish is called with the
     * returned index. oldIndex, when held, is released first. With scheduleTimeout the hold ends by
     * itself after 1.5 s in case the caller never finishes it.
     */
    public int setAnimationInProgress(int oldIndex, int[] allowedNotifications, boolean scheduleTimeout) {
        // A negative oldIndex skips the release, so a caller can start its first hold with -1.
        if (oldIndex >= 0) {
            onAnimationFinish(oldIndex);
        }
        int index = ++lastAnimationIndex;
        animationHolds.put(index, allowedNotifications);
        if (scheduleTimeout) {
            // The timer calls onAnimationFinish with this index; if the hold was already finished
            // it finds no entry and does nothing.
            AndroidUtilities.runOnUIThread(() -> onAnimationFinish(index), 1500);
        }
        return index;
    }

    public void onAnimationFinish(int index) {
        // Unknown or already finished indexes are ignored, so finishing twice is harmless.
        if (!animationHolds.containsKey(index)) {
            return;
        }
        animationHolds.remove(index);
        // Queued posts are flushed only after the last hold ends, in the order they were posted.
        if (animationHolds.isEmpty() && !delayedPosts.isEmpty()) {
            // Copied and cleared before delivering so posts made by observers during the flush are
            // not appended to the list being walked; these queued posts go straight to deliver
            // without another hold check.
            ArrayList<Object[]> posts = new ArrayList<>(delayedPosts);
            delayedPosts.clear();
            for (Object[] post : posts) {
                deliver((Integer) post[0], (Object[]) post[1]);
            }
        }
    }

    /**
     * Creates and stores the list on first use for an id.
     */
    private static ArrayList<NotificationCenterDelegate> listFor(SparseArray<ArrayList<NotificationCenterDelegate>> map, int id) {
        ArrayList<NotificationCenterDelegate> list = map.get(id);
        if (list == null) {
            map.put(id, list = new ArrayList<>());
        }
        return list;
    }
}
