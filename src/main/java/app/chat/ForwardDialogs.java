/*
 * Collects the messages the chat's delete check accepts, lets the user toggle two flags in a
 * popup, and once the server has acknowledged enough sends to the chosen dialogs, deletes the
 * collected messages and reports how many were handled. The constructor filters its input through
 * matchesFilter, and showMenu flips silent and hideNames. sendWhenReady needs hideNames set and a
 * non-empty kept list; it registers a NotificationWaiter that counts messageReceivedByServer
 * events. When that count runs out, deleteAndCount sorts the kept messages into for-everyone and
 * plain groups per dialog using isEligible, and passes each group to deleteGroups.
 */
package app.chat;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.IntConsumer;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.RoundCheckBox;
import org.telegram.ui.ChatFragment;

import androidx.collection.LongSparseArray;

/**
 * Keeps the messages that pass the chat's filter, offers two checkable options in a popup menu,
 * and later processes the kept messages grouped by dialog.
 */
public final class ForwardDialogs {
    public static final Companion Companion = new Companion();

    /**
     * Selects the per-account controller, connection and notification instances used throughout.
     */
    private final int accountId;
    private final ArrayList<MessageObject> messages;
    /**
     * The chat mode at construction, or 0 without a chat; value 1 turns on the flag passed to
     * canDeleteMessage, and any nonzero value disables for-everyone deletion.
     */
    private final int filterMode;
    private final int topicId;
    /**
     * Records whether the caller passed any messages at all, even if the filter then rejected
     * every one, so isNoInput can tell "nothing given" from "nothing kept".
     */
    private final boolean hadInput;
    /**
     * Both flags start false and change only through the menu's click listeners.
     */
    private boolean silent;
    private boolean hideNames;

    /**
     * A null chat gives mode 0 and topic 0, and null messages leave the kept list empty; kept
     * messages go into a new list, so the caller's list is not modified.
     */
    public ForwardDialogs(int account, ArrayList<MessageObject> messages, ChatFragment chat) {
        this.accountId = account;
        this.filterMode = chat != null ? chat.getChatMode() : 0;
        this.topicId = chat != null ? (int) chat.getTopicId() : 0;
        this.messages = new ArrayList<>();
        this.hadInput = messages != null && !messages.isEmpty();
        if (messages != null) {
            for (MessageObject message : messages) {
                if (matchesFilter(message)) {
                    this.messages.add(message);
                }
            }
        }
    }

    /**
     * sendWhenReady depends on this, so it stays false until the user checks the second menu
     * option.
     */
    public boolean canSend() {
        return hideNames && !messages.isEmpty();
    }

    public boolean isNoInput() {
        return !hadInput;
    }

    public boolean isSilent() {
        return silent;
    }

    private TLRPC.Chat getChatOf(MessageObject msg) {
        long did = msg.getDialogId();
        // The chat is looked up by -did, and only when DialogObject.isChatDialog(did) holds; otherwise the result is
        // null.
        return DialogObject.isChatDialog(did)
                ? MessagesController.getInstance(this.accountId).getChat(-did) : null;
    }

    /**
     * Null messages are dropped; for non-chat dialogs, such as user or encrypted ones, the chat
     * argument is null.
     */
    private boolean matchesFilter(MessageObject msg) {
        return msg != null && msg.canDeleteMessage(filterMode == 1, getChatOf(msg));
    }

    /**
     * Decides whether a message is deleted with forAll true: in mode 0, encrypted dialogs and
     * channels qualify outright. Other chats need an outgoing message or admin rights and an age
     * within revokeTimeLimit. Private dialogs need an existing, non-deleted, non-self user that is
     * not a bot unless support, plus an outgoing message or revokePmInbox, and an age within
     * revokeTimePmLimit.
     */
    private boolean isEligible(MessageObject msg) {
        // Any nonzero filterMode makes every message ineligible, so all of them go to the group
        // sent with forAll set to false.
        if (filterMode != 0) {
            return false;
        }
        long did = msg.getDialogId();
        if (DialogObject.isEncryptedDialog(did)) {
            return true;
        }
        TLRPC.Chat chat = getChatOf(msg);
        if (ChatObject.isChannel(chat)) {
            return true;
        }
        MessagesController controller = MessagesController.getInstance(this.accountId);
        // The message age is checked against revokeTimeLimit for chats and revokeTimePmLimit for users.
        int timeDiff =
                ConnectionsManager.getInstance(this.accountId).getCurrentTime() - msg.messageOwner.date;
        // Example: a server time of 1000 and a message date of 900 give timeDiff 100, so a chat
        // message qualifies only if revokeTimeLimit is at least 100.
        if (chat != null) {
            return (msg.isOut() || ChatObject.hasAdminRights(chat))
                    && timeDiff <= controller.revokeTimeLimit;
        }
        // Reaching here means chat is null, so the dialog id is looked up as a user id.
        TLRPC.User user = controller.getUser(did);
        return user != null && !UserObject.isDeleted(user) && !UserObject.isUserSelf(user)
                && (!user.bot || user.support)
                && (msg.isOut() || controller.revokePmInbox)
                && timeDiff <= controller.revokeTimePmLimit;
    }

