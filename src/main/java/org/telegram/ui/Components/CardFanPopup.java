package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.Theme;

import app.chat.QuickAttachPrefs;

public class CardFanPopup extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Callbacks fire after the closing animation and after removeFromParent, so onDismiss always
     * arrives before onMediaSelected, onCloseCardSelected or onExtraSelected.
     */
    public interface Delegate {
        void onMediaSelected(MediaController.MediaEntry media);
        void onCloseCardSelected();
        void onDismiss();
        void onExtraSelected();
    }

    /**
     * One card in the row; index 0 is the close card (isExtra true, with only an icon), the rest
     * are media cards with thumbnail, shade, video badge and duration.
     */
    private static class CardItem {
        final FrameLayout frame;
        final AvatarImageView thumb;
        final ImageView icon;
        final View shade;
        final ImageView badge;
        final TextView duration;
        /**
         * The entry bound at creation; currentMedia is the one later rebinds update and the one
         * reported on selection.
         */
        final MediaController.MediaEntry media;
        final boolean isExtra;
        final int index;
        /**
         * Top-left of the card's final slot, used only for hit testing in updateHover.
         */
        float x;
        float y;
        /**
         * Centre of the final slot, the end point of the opening animation and the start of the
         * closing one.
         */
        float targetX;
        float targetY;
        float cornerRadius;
        MediaController.MediaEntry currentMedia;
        CardFanConfig.Curve posCurve;
        CardFanConfig.Curve scaleCurve;

        CardItem(FrameLayout frame, AvatarImageView thumb, ImageView icon, View shade, ImageView badge, TextView duration, MediaController.MediaEntry media, boolean isExtra, int index) {
            this.frame = frame;
            this.thumb = thumb;
            this.icon = icon;
            this.shade = shade;
            this.badge = badge;
            this.duration = duration;
            this.media = media;
            this.isExtra = isExtra;
            this.index = index;
        }

        /**
         * The outline provider reads cornerRadius, so invalidating the outline here makes the clip
         * follow the new value; the thumbnail is rounded separately because it is drawn inside the
         * clip.
         */
        void setCornerRadius(float radius) {
            this.cornerRadius = radius;
            frame.invalidateOutline();
            if (thumb != null) {
                thumb.setRoundRadius((int) radius);
            }
        }
    }

    private final int cardSize;
    private final int cardGap;
    private final int extraSize;
    private final int extraPadding;
    private final int touchSlop;

    private final FrameLayout mainFrame;
    private final ImageView mainIcon;
    private final ImageView mainCloseIcon;
    private final View dimView;
    /**
     * Rebuilt on each show(): always the close card followed by three media cards.
     */
    private final List<CardItem> cards = new ArrayList<>();
    private final FrameLayout extraFrame;
    /**
     * Anchor bounds in the parent's coordinate space, which is also the space used for every card
     * position and touch test.
     */
    private final RectF anchorRect = new RectF();
    private View anchorView;

    private final Theme.ResourcesProvider resourcesProvider;
    private Delegate delegate;

    /**
     * Index into cards of the hovered card, or -1 when none is hovered.
     */
    private int selectedIndex = -1;
    private boolean mainHighlighted = false;

    private boolean extraHighlighted = false;
    private float extraLeft, extraTop, extraCenterX, extraCenterY;
    private CardFanConfig.Curve extraCurveX, extraCurveY;
    /**
     * Set by every ending path and checked by the public entry points, so only the first release
     * or dismiss runs.
     */
    private boolean dismissing = false;
    private boolean opening = false;

    private ValueAnimator expandAnimator;
    private ValueAnimator collapseAnimator;

    /**
     * Read once per show() and kept so refreshCardThumbs maps cards to entries the same way.
     */
    private boolean newestFirst = false;

    public CardFanPopup(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        cardSize = AndroidUtilities.dp(68);
        cardGap = AndroidUtilities.dp(8);
        touchSlop = AndroidUtilities.dp(16);

        dimView = new View(context);
        dimView.setBackgroundColor(0x40000000);
        dimView.setAlpha(0f);
        addView(dimView, LayoutHelper.createFrame(-1, -1));

        mainFrame = new FrameLayout(context);
        int iconColor = Theme.getColor(Theme.keyMainIcon, resourcesProvider);
        int mainBgColor = Theme.getColor(Theme.keyMainBackground, resourcesProvider);
        // A zero colour from the first key falls back to a second key, so the round background is
        // never fully transparent.
        if (mainBgColor == 0) mainBgColor = Theme.getColor(Theme.keyFallbackBackground, resourcesProvider);

        View mainBg = new View(context);
        GradientDrawable mainBgDrawable = new GradientDrawable();
        mainBgDrawable.setShape(GradientDrawable.OVAL);
        mainBgDrawable.setColor(mainBgColor);
        mainBg.setBackground(mainBgDrawable);
        mainBg.setElevation(AndroidUtilities.dp(3));
        mainFrame.addView(mainBg, LayoutHelper.createFrame(-1, -1));

        float shadowRadius = AndroidUtilities.dp(3);
        // Icons sit one pixel above the 3dp background elevation so they draw over its shadow.
        float mainElev = shadowRadius + 1;

        mainIcon = new ImageView(context);
        mainIcon.setImageResource(R.drawable.mainButtonIcon);
        mainIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY));
        mainIcon.setScaleType(ImageView.ScaleType.CENTER);
        mainIcon.setElevation(mainElev);
        mainFrame.addView(mainIcon, LayoutHelper.createFrame(-1, -1));
        // The close icon is stacked on the main icon, starting hidden, half size and turned -90
        // degrees; show() and resetMainIcon() swap the two with matching animations.
        mainCloseIcon = new ImageView(context);
        mainCloseIcon.setImageResource(R.drawable.closeIcon);
        mainCloseIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        mainCloseIcon.setScaleType(ImageView.ScaleType.CENTER);
        mainCloseIcon.setElevation(mainElev);
        mainCloseIcon.setAlpha(0f);
        mainCloseIcon.setScaleX(0.5f);
        mainCloseIcon.setScaleY(0.5f);
        mainCloseIcon.setRotation(-90f);
        mainFrame.addView(mainCloseIcon, LayoutHelper.createFrame(-1, -1));
        addView(mainFrame);

        extraFrame = new FrameLayout(context);
        View extraBg = new View(context);
        GradientDrawable extraBgDrawable = new GradientDrawable();
        extraBgDrawable.setShape(GradientDrawable.OVAL);
        extraBgDrawable.setColor(mainBgColor);
        extraBg.setBackground(extraBgDrawable);
        extraBg.setElevation(AndroidUtilities.dp(3));
        extraFrame.addView(extraBg, LayoutHelper.createFrame(-1, -1));
        ImageView extraIcon = new ImageView(context);
        extraIcon.setImageResource(R.drawable.extraButtonIcon);
        extraIcon.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY));
        extraIcon.setScaleType(ImageView.ScaleType.CENTER);
        extraIcon.setElevation(shadowRadius + 1);
        extraFrame.addView(extraIcon, LayoutHelper.createFrame(-1, -1));
        extraSize = AndroidUtilities.dp(31);
        extraPadding = AndroidUtilities.dp(8);
        extraFrame.setContentDescription(LocaleController.getString(R.string.extraButtonDescription));
        extraFrame.setAlpha(0f);
        addView(extraFrame, LayoutHelper.createFrame(extraSize, extraSize));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * rawX and rawY are window coordinates of the current touch; the trailing updateHover call
     * applies the initial hover state immediately.
     */
    public void show(View anchor, float rawX, float rawY) {
        if (opening || dismissing) return;
        opening = true;
        anchorView = anchor;
        if (anchor instanceof ImageView) {
            ColorFilter cf = ((ImageView) anchor).getColorFilter();
            if (cf != null) {
                mainIcon.setColorFilter(cf);
                mainCloseIcon.setColorFilter(cf);
            }
        }

        // Positions are measured relative to the parent's window location, falling back to this
        // view's own when there is no parent.
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        int[] myLoc = new int[2];
        if (getParent() instanceof View) {
            ((View) getParent()).getLocationInWindow(myLoc);
        } else {
            getLocationInWindow(myLoc);
        }
        float ax = loc[0] - myLoc[0];
        float ay = loc[1] - myLoc[1];
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();
        // An anchor not yet laid out gets a 48dp square so the layout maths still has a size.
        if (aw <= 0) aw = AndroidUtilities.dp(48);
        if (ah <= 0) ah = AndroidUtilities.dp(48);
        anchorRect.set(ax, ay, ax + aw, ay + ah);

        // The main frame takes the anchor's exact size and place so it can stand in for the
        // anchor, which is hidden next.
        mainFrame.setLayoutParams(new LayoutParams(aw, ah));
        mainFrame.setTranslationX(anchorRect.left);
        mainFrame.setTranslationY(anchorRect.top);
        mainFrame.setScaleX(1f);
        mainFrame.setScaleY(1f);
        mainFrame.setAlpha(1f);

        anchor.setVisibility(INVISIBLE);

        // Falls back to a second album, and with neither every media card shows a placeholder.
        MediaController.AlbumEntry album = MediaController.primaryAlbum;
        if (album == null) album = MediaController.fallbackAlbum;
        ArrayList<MediaController.MediaEntry> per = album != null ? album.entries : null;

        // Cards from an earlier show() are removed first so the child list holds only the new row.
        for (CardItem c : cards) removeView(c.frame);
        cards.clear();

        newestFirst = QuickAttachPrefs.isNewestFirst();

        // Missing entries stay null; createMediaCard turns them into placeholder cards instead of
        // dropping them, so the row width never changes.
        MediaController.MediaEntry first = (per != null && per.size() > 0) ? per.get(0) : null;
        MediaController.MediaEntry second = (per != null && per.size() > 1) ? per.get(1) : null;
        MediaController.MediaEntry third = (per != null && per.size() > 2) ? per.get(2) : null;

        // With newestFirst the cards read entries 0, 1, 2 left to right; otherwise 2, 1, 0,
        // putting the newest entry next to the small button.
        cards.add(createCloseCard());
        if (newestFirst) {
            cards.add(createMediaCard(first, 1));
            cards.add(createMediaCard(second, 2));
            cards.add(createMediaCard(third, 3));
        } else {
            cards.add(createMediaCard(third, 1));
            cards.add(createMediaCard(second, 2));
            cards.add(createMediaCard(first, 3));
        }
        for (CardItem c : cards) addView(c.frame);
        bringChildToFront(extraFrame);
        bringChildToFront(mainFrame);

        // Removing before adding keeps the popup registered once even when show() runs again on
        // the same instance.
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.albumsUpdated);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.albumsUpdated);

        int count = cards.size();
        // With four cards this is 4 x 68 + 3 x 8 + 8 + 31 = 335dp: the cards, their gaps, then the
        // padding and the small button.
        int totalWidth = cardSize * count + cardGap * (count - 1) + extraPadding + extraSize;
        int above = AndroidUtilities.dp(14);
        // Place the row above the anchor, or below it when there is no room on top
        float startY = anchorRect.top - above - cardSize;
        if (startY < AndroidUtilities.dp(48)) {
            startY = anchorRect.bottom + above;
        }

        // The row is right-aligned with the anchor, then clamped into the container with a 12dp
        // margin; Math.max is applied last, so on a container narrower than the row the left
        // margin wins and the row overflows to the right.
        float startX = anchorRect.right - totalWidth;
        int minMargin = AndroidUtilities.dp(12);
        int containerW = getWidth();
        if (containerW <= 0) containerW = AndroidUtilities.displaySize.x;
        float maxX = containerW - totalWidth - minMargin;
        startX = Math.max(minMargin, Math.min(maxX, startX));

        float targetY = startY;

        for (int i = 0; i < count; i++) {
            CardItem c = cards.get(i);
            // Card i sits 76dp (68dp card plus 8dp gap) right of card i-1.
            float targetX = startX + i * (cardSize + cardGap);
            c.x = targetX;
            c.y = targetY;
            c.targetX = targetX + cardSize / 2f;
            c.targetY = targetY + cardSize / 2f;

            c.posCurve = new CardFanConfig.Curve(CardFanConfig.POS_CURVE_START, CardFanConfig.POS_CURVE_END);

            // The second curve argument drops by SCALE_STEP for each card index but never goes
            // below 0.2.
            float curveStart = Math.max(0.2f, CardFanConfig.SCALE_CURVE_END - i * CardFanConfig.SCALE_STEP);
            c.scaleCurve = new CardFanConfig.Curve(CardFanConfig.SCALE_CURVE_START, curveStart);
            c.frame.setLayoutParams(new LayoutParams(cardSize, cardSize));
            // Every card starts at the anchor centre, shifted by CENTER_Y_OFFSET, shrunk,
            // invisible and fully round; the opening animation moves it out from there.
            c.frame.setTranslationX(anchorRect.centerX() - cardSize / 2f);
            c.frame.setTranslationY(anchorRect.centerY() + CardFanConfig.CENTER_Y_OFFSET - cardSize / 2f);
            c.frame.setScaleX(CardFanConfig.HIDDEN_SCALE);
            c.frame.setScaleY(CardFanConfig.HIDDEN_SCALE);
            c.frame.setAlpha(0f);
            c.setCornerRadius(cardSize / 2f);
        }

        // The small button follows the last card after extraPadding and is centred vertically on
        // the row.
        extraLeft = startX + cardSize * count + cardGap * (count - 1) + extraPadding;
        extraTop = targetY + (cardSize - extraSize) / 2f;
        extraCenterX = extraLeft + extraSize / 2f;
        extraCenterY = extraTop + extraSize / 2f;

        extraCurveX = new CardFanConfig.Curve(CardFanConfig.POS_CURVE_START, CardFanConfig.POS_CURVE_END);
        extraCurveY = new CardFanConfig.Curve(CardFanConfig.SCALE_CURVE_START, CardFanConfig.SCALE_CURVE_END);
        extraFrame.setLayoutParams(new LayoutParams(extraSize, extraSize));
        extraFrame.setTranslationX(anchorRect.centerX() - extraSize / 2f);
        extraFrame.setTranslationY(anchorRect.centerY() + CardFanConfig.CENTER_Y_OFFSET - extraSize / 2f);
        extraFrame.setScaleX(CardFanConfig.HIDDEN_SCALE);
        extraFrame.setScaleY(CardFanConfig.HIDDEN_SCALE);
        extraFrame.setAlpha(0f);
        extraFrame.setElevation(0f);
        extraHighlighted = false;
        selectedIndex = -1;
        // Starting as highlighted means a finger still on the anchor when the popup opens causes
        // no haptic tap and no enlargement.
        mainHighlighted = true;

        dimView.animate().alpha(1f).setDuration(120).start();
        mainIcon.animate().scaleX(0.5f).scaleY(0.5f).rotation(90f).alpha(0f).setDuration(200).start();
        mainCloseIcon.animate().scaleX(1f).scaleY(1f).rotation(0f).alpha(1f).setDuration(200).start();

        // Frames are driven by wall-clock time since this moment, not by the animator's fraction,
        // so the animator only provides the frame ticks.
        long startTime = SystemClock.uptimeMillis();
        expandAnimator = ValueAnimator.ofFloat(0f, 1f);
        expandAnimator.setDuration(550);
        // The expand animator runs updateCollapseFrame; its end listener also runs on cancel, so
        // opening is cleared when a closing path cancels it.
        expandAnimator.addUpdateListener(anim -> updateCollapseFrame(startTime, anim));
        expandAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                opening = false;
            }
        });
        expandAnimator.start();
        updateHover(rawX, rawY);
    }

    /**
     * Decides which single target is hovered, in priority order card, then small button, then the
     * anchor area, and animates only the targets whose state changed.
     */
    public void updateHover(float rawX, float rawY) {
        if (dismissing) return;
        int[] myLoc = new int[2];
        if (getParent() instanceof View) {
            ((View) getParent()).getLocationInWindow(myLoc);
        } else {
            getLocationInWindow(myLoc);
        }
        float lx = rawX - myLoc[0];
        float ly = rawY - myLoc[1];
        int newIndex = -1;
        // Hit areas reach twice as far above a card as on its other sides
        for (int i = 0; i < cards.size(); i++) {
            // Cards are tested left to right and the first hit wins; the 16dp side slop is wider
            // than half the 8dp gap, so where two hit areas overlap the left card takes it.
            CardItem c = cards.get(i);
            if (lx >= c.x - touchSlop && lx <= c.x + cardSize + touchSlop &&
                    ly >= c.y - touchSlop * 2 && ly <= c.y + cardSize + touchSlop) {
                newIndex = i;
                break;
            }
        }
        // The anchor's hover area is its bounds grown by 16dp on every side.
        RectF mainHot = new RectF(anchorRect);
        mainHot.inset(-touchSlop, -touchSlop);

        boolean newExtra = false;
        if (newIndex == -1) {
            if (lx >= extraLeft - touchSlop && lx <= extraLeft + extraSize + touchSlop &&
                ly >= extraTop - touchSlop * 2 && ly <= extraTop + extraSize + touchSlop) {
                newExtra = true;
            }
        }

        // The main button counts as hovered only when no card and not the small button is hit.
        boolean newMainHover = newIndex == -1 && !newExtra && mainHot.contains(lx, ly);
        if (newIndex != selectedIndex) {
            selectedIndex = newIndex;
            // A haptic tap fires on entering a card, not on leaving one; every card is re-animated
            // so the previous selection shrinks back to 1.
            if (newIndex != -1) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            for (int i = 0; i < cards.size(); i++) {
                CardItem c = cards.get(i);
                boolean sel = i == selectedIndex;
                c.frame.animate().scaleX(sel ? 1.18f : 1f).scaleY(sel ? 1.18f : 1f).setDuration(180).setInterpolator(Interpolators.HOVER).start();
                c.frame.setElevation(AndroidUtilities.dp(sel ? 12 : 4));
                // The enlarged card is moved to the end of the child list so it overlaps its
                // neighbours.
                if (sel) bringChildToFront(c.frame);
            }
        }

        if (newExtra != extraHighlighted) {
            extraHighlighted = newExtra;
            if (newExtra) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            extraFrame.animate().scaleX(newExtra ? 1.18f : 1f).scaleY(newExtra ? 1.18f : 1f).setDuration(150).setInterpolator(Interpolators.HOVER).start();
            extraFrame.setElevation(AndroidUtilities.dp(newExtra ? 12 : 0));
        }

        if (newMainHover != mainHighlighted) {
            mainHighlighted = newMainHover;
            if (newMainHover) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            mainFrame.animate().scaleX(newMainHover ? 1.2f : 1f).scaleY(newMainHover ? 1.2f : 1f).setDuration(150).start();
        }
    }

    /**
     * The final position is re-evaluated first, so a release decides by where the finger actually
     * lifted; a release over the main button or empty space closes without a selection.
     */
    public void onRelease(float rawX, float rawY) {
        if (dismissing) return;
        updateHover(rawX, rawY);
        if (selectedIndex != -1) {
            animateSelectCard(cards.get(selectedIndex));
        } else if (extraHighlighted) {
            animateOutAndNotify();
        } else {
            hide();
        }
    }

    /**
     * Plain close with no selection callback; ignored once any ending has started.
     */
    public void dismiss() {
        if (dismissing) return;
        hide();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.albumsUpdated) {
            refreshCardThumbs();
        }
    }

    /**
     * Rebinds media cards after an album change, skipping card 0 and any card whose entry is
     * unchanged, so thumbnails are not reloaded needlessly.
     */
    private void refreshCardThumbs() {
        if (dismissing || cards.isEmpty()) return;
        MediaController.AlbumEntry album = MediaController.primaryAlbum;
        if (album == null) album = MediaController.fallbackAlbum;
        ArrayList<MediaController.MediaEntry> per = album != null ? album.entries : null;
        for (int i = 1; i < cards.size(); i++) {
            CardItem c = cards.get(i);
            if (c.isExtra || c.thumb == null) continue;
            // Same card-to-media mapping as in show()
            int mediaIndex = newestFirst ? i - 1 : (cards.size() - 1 - i);
            // A shorter album leaves the missing cards with null media, which binds a placeholder
            // and hides the badge and duration.
            MediaController.MediaEntry media = per != null && per.size() > mediaIndex ? per.get(mediaIndex) : null;
            if (isSameMedia(media, c.currentMedia)) continue;
            bindThumb(c.thumb, media, c.index);
            c.currentMedia = media;
            // Badge and duration use the same video test as createMediaCard.
            if (c.badge != null) {
                c.badge.setVisibility(media != null && media.isVideo && !media.isTreatedAsPhoto() ? VISIBLE : GONE);
            }
            if (c.duration != null) {
                if (media != null && media.isVideo && !media.isTreatedAsPhoto()) {
                    c.duration.setText(AndroidUtilities.formatDuration(media.duration));
                    c.duration.setVisibility(VISIBLE);
                } else {
                    c.duration.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Two nulls match through the identity check; otherwise entries match when path, imagePath and
     * thumbPath are all equal, including both null.
     */
    private static boolean isSameMedia(MediaController.MediaEntry a, MediaController.MediaEntry b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return TextUtils.equals(a.path, b.path) &&
                TextUtils.equals(a.imagePath, b.imagePath) &&
                TextUtils.equals(a.thumbPath, b.thumbPath);
    }

    /**
     * The close card has fixed colours and an icon only; it is built with isExtra true and index
     * 0, which onCardChosen uses to report onCloseCardSelected.
     */
    private CardItem createCloseCard() {
        Context ctx = getContext();
        FrameLayout frame = new FrameLayout(ctx);
        frame.setElevation(AndroidUtilities.dp(4));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF1E2124);
        bg.setCornerRadius(AndroidUtilities.dp(14));
        frame.setBackground(bg);

        ImageView icon = new ImageView(ctx);
        icon.setImageResource(R.drawable.closeCardIcon);
        icon.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        frame.addView(icon, LayoutHelper.createFrame(-1, -1));

        setupCardOutline(frame);
        return new CardItem(frame, null, icon, null, null, null, null, true, 0);
    }

    /**
     * Children are added in drawing order: thumbnail, badge, duration, then the shade on top.
     */
    private CardItem createMediaCard(MediaController.MediaEntry media, int index) {
        Context ctx = getContext();
        FrameLayout frame = new FrameLayout(ctx);
        frame.setElevation(AndroidUtilities.dp(4));

        AvatarImageView thumb = new AvatarImageView(ctx);
        thumb.setAspectFit(false);
        thumb.setRoundRadius(AndroidUtilities.dp(14));
        frame.addView(thumb, LayoutHelper.createFrame(-1, -1));
        bindThumb(thumb, media, index);

        ImageView badge = new ImageView(ctx);
        badge.setImageResource(R.drawable.playIcon);
        badge.setColorFilter(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN));
        frame.addView(badge, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

        TextView duration = new TextView(ctx);
        duration.setTextColor(0xFFFFFFFF);
        duration.setTextSize(10);
        duration.setShadowLayer(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(1), 0x80000000);
        frame.addView(duration, LayoutHelper.createFrame(-2, -2, Gravity.BOTTOM | Gravity.LEFT, 4, 0, 0, 4));

        // An entry is shown as a video only when isVideo is set and isTreatedAsPhoto() is false.
        boolean isVideo = media != null && media.isVideo && !media.isTreatedAsPhoto();
        badge.setVisibility(isVideo ? VISIBLE : GONE);
        duration.setVisibility(isVideo ? VISIBLE : GONE);
        if (isVideo) {
            duration.setText(AndroidUtilities.formatDuration(media.duration));
        }

        // A light overlay that covers the thumbnail at first; updateCollapseFrame fades it out
        // during the first 180ms of the card's animation.
        View shade = new View(ctx);
        shade.setBackgroundColor(0x33FFFFFF);
        frame.addView(shade, LayoutHelper.createFrame(-1, -1));

        setupCardOutline(frame);

        CardItem item = new CardItem(frame, thumb, null, shade, badge, duration, media, false, index);
        // currentMedia starts equal to media so the first refresh can compare against it.
        item.currentMedia = media;
        return item;
    }

    /**
     * Source order is thumbPath, then imagePath, then a string built from imageId and path; null
     * media or an entry with none of the three paths gets the coloured placeholder.
     */
    private void bindThumb(AvatarImageView thumb, MediaController.MediaEntry media, int index) {
        if (media == null) {
            thumb.setImageDrawable(placeholderDrawable(index));
        } else if (media.thumbPath != null) {
            thumb.setImage(media.thumbPath, null, Theme.mediaPlaceholderDrawable);
        } else if (media.imagePath != null) {
            thumb.setImage(media.imagePath, null, Theme.mediaPlaceholderDrawable);
        } else if (media.path != null) {
            if (media.isVideo && !media.isTreatedAsPhoto()) {
                thumb.setImage("vthumb://" + media.imageId + ":" + media.path, null, Theme.mediaPlaceholderDrawable);
            } else {
                // Orientation is applied only in the photo branch of the path case.
                thumb.setOrientation(media.orientation, media.invert, true);
                thumb.setImage("thumb://" + media.imageId + ":" + media.path, null, Theme.mediaPlaceholderDrawable);
            }
        } else {
            thumb.setImageDrawable(placeholderDrawable(index));
        }
    }

    /**
     * The index picks a gradient pair modulo four; media cards use indexes 1, 2 and 3, so they get
     * the second, third and fourth pairs.
     */
    private Drawable placeholderDrawable(int index) {
        int[][] palette = new int[][]{
            {0xFFFFBE87, 0xFFF2736B},
            {0xFF8CCCFC, 0xFF4D82F2},
            {0xFFB8F2B2, 0xFF47B878},
            {0xFFEDBFF9, 0xFFA866F0},
        };
        int[] pair = palette[index % palette.length];
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, pair);
        d.setCornerRadius(AndroidUtilities.dp(14));
        return d;
    }

    private void hide() {
        animateOut(false);
    }

    private void animateOutAndNotify() {
        animateOut(true);
    }

    /**
     * Closes without a card choice, collapsing every card and the small button back to the anchor
     * over 400ms; notifyDelegate distinguishes a release on the small button from a plain close.
     */
    private void animateOut(boolean notifyDelegate) {
        dismissing = true;
        // Cancelling the opening first stops both animators from writing the same translations on
        // the same frames.
        if (expandAnimator != null) expandAnimator.cancel();

        dimView.animate().alpha(0f).setDuration(200).start();
        resetMainIcon();

        // The collapse centre is captured now, so later changes to anchorRect do not move the end
        // point.
        long start = SystemClock.uptimeMillis();
        collapseAnimator = ValueAnimator.ofFloat(0f, 1f);
        collapseAnimator.setDuration(400);
        float centerX = anchorRect.centerX();
        float centerY = anchorRect.centerY() + CardFanConfig.CENTER_Y_OFFSET;
        collapseAnimator.addUpdateListener(anim -> updateExpandFrame(start, centerX, centerY, anim));
        collapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The delegate is read before removeFromParent, which itself calls onDismiss, so
                // onExtraSelected follows onDismiss.
                Delegate d = delegate;
                removeFromParent();
                if (notifyDelegate && d != null) {
                    d.onExtraSelected();
                }
            }
        });
        collapseAnimator.start();
    }

    /**
     * Fades the other cards and the small button in 120ms, then shrinks and fades the picked card
     * over 220ms and reports the choice when that finishes.
     */
    private void animateSelectCard(CardItem picked) {
        dismissing = true;
        if (expandAnimator != null) expandAnimator.cancel();

        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        dimView.animate().alpha(0f).setDuration(180).start();
        resetMainIcon();
        for (CardItem c : cards) {
            if (c != picked) c.frame.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f).setDuration(120).start();
        }
        extraFrame.animate().alpha(0f).scaleX(0.85f).scaleY(0.85f).setDuration(120).start();

        picked.frame.animate().scaleX(0.85f).scaleY(0.85f).alpha(0f).setDuration(220).setInterpolator(Interpolators.SELECT).withEndAction(() -> onCardChosen(picked)).start();
    }

    /**
     * The view is removed and onDismiss sent before the selection callback; a media card whose
     * currentMedia is null reports nothing beyond onDismiss.
     */
    private void onCardChosen(CardItem picked) {
        removeFromParent();
        if (picked.isExtra) {
            Delegate d = delegate;
            if (d != null) d.onCloseCardSelected();
            return;
        }
        MediaController.MediaEntry media = picked.currentMedia;
        if (media != null) {
            Delegate d = delegate;
            if (d != null) d.onMediaSelected(media);
        }
    }

    /**
     * Reverses the icon swap from show() and undoes any hover enlargement of the main button.
     */
    private void resetMainIcon() {
        mainIcon.animate().scaleX(1f).scaleY(1f).rotation(0f).alpha(1f).setDuration(200).start();
        mainCloseIcon.animate().scaleX(0.5f).scaleY(0.5f).rotation(-90f).alpha(0f).setDuration(200).start();
        mainFrame.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    /**
     * The outline finds its card in the list to use the animated cornerRadius; during card
     * creation the frame is not in the list yet, so the 14dp default applies.
     */
    private void setupCardOutline(FrameLayout frame) {
        frame.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float r = AndroidUtilities.dp(14);
                for (CardItem c : cards) {
                    if (c.frame == view) {
                        r = c.cornerRadius;
                        break;
                    }
                }
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        frame.setClipToOutline(true);
    }

    /**
     * Runs the opening: card i starts i x STAGGER_MS after the start time, so cards appear left to
     * right, and the small button starts after all four.
     */
    private void updateCollapseFrame(long startTime, ValueAnimator animation) {
        float elapsed = (SystemClock.uptimeMillis() - startTime) / 1000f;
        for (int i = 0; i < cards.size(); i++) {
            CardItem c = cards.get(i);
            float cardElapsed = elapsed - i * (CardFanConfig.STAGGER_MS / 1000f);
            // Cards whose turn has not come are held invisible at their start pose.
            if (cardElapsed < 0) {
                c.frame.setAlpha(0f);
                continue;
            }
            // x follows posCurve and y follows scaleCurve, so each card's per-index scale curve
            // shapes its vertical path.
            float x = c.posCurve.interpolate(anchorRect.centerX(), c.targetX, cardElapsed);
            float y = c.scaleCurve.interpolate(anchorRect.centerY() + CardFanConfig.CENTER_Y_OFFSET, c.targetY, cardElapsed);
            c.frame.setTranslationX(x - cardSize / 2f);
            c.frame.setTranslationY(y - cardSize / 2f);
            float scale = c.posCurve.interpolate(CardFanConfig.HIDDEN_SCALE, 1f, cardElapsed);
            c.frame.setScaleX(scale);
            c.frame.setScaleY(scale);
            // The corner radius goes from cardSize / 2, a circle, to 14dp, a rounded square.
            c.setCornerRadius(c.posCurve.interpolate(cardSize / 2f, AndroidUtilities.dp(14), cardElapsed));
            // Opacity reaches 1 after 150ms of the card's own time, for example 0.5 at 75ms.
            float alpha = Math.min(1f, cardElapsed / 0.15f);
            c.frame.setAlpha(alpha);

            if (c.shade != null) {
                float shadeAlpha = Math.max(0f, 1f - cardElapsed / 0.18f);
                c.shade.setAlpha(shadeAlpha);
            }
        }

        float extraElapsed = elapsed - cards.size() * (CardFanConfig.STAGGER_MS / 1000f);
        if (extraElapsed < 0) {
            extraFrame.setAlpha(0f);
        } else {
            float x = extraCurveX.interpolate(anchorRect.centerX(), extraCenterX, extraElapsed);
            float y = extraCurveY.interpolate(anchorRect.centerY() + CardFanConfig.CENTER_Y_OFFSET, extraCenterY, extraElapsed);
            extraFrame.setTranslationX(x - extraSize / 2f);
            extraFrame.setTranslationY(y - extraSize / 2f);
            float scale = extraCurveX.interpolate(CardFanConfig.HIDDEN_SCALE, 1f, extraElapsed);
            extraFrame.setScaleX(scale);
            extraFrame.setScaleY(scale);
            extraFrame.setAlpha(Math.min(1f, extraElapsed / 0.15f));
        }
    }

    /**
     * Runs the closing in reverse stagger: card i starts (size - 1 - i) x STAGGER_MS after the
     * start, so the rightmost card leaves first; the small button is not delayed.
     */
    private void updateExpandFrame(long startTime, float centerX, float centerY, ValueAnimator animation) {
        float elapsed = (SystemClock.uptimeMillis() - startTime) / 1000f;
        for (int i = 0; i < cards.size(); i++) {
            CardItem c = cards.get(i);
            float cardElapsed = elapsed - (cards.size() - 1 - i) * (CardFanConfig.STAGGER_MS / 1000f);
            // A card not yet started keeps whatever pose the opening left it in.
            if (cardElapsed < 0) continue;
            // The curves are swapped here compared with the opening: x follows scaleCurve and y
            // follows posCurve.
            float x = c.scaleCurve.interpolate(c.targetX, centerX, cardElapsed);
            float y = c.posCurve.interpolate(c.targetY, centerY, cardElapsed);
            c.frame.setTranslationX(x - cardSize / 2f);
            c.frame.setTranslationY(y - cardSize / 2f);
            float scale = c.posCurve.interpolate(1f, CardFanConfig.HIDDEN_SCALE, cardElapsed);
            c.frame.setScaleX(scale);
            c.frame.setScaleY(scale);
            c.setCornerRadius(c.posCurve.interpolate(AndroidUtilities.dp(14), cardSize / 2f, cardElapsed));
            // Taking the minimum with the current alpha means a card never brightens while
            // closing, even if it had not finished fading in; it is fully gone after 120ms of its
            // own time.
            float alpha = Math.min(c.frame.getAlpha(), Math.max(0f, 1f - cardElapsed / 0.12f));
            c.frame.setAlpha(alpha);
        }

        // The small button's curves are only null before the first show().
        if (extraCurveX != null && extraCurveY != null) {
            float x = extraCurveX.interpolate(extraCenterX, centerX, elapsed);
            float y = extraCurveY.interpolate(extraCenterY, centerY, elapsed);
            extraFrame.setTranslationX(x - extraSize / 2f);
            extraFrame.setTranslationY(y - extraSize / 2f);
            float scale = extraCurveX.interpolate(1f, CardFanConfig.HIDDEN_SCALE, elapsed);
            extraFrame.setScaleX(scale);
            extraFrame.setScaleY(scale);
            extraFrame.setAlpha(Math.min(extraFrame.getAlpha(), Math.max(0f, 1f - elapsed / 0.12f)));
        }
    }

    /**
     * The shared end of every animated close: it runs once per closing animation and ends with
     * onDismiss.
     */
    private void removeFromParent() {
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.albumsUpdated);
        // The anchor is shown again before this view leaves its parent, so the button is never
        // missing from the screen.
        if (anchorView != null) anchorView.setVisibility(VISIBLE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        Delegate d = delegate;
        if (d != null) d.onDismiss();
    }

    /**
     * Immediate stop with no animation: marks the popup as dismissing, stops album notifications
     * and restores the anchor, but leaves this view in its parent and calls no delegate method;
     * clearing anchorView keeps a later removeFromParent from touching the anchor again.
     */
    public void forceDismiss() {
        dismissing = true;
        opening = false;
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.albumsUpdated);
        if (anchorView != null) {
            anchorView.setVisibility(VISIBLE);
            anchorView = null;
        }
    }
}
