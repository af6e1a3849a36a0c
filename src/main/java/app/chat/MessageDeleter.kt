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
import org.telegram.messenger.a_2
import org.telegram.messenger.d21
import org.telegram.messenger.og1
import org.telegram.messenger.pd1
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.EditTextBoldCursor
import org.telegram.ui.Components.LayoutHelper

object MessageDeleter {

    @JvmStatic
    fun deleteUserMessagesConfirm(currentAccount: Int, did: Long, ctx: Context) {
        val mc = a_2.i(currentAccount).m()
        val self = og1.q(og1.h0).l
        showConfirmDialog(ctx, LocaleController.b2(d21.dP)) {
            confirmDeleteUserHistory(mc, did, currentAccount, ctx)
        }
    }

    private fun showConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.E(LocaleController.b2(d21.cP))
        b.u(AndroidUtilities.n5(msg))
        b.C(LocaleController.b2(d21.nL0)) { _, _ -> onConfirm() }
        b.w(LocaleController.b2(d21.Fy), null)
        val d = b.P()
        (d.b1(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.Z1(Theme.u7))
    }

    /**
     * Deletes the given messages, skipping pinned and service ones.
     */
    private fun deleteUnpinnedMessages(mc: MessagesController, did: Long, msgs: ArrayList<*>) {
        val toDelete = msgs.map { it as TLRPC.Message }
            .filter { !it.pinned && it !is TLRPC.TL_messageService }.map { it.id }
        AndroidUtilities.B5 {
            val list = ArrayList(toDelete)
            mc.La(list as ArrayList<Any?>, null, null, did, 0, true, 0)
        }
    }

    private fun confirmDeleteUserHistory(mc: MessagesController, did: Long, acc: Int, ctx: Context) {
        showConfirmDialog(ctx, LocaleController.b2(d21.x81)) { deleteUserHistory(mc, did, acc) }
    }

    private fun deleteUserHistory(mc: MessagesController, did: Long, acc: Int) {
        val peer = mc.Cc(did)
        val fromId = TLRPC.TL_inputPeerEmpty()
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
        val cid = peer.channel_id
        if (cid != 0L) {
            MessageFetcher.fetchFullChannel(acc, cid, { deleteMigratedChatHistory(acc, mc, fromId, it) })
        }
    }

    private fun deleteMigratedChatHistory(acc: Int, mc: MessagesController, fromId: TLRPC.InputPeer, cf: TLRPC.TL_messages_chatFull) {
        val migId = cf.full_chat.migrated_from_chat_id
        if (migId == 0L) return
        val migPeer = mc.Cc(-migId)
        MessageFetcher.searchAllMessages(
            acc, migPeer, fromId,
            { msgs2 -> onMigratedMessagesFound(migId, mc, msgs2) },
            { }
        )
    }

    private fun onMigratedMessagesFound(migId: Long, mc: MessagesController, msgs2: ArrayList<*>) {
        deleteUnpinnedMessages(mc, -migId, msgs2)
    }

    /**
     * Delete your own messages in a chat.
     */
    @JvmStatic
    fun deleteChatMessagesConfirm(currentAccount: Int, dialogId: Long, ctx: Context) {
        val mc = a_2.i(currentAccount).m()
        val selfId = og1.q(og1.h0).l
        showDeleteConfirmDialog(ctx, LocaleController.b2(d21.gP)) {
            deleteChatMessagesAfterLookup(mc, dialogId, selfId, currentAccount, ctx)
        }
    }

    private fun showDeleteConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.E(LocaleController.b2(d21.eP))
        b.u(AndroidUtilities.n5(msg))
        b.C(LocaleController.b2(d21.nL0)) { _, _ -> onConfirm() }
        b.w(LocaleController.b2(d21.Fy), null)
        val d = b.P()
        (d.b1(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.Z1(Theme.u7))
    }

    /**
     * Deletes all the given messages.
     */
    private fun deleteFoundMessages(mc: MessagesController, dialogId: Long, msgs: ArrayList<*>) {
        val ids = msgs.map { (it as TLRPC.Message).id }
        AndroidUtilities.B5 {
            val list = ArrayList(ids)
            mc.La(list as ArrayList<Any?>, null, null, dialogId, 0, true, 0)
        }
    }

    private fun deleteChatMessagesAfterLookup(mc: MessagesController, dialogId: Long, selfId: Long, acc: Int, ctx: Context) {
        showDeleteConfirmDialog(ctx, LocaleController.b2(d21.x81)) {
            lookupAndDeleteMessages(mc, dialogId, selfId, acc)
        }
    }

