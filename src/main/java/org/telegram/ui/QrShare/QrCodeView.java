/*
 * A single custom view that draws the whole screen itself (radial backdrop, emoji pattern, card,
 * QR code through QrCodeAnimator, texts, pill buttons, top bar and hint bubble) and handles taps
 * by testing its own rectangles on ACTION_UP. computeLayout rebuilds every rectangle from the view
 * size, the expand progress and the link state on each draw, tap and bounds report, so the setters
 * only store state and invalidate. The theme (palette index, unique gift or picked emoji) resolves
 * to four colours that cross-fade from fromColors to toColors over 300 ms, driven from onDraw,
 * while the pattern's emoji masks load asynchronously per document. The link shown is chosen by
 * freeMode, and updateQr renders a new code only when that link changes. Reveal progress is pushed
 * in from outside through setReveal, expansion is animated here, and both are reported to the
 * Delegate through dispatchCardBounds.
 */
package org.telegram.ui.QrShare;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.ActionBar;

/**
 * The QR card screen: the link's QR code (QrCodeAnimator) on a card over the theme's backdrop
 * (a QrBackdropPalette colour or a unique gift's backdrop, with the picked emoji as a pattern).
 * Collapsed it offers close, scan, share, save, the free-link mode and "customize"; expanded
 * (theme editing) the QR docks at the top with a theme stepper, and the card becomes the panel
 * the fragment fills with the emoji grid.
 */
final class QrCodeView extends View {

    interface Delegate {
        void onShare(String link);

        void onClose();

        void onScan();

        void onSwitchAccount();

        /** The user revokes the permanent free link. */
        void onStepBackward();

        /** The user changed the theme (backdrop, gift or emoji): it is to be saved. */
        void onStepForward();

        void onPremium();

        /** The user picked the free-link mode: 0 off, 1 temporary, 2 permanent. */
        void onSelect(int mode);

        void onSave();

        void onOpened(boolean open);

        /** The emoji panel shows (at translationY, with alpha) or hides. */
        void onGridVisibilityChanged(boolean isShow, float translationY, float alpha);

        void onCardBoundsChanged(float revealX, float revealY, float revealRadius, float left, float top, float right, float bottom, float radius);
    }

    /** Palette indices of "Black" (gift themes without a backdrop) and of the default look. */
    private static int blackIndex = QrBackdropPalette.indexOfColorName("Black");
    /**
     * Resolved when the class loads; onPaletteReloaded replaces both when the palette changes.
     */
    private static int defaultIndex = QrBackdropPalette.indexOfColorName("Neon Blue");

    static void onPaletteReloaded(int black, int neonBlue) {
        blackIndex = black;
        // A negative index means the name was not found, so the default falls back to the black
        // entry.
        defaultIndex = neonBlue >= 0 ? neonBlue : black;
    }

    /** Ease-out: 1 - (1 - t)^(1 + power), t clamped to 0..1. */
    static float ease(float t, float power) {
        // For example t = 0.5 with power 2 gives 1 - 0.5³ = 0.875; a power of 0 makes it linear.
        return 1f - (float) Math.pow(1f - Math.max(0f, Math.min(1f, t)), 1f + power);
    }

    private final int account;
    private final long peerId;
    private final Delegate delegate;
    private String title;
    private String link;
    private String freeLink;
    /**
     * The link the current code was rendered from; updateQr compares against it to skip needless
     * renders.
     */
    private String shownLink;
    private final QrCodeAnimator animator = new QrCodeAnimator();
    /**
     * Null while there is no link or before the first render; createQrBitmap returns null then.
     */
    private QrCodeAnimator.QrMatrix matrix;

    // theme
    private int themeIndex = -1;
    private TL_stars.TL_starGiftUnique themeGift;
    /**
     * Picked emoji document ids in pick order; pickKeys holds the same ids as strings for the
     * strip and is rebuilt in onPicksUpdated.
     */
    private final ArrayList<Long> picks = new ArrayList<>();
    private final ArrayList<String> pickKeys = new ArrayList<>();
    private final ArrayList<TL_stars.SavedStarGift> ownerGifts = new ArrayList<>();
    /**
     * Pattern masks by document id; maskLoaders records every document already requested, so each
     * is fetched at most once.
     */
    private final HashMap<Long, Bitmap> masks = new HashMap<>();
    private final HashMap<Long, WidgetCanvas.DocumentThumbLoader> maskLoaders = new HashMap<>();
    private final HashMap<String, EmojiDrawable> pickDrawables = new HashMap<>();
    /**
     * Index 0 is the backdrop centre, 1 the edge, 2 the pattern and 3 the text colour, as
     * resolveColors fills them.
     */
    private final int[] fromColors = new int[4];
    private final int[] toColors = new int[4];
    /**
     * 1 means settled on toColors; 0 starts a fade from fromColors.
     */
    private float colorProgress = 1f;
    private long colorStart;
    private boolean instantTheme;
    private boolean themeEditable;
    private Runnable onPicksChanged;

    // link state
    private long feeStars;
    /**
     * Cycled by taps on the fee pill through cycleFreeMode and reported through Delegate.onSelect.
     */
    private int freeMode;
    private boolean temporaryLink;
    private boolean timerOnly;
    private int linkExpires;

    // reveal and expansion
    private float reveal = 1f;
    private boolean revealOpening = true;
    private boolean immediateOnOpen;
    private boolean openedReported;
    private boolean expanded;
    /**
     * 0 collapsed to 1 expanded, animated by animateExpand; expanded holds the target state.
     */
    private float expand;
    private ValueAnimator expandAnimator;
    private boolean scanHidden;

    // hint bubble (toasts and the premium hint); while shown the card holds the focus
    private String hintText;
    private boolean hintPremium;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending auto-hide.
     */
    private final Runnable hideHint = this::releaseCardFocus;

    private final RectF cardRect = new RectF();
    private final RectF qrRect = new RectF();
    private final RectF closeRect = new RectF();
    private final RectF scanRect = new RectF();
    private final RectF shareRect = new RectF();
    private final RectF saveRect = new RectF();
    private final RectF customizeRect = new RectF();
    private final RectF feeRect = new RectF();
    private final RectF revokeRect = new RectF();
    private final RectF titleRect = new RectF();
    private final RectF prevRect = new RectF();
    private final RectF nextRect = new RectF();
    private final RectF hintRect = new RectF();
    private final RectF tmpRect = new RectF();
    private final RectF collapsedCard = new RectF();
    private final RectF collapsedQr = new RectF();
    private final RectF expandedCard = new RectF();
    private final RectF expandedQr = new RectF();

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path revealPath = new Path();
    private final QrSweepBorderDrawer border = new QrSweepBorderDrawer();
    private RadialGradient backdropShader;
    /**
     * The inputs the cached gradient was built from; a change of any of them rebuilds it.
     */
    private int shaderCenter, shaderEdge;
    private float shaderRadius;
    /**
     * The ACTION_DOWN position, used to ignore taps that turned into drags.
     */
    private float touchX, touchY;