    /**
     * groups maps a dialog id to a list of its messages; each dialog gets one deleteMessages call
     * carrying all of its ids.
     */
    private void deleteGroups(LongSparseArray groups, boolean forAll) {
        MessagesController controller = MessagesController.getInstance(this.accountId);
        int count = groups.size();
        for (int index = 0; index < count; index++) {
            long did = groups.keyAt(index);
            // randomIds are collected only for encrypted dialogs, skipping a zero random_id and
            // msg.type == 10. The list stays null when nothing is collected.
            org.telegram.tgnet.TLRPC.EncryptedChat encryptedChat = DialogObject.isEncryptedDialog(did)
                    ? controller.getEncryptedChat(DialogObject.getEncryptedChatId(did)) : null;
            ArrayList<Integer> ids = new ArrayList<>();
            ArrayList<Long> randomIds = null;
            // The raw LongSparseArray returns values as Object, so each one is cast back to the
            // list type that deleteAndCount stored.
            Iterator<MessageObject> iterator =
                    ((ArrayList<MessageObject>) groups.valueAt(index)).iterator();
            while (iterator.hasNext()) {
                MessageObject msg = iterator.next();
                ids.add(msg.getId());
                if (encryptedChat != null && msg.messageOwner.random_id != 0L
                        && msg.type != 10) {
                    if (randomIds == null) {
                        randomIds = new ArrayList<>();
                    }
                    randomIds.add(msg.messageOwner.random_id);
                }
            }
            // The forAll argument comes from the group the message was placed in, not from the
            // menu's silent field.
            controller.deleteMessages(ids, randomIds, encryptedChat, did, this.topicId, forAll,
                    this.filterMode);
        }
    }

    /**
     * Returns how many kept messages were handled, failed sends included. Example: two messages in
     * dialog A, one eligible, plus one failed send in B give count 3, one forAll group for A, one
     * plain group for A and a single deleteUnsentMessage call.
     */
    private int deleteAndCount() {
        MessagesController controller = MessagesController.getInstance(this.accountId);
        int count = 0;
        LongSparseArray forAllGroups = new LongSparseArray();
        LongSparseArray plainGroups = new LongSparseArray();
        Iterator<MessageObject> iterator = messages.iterator();
        while (iterator.hasNext()) {
            MessageObject msg = iterator.next();
            long did = msg.getDialogId();
            // These messages go one by one through deleteUnsentMessage instead of being grouped, but they are still
            // counted.
            if (msg.isSendError()) {
                controller.deleteUnsentMessage(did, this.topicId, msg);
            } else {
                // The same dialog can end up in both maps when its messages differ in eligibility.
                LongSparseArray target = isEligible(msg) ? forAllGroups : plainGroups;
                ArrayList<MessageObject> group = (ArrayList<MessageObject>) target.get(did);
                if (group == null) {
                    group = new ArrayList<>();
                    target.put(did, group);
                }
                group.add(msg);
            }
            count++;
        }
        // For-everyone groups are submitted before the plain ones.
        deleteGroups(forAllGroups, true);
        deleteGroups(plainGroups, false);
        // Clearing the kept list makes canSend false, so a later sendWhenReady on this instance
        // does nothing.
        messages.clear();
        return count;
    }

