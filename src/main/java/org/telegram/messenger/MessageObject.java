package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;
import org.telegram.utils.twidget.WidgetCache;

/** A message of one account as the screens show it: the server's message and what is derived from it. */
public class MessageObject {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VOICE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_FILE = 9;
    public static final int TYPE_SERVICE = 10;

    public static final int MESSAGE_SEND_STATE_SEND_ERROR = 2;

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public CharSequence caption;
    public int type;
    public boolean scheduled;
    /** Set by the cell when a bot's own edit should not show the "edited" mark. */
    public boolean editMarkHidden;
    /** Set when the cell must lay the message out again on its next bind. */
    public boolean forceUpdate;
    /** The cell that lays out the message's rich content, while one shows it. */
    public BlockHostCell blockHostCell;

    /** One item's place in an album layout, in the layout's units. */
    public static class GroupedMessagePosition {
        public float left;
        public float top;
        public float width;
        public float height;
    }

    public MessageObject(int accountNum, TLRPC.Message message) {
        currentAccount = accountNum;
        messageOwner = message;
        if (message instanceof TLRPC.TL_messageService) {
            type = TYPE_SERVICE;
        } else if (isVoice()) {
            type = TYPE_VOICE;
        } else if (getDocument() != null) {
            type = isVideoDocument(getDocument()) ? TYPE_VIDEO : TYPE_FILE;
        } else if (message.media instanceof TLRPC.TL_messageMediaPhoto) {
            type = TYPE_PHOTO;
        } else {
            type = TYPE_TEXT;
        }
        String text = message.message != null ? message.message : "";
        if (type == TYPE_TEXT || type == TYPE_SERVICE) {
            messageText = text;
        } else {
            caption = text.isEmpty() ? null : text;
            messageText = text;
        }
        if (message.media instanceof TLRPC.TL_messageMediaWidget && message.rich_message == null) {
            // the widget is shown as an embedded block of the message's rich content
            message.rich_message = WidgetCache.createRichMessage(this, (TLRPC.TL_messageMediaWidget) message.media);
        }
    }

    public int getId() {
        return messageOwner.id;
    }

    /** The id the server knows the message by; 0 for one that was never sent. */
    public int getRealId() {
        return messageOwner.id > 0 ? messageOwner.id : 0;
    }

    public long getDialogId() {
        return DialogObject.getPeerDialogId(messageOwner.peer_id);
    }

    public long getChannelId() {
        return messageOwner.peer_id != null ? messageOwner.peer_id.channel_id : 0;
    }

    public long getSenderId() {
        if (messageOwner.from_id != null) {
            return DialogObject.getPeerDialogId(messageOwner.from_id);
        }
        return getDialogId();
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    public boolean isEdited() {
        return messageOwner.edit_date != 0 && !messageOwner.edit_hide;
    }

    public boolean isSendError() {
        return messageOwner.send_state == MESSAGE_SEND_STATE_SEND_ERROR && messageOwner.id < 0;
    }

    /** Media without any text under it. */
    public boolean isMediaOnly() {
        return messageOwner.media != null && !(messageOwner.media instanceof TLRPC.TL_messageMediaEmpty) && TextUtils.isEmpty(messageOwner.message);
    }

    public boolean hasButtonsRow() {
        return messageOwner.reply_markup != null && !messageOwner.reply_markup.rows.isEmpty();
    }

    public TLRPC.Document getDocument() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaDocument ? messageOwner.media.document : null;
    }

    public boolean isVoice() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio && ((TLRPC.TL_documentAttributeAudio) attribute).voice) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isVideoDocument(TLRPC.Document document) {
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                return true;
            }
        }
        return false;
    }

    /** The length of a voice message, audio or video in seconds. */
    public double getDuration() {
        TLRPC.Document document = getDocument();
        if (document != null) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                if (attribute instanceof TLRPC.TL_documentAttributeAudio) {
                    return ((TLRPC.TL_documentAttributeAudio) attribute).duration;
                }
                if (attribute instanceof TLRPC.TL_documentAttributeVideo) {
                    return ((TLRPC.TL_documentAttributeVideo) attribute).duration;
                }
            }
        }
        return 0;
    }

    /**
     * Whether the account may delete the message: own messages and messages in private chats
     * always, others' messages in groups with admin rights; service messages of channels only by
     * admins.
     */
    public boolean canDeleteMessage(boolean inScheduleMode, TLRPC.Chat chat) {
        if (inScheduleMode || isSendError()) {
            return true;
        }
        if (chat == null) {
            return true;
        }
        if (ChatObject.isChannelAndNotMegaGroup(chat)) {
            return ChatObject.hasAdminRights(chat);
        }
        return isOut() || ChatObject.hasAdminRights(chat) || !ChatObject.isChannel(chat) && chat.creator;
    }

    /** Where the occurrence-th (0-based) copy of sub starts in text, or -1. */
    public static int indexOfOccurrence(String text, String sub, int occurrence) {
        if (text == null || TextUtils.isEmpty(sub)) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i <= occurrence; i++) {
            index = text.indexOf(sub, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }

    /**
     * The forum topic a message belongs to: the topic its reply header names, or the General topic
     * (1) in a forum for messages outside any topic, 0 outside forums.
     */
    public static long getTopicId(int currentAccount, TLRPC.Message message, boolean sureIsForum) {
        TLRPC.MessageReplyHeader reply = message != null ? message.reply_to : null;
        if (reply != null && reply.forum_topic) {
            return reply.reply_to_top_id != 0 ? reply.reply_to_top_id : reply.reply_to_msg_id;
        }
        if (!sureIsForum && message != null && message.peer_id != null && message.peer_id.channel_id != 0) {
            sureIsForum = ChatObject.isForum(MessagesController.getInstance(currentAccount).getChat(message.peer_id.channel_id));
        }
        return sureIsForum ? 1 : 0;
    }
}
