/*
 * Grid cell showing one NFT gift in the wallet's collectibles list, built and bound by a factory
 * registered with UItem. Binding wraps the NFT's gift for the inherited gift renderer and
 * registers the cell with a WalletCardStickerView host, which draws a hint over the image and
 * drives the placed state and dimming. Press feedback scales the drawing on the canvas through
 * pressScale. commitScale and settleScale move that scale into or out of the view's own scale
 * properties.
 */
package org.telegram.ui.Wallet;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import gifts.GiftList;

import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;

class NftItemCell extends GiftList.GiftCell {

    /**
     * Registers itself with UItem in its static initializer; each item takes one span.
     */
    public static class NftItemCellFactory extends UItem.ItemFactory {
        static {
            NftItemCellFactory f = new NftItemCellFactory();
            UItem.ItemFactory.register(f);
        }

        /**
         * The NFT goes into object and the host into object2, which bindView reads back.
         */
        public static UItem createItem(TL_wallet.nftItem nftItem, WalletCardStickerView host) {
            UItem listItem = UItem.ofFactory(NftItemCellFactory.class).setSpanCount(1);
            listItem.object = nftItem;
            listItem.object2 = host;
            return listItem;
        }

        @Override
        public NftItemCell createView(Context context, GlassRecyclerView recyclerView, int viewType, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
            // UniversalAdapter passes (currentAccount, classGuid) in these two places, so viewType is the account.
            return new NftItemCell(context, viewType, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView state) {
            NftItemCell cell = (NftItemCell) view;
            // A recycled cell may still be registered with its previous host, so it leaves that
            // host before the new one is read and joins the new one at the end.
            if (cell.host != null) {
                cell.host.removeCell(cell);
            }
            // Clears press scale and content dimming left over from the previous binding, so the
            // new item starts unscaled and visible.
            if (cell.pressAnimator != null) {
                cell.pressAnimator.cancel();
            }
            cell.pressScale = 1f;
            cell.contentView.setAlpha(1f);
            cell.nftItem = (TL_wallet.nftItem) item.object;
            cell.host = (WalletCardStickerView) item.object2;
            // The NFT's gift is wrapped in a SavedStarGift because the inherited cell renders
            // gifts through setStarsGift.
            TL_stars.SavedStarGift message = new TL_stars.SavedStarGift();
            message.gift = cell.nftItem.gift;
            cell.setSelectionProgress(0f, false);
            cell.setStarsGift(message, true, false);
            if (cell.host != null) {
                cell.host.addCell(cell);
            }
        }

        @Override
        public boolean contentsEquals(UItem oldItem, UItem newItem) {
            // Items count as the same content when their addresses match; TextUtils.equals also
            // treats two null addresses as equal.
            return TextUtils.equals(((TL_wallet.nftItem) oldItem.object).address, ((TL_wallet.nftItem) newItem.object).address);
        }

        @Override
        public boolean isClickable() {
            return true;
        }
    }

    private ValueAnimator pressAnimator;
    /**
     * Extra scale applied around the centre in draw and drawBackground; 1 means none.
     */
    private float pressScale = 1f;
    private boolean pressed;
    TL_wallet.nftItem nftItem;
    WalletCardStickerView host;
    /**
     * Starts at -1 so the first setPlaced call never matches the stored state and always applies.
     */
    private float placedProgress = -1f;
    private boolean placed;

    NftItemCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context, currentAccount, resourcesProvider);
        // With the default state-list animator removed, presses animate only through pressScale.
        setStateListAnimator(null);
        // Required so the overridden draw runs and can apply pressScale.
        setWillNotDraw(false);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean res = super.drawChild(canvas, child, drawingTime);
        // The host's hint is drawn right after the image child, so it sits above the image and
        // below any later children.
        if (child == imageView && host != null) {
            host.drawCellHint(canvas, this);
        }
        return res;
    }

    /**
     * Moves the press scale into the view's scale properties and resets pressScale to 1 without
     * changing the visible size. For example, view scale 1 with pressScale 0.96 becomes view scale
     * 0.96 with pressScale 1.
     */
    void commitScale() {
        if (pressAnimator != null) {
            pressAnimator.cancel();
        }
        if (pressScale == 1f) {
            return;
        }
        setScaleX(getScaleX() * pressScale);
        setScaleY(getScaleY() * pressScale);
        applyScale(1f);
    }

    /**
     * Does the reverse of commitScale: folds the view's X scale into pressScale, resets view scale
     * to 1, then animates pressScale back to 1. For example, view scale 1.2 becomes pressScale
     * 1.2, which eases to 1 over durationMs.
     */
    void settleScale(long durationMs) {
        animate().cancel();
        applyScale(getScaleX() * pressScale);
        setScaleX(1f);
        setScaleY(1f);
        animateScaleTo(1f, durationMs, null);
    }

    /**
     * Called every frame by the sticker editor; animates only when the state changes.
     */
    void updatePlaced(float progress, boolean placed) {
        setPlaced(progress, placed, true);
    }

    /**
     * progress 1 while the gift's sticker is away from the list (on the card, dragged or flying),
     * which fades the gift's image here; placed keeps the selection frame while the sticker is on
     * the card or on its way back.
     */
    void setPlaced(float progress, boolean placed, boolean animated) {
        // Unchanged state returns early, so per-frame calls do not restart the fade.
        if (progress == placedProgress && placed == this.placed) {
            return;
        }
        placedProgress = progress;
        this.placed = placed;
        // Only a progress of 1 or more dims the image to 0.3; any lower value shows it fully.
        float imageAlpha = progress >= 1f ? 0.3f : 1f;
        // A fade still running is cancelled so the newest target wins.
        imageView.animate().cancel();
        if (animated) {
            imageView.animate().alpha(imageAlpha).setDuration(150).start();
        } else {
            imageView.setAlpha(imageAlpha);
        }
        setSelectionProgress(placed ? 1f : 0f, animated);
    }

    void setContentDimmed(boolean dimmed) {
        // Dimming hides the content fully; the alpha is set only when it changes, but the cell is
        // invalidated either way.
        float alpha = dimmed ? 0f : 1f;
        if (contentView.getAlpha() != alpha) {
            contentView.setAlpha(alpha);
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching registers with the current host, and detaching removes the cell before the
        // superclass detaches.
        if (host != null) {
            host.addCell(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (host != null) {
            host.removeCell(this);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // drawableStateChanged also fires for other state changes, so the animation runs only when
        // the pressed flag actually flips.
        if (isPressed() == pressed) {
            return;
        }
        pressed = isPressed();
        // A press shrinks to 0.96 in 80 ms; a release returns to 1 in 350 ms with an overshoot.
        animateScaleTo(pressed ? 0.96f : 1f, pressed ? 80 : 350, pressed ? null : new OvershootInterpolator(1.5f));
    }

    @Override
    public void draw(Canvas canvas) {
        // Scaling on the canvas rather than the view leaves layout and touch bounds unscaled.
        if (pressScale == 1f) {
            super.draw(canvas);
            return;
        }
        canvas.save();
        canvas.scale(pressScale, pressScale, getWidth() / 2f, getHeight() / 2f);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    public void drawBackground(View view, Canvas canvas, float width, float height, float radius) {
        // The background gets the same centred scale so it stays aligned with the scaled content.
        if (pressScale == 1f) {
            super.drawBackground(view, canvas, width, height, radius);
            return;
        }
        canvas.save();
        canvas.scale(pressScale, pressScale, width / 2f, height / 2f);
        super.drawBackground(view, canvas, width, height, radius);
        canvas.restore();
    }

    private void animateScaleTo(float target, long durationMs, TimeInterpolator interpolator) {
        if (this.pressAnimator != null) {
            this.pressAnimator.cancel();
        }
        // Starting from the current pressScale lets a release continue from wherever the press
        // animation stopped.
        this.pressAnimator = ValueAnimator.ofFloat(this.pressScale, target);
        this.pressAnimator.addUpdateListener(animation -> onScaleAnimationUpdate(animation));
        if (interpolator != null) {
            this.pressAnimator.setInterpolator(interpolator);
        }
        this.pressAnimator.setDuration(durationMs);
        this.pressAnimator.start();
    }

    private void onScaleAnimationUpdate(ValueAnimator animation) {
        pressScale = (Float) animation.getAnimatedValue();
        applyScale(pressScale);
    }

    private void applyScale(float scale) {
        pressScale = scale;
        invalidate();
        // The parent is invalidated too, since a scale above 1, as after settleScale, can draw
        // past the cell's bounds.
        if (getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }
}
