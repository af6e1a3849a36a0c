/*
 * Lays out and draws one chat message as a rounded bubble with the time in its lower right corner.
 * The cell takes one of two paths. A message with a rich_message is measured, drawn and touched
 * through a BlockHostCell, which re-lays out this cell through CellLayoutController. Any other
 * message is laid out as a StaticLayout of its text. Drawing is shifted by
 * transitionParams.topDelta. Touches are shifted by the same offsets used to draw the block
 * content, so both stay aligned.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BlockHostCell;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.PageEmbedBlockView;

/**
 * One message of a chat: a bubble with the text and the time, on the right for outgoing
 * messages. A rich message (blocks of a page) is laid out and drawn by its BlockHostCell inside
 * the bubble. Service messages show what happened (a TON transfer: its amount); the transfer card
 * itself is drawn by MessageCell.
 */
public class ChatMessageCell extends View {

    /**
     * Re-lays out a cell after its content changed size. With an animated relayout the old edges
     * glide into the new ones through the cell's TransitionParams.
     */
    public static class CellLayoutController {

        /**
         * changed: the content's size changed, so the cell is measured again (otherwise only
         * redrawn); visible is not used without animation.
         */
        public void relayout(ChatMessageCell cell, boolean changed, boolean visible) {
            // Only a size change needs a new measure pass; the redraw happens either way.
            if (changed) {
                cell.requestLayout();
            }
            cell.invalidate();
        }

