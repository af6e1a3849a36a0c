/*
 * Deletes messages in bulk for an account, with three public entry points: a user's history, your
 * own messages in a chat, and your own messages in a group taken topic by topic. Each entry point
 * shows two confirmation dialogs in a row, and only the second positive button starts the work.
 * The work asks MessageFetcher.searchAllMessages for messages and hands the results to a helper
 * that posts deleteMessages to the UI thread. In the user and chat paths, the search's second
 * callback fetches the channel's full info and, if it records a chat it migrated from, searches
 * and deletes there under the negated ID. The input-dialog helpers at the end are separate from
 * deletion.
 */
package app.chat

import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.LocaleController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.AccountInstances
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.messenger.TopicsController
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.LayoutHelper

object MessageDeleter {

    @JvmStatic
    fun deleteUserMessagesConfirm(currentAccount: Int, did: Long, ctx: Context) {
        // The controller comes from the account passed in, and every later step uses it.
        val mc = AccountInstances.getInstance(currentAccount).getMessagesController()
        val self = UserConfig.getInstance(UserConfig.selectedAccount).clientUserId
        // The negative button has a null listener, so cancelling just closes the dialog and
        // nothing is searched or deleted.
        showConfirmDialog(ctx, LocaleController.getString(R.string.dP)) {
            confirmDeleteUserHistory(mc, did, currentAccount, ctx)
        }
    }

    /**
     * The three confirm-dialog helpers differ only in title resource; each recolours the positive
     * button with the theme's red text key once shown.
     */
    private fun showConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.setTitle(LocaleController.getString(R.string.cP))
        b.setMessage(AndroidUtilities.replaceTags(msg))
        b.setPositiveButton(LocaleController.getString(R.string.nL0)) { _, _ -> onConfirm() }
        b.setNegativeButton(LocaleController.getString(R.string.Fy), null)
        val d = b.show()
        (d.getButton(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.getColor(Theme.key_textRed))
    }

    /**
     * Deletes the given messages, skipping pinned and service ones.
     */
    private fun deleteUnpinnedMessages(mc: MessagesController, did: Long, msgs: ArrayList<*>) {
        // Every element is cast to TLRPC.Message, then pinned and service messages are dropped.
        // For example, ids 5 (pinned), 6 and 7 (service) leave just [6].
        val toDelete = msgs.map { it as TLRPC.Message }
            .filter { !it.pinned && it !is TLRPC.TL_messageService }.map { it.id }
        // The IDs are worked out on the calling thread, and only the deleteMessages call is posted
        // to the UI thread, wrapped in a new ArrayList.
        AndroidUtilities.runOnUIThread {
            val list = ArrayList(toDelete)
            mc.deleteMessages(list, null, null, did, 0, true, 0)
        }
    }

    private fun confirmDeleteUserHistory(mc: MessagesController, did: Long, acc: Int, ctx: Context) {
        showConfirmDialog(ctx, LocaleController.getString(R.string.x81)) { deleteUserHistory(mc, did, acc) }
    }

    private fun deleteUserHistory(mc: MessagesController, did: Long, acc: Int) {
        val peer = mc.getInputPeer(did)
        // The own-message paths pass the user's own peer as the sender; this one passes an empty
        // peer instead.
        val fromId = TLRPC.TL_inputPeerEmpty()
        // The first callback receives the found messages; the second goes on to the migrated-chat
        // check.
        MessageFetcher.searchAllMessages(
            acc, peer, fromId,
            { msgs -> onUserMessagesFound(did, mc, msgs) },
            { checkMigratedChat(peer, acc, mc, fromId) }
        )
    }

    private fun onUserMessagesFound(did: Long, mc: MessagesController, msgs: ArrayList<*>) {
        deleteUnpinnedMessages(mc, did, msgs)
    }

    private fun checkMigratedChat(peer: TLRPC.InputPeer, acc: Int, mc: MessagesController, fromId: TLRPC.TL_inputPeerEmpty) {
        // A peer that is not a channel has channel_id 0, so nothing more happens.
        val cid = peer.channel_id
        if (cid != 0L) {
            MessageFetcher.fetchFullChannel(acc, cid, { deleteMigratedChatHistory(acc, mc, fromId, it) })
        }
    }

