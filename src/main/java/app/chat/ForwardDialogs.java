package app.chat;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.IntConsumer;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.b8_2;
import org.telegram.messenger.d21;
import org.telegram.messenger.tg1;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.d1_2;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.gy0;
import org.telegram.ui.Components.u80;
import org.telegram.ui.y30;

import t.i_2;

/**
 * Keeps the messages that pass the chat's filter, offers two checkable options in a popup menu,
 * and later processes the kept messages grouped by dialog.
 */
public final class ForwardDialogs {
    public static final Companion Companion = new Companion();

    private final int accountId;
    private final ArrayList<MessageObject> dialogs;
    private final int filterMode;
    private final int ownerId;
    private final boolean hadInput;
    private boolean silent;
    private boolean hideNames;

    public ForwardDialogs(int account, ArrayList<MessageObject> messages, y30 chat) {
        this.accountId = account;
        // Both fields fall back to 0 without a chat; a filterMode of 0 still allows isEligible to
        // pass.
        this.filterMode = chat != null ? chat.Xt() : 0;
        this.ownerId = chat != null ? (int) chat.b() : 0;
        this.dialogs = new ArrayList<>();
        // Recorded before filtering, so isNoInput tells "nothing given" apart from "nothing passed
        // the filter".
        this.hadInput = messages != null && !messages.isEmpty();
        if (messages != null) {
            for (MessageObject message : messages) {
                if (matchesFilter(message)) {
                    dialogs.add(message);
                }
            }
        }
    }

    public boolean canSend() {
        // hideNames can only be switched on from the menu when some message was kept.
        return hideNames && !dialogs.isEmpty();
    }

    public boolean isNoInput() {
        return !hadInput;
    }

    public boolean isSilent() {
        return silent;
    }

    private TLRPC.Chat getChatOf(MessageObject msg) {
        long did = msg.l1();
        // The chat is looked up by -did, and only when b8_2.K(did) holds; otherwise the result is
        // null.
        return b8_2.K(did)
                ? MessagesController.Lc(this.accountId).Qb(-did) : null;
    }

    private boolean matchesFilter(MessageObject msg) {
        return msg != null && msg.G(filterMode == 1, getChatOf(msg));
    }

    private boolean isEligible(MessageObject msg) {
        // Any nonzero filterMode makes every message ineligible, so all of them go to the group
        // sent with silent set to false.
        if (filterMode != 0) {
            return false;
        }
        long did = msg.l1();
        if (b8_2.O(did)) {
            return true;
        }
        TLRPC.Chat chat = getChatOf(msg);
        if (ChatObject.u0(chat)) {
            return true;
        }
        MessagesController controller = MessagesController.Lc(this.accountId);
        // The message age is checked against U2 for chats and V2 for users.
        int timeDiff =
                ConnectionsManager.getInstance(this.accountId).getCurrentTime() - msg.k.date;
        if (chat != null) {
            return (msg.S5() || ChatObject.f(chat))
                    && timeDiff <= controller.U2;
        }
        TLRPC.User user = controller.Gd(did);
        return user != null && !tg1.J(user) && !tg1.F(user)
                && (!user.bot || user.support)
                && (msg.S5() || controller.W2)
                && timeDiff <= controller.V2;
    }

    private void sendGroups(i_2 groups, boolean silent) {
        MessagesController controller = MessagesController.Lc(this.accountId);
        int count = groups.n();
        for (int index = 0; index < count; index++) {
            long did = groups.j(index);
            // randomIds are collected only for encrypted dialogs, skipping a zero random_id and D
            // == 10. The list stays null when nothing is collected.
            org.telegram.tgnet.TLRPC.EncryptedChat encryptedChat = b8_2.O(did)
                    ? controller.nc(b8_2.n(did)) : null;
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Long> randomIds = null;
            Iterator<MessageObject> iterator =
                    ((ArrayList<MessageObject>) groups.o(index)).iterator();
            while (iterator.hasNext()) {
                MessageObject msg = iterator.next();
                ids.add(msg.Z1());
                if (encryptedChat != null && msg.k.random_id != 0L
                        && msg.D != 10) {
                    if (randomIds == null) {
                        randomIds = new ArrayList<>();
                    }
                    randomIds.add(msg.k.random_id);
                }
            }
            // The silent argument comes from the group the message was placed in, not from the
            // menu's silent field.
            controller.La(ids, randomIds, encryptedChat, did, this.ownerId, silent,
                    this.filterMode);
        }
    }

    private int sendAndCount() {
        MessagesController controller = MessagesController.Lc(this.accountId);
        int count = 0;
        i_2 silentGroups = new i_2(0, 1, null);
        i_2 plainGroups = new i_2(0, 1, null);
        Iterator<MessageObject> iterator = dialogs.iterator();
        while (iterator.hasNext()) {
            MessageObject msg = iterator.next();
            long did = msg.l1();
            // These messages go one by one through Ka instead of being grouped, but they are still
            // counted.
            if (msg.P4()) {
                controller.Ka(did, this.ownerId, msg);
            } else {
                i_2 target = isEligible(msg) ? silentGroups : plainGroups;
                ArrayList<MessageObject> group = (ArrayList<MessageObject>) target.f(did);
                if (group == null) {
                    group = new ArrayList<>();
                    target.k(did, group);
                }
                group.add(msg);
            }
            count++;
        }
        sendGroups(silentGroups, true);
        sendGroups(plainGroups, false);
        // Clearing makes a later call return 0, and canSend becomes false.
        dialogs.clear();
        return count;
    }

