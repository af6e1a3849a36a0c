/*
 * Draws a wallet card whose face is a plain FrameLayout laid out in card units (336 by 205) scaled
 * to its width, then painted through a perspective transform. updateProjection turns gyroscope
 * offsets and sticker tilt into rotations, asks CardProjection for the four projected corners,
 * fits the flat projection onto the face's laid-out rectangle (edgeMatrix), and maps the face
 * rectangle onto the tilted corners (faceMatrix). dispatchDraw paints the edge highlights through
 * edgeMatrix, drawChild paints the face through faceMatrix, and touch hit-testing and
 * computeFaceMatrix reuse the same matrices. The WalletCard renderer is built on a background
 * queue: until it arrives the face is a flat blue rounded shape and whenReady callbacks wait for
 * both the renderer and a laid-out face.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

/**
 * The wallet card: a 336x205 card face painted by {@link WalletCard} and seen through
 * {@link CardProjection}'s camera, tilting with the device and with stickers landing on it. The
 * face (getFrontFace) holds the holder's name, the balance in TON and in dollars and the TON
 * diamond; the sticker editor adds its layers to it.
 */
public class WalletCardView extends FrameLayout {
    /**
     * Card units: the face's height is always its width times 205/336, and every face element is
     * placed in these units times face width divided by 336.
     */
    static final float CARD_W = 336f, CARD_H = 205f;
    // The icon badge WalletCard paints for a bleed of 46, in card units.
    private static final RectF BADGE = new RectF(CARD_W - 46 - 48, 74, CARD_W - 46, 110);

    /**
     * The only child of this view; the text, icon and diamond views, plus any sticker layers, are
     * its children.
     */
    private final CardFace frontFace;
    private final TextView cardHolderView, balanceView, usdBalanceView;
    private final ImageView iconView;
    private final RotatingLoaderView diamondView;
    private final boolean interactive;
    private final int iconSizeDp;
    private final CardProjection projection = new CardProjection();
    /**
     * Each array holds four x,y points in the order top-left, top-right, bottom-right,
     * bottom-left: baseCorners is the untilted projection, corners the tilted one after
     * edgeMatrix, and faceCorners the face's own rectangle.
     */
    private final float[] corners = new float[8], baseCorners = new float[8], faceCorners = new float[8];
    /**
     * faceMatrix maps face pixels to this view and edgeMatrix maps projection space to this view;
     * tempMatrix is scratch space shared by computeFaceMatrix, getViewMatrix calls and isOnCard.
     */
    private final Matrix faceMatrix = new Matrix(), edgeMatrix = new Matrix(), tempMatrix = new Matrix();
    private final float[] point = new float[2];
    /**
     * Actions from whenReady, held until the renderer exists and the face has a width.
     */
    private final ArrayList<Runnable> readyCallbacks = new ArrayList<>();
    private WalletCard card;
    /**
     * The background task reads this when it builds the renderer, and onRendererReady applies it
     * again, so a setCard call made while loading still wins.
     */
    private int faceIcon = R.drawable.walletQrIcon;
    private float[] stickerStyle;
    /**
     * stickerImpact rests at 1, the sticker tilts range over -1..1, and gyroscope is the 0..1
     * share of device tilt used.
     */
    private float stickerImpact = 1f, stickerTiltX, stickerTiltY, gyroscope;
    /**
     * Degrees, recomputed by updateRotation before every use.
     */
    private float rotationXDeg, rotationYDeg, badgeAlpha = 1f;
    private OnClickListener cardClickListener;
    /**
     * Set on a touch-down inside the projected card, so the rest of that gesture is claimed.
     */
    private boolean cardPressed;

    public WalletCardView(Context context) {
        this(context, true, 0, 0);
    }