    private fun deleteMigratedChatHistory(acc: Int, mc: MessagesController, fromId: TLRPC.InputPeer, cf: TLRPC.TL_messages_chatFull) {
        val migId = cf.full_chat.migrated_from_chat_id
        // 0 means no earlier chat is recorded, so the chain ends here.
        if (migId == 0L) return
        // The negated ID serves as both the lookup key and the dialog for deletion. For example,
        // migrated_from_chat_id 123 becomes -123.
        val migPeer = mc.getInputPeer(-migId)
        MessageFetcher.searchAllMessages(
            acc, migPeer, fromId,
            { msgs2 -> onMigratedMessagesFound(migId, mc, msgs2) },
            { }
        )
    }

    private fun onMigratedMessagesFound(migId: Long, mc: MessagesController, msgs2: ArrayList<*>) {
        // Deletes under -migId, matching the peer that was searched.
        deleteUnpinnedMessages(mc, -migId, msgs2)
    }

    /**
     * Delete your own messages in a chat.
     */
    @JvmStatic
    fun deleteChatMessagesConfirm(currentAccount: Int, dialogId: Long, ctx: Context) {
        val mc = AccountInstances.getInstance(currentAccount).getMessagesController()
        // Taken from currentAccount, the same account as the controller.
        val selfId = UserConfig.getInstance(currentAccount).clientUserId
        showDeleteConfirmDialog(ctx, LocaleController.getString(R.string.gP)) {
            deleteChatMessagesAfterLookup(mc, dialogId, selfId, currentAccount, ctx)
        }
    }

    private fun showDeleteConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.setTitle(LocaleController.getString(R.string.eP))
        b.setMessage(AndroidUtilities.replaceTags(msg))
        b.setPositiveButton(LocaleController.getString(R.string.nL0)) { _, _ -> onConfirm() }
        b.setNegativeButton(LocaleController.getString(R.string.Fy), null)
        val d = b.show()
        (d.getButton(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.getColor(Theme.key_textRed))
    }

    /**
     * Deletes all the given messages.
     */
    private fun deleteFoundMessages(mc: MessagesController, dialogId: Long, msgs: ArrayList<*>) {
        // Unlike deleteUnpinnedMessages, nothing is filtered out here, so pinned and service
        // messages found by the search are deleted as well.
        val ids = msgs.map { (it as TLRPC.Message).id }
        AndroidUtilities.runOnUIThread {
            val list = ArrayList(ids)
            mc.deleteMessages(list, null, null, dialogId, 0, true, 0)
        }
    }

    private fun deleteChatMessagesAfterLookup(mc: MessagesController, dialogId: Long, selfId: Long, acc: Int, ctx: Context) {
        showDeleteConfirmDialog(ctx, LocaleController.getString(R.string.x81)) {
            lookupAndDeleteMessages(mc, dialogId, selfId, acc)
        }
    }

    private fun lookupAndDeleteMessages(mc: MessagesController, did: Long, selfId: Long, acc: Int) {
        val peer = mc.getInputPeer(did)
        // Searching with your own peer as the sender limits the lookup to your own messages.
        val fromId = mc.getInputPeer(selfId)
        MessageFetcher.searchAllMessages(
            acc, peer, fromId,
            { msgs -> onChannelMessagesFound(did, mc, msgs) },
            { checkMigratedChannel(peer, acc, mc, fromId) }
        )
    }

    private fun onChannelMessagesFound(did: Long, mc: MessagesController, msgs: ArrayList<*>) {
        deleteFoundMessages(mc, did, msgs)
    }

    private fun checkMigratedChannel(peer: TLRPC.InputPeer, acc: Int, mc: MessagesController, fromId: TLRPC.InputPeer) {
        val cid = peer.channel_id
        if (cid != 0L) {
            // Same migration chain as the user path, except that fromId stays your own peer.
            MessageFetcher.fetchFullChannel(acc, cid, { deleteMigratedChannelHistory(acc, mc, fromId, it) })
        }
    }