    QrCodeView(Context context, int account, long peerId, String title, String link, Delegate delegate) {
        super(context);
        this.account = account;
        this.peerId = peerId;
        this.title = title;
        this.link = link;
        this.delegate = delegate;
        titlePaint.setTypeface(AndroidUtilities.bold());
        titlePaint.setTextSize(AndroidUtilities.dp(20));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTextSize(AndroidUtilities.dp(14));
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        buttonPaint.setTypeface(AndroidUtilities.bold());
        buttonPaint.setTextSize(AndroidUtilities.dp(15));
        buttonPaint.setTextAlign(Paint.Align.CENTER);
        buttonPaint.setColor(0xffffffff);
        smallPaint.setTextSize(AndroidUtilities.dp(13));
        smallPaint.setTextAlign(Paint.Align.CENTER);
        smallPaint.setColor(0xffffffff);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        iconPaint.setStrokeWidth(AndroidUtilities.dp(2));
        iconPaint.setColor(0xffffffff);
        // From and to start equal, so the first draws show the theme without a fade.
        resolveColors(toColors);
        System.arraycopy(toColors, 0, fromColors, 0, 4);
        // No code exists yet, so this first render takes the immediate path of updateQr.
        updateQr(false);
    }

    // ---- link and QR

    /** The link the QR shows: the free link while a free-link mode is on, else the target's link. */
    String getCurrentLink() {
        // While a free mode is on but no free link has arrived yet, the normal link is still
        // shown.
        return freeMode != 0 && freeLink != null ? freeLink : link;
    }

    private void updateQr(boolean animated) {
        String current = getCurrentLink();
        // TextUtils.equals also treats two nulls as equal, so a repeated empty state does no work.
        if (TextUtils.equals(current, shownLink)) {
            return;
        }
        shownLink = current;
        // No link clears the code and the matrix.
        if (TextUtils.isEmpty(current)) {
            matrix = null;
            animator.setQrImmediate(null);
            invalidate();
            return;
        }
        // Level Q keeps the code readable around the logo cleared in its middle.
        QrCodeAnimator.QrMatrix next = QrCodeAnimator.renderQr(current, 768, ErrorCorrectionLevel.Q, 0.75f, new QrLogoDrawable());
        // When rendering fails the previous code stays on screen.
        if (next == null) {
            return;
        }
        boolean first = matrix == null;
        matrix = next;
        // Replacing an existing code morphs to the new one when animated; the first code takes
        // showQrImmediate unless the card is to open without its fade-in, and any other case sets
        // the code without animation.
        if (!first && animated) {
            animator.animateTo(next);
        } else if (first && !immediateOnOpen && animated) {
            animator.showQrImmediate(next);
        } else {
            animator.setQrImmediate(next);
        }
        invalidate();
    }

    void setContactLink(String url, String title, boolean animated) {
        this.link = url;
        this.title = title;
        // Once a code exists, changes are always animated, whatever the caller passed.
        updateQr(animated || matrix != null);
    }

    void setFreeLink(String link) {
        freeLink = link;
        // Called when the free link arrives; it only changes the code while a free mode is on,
        // because getCurrentLink ignores freeLink otherwise.
        updateQr(true);
    }

    void setTemporaryLink(boolean temporary) {
        temporaryLink = temporary;
        invalidate();
    }

    void setTimerOnly(boolean timerOnly) {
        this.timerOnly = timerOnly;
        invalidate();
    }

    void setLinkExpires(int expires) {
        linkExpires = expires;
        invalidate();
    }

    void setFeeStars(long stars) {
        feeStars = stars;
        invalidate();
    }

    /** Hiding the paid note means a (restored) permanent free link is on; showing it, none. */
    void setPaidVisible(boolean visible) {
        // false with the mode off turns on permanent mode; false while a mode is already on keeps
        // that mode; true turns the mode off.
        if (!visible && freeMode == 0) {
            freeMode = 2;
        } else if (visible) {
            freeMode = 0;
        }
        updateQr(true);
        invalidate();
    }

    /** The free link could not be made: the mode is off again. */
    void showNoPaidError(String error) {
        freeMode = 0;
        freeLink = null;
        updateQr(true);
        showToast(error);
    }

    private void cycleFreeMode() {
        // With a temporary link there are two modes, so taps go 0, 1, 0; otherwise 0, 1, 2, 0.
        freeMode = (freeMode + 1) % (temporaryLink ? 2 : 3);
        if (freeMode == 0) {
            // Back to off, the free link is dropped, so a new one has to come through setFreeLink.
            freeLink = null;
        }
        updateQr(true);
        // The delegate hears about the mode after the code has switched back or kept its link.
        delegate.onSelect(freeMode);
        invalidate();
    }

    // ---- theme

    void setInstantTheme(boolean instant) {
        instantTheme = instant;
    }

    void setThemeEditable(boolean editable) {
        themeEditable = editable;
        invalidate();
    }