    /**
     * addChecked creates the item, the checkbox is styled only when the item has one, and its
     * initial state comes from the current flag value.
     */
    private ActionBarMenuSubItem createOption(ItemOptions menu, CharSequence text, boolean checked) {
        ActionBarMenuSubItem option = menu.addChecked();
        option.setText(text);
        RoundCheckBox checkBox = option.checkBox;
        if (checkBox != null) {
            checkBox.setColor(Theme.key_checkbox, Theme.key_checkboxBorder, Theme.key_checkboxCheck);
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
        ItemOptions menu = ItemOptions.makeOptions(container, resources, anchor);
        menu.setDrawScrim(false);
        menu.setGravity(Gravity.RIGHT);

        String silentText = LocaleController.getString(R.string.Xk1);
        ActionBarMenuSubItem silentOption = createOption(menu, silentText, this.silent);
        // The listener flips the field and mirrors it on the checkbox, so what the open menu shows
        // matches the state.
        silentOption.setOnClickListener(view -> {
            silent = !silent;
            silentOption.setChecked(silent);
        });

        // The second option appears only when messages were kept, so only then can hideNames, and
        // with it canSend, become true.
        if (!messages.isEmpty()) {
            String hideText = LocaleController.getString(R.string.pn1);
            ActionBarMenuSubItem hideOption = createOption(menu, hideText, this.hideNames);
            hideOption.setOnClickListener(view -> {
                hideNames = !hideNames;
                hideOption.setChecked(hideNames);
            });
        }

        menu.show();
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
        // One acknowledgement is expected per message per target dialog: 3 messages sent to 2
        // dialogs wait for 6 notifications.
        new NotificationWaiter(
                        targetDialogIds, messageCount * targetDialogIds.size(), onFullyDelivered)
                .register();
    }

    /**
     * Counts the messageReceivedByServer notifications for the target dialogs (skipping those
     * flagged in args[6]). Stops observing on the messageSendError notification or after 60 seconds.
     */
    private final class NotificationWaiter
            implements org.telegram.messenger.NotificationCenter.NotificationCenterDelegate {
        private final java.util.HashSet<Long> targetIds;
        private final IntConsumer onFullyDelivered;
        private final Runnable timeout;
        /**
         * Counts down once per accepted notification; reaching zero or below triggers the
         * deletion.
         */
        private int remaining;

        NotificationWaiter(
                ArrayList<Long> targetDialogIds,
                int remaining,
                IntConsumer onFullyDelivered) {
            this.targetIds = new java.util.HashSet<>(targetDialogIds);
            this.remaining = remaining;
            this.onFullyDelivered = onFullyDelivered;
            // The timeout and messageSendError only stop observing; the kept messages are processed only when
            // remaining reaches zero.
            this.timeout = () -> unregister();
        }

        /**
         * Starts both observers and the 60 second timeout together; unregister undoes all three.
         */
        void register() {
            org.telegram.messenger.NotificationCenter center =
                    org.telegram.messenger.NotificationCenter.getInstance(accountId);
            center.addObserver(this, org.telegram.messenger.NotificationCenter.messageReceivedByServer);
            center.addObserver(this, org.telegram.messenger.NotificationCenter.messageSendError);
            org.telegram.messenger.AndroidUtilities.runOnUIThread(timeout, 60_000L);
        }

        /**
         * Cancelling the timeout first keeps it from running unregister a second time after
         * completion.
         */
        private void unregister() {
            org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread(timeout);
            org.telegram.messenger.NotificationCenter center =
                    org.telegram.messenger.NotificationCenter.getInstance(accountId);
            center.removeObserver(this, org.telegram.messenger.NotificationCenter.messageReceivedByServer);
            center.removeObserver(this, org.telegram.messenger.NotificationCenter.messageSendError);
        }

        @Override
        public void didReceivedNotification(int id, int account, Object... args) {
            if (id == org.telegram.messenger.NotificationCenter.messageSendError) {
                unregister();
                return;
            }
            // Other notification ids and argument arrays shorter than 7 are ignored and leave
            // remaining unchanged.
            if (id != org.telegram.messenger.NotificationCenter.messageReceivedByServer || args.length < 7) {
                return;
            }
            Object dialogId = args[3];
            // Only a notification whose args[3] is a Long in the target set counts, and args[6]
            // equal to Boolean.TRUE excludes it.
            if (Boolean.TRUE.equals(args[6]) || !(dialogId instanceof Long)
                    || !targetIds.contains(dialogId)) {
                return;
            }
            remaining--;
            // The observers are removed before deleting, so later acknowledgements are not counted
            // by this waiter.
            if (remaining <= 0) {
                unregister();
                int count = deleteAndCount();
                // The callback is optional and is skipped when nothing was handled.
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
