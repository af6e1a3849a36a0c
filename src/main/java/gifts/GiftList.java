/*
 * Builds GiftCell, a tile whose height is exactly the larger of its width and 120dp. It holds
 * container (an image view drawn by an ImageReceiver) and, above it, contentView with a bottom
 * title. setStarsGift reads the gift's backdrop colours, loads its sticker and sets the title.
 * dispatchDraw then paints a card inset by 3dp before the children (a radial gradient of the
 * backdrop colours, or flat grey) and an accent outline after them, whose alpha follows
 * selectionProgress. The gradient shader is built lazily and dropped on each new gift or size, so
 * it matches the latest colours and bounds.
 */
package gifts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Lists of star gifts.
 */
public final class GiftList {

    private GiftList() {
    }

    /**
     * A gift tile: the gift's sticker (imageView, in container) over its backdrop colours, the gift's title in
     * contentView above it, and an accent frame that fades in as the tile gets selected.
     */
    public static class GiftCell extends FrameLayout {

        /**
         * Passed to every Theme.getColor call in the cell, so the tile can use a theme other than
         * the global one.
         */
        protected final Theme.ResourcesProvider resourcesProvider;
        protected final FrameLayout contentView;
        public final View imageView;
        /** The full-size frame the image view sits in. */
        public final FrameLayout container;
        protected final TextView titleView;
        private final ImageReceiver imageReceiver;
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Both colours are stored fully opaque; they are read only when hasBackdrop is set.
         */
        private int centerColor;
        private int edgeColor;
        private boolean hasBackdrop;
        /**
         * Ranges from 0 (no outline) to 1 (outline fully opaque).
         */
        private float selectionProgress;
        private ValueAnimator selectionAnimator;