    private d1_2 createOption(gy0 menu, CharSequence text, boolean checked) {
        d1_2 option = menu.m0();
        option.setText(text);
        u80 checkBox = option.i;
        if (checkBox != null) {
            checkBox.e(Theme.l7, Theme.n7, Theme.o7);
            checkBox.setDrawUnchecked(true);
            checkBox.setDrawBackgroundAsArc(10);
        }
        option.setChecked(checked);
        return option;
    }

    public void showMenu(
            ViewGroup container,
            org.telegram.ui.ActionBar.Theme.ResourcesProvider resources,
            View anchor) {
        gy0 menu = gy0.H1(container, resources, anchor);
        menu.f2(false);
        menu.k2(5);

        String silentText = LocaleController.getString(d21.Xk1);
        d1_2 silentOption = createOption(menu, silentText, this.silent);
        // Each toggle flips the field and the check mark together. The menu opens with the current
        // values, so earlier choices are kept.
        silentOption.setOnClickListener(view -> {
            silent = !silent;
            silentOption.setChecked(silent);
        });

        if (!dialogs.isEmpty()) {
            String hideText = LocaleController.getString(d21.pn1);
            d1_2 hideOption = createOption(menu, hideText, this.hideNames);
            hideOption.setOnClickListener(view -> {
                hideNames = !hideNames;
                hideOption.setChecked(hideNames);
            });
        }

        menu.y2();
    }

    /**
     * Waits until messageCount notifications per target dialog have arrived, then processes the
     * kept messages and passes their count to the callback. Nothing happens when canSend() is
     * false, there are no target dialogs or messageCount is not positive.
     */
    public void sendWhenReady(
            ArrayList<Long> targetDialogIds, int messageCount, IntConsumer onFullyDelivered) {
        if (!canSend() || targetDialogIds.isEmpty() || messageCount <= 0) {
            return;
        }
        // Waits for messageCount notifications per target: 3 messages to 4 dialogs waits for 12.
        new NotificationWaiter(
                        targetDialogIds, messageCount * targetDialogIds.size(), onFullyDelivered)
                .register();
    }

    /**
     * Counts the M notifications for the target dialogs (skipping those flagged in args[6]).
     * Stops observing on the O notification or after 60 seconds.
     */
    private final class NotificationWaiter
            implements org.telegram.messenger.NotificationCenter.NotificationCenterDelegate {
        private final java.util.HashSet<Long> targetIds;
        private final IntConsumer onFullyDelivered;
        private final Runnable timeout;
        private int remaining;

        NotificationWaiter(
                ArrayList<Long> targetDialogIds,
                int remaining,
                IntConsumer onFullyDelivered) {
            this.targetIds = new java.util.HashSet<>(targetDialogIds);
            this.remaining = remaining;
            this.onFullyDelivered = onFullyDelivered;
            // The timeout and O only stop observing; the kept messages are processed only when
            // remaining reaches zero.
            this.timeout = () -> unregisterAndSend();
        }

        void register() {
            org.telegram.messenger.NotificationCenter center =
                    org.telegram.messenger.NotificationCenter.w(accountId);
            center.k(this, org.telegram.messenger.NotificationCenter.M);
            center.k(this, org.telegram.messenger.NotificationCenter.O);
            org.telegram.messenger.AndroidUtilities.C5(timeout, 60_000L);
        }

        private void unregisterAndSend() {
            // Cancelling the timeout first stops it from running after an earlier stop.
            org.telegram.messenger.AndroidUtilities.b0(timeout);
            org.telegram.messenger.NotificationCenter center =
                    org.telegram.messenger.NotificationCenter.w(accountId);
            center.N(this, org.telegram.messenger.NotificationCenter.M);
            center.N(this, org.telegram.messenger.NotificationCenter.O);
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (id == org.telegram.messenger.NotificationCenter.O) {
                unregisterAndSend();
                return;
            }
            // At least 7 arguments are needed because args[3] and args[6] are read.
            if (id != org.telegram.messenger.NotificationCenter.M || args.length < 7) {
                return;
            }
            Object dialogId = args[3];
            // The instanceof check makes sure only a Long key is looked up in the Long set.
            if (Boolean.TRUE.equals(args[6]) || !(dialogId instanceof Long)
                    || !targetIds.contains(dialogId)) {
                return;
            }
            remaining--;
            if (remaining <= 0) {
                // Observing stops before processing, so this waiter processes the messages at most
                // once.
                unregisterAndSend();
                int count = sendAndCount();
                // The callback runs only when something was processed and a callback was given.
                if (count > 0 && onFullyDelivered != null) {
                    onFullyDelivered.accept(count);
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
