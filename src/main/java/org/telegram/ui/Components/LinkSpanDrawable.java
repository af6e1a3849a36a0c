package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.telegram.ui.ActionBar.Theme;

/** The pressed-link highlight for text with links. */
public class LinkSpanDrawable {

    /** A text view whose links react to taps and show a highlight while pressed. */
    public static class LinksTextView extends TextView {

        private final Theme.ResourcesProvider resourcesProvider;
        private ClickableSpan pressedLink;
        private final Path highlightPath = new Path();
        private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public LinksTextView(Context context) {
            this(context, null);
        }

        public LinksTextView(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setLinkTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        }

        private ClickableSpan findLink(float x, float y) {
            Layout layout = getLayout();
            if (layout == null || !(getText() instanceof Spanned)) {
                return null;
            }
            int tx = (int) (x - getTotalPaddingLeft() + getScrollX());
            int ty = (int) (y - getTotalPaddingTop() + getScrollY());
            int line = layout.getLineForVertical(ty);
            if (tx < layout.getLineLeft(line) || tx > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, tx);
            ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
            return links.length > 0 ? links[0] : null;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressedLink = findLink(event.getX(), event.getY());
                if (pressedLink != null) {
                    Spanned text = (Spanned) getText();
                    getLayout().getSelectionPath(text.getSpanStart(pressedLink), text.getSpanEnd(pressedLink), highlightPath);
                    invalidate();
                    return true;
                }
            } else if (pressedLink != null) {
                if (action == MotionEvent.ACTION_UP) {
                    ClickableSpan link = pressedLink;
                    pressedLink = null;
                    invalidate();
                    if (link == findLink(event.getX(), event.getY())) {
                        link.onClick(this);
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    pressedLink = null;
                    invalidate();
                    return true;
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (pressedLink != null) {
                highlightPaint.setColor(Theme.multAlpha(getLinkTextColors().getDefaultColor(), 0.15f));
                canvas.save();
                canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
                canvas.drawPath(highlightPath, highlightPaint);
                canvas.restore();
            }
            super.onDraw(canvas);
        }
    }
}