        public GiftCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setWillNotDraw(false);
            imageView = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // Coordinates are reset on every draw, so the image always fills the view at
                    // its current size.
                    imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
                    imageReceiver.draw(canvas);
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    // Attach and detach are forwarded so the receiver follows this view's window
                    // lifecycle.
                    imageReceiver.onAttachedToWindow();
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    imageReceiver.onDetachedFromWindow();
                }
            };
            // Assigned right after the anonymous view is created. The view's overrides read this
            // field only once it is attached or drawn, after the constructor has finished.
            imageReceiver = new ImageReceiver(imageView);
            imageReceiver.setCurrentAccount(currentAccount);
            container = new FrameLayout(context);
            container.addView(imageView, LayoutHelper.createFrame(80, 80, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 12, 0, 0));
            addView(container, LayoutHelper.createFrame(-1, -1));

            contentView = new FrameLayout(context);
            // Added after container, so the title draws on top of the image.
            addView(contentView, LayoutHelper.createFrame(-1, -1));

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            contentView.addView(titleView, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 6, 0, 6, 10));

            selectionPaint.setStyle(Paint.Style.STROKE);
            // The 2dp stroke is the selection outline drawn in dispatchDraw.
            selectionPaint.setStrokeWidth(AndroidUtilities.dp(2));
        }

        /**
         * Shows the gift: its sticker (the first frame only when animated is false) and title.
         */
        public void setStarsGift(TL_stars.SavedStarGift savedGift, boolean animated, boolean showTitle) {
            // A null savedGift leaves no backdrop, a null image location and a hidden title.
            TL_stars.StarGift gift = savedGift == null ? null : savedGift.gift;
            hasBackdrop = false;
            if (gift != null) {
                // If a gift carries several backdrop attributes, the last one wins.
                for (TL_stars.StarGiftAttribute attribute : gift.attributes) {
                    if (attribute instanceof TL_stars.starGiftAttributeBackdrop) {
                        hasBackdrop = true;
                        // The OR forces full alpha. For example, 0x3366cc becomes 0xff3366cc.
                        centerColor = ((TL_stars.starGiftAttributeBackdrop) attribute).center_color | 0xff000000;
                        edgeColor = ((TL_stars.starGiftAttributeBackdrop) attribute).edge_color | 0xff000000;
                    }
                }
            }
            // Without animation, only the sticker's first frame is requested.
            imageReceiver.setImage(ImageLocation.getForDocument(gift == null ? null : gift.getDocument()), animated ? "80_80" : "80_80_firstframe", null, null, savedGift, 0);
            titleView.setText(gift == null ? null : gift.title);
            // The title is hidden when showTitle is false, there is no gift, or the title is
            // empty.
            titleView.setVisibility(showTitle && gift != null && !TextUtils.isEmpty(gift.title) ? VISIBLE : GONE);
            // White text is used over the coloured backdrop; otherwise the theme's text colour.
            titleView.setTextColor(hasBackdrop ? 0xffffffff : Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
            // Clearing the shader makes the next drawBackground build a gradient from the new
            // colours.
            backgroundPaint.setShader(null);
            invalidate();
        }

        public void setSelectionProgress(float progress, boolean animated) {
            if (selectionAnimator != null) {
                selectionAnimator.cancel();
                selectionAnimator = null;
            }
            if (!animated) {
                selectionProgress = progress;
                invalidate();
                return;
            }
            // Starting from the current value lets a reversal mid-animation continue smoothly.
            selectionAnimator = ValueAnimator.ofFloat(selectionProgress, progress);
            selectionAnimator.setDuration(200);
            selectionAnimator.addUpdateListener(a -> {
                selectionProgress = (float) a.getAnimatedValue();
                invalidate();
            });
            selectionAnimator.start();
        }

        /**
         * Paints the tile's rounded card (width x height, corner radius) behind view's content.
         */
        public void drawBackground(View view, Canvas canvas, float width, float height, float radius) {
            if (hasBackdrop) {
                if (backgroundPaint.getShader() == null) {
                    // The radius is 0.7 of the larger side, floored at 1 because RadialGradient
                    // rejects a non-positive radius. For example, a 200 × 260 card is centred at
                    // (100, 104) with radius 182.
                    backgroundPaint.setShader(new RadialGradient(width / 2f, height * 0.4f, Math.max(1, Math.max(width, height) * 0.7f),
                            centerColor, edgeColor, Shader.TileMode.CLAMP));
                }
            } else {
                backgroundPaint.setShader(null);
                backgroundPaint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
            }
            rect.set(0, 0, width, height);
            canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The gradient's centre and radius depend on size, so a size change drops the shader
            // to be rebuilt.
            backgroundPaint.setShader(null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is forced exactly: a 300px-wide tile is 300px tall, and a narrower one is
            // still at least 120dp tall.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(width, AndroidUtilities.dp(120)), MeasureSpec.EXACTLY));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            float inset = AndroidUtilities.dp(3);
            float radius = AndroidUtilities.dp(12);
            canvas.save();
            // Translating by the inset leaves a 3dp margin on every side of the card.
            canvas.translate(inset, inset);
            drawBackground(this, canvas, getWidth() - inset * 2, getHeight() - inset * 2, radius);
            canvas.restore();
            // Children are drawn after the card, so the image and title sit on it.
            super.dispatchDraw(canvas);
            if (selectionProgress > 0) {
                selectionPaint.setColor(Theme.getColor(Theme.key_accent, resourcesProvider));
                // setAlpha after setColor replaces the accent's own alpha with the selection
                // value.
                selectionPaint.setAlpha((int) (255 * selectionProgress));
                rect.set(inset / 2, inset / 2, getWidth() - inset / 2, getHeight() - inset / 2);
                // The outline sits at half the inset, and its radius grows by the same amount to
                // stay concentric with the card. With a 3dp inset it lies at 1.5dp with a 13.5dp
                // radius.
                canvas.drawRoundRect(rect, radius + inset / 2, radius + inset / 2, selectionPaint);
            }
        }
    }
}