    /**
     * @param interactive the card takes taps (setCardOnClickListener) and may follow the device's tilt
     * @param iconRes     an icon before the holder's name, 0 for none
     * @param iconSizeDp  that icon's size
     */
    public WalletCardView(Context context, boolean interactive, int iconRes, int iconSizeDp) {
        super(context);
        this.interactive = interactive;
        this.iconSizeDp = iconSizeDp;
        setWillNotDraw(false);
        // The face is drawn under a projection that can move it off its laid-out rectangle, so
        // children must not be clipped to their bounds.
        setClipChildren(false);
        int pad = AndroidUtilities.dp(12);
        // The 12dp padding on every side leaves room for the tilted card's corners to swing out.
        setPadding(pad, pad, pad, pad);
        frontFace = new CardFace(context);
        addView(frontFace);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setColorFilter(0xffffffff);
        }
        iconView.setVisibility(iconRes != 0 ? VISIBLE : GONE);
        frontFace.addView(iconView);
        cardHolderView = createText(context, true);
        cardHolderView.setSingleLine();
        cardHolderView.setEllipsize(TextUtils.TruncateAt.END);
        frontFace.addView(cardHolderView);
        balanceView = createText(context, true);
        frontFace.addView(balanceView);
        usdBalanceView = createText(context, false);
        usdBalanceView.setAlpha(0.7f);
        frontFace.addView(usdBalanceView);
        diamondView = new RotatingLoaderView(context, 28, true);
        // INVISIBLE rather than GONE, so the diamond keeps its measured size and layout bounds,
        // which getStickerObstacles reports.
        diamondView.setVisibility(INVISIBLE);
        frontFace.addView(diamondView);
        // The renderer decodes its textures off the UI thread; the card shows once it is there.
        Context app = context.getApplicationContext();
        // Built off the UI thread; card is only assigned on the UI thread, so every other method
        // sees either null or a finished renderer.
        WalletCard.assetLoader.postRunnable(() -> {
            // The bleed of 46 is the one BADGE is computed for; invalidateCard is passed as the
            // renderer's redraw callback.
            WalletCard renderer = new WalletCard(app, faceIcon, 46, this::invalidateCard);
            AndroidUtilities.runOnUIThread(() -> onRendererReady(renderer));
        });
    }

    private static TextView createText(Context context, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(0xffffffff);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(AndroidUtilities.bold());
        }
        return view;
    }

    private void onRendererReady(WalletCard renderer) {
        card = renderer;
        // Re-applies faceIcon because setCard may have changed it after the background task read
        // it.
        card.setFace(faceIcon);
        invalidateCard();
        runReadyCallbacks();
    }

    private void runReadyCallbacks() {
        // Both conditions are needed; if either fails the actions stay queued, and the post from
        // onLayout or the renderer's arrival tries again.
        if (card == null || frontFace.getWidth() <= 0) {
            return;
        }
        // Runs a copy and clears the list first, so a callback that calls whenReady does not
        // change the list being iterated; such a nested action runs at once.
        ArrayList<Runnable> callbacks = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }

    /** Runs the action once the card's textures are loaded and it has a size (now, if it has). */
    public void whenReady(Runnable action) {
        // Actions run in the order they were added.
        readyCallbacks.add(action);
        runReadyCallbacks();
    }

    /** The card can't take sticker gestures yet: its renderer is still loading. */
    public boolean isBusy() {
        return card == null;
    }

    /** Whether animating the card is worth a hardware layer (not on the weakest devices). */
    public boolean useHardwareLayer() {
        // Performance class 0 is taken as the weakest tier.
        return FontSizes.getDevicePerformanceClass() != 0;
    }

    private void invalidateCard() {
        invalidate();
        frontFace.invalidate();
    }

    /** Shows the user's card: name, balance and the face icon (QR for the own card, info otherwise). */
    public void setCard(int account, TLRPC.User user, TL_wallet.card walletCard) {
        // A null user leaves the holder name empty.
        cardHolderView.setText(user == null ? "" : UserObject.getUserName(user));
        // A missing card shows a balance of 0.
        long balance = walletCard == null ? 0 : walletCard.balance;
        balanceView.setText(WalletController.formatBalance(parseBalance(balance).toPlainString()));
        double rate = org.telegram.messenger.MessagesController.getInstance(account).appConfig.tonUsdRate.get();
        // The dollar line appears only for a positive rate: 1,500,000,000 nanotons is 1.5 TON, and
        // at a rate of 3.2 that is 4.80 after HALF_UP rounding to two places, shown as "≈ $4.80".
        usdBalanceView.setText(rate > 0 ? "≈ $" + parseBalance(balance).multiply(BigDecimal.valueOf(rate)).setScale(2, RoundingMode.HALF_UP).toPlainString() : "");
        // The own card is the one whose user id equals this account's client user id.
        boolean self = user != null && user.id == UserConfig.getInstance(account).getClientUserId();
        faceIcon = self ? R.drawable.walletQrIcon : R.drawable.walletInfoIcon;
        // Without a renderer yet, onRendererReady applies faceIcon later.
        if (card != null) {
            card.setFace(faceIcon);
        }
        invalidateCard();
    }

    /** A balance in nanotons as TON, without trailing zeros and never in exponent form ("10", "1.5"). */
    public static BigDecimal parseBalance(long nanoTons) {
        // Scale 9 turns nanotons into TON: 10,000,000,000 becomes 10.000000000, stripping gives
        // 1E+1 with scale -1, and setScale(0) makes it 10; 1,500,000,000 becomes 1.5.
        BigDecimal value = BigDecimal.valueOf(nanoTons, 9).stripTrailingZeros();
        return value.scale() < 0 ? value.setScale(0) : value;
    }

    public void setCardHolder(CharSequence name) {
        cardHolderView.setText(name);
    }

    public TextView getCardHolderView() {
        return cardHolderView;
    }

    public TextView getBalanceView() {
        return balanceView;
    }

    public TextView getUsdBalanceView() {
        return usdBalanceView;
    }

    /** Shows the spinning TON diamond in the card's top right corner. */
    public void setDiamondOnCard(boolean show) {
        // Hidden means zero rotation speed too, so an invisible diamond does not keep animating.
        diamondView.setVisibility(show ? VISIBLE : INVISIBLE);
        diamondView.setContinuousRotation(show ? 120f : 0f);
    }

    public void setCardOnClickListener(OnClickListener listener) {
        cardClickListener = listener;
    }

    /** How much the card follows the device's tilt, 0 (flat) to 1. */
    public void setUseGyroscope(float amount) {
        // A non-interactive card ignores the amount and always stays flat.
        gyroscope = interactive ? amount : 0;
        if (gyroscope <= 0) {
            // Unregistered from the sensor tracker when turned off; dispatchDraw registers the
            // view again while the amount is positive.
            RotationSensorTracker.getInstance(getContext()).removeView(this);
        }
        invalidate();
    }

    /** The face the sticker editor draws on; its layers go in at index 0 and at getStickerLayerIndex. */
    public FrameLayout getFrontFace() {
        return frontFace;
    }

    /** Stickers go above every element of the face (the badge shows through their cut-out). */
    public int getStickerLayerIndex() {
        // Inserting at the current child count puts a sticker after, and so drawn above, every
        // existing face element.
        return frontFace.getChildCount();
    }

    /** The card's springy scale after a sticker lands: 1 at rest, lower while pressed in. */
    public void setStickerImpact(float impact) {
        // Invalidates only on a real change, so a spring that settles at the same value stops
        // causing redraws.
        if (stickerImpact != impact) {
            stickerImpact = impact;
            invalidate();
        }
    }

    /** The tilt a landing sticker gives the card, -1..1 on each axis. */
    public void setStickerTilt(float x, float y) {
        if (stickerTiltX != x || stickerTiltY != y) {
            stickerTiltX = x;
            stickerTiltY = y;
            invalidate();
        }
    }

    /** The card face's colours while a background gift is set: see StarGiftPalette. */
    public void setStickerStyle(float[] style) {
        stickerStyle = style;
        frontFace.invalidate();
        invalidate();
    }

    public float getCardRotationX() {
        updateRotation();
        return rotationXDeg;
    }

    public float getCardRotationY() {
        updateRotation();
        return rotationYDeg;
    }

    private void updateRotation() {
        float gyroX = 0, gyroY = 0;
        if (gyroscope > 0) {
            RotationSensorTracker tracker = RotationSensorTracker.getInstance(getContext());
            // Axes cross over: the sensor's Y offset turns the card about its X axis and the X
            // offset about its Y axis, up to 12 degrees each at full gyroscope.
            gyroX = tracker.offsetY * 12f * gyroscope;
            gyroY = tracker.offsetX * 12f * gyroscope;
        }
        // A full sticker tilt of 1 adds 7 degrees; for example stickerTiltX 0.5 with no gyroscope
        // gives rotationYDeg 3.5.
        rotationXDeg = gyroX - stickerTiltY * 7f;
        rotationYDeg = gyroY + stickerTiltX * 7f;
    }

    /**
     * The elements stickers should keep clear of, in face pixels, as new copies: 0 the holder's
     * name, 1 the balance, 2 the room around the badge, 3 the badge (shown above stickers), 4 the
     * diamond, 5 the dollar balance.
     */
    public ArrayList<RectF> getStickerObstacles() {
        // Face pixels per card unit; for a 672px face s is 2, so BADGE's 242..290 by 74..110 units
        // becomes 484..580 by 148..220 pixels.
        float s = frontFace.getWidth() / CARD_W;
        ArrayList<RectF> list = new ArrayList<>(6);
        // Layout bounds inside the face, which are already face pixels.
        list.add(boundsOf(cardHolderView));
        list.add(boundsOf(balanceView));
        // The badge grown by 6 card units on every side.
        list.add(new RectF((BADGE.left - 6) * s, (BADGE.top - 6) * s, (BADGE.right + 6) * s, (BADGE.bottom + 6) * s));
        list.add(new RectF(BADGE.left * s, BADGE.top * s, BADGE.right * s, BADGE.bottom * s));
        list.add(boundsOf(diamondView));
        list.add(boundsOf(usdBalanceView));
        return list;
    }

    private static RectF boundsOf(View view) {
        // A fresh RectF each time, in the parent's coordinates, so callers may change it freely.
        return new RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The outline of the elements drawn above stickers (the badge), in face pixels. */
    public void fillObstaclePath(Path path, float faceWidth, float faceHeight) {
        float s = faceWidth / CARD_W;
        path.rewind();
        // The same badge rectangle with 8-unit rounded corners, scaled by the given face width
        // rather than the current one.
        path.addRoundRect(BADGE.left * s, BADGE.top * s, BADGE.right * s, BADGE.bottom * s, 8 * s, 8 * s, Path.Direction.CW);
    }

    /** How much stickers cover the name and diamond, the balance, the dollar balance and the badge: those fade. */
    public void setObstacleOverlap(float nameAndDiamond, float balance, float usdBalance, float badge) {
        // Full overlap lowers each element to 25% alpha; the dollar line scales its own resting
        // 0.7, so it bottoms out at 0.175.
        cardHolderView.setAlpha(1f - 0.75f * nameAndDiamond);
        iconView.setAlpha(1f - 0.75f * nameAndDiamond);
        diamondView.setAlpha(1f - 0.75f * nameAndDiamond);
        balanceView.setAlpha(1f - 0.75f * balance);
        usdBalanceView.setAlpha(0.7f * (1f - 0.75f * usdBalance));
        float alpha = 1f - 0.75f * badge;
        // The badge is painted in CardFace.onDraw, so only a change in its alpha needs a face
        // redraw.
        if (alpha != badgeAlpha) {
            badgeAlpha = alpha;
            frontFace.invalidate();
        }
    }

    /** Maps face pixels to the target view's pixels, through the card's projection. */
    public boolean computeFaceMatrix(View target, Matrix out) {
        // Refreshes faceMatrix for the current rotation before composing.
        updateProjection();
        out.set(faceMatrix);
        // Chains face to this view, this view to the window, then the window to the target through
        // the inverse of the target's chain.
        getViewMatrix(this, tempMatrix);
        out.postConcat(tempMatrix);
        getViewMatrix(target, tempMatrix);
        // Returns false when the target's transform cannot be inverted, for example at zero scale;
        // out is then left part-composed.
        if (!tempMatrix.invert(tempMatrix)) {
            return false;
        }
        out.postConcat(tempMatrix);
        return true;
    }

    /** The view's local-to-window transform: its own and every ancestor's matrix, offset and scroll. */
    public static void getViewMatrix(View view, Matrix out) {
        out.reset();
        View current = view;
        while (true) {
            // Each step applies the view's own matrix, then its offset in the parent, then the
            // parent's scroll, climbing until the parent is no longer a View.
            out.postConcat(current.getMatrix());
            out.postTranslate(current.getLeft(), current.getTop());
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            current = (View) parent;
            out.postTranslate(-current.getScrollX(), -current.getScrollY());
        }
    }

    /**
     * Projects the card at its current rotation. The flat card's projection is fitted onto the
     * face's laid-out rectangle, so a tilted card turns about the face's centre.
     */
    private void updateProjection() {
        updateRotation();
        int w = getWidth(), h = getHeight();
        float fw = frontFace.getWidth(), fh = frontFace.getHeight();
        // Before layout there is nothing to project, so the face is drawn at its laid-out offset
        // only.
        if (w <= 0 || h <= 0 || fw <= 0 || fh <= 0) {
            faceMatrix.setTranslate(frontFace.getLeft(), frontFace.getTop());
            return;
        }
        // The untilted projection, used only to learn where the flat card lands so it can be
        // fitted onto the face.
        projection.computeCardCorners(w, h, 0, 0, false, baseCorners);
        // The bounding box of the flat corners, taking left x from points 0 and 3, right x from
        // points 1 and 2, and likewise top and bottom y.
        float minX = Math.min(baseCorners[0], baseCorners[6]), maxX = Math.max(baseCorners[2], baseCorners[4]);
        float minY = Math.min(baseCorners[1], baseCorners[3]), maxY = Math.max(baseCorners[5], baseCorners[7]);
        float cx = frontFace.getLeft() + fw / 2f, cy = frontFace.getTop() + fh / 2f;
        // The sticker spring presses the card by 6% of its travel: an impact of 0.5 gives a scale
        // of 0.97.
        float scale = 1f + (stickerImpact - 1f) * 0.06f;
        // Centres the flat projection's box on the face centre and scales it to the face's size,
        // so at zero rotation and impact 1 the projected corners are exactly the face rectangle.
        edgeMatrix.setTranslate(-(minX + maxX) / 2f, -(minY + maxY) / 2f);
        edgeMatrix.postScale(fw / Math.max(1f, maxX - minX) * scale, fh / Math.max(1f, maxY - minY) * scale);
        edgeMatrix.postTranslate(cx, cy);
        // The tilted corners go through the same fit, so the card turns about the face's centre.
        projection.computeCardCorners(w, h, rotationXDeg, rotationYDeg, false, corners);
        edgeMatrix.mapPoints(corners);
        faceCorners[0] = 0;
        faceCorners[1] = 0;
        faceCorners[2] = fw;
        faceCorners[3] = 0;
        faceCorners[4] = fw;
        faceCorners[5] = fh;
        faceCorners[6] = 0;
        faceCorners[7] = fh;
        // setPolyToPoly fails on degenerate corners; the card then falls back to an untransformed
        // face.
        if (!faceMatrix.setPolyToPoly(faceCorners, 0, corners, 0, 4)) {
            faceMatrix.setTranslate(frontFace.getLeft(), frontFace.getTop());
        }
        // The renderer gets the same rotation and projection, so its mesh matches the face's
        // matrix.
        if (card != null) {
            card.setTilt(rotationXDeg, rotationYDeg);
            card.updateMesh(projection, w, h, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, a 696px width with 24px padding on each side gives a 648px face, 648 × 205
        // / 336 = 395.36 rounds to 395, and the view measures 443px tall.
        int faceW = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        int faceH = Math.round(faceW * CARD_H / CARD_W);
        frontFace.measure(MeasureSpec.makeMeasureSpec(faceW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(faceH, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, faceH + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        frontFace.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + frontFace.getMeasuredWidth(), getPaddingTop() + frontFace.getMeasuredHeight());
        // Posted so waiting actions run after this layout pass has finished, when the face has its
        // width.
        post(this::runReadyCallbacks);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (gyroscope > 0) {
            // Registration repeats on every draw while gyroscope is positive.
            RotationSensorTracker.getInstance(getContext()).addView(this);
        }
        // Recomputed every frame, so the card follows the sensor and sticker tilt as they change.
        updateProjection();
        if (card != null) {
            canvas.save();
            // Edge highlights are drawn in projection space, under the face.
            canvas.concat(edgeMatrix);
            card.drawEdgeHighlights(canvas, stickerStyle);
            canvas.restore();
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != frontFace) {
            return super.drawChild(canvas, child, drawingTime);
        }
        canvas.save();
        // faceMatrix expects face-local coordinates, but drawChild moves the canvas by the child's
        // left and top itself, so that offset is undone first.
        canvas.concat(faceMatrix);
        canvas.translate(-child.getLeft(), -child.getTop());
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops sensor updates for a detached view; dispatchDraw registers it again when it is
        // drawn with gyroscope on.
        RotationSensorTracker.getInstance(getContext()).removeView(this);
    }

    private boolean isOnCard(float x, float y) {
        updateProjection();
        // Maps the touch back into face pixels through the inverse projection; points inside the
        // rectangle count even in its rounded corners.
        if (!faceMatrix.invert(tempMatrix)) {
            return false;
        }
        point[0] = x;
        point[1] = y;
        tempMatrix.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= frontFace.getWidth() && point[1] <= frontFace.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without interactivity or a listener, touches go straight to the default handling.
        if (interactive && cardClickListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a touch-down on the projected card claims the gesture; touches beside
                    // it fall through.
                    cardPressed = isOnCard(event.getX(), event.getY());
                    if (cardPressed) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (cardPressed) {
                        cardPressed = false;
                        // A click fires only if the finger is still on the card when lifted,
                        // though the gesture is consumed either way.
                        if (isOnCard(event.getX(), event.getY())) {
                            playSoundEffect(android.view.SoundEffectConstants.CLICK);
                            cardClickListener.onClick(this);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cardPressed = false;
                    break;
                default:
                    // Moves and other events are consumed while a press is in progress.
                    if (cardPressed) {
                        return true;
                    }
            }
        }
        return super.onTouchEvent(event);
    }

    /** The face: the painted card under its elements, laid out in card units scaled to its width. */
    private final class CardFace extends FrameLayout {
        private final Path clip = new Path();
        private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CardFace(Context context) {
            super(context);
            setWillNotDraw(false);
            // The flat colour drawn until the renderer has loaded.
            fallbackPaint.setColor(0xff2368d5);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            float s = w / CARD_W;
            cardHolderView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * s);
            balanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * s);
            usdBalanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * s);
            // The icon's size in dp is used as card units, so it scales with the face.
            int iconSize = iconView.getVisibility() == VISIBLE ? Math.round(iconSizeDp * s) : 0;
            // Text may use the width less the 20-unit left inset and a 60-unit right margin, less
            // the icon: 256 units, or 512px minus the icon at s = 2.
            int textWidth = Math.round((CARD_W - 20 - 60) * s) - iconSize;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child == cardHolderView || child == balanceView || child == usdBalanceView) {
                    // Text views take their natural size up to that width; their height is
                    // unconstrained.
                    child.measure(MeasureSpec.makeMeasureSpec(Math.max(1, textWidth), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                } else if (child == iconView) {
                    child.measure(MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY));
                } else if (child == diamondView) {
                    // The diamond is 28 card units square.
                    int size = Math.round(28 * s);
                    child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
                } else {
                    // Any other child, such as a sticker layer, fills the face exactly.
                    child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            float s = getWidth() / CARD_W;
            int left = Math.round(20 * s);
            int top = Math.round(18 * s);
            iconView.layout(left, top, left + iconView.getMeasuredWidth(), top + iconView.getMeasuredHeight());
            // The name starts after the icon and a 6-unit gap, or at the left inset when the icon
            // is hidden.
            int nameLeft = left + (iconView.getVisibility() == VISIBLE ? iconView.getMeasuredWidth() + Math.round(6 * s) : 0);
            cardHolderView.layout(nameLeft, top, nameLeft + cardHolderView.getMeasuredWidth(), top + cardHolderView.getMeasuredHeight());
            int right = getWidth() - Math.round(18 * s);
            // The diamond sits 18 units from the right edge and 16 from the top.
            diamondView.layout(right - diamondView.getMeasuredWidth(), Math.round(16 * s), right, Math.round(16 * s) + diamondView.getMeasuredHeight());
            // The dollar line sits 16 units above the bottom and the balance 4 units above that,
            // so a taller dollar line pushes the balance up.
            int usdBottom = getHeight() - Math.round(16 * s);
            usdBalanceView.layout(left, usdBottom - usdBalanceView.getMeasuredHeight(), left + usdBalanceView.getMeasuredWidth(), usdBottom);
            int balanceBottom = usdBottom - usdBalanceView.getMeasuredHeight() - Math.round(4 * s);
            balanceView.layout(left, balanceBottom - balanceView.getMeasuredHeight(), left + balanceView.getMeasuredWidth(), balanceBottom);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != iconView && child != cardHolderView && child != diamondView && child != usdBalanceView && child != balanceView) {
                    // Every other child, such as a sticker layer, is placed at the face origin at
                    // its measured size.
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = getWidth() / CARD_W;
            canvas.save();
            // From here on everything is drawn in card units.
            canvas.scale(s, s);
            clip.rewind();
            // All painting is clipped to the card's rounded outline.
            RoundRectUtils.addRoundRect(clip, CARD_W, CARD_H);
            canvas.clipPath(clip);
            if (card == null) {
                canvas.drawRect(0, 0, CARD_W, CARD_H, fallbackPaint);
            } else {
                card.drawFace(canvas, stickerStyle);
                card.drawRim(canvas);
                // While stickers cover the badge it is faded through an alpha layer bounded by the
                // badge rectangle; at full alpha no layer is made.
                int layer = badgeAlpha < 1f ? canvas.saveLayerAlpha(BADGE, Math.round(255 * badgeAlpha)) : -1;
                card.drawCardBackground(canvas);
                if (layer != -1) {
                    canvas.restoreToCount(layer);
                }
                // Sparkles are drawn last, over the badge and the face.
                card.drawSparkles(canvas, false);
            }
            canvas.restore();
        }
    }
}