    private fun deleteMigratedChannelHistory(acc: Int, mc: MessagesController, fromId: TLRPC.InputPeer, cf: TLRPC.TL_messages_chatFull) {
        val migId = cf.full_chat.migrated_from_chat_id
        if (migId == 0L) return
        val migPeer = mc.getInputPeer(-migId)
        MessageFetcher.searchAllMessages(
            acc, migPeer, fromId,
            { msgs2 -> onMigratedChannelMessagesFound(migId, mc, msgs2) },
            { }
        )
    }

    private fun onMigratedChannelMessagesFound(migId: Long, mc: MessagesController, msgs2: ArrayList<*>) {
        deleteFoundMessages(mc, -migId, msgs2)
    }

    /**
     * Delete all your messages in a group, topic by topic when it has topics.
     */
    @JvmStatic
    fun deleteGroupMessagesConfirm(currentAccount: Int, dialogId: Long, ctx: Context) {
        val mc = AccountInstances.getInstance(currentAccount).getMessagesController()
        val threadsController = mc.getTopicsController()
        val selfId = UserConfig.getInstance(currentAccount).clientUserId
        // For example, dialogId -42 gives channelId 42 for the topics lookup, while dialogId
        // itself is still used for the peer and for deletion.
        val channelId = -dialogId
        // The fixed English sentence is appended after the localized text.
        showDeleteAllConfirmDialog(ctx, LocaleController.getString(R.string.gP) + "\n\nThis will delete your messages in ALL topics of this group.") {
            showDeleteTopicsConfirm(threadsController, channelId, mc, selfId, dialogId, currentAccount, ctx)
        }
    }

    private fun showDeleteAllConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.setTitle(LocaleController.getString(R.string.eP))
        b.setMessage(AndroidUtilities.replaceTags(msg))
        b.setPositiveButton(LocaleController.getString(R.string.nL0)) { _, _ -> onConfirm() }
        b.setNegativeButton(LocaleController.getString(R.string.Fy), null)
        val d = b.show()
        (d.getButton(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.getColor(Theme.key_textRed))
    }

    /**
     * Deletes messages by their .id properties.
     */
    private fun deleteMessagesByIds(mc: MessagesController, msgs: ArrayList<*>, dialogId: Long) {
        val ids = msgs.map { (it as TLRPC.Message).id }
        AndroidUtilities.runOnUIThread {
            val list = ArrayList(ids)
            mc.deleteMessages(list, null, null, dialogId, 0, true, 0)
        }
    }

    /**
     * Second confirmation before deleting all your messages in the group.
     */
    private fun showDeleteTopicsConfirm(threadsController: TopicsController, channelId: Long, mc: MessagesController, selfId: Long, dialogId: Long, acc: Int, ctx: Context) {
        showDeleteAllConfirmDialog(ctx, LocaleController.getString(R.string.x81)) {
            deleteAllTopicsMessages(threadsController, channelId, mc, selfId, dialogId, acc)
        }
    }

    private fun deleteAllTopicsMessages(threadsController: TopicsController, channelId: Long, mc: MessagesController, selfId: Long, dialogId: Long, acc: Int) {
        // Uses the topics the TopicsController returns for channelId; a null or empty result falls
        // through to a single search over the whole dialog.
        val topics = threadsController.getTopics(channelId)
        val fromId = mc.getInputPeer(selfId)
        val peer = mc.getInputPeer(dialogId)
        if (topics != null && !topics.isEmpty()) {
            // Each topic starts its own search over the same peer and sender, so every topic
            // receives the full result set and picks out its own messages in deleteTopicMessages.
            for (t in topics) {
                val topic = t as TLRPC.TL_forumTopic
                MessageFetcher.searchAllMessages(
                    acc, peer, fromId,
                    { msgs -> deleteTopicMessages(dialogId, topic, mc, msgs) },
                    { }
                )
            }
        } else {
            MessageFetcher.searchAllMessages(
                acc, peer, fromId,
                { peerMsgs -> onAllMessagesFound(dialogId, mc, peerMsgs) },
                { }
            )
        }
    }