    private fun lookupAndDeleteMessages(mc: MessagesController, did: Long, selfId: Long, acc: Int) {
        val peer = mc.Cc(did)
        val fromId = mc.Cc(selfId)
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
            MessageFetcher.fetchFullChannel(acc, cid, { deleteMigratedChannelHistory(acc, mc, fromId, it) })
        }
    }

    private fun deleteMigratedChannelHistory(acc: Int, mc: MessagesController, fromId: TLRPC.InputPeer, cf: TLRPC.TL_messages_chatFull) {
        val migId = cf.full_chat.migrated_from_chat_id
        if (migId == 0L) return
        val migPeer = mc.Cc(-migId)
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
        val mc = a_2.i(currentAccount).m()
        val threadsController = mc.vd()
        val selfId = og1.q(og1.h0).l
        val channelId = -dialogId
        showDeleteAllConfirmDialog(ctx, LocaleController.b2(d21.gP) + "\n\nThis will delete your messages in ALL topics of this group.") {
            showDeleteTopicsConfirm(threadsController, channelId, mc, selfId, dialogId, currentAccount, ctx)
        }
    }

    private fun showDeleteAllConfirmDialog(ctx: Context, msg: String, onConfirm: () -> Unit) {
        val b = AlertDialog.Builder(ctx)
        b.E(LocaleController.b2(d21.eP))
        b.u(AndroidUtilities.n5(msg))
        b.C(LocaleController.b2(d21.nL0)) { _, _ -> onConfirm() }
        b.w(LocaleController.b2(d21.Fy), null)
        val d = b.P()
        (d.b1(DialogInterface.BUTTON_POSITIVE) as TextView).setTextColor(Theme.Z1(Theme.u7))
    }

    /**
     * Deletes messages by their .id properties.
     */
    private fun deleteMessagesByIds(mc: MessagesController, msgs: ArrayList<*>, dialogId: Long) {
        val ids = msgs.map { (it as TLRPC.Message).id }
        AndroidUtilities.B5 {
            val list = ArrayList(ids)
            mc.La(list as ArrayList<Any?>, null, null, dialogId, 0, true, 0)
        }
    }

    /**
     * Second confirmation before deleting all your messages in the group.
     */
    private fun showDeleteTopicsConfirm(threadsController: pd1, channelId: Long, mc: MessagesController, selfId: Long, dialogId: Long, acc: Int, ctx: Context) {
        showDeleteAllConfirmDialog(ctx, LocaleController.b2(d21.x81)) {
            deleteAllTopicsMessages(threadsController, channelId, mc, selfId, dialogId, acc)
        }
    }

    private fun deleteAllTopicsMessages(threadsController: pd1, channelId: Long, mc: MessagesController, selfId: Long, dialogId: Long, acc: Int) {
        val topics = threadsController.X(channelId)
        val fromId = mc.Cc(selfId)
        val peer = mc.Cc(dialogId)
        if (topics != null && !topics.isEmpty()) {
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
        val toDelete = msgs.map { it as TLRPC.Message }.filter { m ->
            val d = m.reply_to
            val topId = d?.reply_to_top_id ?: 0
            val tid = if (d != null && topId != 0) topId
                else if (d != null) (if (d.reply_to_msg_id != 0) d.reply_to_msg_id else m.id)
                else m.id
            tid == topic.id
        }
        if (!toDelete.isEmpty()) {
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
        showInputDialogWithHint(ctx, title, defaultText, onOk, null)
    }

    /**
     * Show a text input dialog with an optional message under the title.
     */
    @JvmStatic
    fun showInputDialogWithHint(ctx: Context, title: String, defaultText: String, onOk: (String) -> Unit, hint: String?) {
        val b = AlertDialog.Builder(ctx)
        b.E(title)
        if (hint != null) b.u(hint)
        val wrapper = LinearLayout(ctx)
        wrapper.setOrientation(LinearLayout.HORIZONTAL)
        val edit = EditTextBoldCursor(ctx)
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        edit.setTextColor(Theme.Z1(Theme.n5))
        edit.setBackground(Theme.e1(ctx, true))
        edit.setSingleLine(true)
        edit.setFocusable(true)
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE)
        edit.setText(defaultText)
        edit.requestFocus()
        val pad = AndroidUtilities.H0(0f)
        edit.setPadding(pad, 0, pad, 0)
        wrapper.addView(edit, LayoutHelper.n(-1, 36))
        b.M(wrapper)
        b.C(LocaleController.b2(d21.nL0)) { _, _ ->
            onOk(edit.getText().toString().trim())
        }
        b.w(LocaleController.b2(d21.Fy), null)
        val d = b.P()
        d.setOnShowListener {
            edit.requestFocus()
            AndroidUtilities.p6(edit)
        }
        val layoutParams = edit.getLayoutParams() as ViewGroup.MarginLayoutParams
        if (layoutParams is FrameLayout.LayoutParams) {
            (layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        }
        val margin = AndroidUtilities.H0(24f)
        layoutParams.rightMargin = margin
        layoutParams.leftMargin = margin
        edit.setLayoutParams(layoutParams)
    }
}