        /**
         * As relayout; when the cell is visible its height change is animated.
         */
        public void relayoutAnimated(ChatMessageCell cell, boolean changed, boolean visible) {
            // The animated path falls back in three cases: nothing changed, the cell is hidden, or
            // it was never laid out, so there is no old height to animate from.
            if (!changed || !visible || cell.getHeight() == 0) {
                relayout(cell, changed, visible);
                return;
            }
            // The listener removes itself, so it runs for this one layout pass only. It passes the
            // old height minus the new height, so shrinking from 300 to 250 gives 50.
            int oldHeight = cell.getHeight();
            cell.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                    cell.removeOnLayoutChangeListener(this);
                    cell.transitionParams.start(cell, 0, oldHeight - (b - t));
                }
            });
            cell.requestLayout();
        }
    }

    private final Theme.ResourcesProvider resourcesProvider;
    private final TransitionParams transitionParams = new TransitionParams();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();
    private MessageObject messageObject;
    private StaticLayout textLayout;
    private String timeString;
    private BlockHostCell blockHost;
    /**
     * The bubble width last handed to blockHost. Resetting it to 0 forces onMeasure to hand the
     * message over again.
     */
    private int blockWidth;
    /**
     * Written by drawBubble and read by onDraw and onTouchEvent, so touches use the position from
     * the last draw.
     */
    private float bubbleLeft;

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        textPaint.setTextSize(AndroidUtilities.dp(16));
        timePaint.setTextSize(AndroidUtilities.dp(12));
    }

    /**
     * Returns null both for a null MessageObject and for one without a messageOwner, and callers
     * rely on that.
     */
    static TLRPC.Message raw(MessageObject messageObject) {
        return messageObject == null ? null : messageObject.messageOwner;
    }

    /**
     * The text a message shows: its own text, or for a TON transfer the amount sent.
     */
    private static CharSequence textOf(TLRPC.Message message) {
        // amount is scaled down by 9 decimal places. For example, 1500000000 becomes "1.5", and
        // 10000000000 becomes "10", because toPlainString avoids the "1E+1" form left by
        // stripTrailingZeros.
        if (message instanceof TLRPC.TL_messageService && ((TLRPC.TL_messageService) message).action instanceof TLRPC.TL_messageActionGramTransfer) {
            long amount = ((TLRPC.TL_messageActionGramTransfer) ((TLRPC.TL_messageService) message).action).amount;
            String value = new BigDecimal(amount).movePointLeft(9).stripTrailingZeros().toPlainString();
            return LocaleController.formatString(R.string.TonTransferMessage, value);
        }
        return message == null || message.message == null ? "" : message.message;
    }

    public void setMessageObject(MessageObject messageObject) {
        this.messageObject = messageObject;
        TLRPC.Message message = raw(messageObject);
        timeString = message == null ? "" : getTimeString(messageObject, messageObject, false, 0);
        // Clearing these forces the next onMeasure to rebuild the text layout or to pass the
        // message to blockHost again.
        textLayout = null;
        blockWidth = 0;
        if (message != null && message.rich_message != null) {
            // The host is created only when needed. If the cell is already attached, it is
            // attached at once, because onAttachedToWindow will not run again for it.
            if (blockHost == null) {
                blockHost = new BlockHostCell(this, new CellLayoutController(), resourcesProvider,
                        (host, margins, width, block, fullWidth) -> PageEmbedBlockView.isEmbeddable(block) ? new PageEmbedBlockView(host, margins, width, block, fullWidth) : null);
                if (isAttachedToWindow()) {
                    blockHost.onAttachedToWindow(this);
                }
            }
        } else if (blockHost != null) {
            // Switching to a plain message detaches the host and empties it before it is dropped.
            blockHost.onDetachedFromWindow();
            blockHost.setMessageObject(null, 0);
            blockHost = null;
        }
        requestLayout();
        invalidate();
    }

    public MessageObject getMessageObject() {
        return messageObject;
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    public TransitionParams getTransitionParams() {
        return transitionParams;
    }

    /**
     * Redraws what the cell shows (the bubble content changed without a size change).
     */
    public void invalidateContent() {
        invalidate();
    }

    /**
     * The time shown in a message: the send time of timeSource (or of message), or, for an edited
     * message, "edited" and the time of editDate.
     */
    public static String getTimeString(MessageObject message, MessageObject timeSource, boolean edited, int editDate) {
        TLRPC.Message source = raw(timeSource != null ? timeSource : message);
        // An edit date of 0 falls back to the send date. If there is no message at all, the date
        // is 0.
        int date = edited && editDate != 0 ? editDate : source != null ? source.date : 0;
        // The seconds are multiplied as a long to avoid int overflow. The time is formatted in the
        // device's default time zone.
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(date * 1000L));
        return edited ? LocaleController.getString(R.string.EditedMessage) + " " + time : time;
    }

    protected boolean isOut() {
        TLRPC.Message message = raw(messageObject);
        return message != null && message.out;
    }

    private int maxBubbleWidth(int width) {
        // Takes 75% of the width, caps it at 420dp and then raises it to at least 104dp. In dp, a
        // width of 400 gives 300, 800 gives 420 and 100 gives 104.
        return Math.max(AndroidUtilities.dp(104), Math.min((int) (width * 0.75f), AndroidUtilities.dp(420)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (blockHost != null) {
            int bubbleWidth = maxBubbleWidth(width);
            // The message is passed to blockHost only when the width or the message changed, which
            // avoids laying out the blocks again on every measure.
            if (blockWidth != bubbleWidth || blockHost.messageObject != messageObject) {
                blockWidth = bubbleWidth;
                blockHost.setMessageObject(messageObject, bubbleWidth);
            }
            // 40dp is added to the blocks' height for the space around them and the time row.
            setMeasuredDimension(width, blockHost.getTotalHeight() + AndroidUtilities.dp(8 + 8 + 24));
            return;
        }
        CharSequence text = textOf(raw(messageObject));
        // 24dp is left for the 12dp padding on each side that onDraw adds around the text.
        int maxWidth = maxBubbleWidth(width) - AndroidUtilities.dp(24);
        textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxWidth).build();
        setMeasuredDimension(width, textLayout.getHeight() + AndroidUtilities.dp(8 + 16 + 16));
    }

    private void drawBubble(Canvas canvas, float bubbleWidth) {
        // Outgoing bubbles sit 8dp from the right edge and incoming ones 8dp from the left. The
        // bottom edge follows transitionParams, minus topDelta, because onDraw has already shifted
        // the canvas by topDelta.
        bubbleLeft = isOut() ? getWidth() - bubbleWidth - AndroidUtilities.dp(8) : AndroidUtilities.dp(8);
        bubbleRect.set(bubbleLeft, AndroidUtilities.dp(4), bubbleLeft + bubbleWidth, getHeight() - AndroidUtilities.dp(4) + transitionParams.bottomDelta - transitionParams.topDelta);
        int background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
        // Outgoing bubbles are the accent colour at 20% alpha; incoming ones use the window
        // background colour.
        bubblePaint.setColor(isOut() ? Theme.multAlpha(Theme.getColor(Theme.key_accent, resourcesProvider), 0.2f) : background);
        canvas.drawRoundRect(bubbleRect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), bubblePaint);
    }

    private void drawTime(Canvas canvas) {
        timePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        // The time is right-aligned 12dp inside the bubble, with its baseline 8dp above the
        // bubble's bottom.
        canvas.drawText(timeString, bubbleRect.right - AndroidUtilities.dp(12) - timePaint.measureText(timeString), bubbleRect.bottom - AndroidUtilities.dp(8), timePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Everything drawn below is shifted by topDelta, and onTouchEvent applies the same shift.
        canvas.translate(0, transitionParams.topDelta);
        if (blockHost != null) {
            // For rich content, the bubble takes the full width given to blockHost.
            drawBubble(canvas, blockWidth);
            canvas.save();
            canvas.translate(bubbleLeft, AndroidUtilities.dp(8));
            blockHost.draw(canvas);
            canvas.restore();
            drawTime(canvas);
        } else if (textLayout != null) {
            float textWidth = 0;
            // The bubble fits the widest text line or the time, whichever is wider, plus 24dp of
            // padding.
            for (int i = 0; i < textLayout.getLineCount(); i++) {
                textWidth = Math.max(textWidth, textLayout.getLineWidth(i));
            }
            drawBubble(canvas, Math.max(textWidth, timePaint.measureText(timeString)) + AndroidUtilities.dp(24));
            textPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            canvas.save();
            canvas.translate(bubbleLeft + AndroidUtilities.dp(12), AndroidUtilities.dp(12));
            textLayout.draw(canvas);
            canvas.restore();
            drawTime(canvas);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blockHost != null) {
            // These offsets match the translation used to draw the blocks, so the host gets
            // touches in its own coordinates.
            float dx = bubbleLeft, dy = AndroidUtilities.dp(8) + transitionParams.topDelta;
            event.offsetLocation(-dx, -dy);
            boolean handled = blockHost.onTouchEvent(event);
            // The offset is undone so that super and any later handler see the original
            // coordinates.
            event.offsetLocation(dx, dy);
            if (handled) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (blockHost != null) {
            // The host's attach state follows the cell's. setMessageObject covers a host created
            // while the cell is already attached.
            blockHost.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (blockHost != null) {
            blockHost.onDetachedFromWindow();
        }
    }
}