    private fun deleteTopicMessages(dialogId: Long, topic: TLRPC.TL_forumTopic, mc: MessagesController, msgs: ArrayList<*>) {
        // The topic for each message is reply_to_top_id when it is non-zero, otherwise
        // reply_to_msg_id when non-zero, otherwise the message's own id. For example, a reply with
        // top 0 and msg 50 counts as topic 50, and a message with no reply_to and id 77 counts as
        // 77.
        val toDelete = msgs.map { it as TLRPC.Message }.filter { m ->
            val d = m.reply_to
            val topId = d?.reply_to_top_id ?: 0
            val tid = if (d != null && topId != 0) topId
                else if (d != null) (if (d.reply_to_msg_id != 0) d.reply_to_msg_id else m.id)
                else m.id
            // && binds tighter than ||, so topic id 1 also takes every message whose reply_to is
            // null or not flagged forum_topic.
            tid == topic.id || topic.id == 1 && d?.forum_topic != true
        }
        // If no message matched this topic, no deletion is posted.
        if (!toDelete.isEmpty()) {
            // The Message objects themselves are passed on, and deleteMessagesByIds maps them to
            // their ids.
            deleteMessagesByIds(mc, ArrayList(toDelete), dialogId)
        }
    }

    private fun onAllMessagesFound(dialogId: Long, mc: MessagesController, peerMsgs: ArrayList<*>) {
        deleteMessagesByIds(mc, peerMsgs, dialogId)
    }

    /**
     * Show a text input dialog.
     */
    @JvmStatic
    fun showInputDialog(ctx: Context, title: String, defaultText: String, onOk: (String) -> Unit) {
        // A null hint means no message line appears under the title.
        showInputDialogWithHint(ctx, title, defaultText, onOk, null)
    }

    /**
     * Show a text input dialog with an optional message under the title.
     */
    @JvmStatic
    fun showInputDialogWithHint(ctx: Context, title: String, defaultText: String, onOk: (String) -> Unit, hint: String?) {
        val b = AlertDialog.Builder(ctx)
        b.setTitle(title)
        if (hint != null) b.setMessage(hint)
        val wrapper = LinearLayout(ctx)
        wrapper.setOrientation(LinearLayout.HORIZONTAL)
        val edit = EditTextBoldCursor(ctx)
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        edit.setTextColor(Theme.getColor(Theme.key_dialogText))
        edit.setBackground(Theme.createEditTextDrawable(ctx, true))
        edit.setSingleLine(true)
        edit.setFocusable(true)
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE)
        // The field starts filled with defaultText.
        edit.setText(defaultText)
        edit.requestFocus()
        // The field gets zero horizontal padding.
        val pad = AndroidUtilities.dp(0f)
        edit.setPadding(pad, 0, pad, 0)
        // The field is added with a fixed height of 36.
        wrapper.addView(edit, LayoutHelper.createLinear(-1f, 36f))
        b.setView(wrapper)
        b.setPositiveButton(LocaleController.getString(R.string.nL0)) { _, _ ->
            onOk(edit.getText().toString().trim())
        }
        b.setNegativeButton(LocaleController.getString(R.string.Fy), null)
        val d = b.show()
        // When the show listener runs, it refocuses the field and opens the soft keyboard.
        d.setOnShowListener {
            edit.requestFocus()
            AndroidUtilities.showKeyboard(edit)
        }
        // The params come from the wrapper's addView; the gravity is set only when they are
        // FrameLayout params.
        val layoutParams = edit.getLayoutParams() as ViewGroup.MarginLayoutParams
        if (layoutParams is FrameLayout.LayoutParams) {
            (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        }
        // 24 dp left and right margins are set, and the params are assigned back so the new values
        // are applied.
        val margin = AndroidUtilities.dp(24f)
        layoutParams.rightMargin = margin
        layoutParams.leftMargin = margin
        edit.setLayoutParams(layoutParams)
    }
}
