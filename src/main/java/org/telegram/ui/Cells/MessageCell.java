/*
 * Replaces the usual bubble of a transfer service message with a GiftCardView, which this cell
 * positions, draws and forwards touches to. setMessageObject binds the transfer to the card only
 * for transfer actions. onMeasure sizes the row to the card's height plus 8dp, and onDraw and
 * onTouchEvent place the card at the same x.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GiftCardView;

/**
 * The chat cell of a TON transfer message: the transfer's card (content) instead of a text
 * bubble, on the right for outgoing transfers.
 */
public class MessageCell extends ChatMessageCell {

    public final GiftCardView content;

    public MessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        content = new GiftCardView(this, resourcesProvider);
    }

    @Override
    public void setMessageObject(MessageObject messageObject) {
        // Compared before super replaces the message, so rebinding the same object passes false to
        // the card.
        boolean changed = messageObject != getMessageObject();
        super.setMessageObject(messageObject);
        TLRPC.Message message = raw(messageObject);
        if (message instanceof TLRPC.TL_messageService && ((TLRPC.TL_messageService) message).action instanceof TLRPC.TL_messageActionGramTransfer) {
            TLRPC.TL_messageActionGramTransfer transfer = (TLRPC.TL_messageActionGramTransfer) ((TLRPC.TL_messageService) message).action;
            content.setOwner(messageObject.currentAccount, messageObject.getSenderId());
            content.setTransfer(message.out, transfer, transfer.comment, 2, changed, false);
        }
    }

    private float contentX() {
        // Outgoing cards end 8dp before the right edge; incoming ones start 8dp from the left.
        return isOut() ? getWidth() - content.getWidth() - AndroidUtilities.dp(8) : AndroidUtilities.dp(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card is drawn 4dp down, so the extra 8dp leaves 4dp above it and 4dp below it.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), content.getHeight() + AndroidUtilities.dp(8));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // topDelta shifts the card along with the cell's running height change.
        canvas.translate(contentX(), AndroidUtilities.dp(4) + getTransitionParams().topDelta);
        content.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The card gets each event first, at the same x it is drawn at; whatever it does not
        // consume goes to the regular cell handling.
        return content.onTouchEvent(contentX(), AndroidUtilities.dp(4), event) || super.onTouchEvent(event);
    }
}
