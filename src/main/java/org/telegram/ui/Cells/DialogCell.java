package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

/**
 * A row of the chat list: the peer of a dialog with its last message under the name. Taps on the
 * avatar and, in forums, on the message line go to the delegate.
 */
public class DialogCell extends GroupCell {

    public interface DialogCellDelegate {
        /**
         * The message line of a forum dialog was tapped: the delegate opens the message's topic.
         */
        void onTopicClick(DialogCell cell);

        /**
         * The avatar was tapped; onClosed runs when whatever the delegate opened is closed again.
         */
        void onAvatarClick(DialogCell cell, Runnable onClosed);
    }

    private final int currentAccount;
    private DialogCellDelegate delegate;
    private long dialogId;
    private MessageObject message;

    public DialogCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        this.currentAccount = currentAccount;
    }

    public void setDelegate(DialogCellDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the dialog with the given id (users positive, chats negative) and its last message,
     * or the peer's status when there is no message.
     */
    public void setDialog(long dialogId, MessageObject message, boolean divider) {
        this.dialogId = dialogId;
        this.message = message;
        MessagesController controller = MessagesController.getInstance(currentAccount);
        TLObject peer = dialogId > 0 ? controller.getUser(dialogId) : controller.getChat(-dialogId);
        CharSequence text = null;
        if (message != null && message.messageOwner != null && !TextUtils.isEmpty(message.messageOwner.message)) {
            text = message.messageOwner.message;
        }
        setData(peer, null, null, text, false, divider);
    }

    public long getDialogId() {
        return dialogId;
    }

    public MessageObject getMessage() {
        return message;
    }

    /** The avatar's bounds in window coordinates. */
    public void getAvatarBounds(RectF out) {
        int[] location = new int[2];
        avatarView.getLocationInWindow(location);
        out.set(location[0], location[1], location[0] + avatarView.getWidth(), location[1] + avatarView.getHeight());
    }

    private boolean isForum() {
        return peer instanceof TLRPC.Chat && ((TLRPC.Chat) peer).forum;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return delegate != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (delegate != null && event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX(), y = event.getY();
            if (x >= avatarView.getLeft() && x <= avatarView.getRight() && y >= avatarView.getTop() && y <= avatarView.getBottom()) {
                delegate.onAvatarClick(this, avatarView::invalidate);
                return true;
            }
            if (isForum() && message != null && y >= statusView.getTop() && y <= statusView.getBottom()) {
                delegate.onTopicClick(this);
                return true;
            }
        }
        return super.onTouchEvent(event) || delegate != null && event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
