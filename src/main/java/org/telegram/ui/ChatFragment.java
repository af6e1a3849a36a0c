/*
 * Opens one dialog from its bundle arguments, loads up to 50 of its messages with a single request
 * and shows them in a bottom-anchored list above a message field. onFragmentCreate resolves the
 * dialog id and the cached peer. createView builds the list, the input and the quick-attach
 * gesture, then starts loadHistory; the response, handled on the UI thread, refills messages,
 * notifies the adapter and scrolls to the requested message. historyRequestId marks the one
 * request in flight, and onFragmentDestroy cancels it. The attach button either fans the gallery
 * out in a CardFanPopup or opens the album picker, and the chosen entry goes to
 * InputView.setAttachedMedia.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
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
import org.telegram.ui.Cells.MessageCell;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.CardFanPopup;
import org.telegram.ui.Components.LayoutHelper;

import app.chat.QuickAttachPrefs;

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
        /** Opens the quick-attach fan while pressed (see setupQuickAttach). */
        public final ImageView attachButton;
        /**
         * Thumbnail of attachedMedia, hidden while nothing is attached.
         */
        private final AvatarImageView attachedView;
        private MediaController.MediaEntry attachedMedia;

        InputView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            attachButton = new ImageView(context);
            attachButton.setImageResource(R.drawable.mainButtonIcon);
            attachButton.setScaleType(ImageView.ScaleType.CENTER);
            attachButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider), PorterDuff.Mode.SRC_IN));
            addView(attachButton, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL));
            attachedView = new AvatarImageView(context);
            attachedView.setRoundRadius(AndroidUtilities.dp(6));
            attachedView.setVisibility(GONE);
            addView(attachedView, LayoutHelper.createFrame(36, 36, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 8, 0));
            editText = new EditText(context);
            editText.setBackground(null);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            editText.setHint(LocaleController.getString(R.string.TypeMessageHint));
            editText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            editText.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
            editText.setMaxLines(4);
            // The field starts 48dp in, past the attach button.
            addView(editText, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_VERTICAL, 48, 4, 12, 4));
        }

        /** The gallery entry the next message carries, shown as a thumbnail at the field's end. */
        public void setAttachedMedia(MediaController.MediaEntry media) {
            attachedMedia = media;
            attachedView.setVisibility(media != null ? VISIBLE : GONE);
            if (media != null) {
                // The image key combines a video or photo thumbnail prefix, the gallery image id
                // and the file path, so each entry gets its own thumbnail.
                attachedView.setImage((media.isVideo ? "vthumb://" : "thumb://") + media.imageId + ":" + media.path, null, Theme.mediaPlaceholderDrawable);
            }
        }

        public MediaController.MediaEntry getAttachedMedia() {
            return attachedMedia;
        }

        public void closeKeyboard() {
            // Focus is dropped before hiding so the field no longer holds the cursor once the
            // keyboard is gone.
            editText.clearFocus();
            AndroidUtilities.hideKeyboard(editText);
        }
    }

    /**
     * Positive for users, negative for chats; 0 means no peer, and onFragmentCreate then fails.
     */
    private long dialogId;
    private int chatMode;
    private long topicId;
    /**
     * The message id to bring into view once history loads; 0 for none.
     */
    private int scrollToMessageId;
    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private RecyclerView listView;
    private InputView inputView;
    /**
     * Id of the history request in flight, or 0 when there is none; loadHistory checks it, and
     * onFragmentDestroy cancels it.
     */
    private int historyRequestId;

    public ChatFragment(Bundle args) {
        super(args);
    }

    /**
     * The chat of a dialog id: users positive, chats negative.
     */
    public static ChatFragment of(long dialogId) {
        Bundle args = new Bundle();
        // The sign picks the key: -100 stores chat_id 100, which onFragmentCreate turns back into
        // -100. A dialog id of 0 ends up as chat_id 0, and the fragment then refuses to open.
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
            // user_id wins when both are set; with neither, dialogId stays 0.
            dialogId = userId != 0 ? userId : -chatId;
            chatMode = arguments.getInt("chatMode", 0);
            // Defaults to the current field, so a topic set through setTopicId survives when the
            // bundle has none.
            topicId = arguments.getLong("topic_id", topicId);
            scrollToMessageId = arguments.getInt("message_id", 0);
        }
        if (dialogId > 0) {
            // Peers come from the controller's cache only; a miss leaves them null and the title
            // empty.
            currentUser = getMessagesController().getUser(dialogId);
        } else if (dialogId < 0) {
            currentChat = getMessagesController().getChat(-dialogId);
        }
        // With no dialog the fragment refuses creation, and super is not called in that case.
        return dialogId != 0 && super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        if (historyRequestId != 0) {
            // Cancelling drops the reply, so the callback no longer reaches the list after
            // destruction.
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
        // Null insets count as a hidden keyboard.
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * The on-screen cell of the message a wallet transfer posted, or null. The cell is of the
     * type the chat made for that message (MessageCell for transfer cards).
     */
    @SuppressWarnings("unchecked")
    public <T extends ChatMessageCell> T findCellFor(TL_wallet.walletTransaction transaction) {
        // Before createView there is no list, so nothing is found.
        if (listView == null || transaction == null) {
            return null;
        }
        // Only attached children are searched, so a transfer message scrolled off screen gives
        // null even when it is loaded.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child instanceof ChatMessageCell) {
                MessageObject message = ((ChatMessageCell) child).getMessageObject();
                // The match is on the local message id that the transaction recorded.
                if (message != null && message.messageOwner != null && message.messageOwner.id == transaction.localMessageId) {
                    // The caller picks T; it must match the cell the list made for that message,
                    // or the assignment at the call site throws ClassCastException.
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
                // -1 is the back button's id.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));

        listView = new RecyclerView(context);
        // reverseLayout puts position 0 at the bottom, so the first entry of messages is drawn
        // lowest and the list grows upward.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                TLRPC.Message message = messages.get(position).messageOwner;
                // Type 1 uses the same test as MessageCell.setMessageObject, so every MessageCell
                // the list makes gets a transfer to draw.
                return message instanceof TLRPC.TL_messageService && ((TLRPC.TL_messageService) message).action instanceof TLRPC.TL_messageActionGramTransfer ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ChatMessageCell cell = viewType == 1 ? new MessageCell(parent.getContext(), getResourceProvider()) : new ChatMessageCell(parent.getContext(), getResourceProvider());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // ViewHolder is abstract, hence the empty subclass.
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
        // The 52dp bottom margin keeps the last message above the 52dp input bar.
        root.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.FILL, 0, 0, 0, 52));

        inputView = new InputView(context, getResourceProvider());
        root.addView(inputView, LayoutHelper.createFrame(-1, 52, Gravity.BOTTOM));
        // The quick-attach gesture takes over all touches on the attach button.
        setupQuickAttach(inputView.attachButton);

        fragmentView = root;
        // Started after listView is set, so onHistoryLoaded can notify the adapter.
        loadHistory();
        return root;
    }

    /**
     * A long press on the attach button (with quick attach on) fans the gallery's cards out of it;
     * the finger picks one and lifting attaches it, the extra button opens the picker.
     */
    private void setupQuickAttach(ImageView button) {
        // One-element arrays let the lambdas below share and replace the popup and the touch-down
        // point.
        CardFanPopup[] popup = new CardFanPopup[1];
        float[] down = new float[2];
        Runnable open = () -> {
            // The gesture does nothing while quick attach is off or the view is gone.
            if (!QuickAttachPrefs.isQuickAttachEnabled() || fragmentView == null) {
                return;
            }
            popup[0] = new CardFanPopup(button.getContext(), getResourceProvider());
            popup[0].setDelegate(new CardFanPopup.Delegate() {
                @Override
                public void onMediaSelected(MediaController.MediaEntry media) {
                    // The card picked in the fan becomes the pending attachment and replaces any
                    // earlier one.
                    inputView.setAttachedMedia(media);
                }

                @Override
                public void onCloseCardSelected() {
                }

                @Override
                public void onDismiss() {
                }

                @Override
                public void onExtraSelected() {
                    openAttachPicker();
                }
            });
            ((ViewGroup) fragmentView).addView(popup[0], LayoutHelper.createFrame(-1, -1));
            // The fan opens at the raw screen point where the finger went down.
            popup[0].show(button, down[0], down[1]);
        };
        button.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press forgets the previous popup.
                    popup[0] = null;
                    down[0] = event.getRawX();
                    down[1] = event.getRawY();
                    // open runs only if the finger stays down for the long-press timeout; a
                    // shorter tap removes it again on UP.
                    v.postDelayed(open, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (popup[0] != null) {
                        // Raw coordinates keep the hover in the same space as the show point, even
                        // after the finger leaves the button.
                        popup[0].updateHover(event.getRawX(), event.getRawY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.removeCallbacks(open);
                    if (popup[0] != null) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            // Lifting lets the fan act on the card under the finger; a cancel just
                            // closes it.
                            popup[0].onRelease(event.getRawX(), event.getRawY());
                        } else {
                            popup[0].dismiss();
                        }
                        popup[0] = null;
                    }
                    break;
            }
            // Every event is consumed, so the button's own click handling never runs.
            return true;
        });
    }

    /** The full picker: the photo picked there is attached. */
    private void openAttachPicker() {
        PhotoAlbumPickerActivity picker = new PhotoAlbumPickerActivity(0, true, true, this);
        // At most one photo, and no web search.
        picker.setMaxSelectedPhotos(1, false);
        picker.setAllowSearchImages(false);
        picker.setDelegate(new PhotoAlbumPickerActivity.PhotoAlbumPickerActivityDelegate() {
            @Override
            public void didSelectPhotos(ArrayList photos, boolean notify, int scheduleDate) {
                if (!photos.isEmpty() && inputView != null) {
                    // Only the first picked entry is used.
                    inputView.setAttachedMedia((MediaController.MediaEntry) photos.get(0));
                }
            }

            @Override
            public void startPhotoSelectActivity() {
            }
        });
        presentFragment(picker);
    }

    private void loadHistory() {
        // Only one request runs at a time.
        if (historyRequestId != 0) {
            return;
        }
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getMessagesController().getInputPeer(dialogId);
        // Both requests are built, but only one is sent.
        req.limit = 50;
        // a topic asks for its own messages, not the chat's newest filtered down to it
        TLRPC.TL_messages_search search = new TLRPC.TL_messages_search();
        search.peer = req.peer;
        search.q = "";
        search.filter = new TLRPC.TL_inputMessagesFilterEmpty();
        search.flags |= 2;
        // The topic id is narrowed to an int for top_msg_id.
        search.top_msg_id = (int) topicId;
        search.limit = req.limit;
        // The callback moves its work to the UI thread before it touches the fields or the list.
        historyRequestId = getConnectionsManager().sendRequest(topicId != 0 ? search : req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Cleared first so a later loadHistory can run; a reply of any other type leaves the
            // list as it was.
            historyRequestId = 0;
            if (response instanceof TLRPC.messages_Messages) {
                onHistoryLoaded((TLRPC.messages_Messages) response);
            }
        }));
    }

    private void onHistoryLoaded(TLRPC.messages_Messages res) {
        // Users and chats go to the controller first so that cells can resolve senders while they
        // bind.
        getMessagesController().putUsers(res.users, false);
        getMessagesController().putChats(res.chats, false);
        // Each load replaces the list instead of adding to it.
        messages.clear();
        for (TLRPC.Message message : res.messages) {
            // Search results are filtered by topic too, keeping only the messages isInTopic
            // accepts.
            if (topicId == 0 || isInTopic(message)) {
                messages.add(new MessageObject(currentAccount, message));
            }
        }
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
            // Runs only when a target is set; if that message is not among the loaded ones, the
            // list does not scroll.
            for (int i = 0; i < messages.size() && scrollToMessageId != 0; i++) {
                if (messages.get(i).messageOwner.id == scrollToMessageId) {
                    listView.scrollToPosition(i);
                    break;
                }
            }
        }
    }

    private boolean isInTopic(TLRPC.Message message) {
        // The topic's opening message has the topic's id.
        if (message.id == topicId) {
            return true;
        }
        TLRPC.MessageReplyHeader reply = message.reply_to;
        // Replies deeper in the topic carry the topic in reply_to_top_id, while a direct reply to
        // the opening message has top id 0 and the topic in reply_to_msg_id. For topic 42, a
        // message with forum_topic set, top id 0 and reply_to_msg_id 42 counts as part of the
        // topic.
        return reply != null && (reply.reply_to_top_id == topicId || reply.forum_topic && reply.reply_to_top_id == 0 && reply.reply_to_msg_id == topicId);
    }
}
