package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A chat: the dialog's messages loaded from the server, newest at the bottom, and the input
 * field. Arguments: user_id or chat_id, optional topic_id (a forum topic), message_id (the
 * message to scroll to) and chatMode.
 */
public class ChatFragment extends BaseFragment {

    /**
     * The text field under the messages.
     */
    public static class InputView extends FrameLayout {
        final EditText editText;

        InputView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            editText = new EditText(context);
            editText.setBackground(null);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            editText.setHint(LocaleController.getString(R.string.TypeMessageHint));
            editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
            editText.setMaxLines(4);
            addView(editText, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_VERTICAL, 12, 4, 12, 4));
        }

        public void closeKeyboard() {
            editText.clearFocus();
            AndroidUtilities.hideKeyboard(editText);
        }
    }

    private long dialogId;
    private int chatMode;
    private long topicId;
    private int scrollToMessageId;
    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private RecyclerView listView;
    private InputView inputView;
    private int historyRequestId;

    public ChatFragment(Bundle args) {
        super(args);
    }

    /**
     * The chat of a dialog id: users positive, chats negative.
     */
    public static ChatFragment of(long dialogId) {
        Bundle args = new Bundle();
        if (dialogId > 0) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ChatFragment(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            long userId = arguments.getLong("user_id", 0);
            long chatId = arguments.getLong("chat_id", 0);
            dialogId = userId != 0 ? userId : -chatId;
            chatMode = arguments.getInt("chatMode", 0);
            topicId = arguments.getLong("topic_id", 0);
            scrollToMessageId = arguments.getInt("message_id", 0);
        }
        if (dialogId > 0) {
            currentUser = getMessagesController().getUser(dialogId);
        } else if (dialogId < 0) {
            currentChat = getMessagesController().getChat(-dialogId);
        }
        return dialogId != 0 && super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        if (historyRequestId != 0) {
            getConnectionsManager().cancelRequest(historyRequestId, true);
            historyRequestId = 0;
        }
        super.onFragmentDestroy();
    }

    public long getDialogId() {
        return dialogId;
    }

    /**
     * 0 for a plain chat.
     */
    public int getChatMode() {
        return chatMode;
    }

    /**
     * The forum topic shown, 0 for the whole chat.
     */
    public long getTopicId() {
        return topicId;
    }

    /**
     * Shows only the given forum topic; set before the fragment is presented.
     */
    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public TLRPC.Chat getCurrentChat() {
        return currentChat;
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public InputView getInputView() {
        return inputView;
    }

    public boolean isKeyboardVisible() {
        if (fragmentView == null) {
            return false;
        }
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(fragmentView);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * The on-screen cell of the message a wallet transfer posted, or null. The cell is of the
     * type the chat made for that message (MessageCell for transfer cards).
     */
    @SuppressWarnings("unchecked")
    public <T extends ChatMessageCell> T findCellFor(TL_wallet.walletTransaction transaction) {
        if (listView == null || transaction == null) {
            return null;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof ChatMessageCell) {
                MessageObject message = ((ChatMessageCell) child).getMessageObject();
                if (message != null && message.messageOwner != null && message.messageOwner.id == transaction.localMessageId) {
                    return (T) child;
                }
            }
        }
        return null;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(currentUser != null ? UserObject.getUserName(currentUser) : currentChat != null ? currentChat.title : "");
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));

        listView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ChatMessageCell cell = new ChatMessageCell(parent.getContext(), getResourceProvider());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position));
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
        root.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 0, 0, 0, 52));

        inputView = new InputView(context, getResourceProvider());
        root.addView(inputView, LayoutHelper.createFrame(-1, 52, Gravity.BOTTOM));

        fragmentView = root;
        loadHistory();
        return root;
    }

    private void loadHistory() {
        if (historyRequestId != 0) {
            return;
        }
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getMessagesController().getInputPeer(dialogId);
        req.limit = 50;
        historyRequestId = getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            historyRequestId = 0;
            if (response instanceof TLRPC.messages_Messages) {
                onHistoryLoaded((TLRPC.messages_Messages) response);
            }
        }));
    }

    private void onHistoryLoaded(TLRPC.messages_Messages res) {
        getMessagesController().putUsers(res.users, false);
        getMessagesController().putChats(res.chats, false);
        messages.clear();
        for (TLRPC.Message message : res.messages) {
            if (topicId == 0 || isInTopic(message)) {
                messages.add(new MessageObject(currentAccount, message));
            }
        }
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
            for (int i = 0; i < messages.size() && scrollToMessageId != 0; i++) {
                if (messages.get(i).messageOwner.id == scrollToMessageId) {
                    listView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    private boolean isInTopic(TLRPC.Message message) {
        if (message.id == topicId) {
            return true;
        }
        TLRPC.MessageReplyHeader reply = message.reply_to;
        return reply != null && (reply.reply_to_top_id == topicId || reply.forum_topic && reply.reply_to_top_id == 0 && reply.reply_to_msg_id == topicId);
    }
}