    /** Loads the unique gifts the owner keeps; they follow the palette in the theme stepper. */
    void setGiftsOwner(long ownerId) {
        TL_stars.getSavedStarGifts req = new TL_stars.getSavedStarGifts();
        // The list is replaced only on a successful answer; gifts that are not unique are left
        // out, which the cast in stepTheme relies on.
        req.peer = MessagesController.getInstance(account).getInputPeer(ownerId);
        ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TL_stars.savedStarGifts) {
                ownerGifts.clear();
                for (TL_stars.SavedStarGift saved : ((TL_stars.savedStarGifts) response).gifts) {
                    if (saved.gift instanceof TL_stars.TL_starGiftUnique) {
                        ownerGifts.add(saved);
                    }
                }
                invalidate();
            }
        }));
    }

    TL_stars.TL_starGiftUnique getThemeGift() {
        return themeGift;
    }

    /** The saved id of the theme gift among the owner's gifts; 0 when it is not one of them. */
    long getThemeGiftSavedId() {
        if (themeGift != null) {
            for (TL_stars.SavedStarGift saved : ownerGifts) {
                // Gifts are matched by gift id, not by object identity.
                if (saved.gift.id == themeGift.id) {
                    return saved.saved_id;
                }
            }
        }
        return 0;
    }

    int getThemeBackdropIndex() {
        return themeIndex;
    }

    boolean isBackdropAvailable(int index) {
        // Only a range check against the palette size.
        return index >= 0 && index < QrBackdropPalette.colorNames.length;
    }

    ArrayList<TLRPC.Reaction> getPickedEmoji() {
        ArrayList<TLRPC.Reaction> emojis = new ArrayList<>();
        for (long id : picks) {
            TLRPC.TL_reactionCustomEmoji reaction = new TLRPC.TL_reactionCustomEmoji();
            reaction.document_id = id;
            emojis.add(reaction);
        }
        return emojis;
    }

    void setGiftTheme(TL_stars.TL_starGiftUnique gift) {
        themeGift = gift;
        themeIndex = -1;
        // A gift theme brings its own pattern, so the picked emoji are dropped.
        setPicks(null);
        applyColors();
    }

    void setBackdropTheme(boolean hasBackdrop, long backdropId, ArrayList<TLRPC.Reaction> emojis) {
        themeGift = null;
        // Without a backdrop the palette index stays -1, so only the emoji pattern changes the
        // look.
        themeIndex = hasBackdrop ? QrBackdropPalette.indexOfBackdropId((int) backdropId) : -1;
        ArrayList<Long> ids = new ArrayList<>();
        if (emojis != null) {
            for (TLRPC.Reaction reaction : emojis) {
                if (reaction instanceof TLRPC.TL_reactionCustomEmoji) {
                    ids.add(((TLRPC.TL_reactionCustomEmoji) reaction).document_id);
                }
            }
        }
        setPicks(ids);
        applyColors();
    }

    void clearTheme() {
        themeGift = null;
        themeIndex = -1;
        setPicks(null);
        applyColors();
    }

    /** New server backdrops: the palette takes them and the colours follow. */
    void setBackdrops(List backdrops) {
        if (QrBackdropPalette.applyOptions(backdrops)) {
            applyColors();
        }
    }

    /** The theme stepper: default, the palette in display order, then the owner's gifts. */
    private int themePosition() {
        // Stepper positions: 0 is default, 1..count the palette in display order, then the owner's
        // gifts. With 3 colours and 2 gifts, the second gift is position 5. A gift not among the
        // owner's gifts maps to 0.
        int count = QrBackdropPalette.colorNames.length;
        if (themeGift != null) {
            for (int i = 0; i < ownerGifts.size(); i++) {
                if (ownerGifts.get(i).gift.id == themeGift.id) {
                    return 1 + count + i;
                }
            }
        } else if (themeIndex >= 0) {
            for (int p = 0; p < count; p++) {
                if (QrBackdropPalette.getDisplayIndex(p) == themeIndex) {
                    return 1 + p;
                }
            }
        }
        return 0;
    }

    private void stepTheme(int direction) {
        int count = QrBackdropPalette.colorNames.length;
        int total = 1 + count + ownerGifts.size();
        // The double modulo wraps negative steps: with a total of 6, stepping back from 0 gives
        // ((-1 % 6) + 6) % 6 = 5, the last gift.
        int position = ((themePosition() + direction) % total + total) % total;
        if (position == 0) {
            themeIndex = -1;
            themeGift = null;
        } else if (position <= count) {
            themeIndex = QrBackdropPalette.getDisplayIndex(position - 1);
            themeGift = null;
        } else {
            themeIndex = -1;
            themeGift = (TL_stars.TL_starGiftUnique) ownerGifts.get(position - 1 - count).gift;
            // Palette steps keep the picked emoji as the pattern; moving onto a gift clears them
            // because the gift brings its own.
            setPicks(null);
        }
        applyColors();
        // Each step is a theme change, so the delegate is asked to save it.
        delegate.onStepForward();
    }

    private String themeName() {
        if (themeGift != null) {
            return themeGift.title;
        }
        // An index outside the palette falls back to the default name, the same fallback
        // resolveColors uses.
        return themeIndex >= 0 && themeIndex < QrBackdropPalette.colorNames.length
                ? QrBackdropPalette.colorNames[themeIndex] : LocaleController.getString(R.string.QrColorDefault);
    }

    /** The theme's colours: centre, edge, pattern and text. */
    private void resolveColors(int[] out) {
        if (themeGift != null) {
            for (TL_stars.StarGiftAttribute attribute : themeGift.attributes) {
                if (attribute instanceof TL_stars.starGiftAttributeBackdrop) {
                    TL_stars.starGiftAttributeBackdrop backdrop = (TL_stars.starGiftAttributeBackdrop) attribute;
                    // The gift's colours are OR-ed with an opaque alpha so they draw fully opaque.
                    out[0] = backdrop.center_color | 0xff000000;
                    out[1] = backdrop.edge_color | 0xff000000;
                    out[2] = backdrop.pattern_color | 0xff000000;
                    out[3] = backdrop.text_color | 0xff000000;
                    return;
                }
            }
        }
        // A gift without a backdrop attribute uses the palette's black entry; an index that is
        // still invalid falls back to entry 0.
        int index = themeGift != null ? blackIndex : themeIndex >= 0 ? themeIndex : defaultIndex;
        if (index < 0 || index >= QrBackdropPalette.argbColors.length) {
            index = 0;
        }
        out[0] = QrBackdropPalette.argbColors[index];
        out[1] = QrBackdropPalette.edgeColors[index];
        out[2] = QrBackdropPalette.patternColors[index];
        out[3] = QrBackdropPalette.textColors[index];
    }

    private void applyColors() {
        for (int i = 0; i < 4; i++) {
            // The start colours are the ones on screen now, so a theme change in the middle of a
            // fade continues from the blended colours without a jump.
            fromColors[i] = currentColor(i);
        }
        resolveColors(toColors);
        // With instantTheme the new colours apply on the next draw without a fade.
        colorProgress = instantTheme ? 1f : 0f;
        colorStart = System.currentTimeMillis();
        // The new theme may need other pattern masks.
        loadMasks();
        invalidate();
    }

    private int currentColor(int i) {
        return QrCodeAnimator.blendColors(fromColors[i], toColors[i], colorProgress);
    }

    int getAccentColor() {
        return currentColor(0);
    }

    /** The card: white, a little tinted by the backdrop. */
    int getCardColor() {
        // Blends 8% of the centre colour into white.
        return QrCodeAnimator.blendColors(0xffffffff, currentColor(0), 0.08f);
    }

    /** The colour of the QR modules and the card's text: the edge colour, darkened for contrast. */
    private int getQrColor() {
        // Blends the edge colour 40% toward black.
        return QrCodeAnimator.blendColors(currentColor(1), 0xff000000, 0.4f);
    }

    int getHeaderColor() {
        // Keeps the QR colour's RGB with alpha 0x99, a translucent tone of the card's text.
        return (getQrColor() & 0xffffff) | 0x99000000;
    }

    // ---- picked emoji

    private void setPicks(ArrayList<Long> ids) {
        picks.clear();
        if (ids != null) {
            picks.addAll(ids);
        }
        onPicksUpdated();
        boolean missing = false;
        for (long id : picks) {
            // Some picks may belong to sets not loaded yet; their masks are then loaded once the
            // sets arrive, as loadMasks skips documents it cannot resolve.
            missing |= AvatarViews.getDocument(id) == null;
        }
        if (missing) {
            AvatarViews.loadEmoji(account, this::loadMasks);
        }
    }

    private void onPicksUpdated() {
        pickKeys.clear();
        for (long id : picks) {
            pickKeys.add(String.valueOf(id));
        }
        loadMasks();
        if (onPicksChanged != null) {
            onPicksChanged.run();
        }
        invalidate();
    }

    /** A tap on an emoji of the grid: picked or unpicked, then the theme is saved. */
    void setEmoji(long documentId, TLRPC.Document document) {
        // picks holds boxed Longs, so remove(documentId) removes by value and reports whether the
        // emoji was picked; a tap therefore toggles it.
        if (!picks.remove(documentId)) {
            picks.add(documentId);
        }
        if (themeGift != null) {
            // Picking an emoji leaves a gift theme; since themeIndex is already -1 then, the
            // colours fade to the default.
            themeGift = null;
            applyColors();
        }
        onPicksUpdated();
        delegate.onStepForward();
    }

    /** A tap on a picked emoji in the strip: it is unpicked. */
    void selectColor(int index) {
        if (index >= 0 && index < picks.size()) {
            // Here the argument is a position in the strip, so the int overload removes by index.
            picks.remove(index);
            onPicksUpdated();
            delegate.onStepForward();
        }
    }

    List<String> getPicks() {
        return pickKeys;
    }

    void setOnPicksChanged(Runnable runnable) {
        onPicksChanged = runnable;
    }

    /** The picked emoji's picture for the strip. */
    Drawable getDrawable(String key) {
        // Drawables are kept per key; when the emoji is not cached yet, null is returned and
        // nothing is stored, so a later call can try again.
        EmojiDrawable drawable = pickDrawables.get(key);
        if (drawable == null) {
            TLRPC.Document document = AvatarViews.getDocument(Long.parseLong(key));
            if (document == null) {
                return null;
            }
            drawable = new EmojiDrawable(document);
            pickDrawables.put(key, drawable);
        }
        return drawable;
    }

    /** White masks of the pattern's emoji: the picks, or the gift's pattern. */
    private void loadMasks() {
        ArrayList<TLRPC.Document> wanted = patternDocuments();
        for (TLRPC.Document document : wanted) {
            // Documents with a mask or a pending request are skipped; the loader's callback stores
            // the bitmap and redraws.
            if (!masks.containsKey(document.id) && !maskLoaders.containsKey(document.id)) {
                long id = document.id;
                maskLoaders.put(id, new WidgetCanvas.DocumentThumbLoader(account, document, null, AndroidUtilities.dp(48), bitmap -> {
                    masks.put(id, bitmap);
                    invalidate();
                }));
            }
        }
    }

    private ArrayList<TLRPC.Document> patternDocuments() {
        ArrayList<TLRPC.Document> documents = new ArrayList<>();
        if (themeGift != null) {
            for (TL_stars.StarGiftAttribute attribute : themeGift.attributes) {
                // A gift theme takes its pattern attributes and ignores the picks; with no picks
                // and no gift the list is empty and no pattern is drawn.
                if (attribute instanceof TL_stars.starGiftAttributePattern && ((TL_stars.starGiftAttributePattern) attribute).document != null) {
                    documents.add(((TL_stars.starGiftAttributePattern) attribute).document);
                }
            }
            return documents;
        }
        for (long id : picks) {
            TLRPC.Document document = AvatarViews.getDocument(id);
            if (document != null) {
                documents.add(document);
            }
        }
        return documents;
    }

    // ---- reveal and expansion

    void setImmediateOnOpen(boolean immediate) {
        immediateOnOpen = immediate;
    }

    void setRevealOpening(boolean opening) {
        revealOpening = opening;
    }

    void setReveal(float progress) {
        reveal = progress;
        // onOpened(true) is reported only once in the life of this view, the first time the reveal
        // reaches 1.
        if (progress >= 1f && !openedReported) {
            openedReported = true;
            delegate.onOpened(true);
        }
        dispatchCardBounds();
        invalidate();
    }

    /** Shows the card at once: no reveal, no fade-in of the code. */
    void showWithoutReveal() {
        immediateOnOpen = true;
        // Sets the current code without its fade-in before the reveal is completed.
        if (matrix != null) {
            animator.setQrImmediate(matrix);
        }
        setReveal(1f);
    }

    boolean isRevealing() {
        // True only strictly inside the animation, not at its ends.
        return reveal > 0f && reveal < 1f;
    }

    float getRevealProgress() {
        return reveal;
    }

    /** The reveal progress while the card is revealed docked (expanded), else -1. */
    float getDockProgress() {
        return expanded && isRevealing() ? reveal : -1f;
    }

    /** 0 to 1 while the panel opens; 0 to -1 while it closes. */
    float getExpandProgress() {
        // For example a panel closing at expand 0.3 reports -0.7.
        return expanded ? expand : expand - 1f;
    }

    boolean isExpanded() {
        return expanded;
    }

    private void expand() {
        animateExpand(true);
    }

    void collapse() {
        animateExpand(false);
    }

    private void animateExpand(boolean open) {
        // Asking for the state already targeted does nothing; otherwise a running animation is
        // cancelled and the new one starts from the current expand value, so reversing midway does
        // not jump.
        if (expanded == open) {
            return;
        }
        expanded = open;
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        expandAnimator = ValueAnimator.ofFloat(expand, open ? 1f : 0f);
        expandAnimator.setDuration(320);
        expandAnimator.addUpdateListener(a -> {
            expand = (float) a.getAnimatedValue();
            dispatchCardBounds();
            invalidate();
        });
        expandAnimator.start();
    }

    float getCardLeft() {
        return cardRect.left;
    }

    float getCardTop() {
        return cardRect.top;
    }

    float getCardRight() {
        return cardRect.right;
    }

    float getCardBottom() {
        return cardRect.bottom;
    }

    /** The scan button, which the scanner grows out of. */
    void getCenterRect(RectF out) {
        // An empty rect tells the scanner there is no button to grow from while the scan button is
        // hidden.
        if (scanHidden) {
            out.setEmpty();
        } else {
            out.set(scanRect);
        }
    }

    /** The close button, where the scanner puts its own close button. */
    void getCardRect(RectF out) {
        out.set(closeRect);
    }

    void setScanHidden(boolean hidden) {
        scanHidden = hidden;
        invalidate();
    }

    // ---- focus and hints

    boolean isCardFocused() {
        // The card is focused exactly while a hint is showing.
        return hintText != null;
    }

    void releaseCardFocus() {
        hintText = null;
        hintPremium = false;
        // Cancels the pending auto-hide so it cannot fire after a manual release.
        removeCallbacks(hideHint);
        invalidate();
    }

    void showToast(String text) {
        showHint(text, false);
    }

    void showPremiumHint() {
        showHint(LocaleController.getString(R.string.PremiumFeatureQrEmoji), true);
    }

    void onQrSaved() {
        showToast(LocaleController.getString(R.string.QrSaved));
    }

    private void showHint(String text, boolean premium) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        hintText = text;
        hintPremium = premium;
        // Showing a new hint restarts the 3 s timer, so every hint gets its full time.
        removeCallbacks(hideHint);
        postDelayed(hideHint, 3000);
        invalidate();
    }

    // ---- layout

    private void computeLayout() {
        int w = getWidth(), h = getHeight();
        // The top bar is laid out under the status bar, with buttons centred on the action bar's
        // middle.
        float top = AndroidUtilities.statusBarHeight;
        float barCenter = top + ActionBar.getCurrentActionBarHeight() / 2f;
        closeRect.set(AndroidUtilities.dp(9), barCenter - AndroidUtilities.dp(20), AndroidUtilities.dp(49), barCenter + AndroidUtilities.dp(20));
        float scanWidth = buttonPaint.measureText(LocaleController.getString(R.string.QrScanButtonLabel)) + AndroidUtilities.dp(56);
        scanRect.set(w / 2f - scanWidth / 2f, barCenter - AndroidUtilities.dp(18), w / 2f + scanWidth / 2f, barCenter + AndroidUtilities.dp(18));

        float pad = AndroidUtilities.dp(24);
        // The card is the width minus 24 dp margins, capped at 320 dp; the code is the card minus
        // 24 dp padding per side. At 360 dp width the card is 312 dp wide, the code 264 dp and the
        // card 24 + 264 + 76 = 364 dp high.
        float cardWidth = Math.min(w - AndroidUtilities.dp(48), AndroidUtilities.dp(320));
        float qrSize = cardWidth - pad * 2;
        float cardHeight = pad + qrSize + AndroidUtilities.dp(76);
        // Room is kept below the card for the button row, plus the fee row when there is a fee.
        float below = AndroidUtilities.dp(24 + 44) + (feeStars > 0 ? AndroidUtilities.dp(56) : 0);
        // The card and the rows under it are centred vertically, but the card never starts less
        // than 64 dp below the status bar.
        float cardTop = Math.max(top + AndroidUtilities.dp(64), (h - cardHeight - below) / 2f);
        collapsedCard.set((w - cardWidth) / 2f, cardTop, (w + cardWidth) / 2f, cardTop + cardHeight);
        collapsedQr.set(collapsedCard.left + pad, cardTop + pad, collapsedCard.right - pad, cardTop + pad + qrSize);

        // Expanded, the code docks as a 132 dp square just under the action bar.
        float dock = AndroidUtilities.dp(132);
        float dockTop = top + ActionBar.getCurrentActionBarHeight();
        expandedQr.set(w / 2f - dock / 2f, dockTop, w / 2f + dock / 2f, dockTop + dock);
        // The expanded card becomes a panel from 52 dp under the docked code down to 12 dp above
        // the navigation bar, leaving room for the stepper in between.
        expandedCard.set(AndroidUtilities.dp(12), expandedQr.bottom + AndroidUtilities.dp(52), w - AndroidUtilities.dp(12), h - AndroidUtilities.dp(12) - AndroidUtilities.navigationBarHeight);
        // Both the card and the code move between their collapsed and expanded rects along the
        // eased expand progress.
        float e = ease(expand, 2f);
        lerp(cardRect, collapsedCard, expandedCard, e);
        lerp(qrRect, collapsedQr, expandedQr, e);
        float stepY = expandedQr.bottom + AndroidUtilities.dp(26);
        prevRect.set(AndroidUtilities.dp(24), stepY - AndroidUtilities.dp(20), AndroidUtilities.dp(64), stepY + AndroidUtilities.dp(20));
        nextRect.set(w - AndroidUtilities.dp(64), stepY - AndroidUtilities.dp(20), w - AndroidUtilities.dp(24), stepY + AndroidUtilities.dp(20));

        // The title, buttons and fee rows always use the collapsed layout; they fade out while
        // expanding instead of moving.
        titleRect.set(collapsedCard.left, collapsedQr.bottom + AndroidUtilities.dp(8), collapsedCard.right, collapsedCard.bottom - AndroidUtilities.dp(8));
        float buttonsY = collapsedCard.bottom + AndroidUtilities.dp(24);
        String share = LocaleController.getString(R.string.QrShare);
        String save = LocaleController.getString(R.string.Save);
        String customize = LocaleController.getString(R.string.QrCustomize);
        float gap = AndroidUtilities.dp(10);
        float shareW = pillWidth(share), saveW = pillWidth(save), customizeW = themeEditable ? pillWidth(customize) : 0;
        // Two pills have one gap between them, three have two; the row is centred as a whole.
        float total = shareW + saveW + customizeW + gap * (themeEditable ? 2 : 1);
        float x = w / 2f - total / 2f;
        shareRect.set(x, buttonsY, x + shareW, buttonsY + AndroidUtilities.dp(44));
        x += shareW + gap;
        saveRect.set(x, buttonsY, x + saveW, buttonsY + AndroidUtilities.dp(44));
        x += saveW + gap;
        if (themeEditable) {
            customizeRect.set(x, buttonsY, x + customizeW, buttonsY + AndroidUtilities.dp(44));
        } else {
            // An empty rect never contains a point, so the hidden button cannot be tapped.
            customizeRect.setEmpty();
        }
        float feeY = shareRect.bottom + AndroidUtilities.dp(12);
        if (feeStars > 0) {
            // The revoke pill, and its gap, exist only in permanent mode; the fee pill is capped
            // so both fit within 16 dp margins.
            float revokeW = freeMode == 2 ? pillWidth(LocaleController.getString(R.string.QrRevokeLink)) + gap : 0;
            float feeW = Math.min(w - AndroidUtilities.dp(32) - revokeW, smallPaint.measureText(freeText()) + AndroidUtilities.dp(32));
            float left = w / 2f - (feeW + revokeW) / 2f;
            feeRect.set(left, feeY, left + feeW, feeY + AndroidUtilities.dp(40));
            if (freeMode == 2) {
                revokeRect.set(feeRect.right + gap, feeY, feeRect.right + revokeW, feeY + AndroidUtilities.dp(40));
            } else {
                revokeRect.setEmpty();
            }
        } else {
            feeRect.setEmpty();
            revokeRect.setEmpty();
        }
    }

    private float pillWidth(String text) {
        return buttonPaint.measureText(text) + AndroidUtilities.dp(36);
    }

    private static void lerp(RectF out, RectF a, RectF b, float t) {
        out.set(a.left + (b.left - a.left) * t, a.top + (b.top - a.top) * t, a.right + (b.right - a.right) * t, a.bottom + (b.bottom - a.bottom) * t);
    }

    private String freeText() {
        if (freeMode == 1) {
            return LocaleController.getString(R.string.QrFreeLinkTemporary);
        } else if (freeMode == 2) {
            return LocaleController.getString(R.string.QrFreeLinkPermanent);
        }
        // With no free mode the pill shows the per-message fee.
        return LocaleController.formatString(R.string.QrPaidMessages, feeStars);
    }

    private void dispatchCardBounds() {
        // Before the first layout there is no size to compute from; onSizeChanged posts this again
        // once there is.
        if (getWidth() == 0) {
            return;
        }
        computeLayout();
        // The reveal radius grows to the view's diagonal, which at full reveal covers every corner
        // from any centre inside the view.
        float radius = (float) Math.hypot(getWidth(), getHeight()) * ease(reveal, 2f);
        delegate.onCardBoundsChanged(cardRect.centerX(), cardRect.centerY(), radius, cardRect.left, cardRect.top, cardRect.right, cardRect.bottom, AndroidUtilities.dp(24));
        // The emoji panel is reported visible as soon as expansion starts, aligned to the card's
        // current top and fading in with the eased progress.
        delegate.onGridVisibilityChanged(expand > 0f, cardRect.top, ease(expand, 1f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the delegate hears the new bounds after the current layout pass instead of
        // during it.
        post(this::dispatchCardBounds);
    }

    // ---- drawing

    /** The backdrop as this view draws it, moved by -dx, -dy and clipped to clip. */
    void drawBackdrop(Canvas canvas, float dx, float dy, RectF clip) {
        canvas.save();
        canvas.clipRect(clip);
        canvas.translate(-dx, -dy);
        drawBackground(canvas, getWidth(), getHeight());
        canvas.restore();
    }

    /** The backdrop moved by -x, -y (for the strip's badges); false before the view has a size. */
    boolean drawQr(Canvas canvas, float x, float y) {
        if (getWidth() == 0) {
            return false;
        }
        canvas.save();
        canvas.translate(-x, -y);
        drawBackground(canvas, getWidth(), getHeight());
        canvas.restore();
        return true;
    }

    private void drawBackground(Canvas canvas, float w, float h) {
        int center = currentColor(0), edge = currentColor(1);
        // The gradient is centred at 40% of the height with a radius of 80% of the longer side.
        float radius = Math.max(w, h) * 0.8f;
        // The shader is only rebuilt when its inputs change; during a colour fade that is every
        // frame.
        if (backdropShader == null || shaderCenter != center || shaderEdge != edge || shaderRadius != radius) {
            shaderCenter = center;
            shaderEdge = edge;
            shaderRadius = radius;
            // A RadialGradient needs a positive radius, hence the floor of 1.
            backdropShader = new RadialGradient(w / 2f, h * 0.4f, Math.max(1f, radius), center, edge, Shader.TileMode.CLAMP);
            backdropPaint.setShader(backdropShader);
        }
        canvas.drawRect(0, 0, w, h, backdropPaint);
        drawPattern(canvas, w, h);
    }

    /** The pattern: the emoji in rings around the card, smaller and fainter further out. */
    private void drawPattern(Canvas canvas, float w, float h) {
        ArrayList<TLRPC.Document> documents = patternDocuments();
        if (documents.isEmpty()) {
            return;
        }
        // The masks are white, and SRC_IN recolours them to the pattern colour.
        maskPaint.setColorFilter(new PorterDuffColorFilter(currentColor(2), PorterDuff.Mode.SRC_IN));
        // Rings are centred on the collapsed card and start at half its diagonal; before any
        // layout they fall back to the view centre and half its width.
        float cx = w / 2f, cy = collapsedCard.isEmpty() ? h / 2f : collapsedCard.centerY();
        float base = collapsedCard.isEmpty() ? w / 2f : (float) Math.hypot(collapsedCard.width(), collapsedCard.height()) / 2f;
        int n = 0;
        for (int ring = 0; ring < 4; ring++) {
            // Four rings of 8, 12, 16 and 20 emoji, 58 dp apart, 30 down to 18 dp in size, with
            // alpha from 150 down to 60.
            int count = 8 + ring * 4;
            float r = base + AndroidUtilities.dp(28) + ring * AndroidUtilities.dp(58);
            float size = AndroidUtilities.dp(30 - ring * 4);
            maskPaint.setAlpha(150 - ring * 30);
            for (int i = 0; i < count; i++, n++) {
                // n runs across all rings, so the documents repeat in turn; with three picks, slot
                // n shows document n % 3. Slots whose mask has not loaded stay empty.
                Bitmap mask = masks.get(documents.get(n % documents.size()).id);
                if (mask == null || mask.isRecycled()) {
                    continue;
                }
                // Each ring is turned by a further 0.4 radians so emoji do not line up between
                // rings.
                double angle = Math.PI * 2 * i / count + ring * 0.4;
                float x = cx + (float) Math.cos(angle) * r, y = cy + (float) Math.sin(angle) * r;
                tmpRect.set(x - size / 2f, y - size / 2f, x + size / 2f, y + size / 2f);
                canvas.drawBitmap(mask, null, tmpRect, maskPaint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (colorProgress < 1f) {
            // The colour fade runs for 300 ms by wall-clock time and keeps requesting frames until
            // it reaches 1.
            colorProgress = Math.min(1f, (System.currentTimeMillis() - colorStart) / 300f);
            invalidate();
        }
        computeLayout();
        int save = canvas.save();
        // During the reveal, drawing is clipped to a circle around the card's centre; while
        // opening it also grows from 92% to full size.
        if (reveal < 1f) {
            float radius = (float) Math.hypot(getWidth(), getHeight()) * ease(reveal, 2f);
            revealPath.rewind();
            revealPath.addCircle(cardRect.centerX(), cardRect.centerY(), radius, Path.Direction.CW);
            canvas.clipPath(revealPath);
            if (revealOpening) {
                float scale = 0.92f + 0.08f * ease(reveal, 2f);
                canvas.scale(scale, scale, cardRect.centerX(), cardRect.centerY());
            }
        }
        drawBackground(canvas, getWidth(), getHeight());
        float e = ease(expand, 2f);
        float radius = AndroidUtilities.dp(24);

        // the card (in expanded mode: the emoji panel) and the plate under the QR
        fillPaint.setColor(getCardColor());
        canvas.drawRoundRect(cardRect, radius, radius, fillPaint);
        border.draw(canvas, cardRect, radius, 0, 1f);
        if (e > 0f) {
            float platePad = AndroidUtilities.dp(12);
            tmpRect.set(qrRect.left - platePad, qrRect.top - platePad, qrRect.right + platePad, qrRect.bottom + platePad);
            // The plate under the docked code is fully opaque from a third of the way through the
            // expansion.
            fillPaint.setAlpha((int) (255 * Math.min(1f, e * 3f)));
            canvas.drawRoundRect(tmpRect, AndroidUtilities.dp(18), AndroidUtilities.dp(18), fillPaint);
        }
        animator.setTint(getQrColor());
        // The animator may draw anywhere in the view, not only inside the code's square.
        animator.setClipRect(0, 0, getWidth(), getHeight());
        animator.draw(canvas, qrRect.left, qrRect.top, qrRect.width());
        // Frames keep coming while the code morphs or fades in.
        if (animator.isAnimating()) {
            postInvalidateOnAnimation();
        }

        // under the code: the title and the link or the link's timer
        int textAlpha = (int) (255 * (1f - e));
        if (textAlpha > 0) {
            titlePaint.setColor(getQrColor());
            titlePaint.setAlpha(textAlpha);
            String shownTitle = TextUtils.ellipsize(title == null ? "" : title, titlePaint, titleRect.width() - AndroidUtilities.dp(16), TextUtils.TruncateAt.END).toString();
            canvas.drawText(shownTitle, titleRect.centerX(), titleRect.top + AndroidUtilities.dp(24), titlePaint);
            subtitlePaint.setColor(getQrColor());
            // The subtitle is drawn at two thirds of the title's opacity.
            subtitlePaint.setAlpha(textAlpha * 2 / 3);
            String subtitle = subtitleText();
            if (subtitle != null) {
                // Middle ellipsis keeps both the start and the end of the link visible.
                subtitle = TextUtils.ellipsize(subtitle, subtitlePaint, titleRect.width() - AndroidUtilities.dp(16), TextUtils.TruncateAt.MIDDLE).toString();
                canvas.drawText(subtitle, titleRect.centerX(), titleRect.top + AndroidUtilities.dp(48), subtitlePaint);
            }
            if (temporaryLink && linkExpires != 0) {
                // A redraw once a second keeps the countdown moving while a temporary link has an
                // expiry.
                postInvalidateDelayed(1000);
            }
            drawPill(canvas, shareRect, LocaleController.getString(R.string.QrShare), 1f - e);
            drawPill(canvas, saveRect, LocaleController.getString(R.string.Save), 1f - e);
            if (themeEditable) {
                drawPill(canvas, customizeRect, LocaleController.getString(R.string.QrCustomize), 1f - e);
            }
            if (!feeRect.isEmpty()) {
                fillPaint.setColor(0x26ffffff);
                // The fee pill keeps its 0x26 base alpha, scaled down as the panel opens.
                fillPaint.setAlpha((int) (0x26 * (1f - e)));
                canvas.drawRoundRect(feeRect, feeRect.height() / 2f, feeRect.height() / 2f, fillPaint);
                smallPaint.setAlpha(textAlpha);
                String text = TextUtils.ellipsize(freeText(), smallPaint, feeRect.width() - AndroidUtilities.dp(24), TextUtils.TruncateAt.END).toString();
                canvas.drawText(text, feeRect.centerX(), feeRect.centerY() + AndroidUtilities.dp(4.5f), smallPaint);
                if (!revokeRect.isEmpty()) {
                    drawPill(canvas, revokeRect, LocaleController.getString(R.string.QrRevokeLink), 1f - e);
                }
            }
        }
        // in expanded mode: the theme stepper under the docked code
        if (e > 0f) {
            // The theme name and chevrons fade in with the expansion.
            buttonPaint.setAlpha((int) (255 * e));
            canvas.drawText(themeName(), getWidth() / 2f, prevRect.centerY() + AndroidUtilities.dp(5), buttonPaint);
            iconPaint.setAlpha((int) (255 * e));
            drawChevron(canvas, prevRect, -1);
            drawChevron(canvas, nextRect, 1);
        }

        // the top bar: close, and scan unless the scanner is open
        iconPaint.setAlpha(255);
        fillPaint.setColor(0x33ffffff);
        canvas.drawCircle(closeRect.centerX(), closeRect.centerY(), closeRect.height() / 2f, fillPaint);
        float c = AndroidUtilities.dp(6);
        canvas.drawLine(closeRect.centerX() - c, closeRect.centerY() - c, closeRect.centerX() + c, closeRect.centerY() + c, iconPaint);
        canvas.drawLine(closeRect.centerX() + c, closeRect.centerY() - c, closeRect.centerX() - c, closeRect.centerY() + c, iconPaint);
        if (!scanHidden) {
            // The scan pill fades out while expanding.
            drawPill(canvas, scanRect, LocaleController.getString(R.string.QrScanButtonLabel), 1f - e);
        }
        if (hintText != null) {
            drawHint(canvas);
        }
        canvas.restoreToCount(save);
    }

    private String subtitleText() {
        // In timer mode there is no subtitle until the expiry is known; the seconds left are
        // clamped at 0 and shown as m:ss, so 125 s reads 2:05, with US digits whatever the locale.
        if (timerOnly || temporaryLink) {
            if (linkExpires == 0) {
                return null;
            }
            int left = Math.max(0, linkExpires - ConnectionsManager.getInstance(account).getCurrentTime());
            return LocaleController.formatString(R.string.QrLinkExpires, String.format(java.util.Locale.US, "%d:%02d", left / 60, left % 60));
        }
        String current = getCurrentLink();
        // The scheme is stripped for display only; share still uses the full link.
        return current == null ? null : current.replaceFirst("^https?://", "");
    }

    private void drawPill(Canvas canvas, RectF rect, String text, float alpha) {
        // Fully faded or empty pills draw nothing.
        if (alpha <= 0f || rect.isEmpty()) {
            return;
        }
        fillPaint.setColor(0x33ffffff);
        fillPaint.setAlpha((int) (0x33 * alpha));
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, fillPaint);
        buttonPaint.setAlpha((int) (255 * alpha));
        canvas.drawText(text, rect.centerX(), rect.centerY() + AndroidUtilities.dp(5), buttonPaint);
    }

    private void drawChevron(Canvas canvas, RectF rect, int direction) {
        float c = AndroidUtilities.dp(6), cx = rect.centerX(), cy = rect.centerY();
        // direction -1 draws a chevron pointing left and 1 one pointing right.
        canvas.drawLine(cx + c * direction * -0.5f, cy - c, cx + c * direction * 0.5f, cy, iconPaint);
        canvas.drawLine(cx + c * direction * 0.5f, cy, cx + c * direction * -0.5f, cy + c, iconPaint);
    }

    private void drawHint(Canvas canvas) {
        float maxWidth = getWidth() - AndroidUtilities.dp(48);
        String text = TextUtils.ellipsize(hintText, smallPaint, maxWidth - AndroidUtilities.dp(32), TextUtils.TruncateAt.END).toString();
        float width = smallPaint.measureText(text) + AndroidUtilities.dp(32);
        // The bubble is 40 dp high, 24 dp above the navigation bar, and as wide as its text plus
        // 32 dp, within 24 dp margins.
        float bottom = getHeight() - AndroidUtilities.navigationBarHeight - AndroidUtilities.dp(24);
        hintRect.set(getWidth() / 2f - width / 2f, bottom - AndroidUtilities.dp(40), getWidth() / 2f + width / 2f, bottom);
        fillPaint.setColor(0xe6000000);
        canvas.drawRoundRect(hintRect, AndroidUtilities.dp(10), AndroidUtilities.dp(10), fillPaint);
        smallPaint.setAlpha(255);
        canvas.drawText(text, hintRect.centerX(), hintRect.centerY() + AndroidUtilities.dp(4.5f), smallPaint);
    }

    // ---- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_DOWN is consumed so the gesture's ACTION_UP is delivered to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = event.getX(), y = event.getY();
        // A finger that moved more than 16 dp, or a reveal still running, makes the tap count for
        // nothing.
        if (Math.hypot(x - touchX, y - touchY) > AndroidUtilities.dp(16) || reveal < 1f) {
            return true;
        }
        // The layout is recomputed so the rects match the current state before hit-testing.
        computeLayout();
        // While a hint is showing, any tap only dismisses it; a tap inside a premium hint also
        // opens the premium offer.
        if (hintText != null) {
            boolean premium = hintPremium && hintRect.contains(x, y);
            releaseCardFocus();
            if (premium) {
                delegate.onPremium();
            }
        } else if (closeRect.contains(x, y)) {
            if (expanded) {
                collapse();
            } else {
                delegate.onClose();
            }
        } else if (expanded) {
            if (prevRect.contains(x, y)) {
                stepTheme(-1);
            } else if (nextRect.contains(x, y)) {
                stepTheme(1);
            } else if (qrRect.contains(x, y)) {
                collapse();
            }
        } else if (!scanHidden && scanRect.contains(x, y)) {
            delegate.onScan();
        } else if (shareRect.contains(x, y)) {
            delegate.onShare(getCurrentLink());
        } else if (saveRect.contains(x, y)) {
            delegate.onSave();
        } else if (customizeRect.contains(x, y)) {
            expand();
        } else if (feeRect.contains(x, y)) {
            cycleFreeMode();
        } else if (revokeRect.contains(x, y)) {
            delegate.onStepBackward();
        } else if (titleRect.contains(x, y) && peerId == UserConfig.getInstance(account).getClientUserId()) {
            delegate.onSwitchAccount();
        }
        return true;
    }

    // ---- share image

    /** The share picture: the backdrop with the card, its code and title (1080 x 1440). */
    Bitmap createQrBitmap() {
        if (matrix == null) {
            return null;
        }
        // The share picture is drawn in fixed pixel units on a 1080 by 1440 bitmap, independent of
        // the screen size.
        int w = 1080, h = 1440;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF card = new RectF(180, 300, 900, 1160);
        // collapsedCard is swapped for the bitmap's card while the backdrop is drawn, so the
        // pattern rings centre on it, then restored. The cached shader is dropped before and after
        // so a gradient made for one size is not reused for the other.
        RectF savedCard = new RectF(collapsedCard);
        collapsedCard.set(card);
        backdropShader = null;
        drawBackground(canvas, w, h);
        backdropShader = null;
        collapsedCard.set(savedCard);
        fillPaint.setColor(getCardColor());
        canvas.drawRoundRect(card, 60, 60, fillPaint);
        Paint qrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        qrPaint.setColorFilter(new PorterDuffColorFilter(getQrColor(), PorterDuff.Mode.SRC_IN));
        // The code's bitmap is recoloured to the QR colour through SRC_IN.
        canvas.drawBitmap(matrix.bitmap, matrix.bounds, new RectF(240, 360, 840, 960), qrPaint);
        TextPaint text = new TextPaint(titlePaint);
        text.setTextSize(56);
        text.setColor(getQrColor());
        // The copied paint keeps centre alignment, so the title is centred on x = 540, the middle
        // of the bitmap.
        canvas.drawText(TextUtils.ellipsize(title == null ? "" : title, text, 640, TextUtils.TruncateAt.END).toString(), 540, 1060, text);
        return bitmap;
    }

    /**
     * Cancels the expansion animation, the hint timer and pending mask loads, and detaches the
     * receivers of the strip's emoji drawables.
     */
    void destroy() {
        if (expandAnimator != null) {
            expandAnimator.cancel();
        }
        removeCallbacks(hideHint);
        for (WidgetCanvas.DocumentThumbLoader loader : maskLoaders.values()) {
            loader.cancel();
        }
        maskLoaders.clear();
        for (EmojiDrawable drawable : pickDrawables.values()) {
            drawable.receiver.onDetachedFromWindow();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (EmojiDrawable drawable : pickDrawables.values()) {
            drawable.receiver.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (EmojiDrawable drawable : pickDrawables.values()) {
            drawable.receiver.onDetachedFromWindow();
        }
    }

    /** A custom emoji drawn into its bounds. */
    private final class EmojiDrawable extends Drawable {
        /**
         * The receiver belongs to this view, so loaded frames redraw this view.
         */
        final ImageReceiver receiver = new ImageReceiver(QrCodeView.this);
        private int alpha = 255;

        EmojiDrawable(TLRPC.Document document) {
            receiver.setCurrentAccount(account);
            receiver.setImage(ImageLocation.getForDocument(document), "26_26", null, null, null, 0);
            // A drawable made while the view is already attached would otherwise miss the attach
            // call that onAttachedToWindow makes.
            if (isAttachedToWindow()) {
                receiver.onAttachedToWindow();
            }
        }

        @Override
        public void draw(Canvas canvas) {
            receiver.setImageCoords(getBounds().left, getBounds().top, getBounds().width(), getBounds().height());
            // An alpha layer is only used when the drawable is translucent; at full alpha a plain
            // save is enough.
            int save = alpha < 255 ? canvas.saveLayerAlpha(new RectF(getBounds()), alpha) : canvas.save();
            receiver.draw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
