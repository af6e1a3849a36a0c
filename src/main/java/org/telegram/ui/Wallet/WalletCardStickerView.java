/*
 * Lets the user peel NFT gift images off list cells onto a wallet card's front face, then drag,
 * throw, rotate, resize or delete them, or make one the card's background pattern. handleTouch,
 * fed each MotionEvent by the host, drives a per-sticker state machine. frameRunnable steps every
 * Spring once per frame and redraws. Each change is written to SharedPreferences and, after a
 * debounce, sent to the server by sendStickers, whose reply comes back through applyCard. Passing
 * a card to the constructor gives a read-only preview with no touch handling or saving.
 */
package org.telegram.ui.Wallet;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.GiftsController;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LottieDrawable;
import org.telegram.ui.Stories.recorder.TextMeasureUtils;

/**
 * Draws on three surfaces. This view holds dragged, returning and deleted stickers, plus high
 * flights from the list, in its own coordinates. stickerLayer draws placed and landing stickers in
 * card-face coordinates. patternLayer draws the background pattern behind the face content.
 * frontMatrix and inverseMatrix, refreshed by updateFaceMatrix, convert between the two spaces, so
 * a sticker's x and y springs change meaning whenever its state crosses between them.
 */
final class WalletCardStickerView extends View {
    /**
     * Whether the previous transform step was snapped to a multiple of 90 degrees, so the haptic
     * tick fires only on entering a snap and not on every move event inside it.
     */
    private boolean wasSnapped;
    private long downTime;
    private long lastFrameTime;
    /**
     * Monotonic draw-order counter. Bumping a sticker's order moves it to the end of
     * getSortedStickers, so it is drawn on top, and findStickerAt prefers it when stickers
     * overlap.
     */
    private long orderCounter;
    private VelocityTracker velocityTracker;
    /**
     * Background chosen for a sticker that is still flying onto the card; frameRunnable applies it
     * when that sticker lands, so the reveal starts from the landing spot.
     */
    private String pendingBackgroundAddress;
    /**
     * Sequence for placeOrder. trimStickers sorts on placeOrder to find the stickers placed
     * longest ago, and placeOrder goes back to 0 whenever a sticker leaves the card.
     */
    private long sequenceCounter;
    /**
     * Outgoing background during a transition; backgroundSticker is the incoming one, and both are
     * drawn until backgroundProgress reaches 1.
     */
    private StickerItem previousBackground;
    private StickerItem backgroundSticker;
    /**
     * Cached card tilt read from cardView; drawStickers uses it for shimmer and shadow parallax,
     * and onPreDraw invalidates stickerLayer when it changes.
     */
    private float cardRotationX;
    private float cardRotationY;
    /**
     * True for a plain alpha crossfade (smoothstep over 0.45 s); false for a circular reveal from
     * originX/originY with a quartic ease-out over 1.2 s.
     */
    private boolean backgroundFadeIn;
    /**
     * Size of the card's front face in pixels, refreshed by updateFaceMatrix. Saved positions are
     * fractions or percentages of it, so it must be positive before anything is restored or saved.
     */
    private float faceWidth;
    private float faceHeight;
    private boolean destroyed;
    /**
     * True while the delete animation plays its closing frames after a drop on the delete zone;
     * frameRunnable advances the Lottie frame to 66, then clears it.
     */
    private boolean removing;
    private TL_wallet.card card;
    private StickerItem touchedItem;
    /**
     * Signature of the last card known from the server; sendStickers compares it with
     * getStateSignature and skips the request when nothing differs.
     */
    private String cardSignature;
    private StickerItem selectedSticker;
    /**
     * Set by scheduleSave and cleared once a request is sent or found unnecessary; while set,
     * applyCard leaves local sticker state alone.
     */
    private boolean saveScheduled;
    private boolean resizing;
    /**
     * True while applyCard rewrites stickers from a server card, so the scheduleSave calls it
     * triggers do not echo the server state back as a new save.
     */
    private boolean applyingCard;
    /**
     * Non-zero while a setCardStickers request is in flight; blocks both new sends and applyCard
     * until onStickersSaved clears it.
     */
    private int requestId;
    private boolean showPlacementHint;
    /**
     * Whether the drag hint bubble above a list cell is currently shown by updateHints; used to
     * detect that it was hidden from outside and dismiss hints for good.
     */
    private boolean cellHintShown;
    private StickerItem hintSticker;
    private boolean dragging;
    /**
     * Cell currently dimmed while drawCellHint paints the peeling preview over it; updateHint
     * undims the previous one when the peel moves or stops.
     */
    private NftItemCell hoveredCard;
    private boolean transforming;
    /**
     * Suggested placement for the hint sticker as {x, y, scale} in face coordinates. It is
     * computed once per hint sticker and reused by drawTarget and findPlacement.
     */
    private float[] hintTarget;
    /**
     * True when the drag began on a sticker already on the card (downState 2) rather than on a
     * list cell. Only such drags can reach the delete zone or fly back to their old spot on
     * cancel.
     */
    private boolean draggingPlaced;
    /**
     * Seconds the hint has been visible; getHintPhases loops it with a 2 s period, and drawTarget
     * scrolls the dash phase with it.
     */
    private float hoverTime;
    private boolean touchActive;
    /**
     * Finger is down on a list cell and pressRunnable has not fired yet. handleTouch still returns
     * false so the list can scroll.
     */
    private boolean pressPending;
    /**
     * Down point fell in the central 70% of the cell. Moving past touch slop then starts a drag at
     * once instead of cancelling the press.
     */
    private boolean pressInCenter;
    private boolean menuShown;
    /**
     * Finger is over the delete zone during a drag of a placed sticker; finishTouch deletes the
     * sticker when the drag ends here.
     */
    private boolean overCart;
    /**
     * Whether ACTION_DOWN hit a placed sticker or a selection handle (true) or a list cell
     * (false); decides between tap-to-select and opening the item.
     */
    private boolean hitTarget;
    private int activePointerId;
    /**
     * Vertical release speed stored by finishTouch and read once by returnToList to pick a shorter
     * return for fast flings.
     */
    private float releaseVelocity;
    private float downX;
    private TextMeasureUtils cardHint;
    private float downY;
    private TextMeasureUtils stickerHint;
    private float dragOffsetX;
    private float dragOffsetY;
    /**
     * Rotation gesture state. lastAngle is NaN until the finger is far enough from the centre, and
     * accumulatedAngle sums normalised deltas so crossing ±180 degrees does not jump.
     */
    private float lastAngle;
    private float accumulatedAngle;
    private float startRotation;
    private float startDistance;
    private float startSize;
    private float downStickerX;
    private float downStickerY;
    private float downSize;
    private float downRotation;
    /**
     * State of the touched sticker at ACTION_DOWN (0 in list or 2 placed), together with its
     * target position, rotation and scale, so a cancelled drag can restore them.
     */
    private int downState;
    /**
     * One entry per NFT address, created lazily by obtainSticker and kept while the address is in
     * the loaded list, whether the sticker is on the card or not.
     */
    private final LinkedHashMap<String, StickerItem> stickers = new LinkedHashMap<>();
    /**
     * List cells registered through addCell; findCell only matches those still attached to a
     * window.
     */
    private final ArrayList<NftItemCell> cardViews = new ArrayList<>();
    private final ArrayList<Ripple> ripples = new ArrayList<>();
    // maps card face coordinates to this view
    private final Matrix frontMatrix = new Matrix();
    /**
     * Maps view coordinates back to face coordinates; valid only after updateFaceMatrix has
     * returned true.
     */
    private final Matrix inverseMatrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();
    private final Matrix cardMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint copyPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF copyRect = new RectF();
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF tempRect = new RectF();
    private final Path tempPath = new Path();
    private final float[] pointBuffer = new float[2];
    /**
     * Vertex buffer for drawBitmapMesh: a 14 x 14 mesh has 15 x 15 = 225 points, each with x and
     * y, giving 450 floats and 225 colours.
     */
    private final float[] meshVertices = new float[450];
    private final int[] meshColors = new int[225];
    /**
     * Visibility of the delete zone, from 0 hidden to 1 shown; drawDeleteZone slides and scales it
     * with this value.
     */
    private final Spring trashSpring = new Spring(0.0F, 260.0F, 0.78F);
    /**
     * How far the delete zone pill expands while hovered; can overshoot past 1, which
     * drawDeleteZone caps at 1.2.
     */
    private final Spring cartSpring = new Spring(0.0F, 420.0F, 0.72F);
    /**
     * Rests at 1 and gets a negative velocity kick when a sticker lands; the value is passed to
     * cardView each frame as the impact amount.
     */
    private final Spring impactSpring = new Spring(1.0F, 420.0F, 0.38F);
    /**
     * Card tilt impulses from landings, clamped to -1..1 before being passed to cardView.
     */
    private final Spring tiltXSpring = new Spring(0.0F, 170.0F, 0.42F);
    private final Spring tiltYSpring = new Spring(0.0F, 170.0F, 0.42F);
    private final ArrayList<Sparkle> sparkles = new ArrayList<>();
    private final Path sparklePath = new Path();
    private final Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Unit-width horizontal gradient whose band sits around the middle stop; drawStickers
     * stretches, rotates and slides it with shimmerMatrix according to the card tilt.
     */
    private final LinearGradient shimmerGradient = new LinearGradient(0.0F, 0.0F, 1.0F, 0.0F,
            new int[]{16777215, 16777215, 352321535, 16777215, 16777215}, new float[]{0.0F, 0.36F, 0.5F, 0.64F, 1.0F},
            Shader.TileMode.CLAMP);
    private final Matrix shimmerMatrix = new Matrix();
    /**
     * Holds the current frame of the delete Lottie drawable. It is sprung toward 28 while
     * hovering, and advanced linearly at 60 frames per second to 66 while removing.
     */
    private final Spring deleteFrameSpring = new Spring(0.0F, 120.0F, 1.0F);
    private final Paint deleteIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Background transition progress from 0 to 1; 1 means no transition is running and
     * frameRunnable stops advancing it.
     */
    private float backgroundProgress = 1.0F;
    /**
     * Centre of the circular background reveal as a fraction of face width and height, taken from
     * where the new background sticker rests.
     */
    private float originX = 0.5F;
    private float originY = 0.5F;
    private final Runnable saveRunnable = this::sendStickers;
    /**
     * Reused output array of getHintPhases: curl, lift and press amounts.
     */
    private final float[] hintPhases = new float[3];
    /**
     * Visibility of the list-cell peel hint; targetSpring is the visibility of the dashed
     * placement outline on the card.
     */
    private final Spring hintSpring = new Spring(0.0F, 260.0F, 1.0F);
    private final Spring targetSpring = new Spring(0.0F, 220.0F, 1.0F);
    private final Paint targetDashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix targetMatrix = new Matrix();
    private final Path targetPath = new Path();
    private final RectF targetBounds = new RectF();
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::onScrollChanged;
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = this::onPreDraw;
    private final Runnable longPressRunnable = this::onLongPress;
    private final Runnable pressRunnable = this::onPress;
    /**
     * Per-frame loop. It steps all springs, advances sticker states, updates cells and invalidates
     * the surfaces, and it reposts itself only while something is still moving, a ripple is alive
     * or a touch is active.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (!destroyed && isAttachedToWindow()) {
                long now = SystemClock.uptimeMillis();
                float dt;
                // The first frame after the loop was idle assumes 1/60 s. Later frames are capped
                // at 32 ms, so a 100 ms stall still advances springs by only 0.032 s instead of
                // jumping.
                if (lastFrameTime == 0L) {
                    dt = 0.016666668F;
                } else {
                    dt = Math.min(0.032F, (now - lastFrameTime) / 1000.0F);
                }
                lastFrameTime = now;
                // When the face has no size or the matrix cannot be inverted, nothing is stepped
                // and the loop ends until scheduleFrame is called again.
                if (updateFaceMatrix()) {
                    boolean animating = false;
                    for (StickerItem sticker : stickers.values()) {
                        // Positions are restored lazily here because restoring needs a known face
                        // size.
                        restoreSticker(sticker);
                        if (sticker.isOnCard()) {
                            // Keeps the processed outline bitmap in step with the current
                            // animation frame of stickers on the card.
                            sticker.getProcessedBitmap();
                        }
                        for (Spring spring : sticker.springs) {
                            animating |= spring.step(dt);
                        }
                        int state = sticker.state;
                        // Landing sequence. A ripple appears once lift is below 0.36 within 24dp
                        // of the target, the landing impact comes below 0.22 within 12dp, the
                        // settle bounce when curl drops under 0.3, and the state becomes placed
                        // only when settled, within half a pixel of the target and with liftScale
                        // at rest.
                        if (state == 1) {
                            float distance = Utilities.distance(sticker.x.value + sticker.offsetX.value,
                                    sticker.y.value + sticker.offsetY.value, sticker.x.target, sticker.y.target);
                            if (!sticker.rippled && sticker.lift.value < 0.36F && distance < AndroidUtilities.dp(24.0F)) {
                                sticker.rippled = true;
                                ripples.add(new Ripple(sticker.x.target, sticker.y.target));
                            }
                            if (!sticker.landed && sticker.lift.value < 0.22F && distance < AndroidUtilities.dp(12.0F)) {
                                sticker.landed = true;
                                sticker.flash.set(1.0F).setTarget(0.0F);
                                // A thrown sticker gives a stiffer, bouncier and stronger impact
                                // than a dropped one: velocity kick 0.75 against 0.28, damping
                                // 0.38 against 0.85.
                                impactSpring.setParams(sticker.thrown ? 420.0F : 260.0F, sticker.thrown ? 0.38F : 0.85F);
                                impactSpring.velocity = impactSpring.velocity - (sticker.thrown ? 0.75F : 0.28F);
                                float push;
                                if (sticker.thrown) {
                                    push = 3.4F;
                                } else {
                                    push = 1.4F;
                                }
                                // Tilt kick grows with distance from the face centre. A thrown
                                // sticker landing at 75% of the width adds (0.75 - 0.5) * 2 * 3.4
                                // = 1.7 to the horizontal tilt velocity; one at the centre adds
                                // nothing.
                                tiltXSpring.velocity += (sticker.x.target / faceWidth - 0.5F) * 2.0F * push;
                                tiltYSpring.velocity += (sticker.y.target / faceHeight - 0.5F) * 2.0F * push;
                                if (sticker.thrown) {
                                    spawnSparkles(sticker.x.target, sticker.y.target);
                                }
                                if (sticker.address.equals(pendingBackgroundAddress)) {
                                    setBackgroundSticker(sticker, false);
                                    pendingBackgroundAddress = null;
                                }
                            }
                            if (!sticker.settled && sticker.curl.value < 0.3F) {
                                sticker.settled = true;
                                // The downward liftScale kick makes the sticker visibly squash as
                                // it sticks down.
                                sticker.liftScale.velocity -= 1.4F;
                                performHapticFeedback(3);
                            }
                            if (sticker.settled && distance < 0.5F && Math.abs(sticker.liftScale.value - 1.0F) < 0.004F
                                    && Math.abs(sticker.liftScale.velocity) < 0.02F) {
                                sticker.state = 2;
                                // Snaps exactly to the target so the stored and drawn positions
                                // match once placed.
                                sticker.x.set(sticker.x.target);
                                sticker.y.set(sticker.y.target);
                            }
                            animating = true;
                        } else if (state == 4) {
                            // Return flight to the list cell: progress runs linearly over
                            // returnDuration, and eased = 1 - (1 - p)^2 decelerates toward the
                            // cell.
                            float progress = Math.min(1.0F, sticker.returnProgress + dt / sticker.returnDuration);
                            sticker.returnProgress = progress;
                            float remaining = 1.0F - progress;
                            float eased = 1.0F - remaining * remaining;
                            NftItemCell cell = findCell(sticker);
                            // The cell's own scale recovers with a smoothstep during the first
                            // half of the flight; for example p = 0.25 gives cellProgress 0.5 and
                            // a halfway blend.
                            float cellProgress = Utilities.clamp01(progress / 0.5F);
                            float cellScale;
                            if (cell != null) {
                                cellScale = AndroidUtilities.lerp(sticker.cellStartScale, 1.0F,
                                        cellProgress * cellProgress * (3.0F - cellProgress * 2.0F));
                            } else {
                                cellScale = 1.0F;
                            }
                            if (cell != null) {
                                cell.setScaleX(cellScale);
                                cell.setScaleY(cellScale);
                            }
                            RectF rect = getCellRect(sticker);
                            if (rect == null) {
                                // The cell is off screen or gone, so the sticker just shrinks away
                                // in place.
                                sticker.liftScale.set(sticker.returnStartScale * (1.0F - eased));
                            } else {
                                // The path arcs upward by (1 - e) * 2e * arc, peaking at arc / 2
                                // halfway. For a 200 px trip arc is 56 px (below the 90dp cap on
                                // typical screens), so the sticker rises about 28 px at
                                // mid-flight.
                                float bump = (float) Math.sin(eased * 3.141592653589793);
                                float arc = Math.min(AndroidUtilities.dp(90.0F),
                                        Utilities.distance(rect.centerX(), rect.centerY(), sticker.returnStartX,
                                                sticker.returnStartY) * 0.28F);
                                sticker.x.set(AndroidUtilities.lerp(sticker.returnStartX, rect.centerX(), eased));
                                sticker.y.set(AndroidUtilities.lerp(sticker.returnStartY, rect.centerY(), eased)
                                        - (1.0F - eased) * 2.0F * eased * arc);
                                // End scale matches the image inside the cell; dividing by
                                // cellScale cancels the cell's current squash so the sticker does
                                // not shrink twice.
                                float targetScale = rect.width() / cellScale * getCellImageScale(sticker) / getBaseSize();
                                sticker.liftScale.set(AndroidUtilities.lerp(sticker.returnStartScale, targetScale, eased)
                                        * (0.05F * bump + 1.0F) * AndroidUtilities.lerp(1.0F, cellScale, eased));
                                sticker.lift.set(bump * 0.8F);
                                float fromRotation = sticker.returnStartRotation;
                                // Turns back to 0 along the shorter way; from 170 degrees it turns
                                // through -170 degrees and not the long way round.
                                sticker.rotation.set(fromRotation + normalizeAngle(-fromRotation) * eased);
                                // The processed version stays fully visible until eased reaches
                                // 0.35, then fades out by 0.75, so onDraw crossfades to the raw
                                // image as it drops into the cell.
                                sticker.processedAlpha.set(Utilities.clamp01(1.0F - (eased - 0.35F) / 0.4F));
                            }
                            if (progress >= 1.0F) {
                                resetState(sticker);
                                if (cell != null) {
                                    // The cell squashes to 95.5% for 70 ms and overshoots back to
                                    // 1 as the landing bounce.
                                    cell.animate().scaleX(0.955F).scaleY(0.955F).setDuration(70L).setInterpolator(null)
                                            .withEndAction(() -> cell.animate().scaleX(1.0F).scaleY(1.0F)
                                                    .setDuration(260L).setInterpolator(new OvershootInterpolator(2.0F))
                                                    .start())
                                            .start();
                                }
                            }
                            animating = true;
                        } else if (state == 5) {
                            // Deletion finishes once the sticker has shrunk below 3% toward the
                            // delete icon.
                            if (sticker.liftScale.value < 0.03F) {
                                resetState(sticker);
                            }
                            animating = true;
                        }
                        // placedFlag turns true while the sticker is on the card and false only
                        // once it is back in state 0, so during drag, return or delete it keeps
                        // its last value for the cell.
                        if (sticker.isOnCard()) {
                            sticker.placedFlag = true;
                        } else if (sticker.state == 0) {
                            sticker.placedFlag = false;
                        }
                        if (sticker.imageReceiver.isAnimationRunning()) {
                            LottieDrawable animation = sticker.imageReceiver.getLottieAnimation();
                            int frame;
                            if (animation == null) {
                                frame = 0;
                            } else {
                                frame = animation.getCurrentFrame();
                            }
                            if (frame >= 2) {
                                sticker.playedOnce = true;
                            }
                            // A tap sets animating and clears playedOnce. playedOnce becomes true
                            // past frame 2, and the animation is stopped the next time the frame
                            // wraps below 2, so a tap plays exactly one loop. A held press (press
                            // target above 0) keeps it running.
                            boolean keepPlaying = sticker.animating && !sticker.playedOnce && sticker.state == 2;
                            if (sticker.press.target == 0.0F && !keepPlaying && animation != null && frame < 2) {
                                sticker.imageReceiver.stopAnimation();
                                sticker.imageReceiver.setAllowStartAnimation(false);
                                sticker.animating = false;
                            }
                            animating = true;
                        }
                    }
                    boolean needsFrame = animating | updateHint(dt);
                    // Iterates backwards so expired entries can be removed by index while looping.
                    for (int index = sparkles.size() - 1; index >= 0; index--) {
                        Sparkle sparkle = sparkles.get(index);
                        sparkle.age += dt;
                        // Exponential friction independent of frame rate: each second scales speed
                        // by e^-2.4, about 0.09.
                        float friction = (float) Math.exp(-2.4F * dt);
                        float velocityX = sparkle.velocityX *= friction;
                        float velocityY = sparkle.velocityY *= friction;
                        sparkle.x += velocityX * dt;
                        sparkle.y += velocityY * dt;
                        sparkle.rotation += dt * 90.0F;
                        if (sparkle.age >= sparkle.lifetime) {
                            sparkles.remove(index);
                        }
                    }
                    if (!sparkles.isEmpty()) {
                        needsFrame = true;
                    }
                    for (int index = ripples.size() - 1; index >= 0; index--) {
                        // Ripples live 0.42 s, matching the fade in drawStickers.
                        if ((ripples.get(index).age += dt) > 0.42F) {
                            ripples.remove(index);
                        }
                    }
                    if (backgroundProgress < 1.0F) {
                        // Background transition advances at the speed of its kind;
                        // updateStickerStyle pushes the blended style to the card each frame.
                        backgroundProgress = Math.min(1.0F, backgroundProgress + dt / (backgroundFadeIn ? 0.45F : 1.2F));
                        updateStickerStyle();
                        needsFrame = true;
                    }
                    boolean deleting = false;
                    for (StickerItem sticker : stickers.values()) {
                        if (sticker.state == 5) {
                            deleting = true;
                        }
                    }
                    // The delete zone stays visible during a drag of a placed sticker only after
                    // updateDrag raised its target off the card, and always while a deletion or
                    // the delete animation is running.
                    trashSpring.setTarget(dragging && draggingPlaced && trashSpring.target > 0.0F || deleting || removing
                            ? 1.0F : 0.0F);
                    cartSpring.setTarget(!overCart && !deleting && !removing ? 0.0F : 1.0F);
                    boolean frameAnimating;
                    if (removing) {
                        // During removal the Lottie frame is advanced linearly instead of sprung,
                        // so the closing part of the animation always plays through to frame 66.
                        deleteFrameSpring.set(Math.min(66.0F, deleteFrameSpring.value + 60.0F * dt));
                        if (deleteFrameSpring.value >= 66.0F) {
                            removing = false;
                            deleteFrameSpring.set(0.0F);
                        }
                        frameAnimating = true;
                    } else {
                        deleteFrameSpring.setTarget(overCart ? 28.0F : 0.0F);
                        frameAnimating = needsFrame | deleteFrameSpring.step(dt);
                    }
                    // Non-short-circuit | is needed so every spring is stepped each frame even
                    // after one already reported motion.
                    boolean keepRunning = trashSpring.step(dt) | cartSpring.step(dt) | impactSpring.step(dt)
                            | tiltXSpring.step(dt) | tiltYSpring.step(dt) | frameAnimating;
                    cardView.setStickerImpact(impactSpring.value);
                    cardView.setStickerTilt(Math.max(-1.0F, Math.min(1.0F, tiltXSpring.value)),
                            Math.max(-1.0F, Math.min(1.0F, tiltYSpring.value)));
                    cardRotationX = cardView.getCardRotationX();
                    cardRotationY = cardView.getCardRotationY();
                    // Cells refresh their placed look every frame so they follow the stickers'
                    // states.
                    for (NftItemCell cell : cardViews) {
                        StickerItem sticker = stickers.get(cell.nftItem.address);
                        if (sticker != null) {
                            updateCell(cell, sticker);
                        }
                    }
                    invalidate();
                    stickerLayer.invalidate();
                    patternLayer.invalidate();
                    // Resetting lastFrameTime makes the next start use a fresh 1/60 s step instead
                    // of the idle gap.
                    if (!keepRunning && ripples.isEmpty() && !touchActive) {
                        lastFrameTime = 0L;
                        return;
                    }
                    postOnAnimation(this);
                }
            }
        }
    };
    private final RectF stickerBounds = new RectF();
    private final Paint cutoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visibleRect = new Rect();
    private final BaseFragment hostFragment;
    private final boolean preview;
    private final LottieDrawable closeDrawable;
    private final WalletCardView cardView;
    private final StickerHost callbacks;
    private final SharedPreferences preferences;
    private String backgroundAddress;
    private boolean showHint;
    private final View patternLayer;
    private final View stickerLayer;

    WalletCardStickerView(WalletFragment fragment, WalletCardView cardView, StickerHost callbacks) {
        this(fragment, cardView, callbacks, null);
    }

    WalletCardStickerView(BaseFragment fragment, WalletCardView cardView, TL_wallet.card card) {
        this(fragment, cardView, null, card);
    }

    /**
     * Builds paints and the two layers inside the card's front face: the pattern layer at index 0
     * behind everything else, and the sticker layer at the index cardView asks for. A preview
     * applies the given card directly; otherwise the current account's cached or fetched card is
     * loaded.
     */
    private WalletCardStickerView(BaseFragment fragment, WalletCardView cardView, StickerHost callbacks,
            TL_wallet.card card) {
        super(fragment.getContext());
        cutoutPaint.setColor(-16777216);
        // DST_OUT with an opaque colour erases whatever lies under the drawn path; drawStickers
        // uses it to cut card obstacles out of a sticker.
        cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        hostFragment = fragment;
        preview = card != null;
        closeDrawable = new LottieDrawable(ResourceIds.deleteAnimation, AndroidUtilities.dp(42.0F),
                AndroidUtilities.dp(42.0F), true, null);
        closeDrawable.setParentView(this);
        this.cardView = cardView;
        this.callbacks = callbacks;
        shimmerPaint.setShader(shimmerGradient);
        // SRC_ATOP limits the shimmer to pixels already drawn in the layer, that is, to the
        // sticker itself.
        shimmerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // Preferences are kept per account and wallet address, so each wallet has its own local
        // sticker layout.
        preferences = preview ? null
                : getContext().getSharedPreferences("wallet_card_stickers_" + fragment.getCurrentAccount() + "_"
                        + WalletController.getInstance(fragment.getCurrentAccount()).getAddress(), 0);
        backgroundAddress = !preview ? preferences.getString("style", null) : null;
        // The drag hint is shown until the global flag is set by dismissHints or by the first
        // drag.
        showHint = !preview && !MessagesController.getGlobalMainSettings().getBoolean("walletcardstickerhint", false);
        Paint.Style style = Paint.Style.STROKE;
        targetDashPaint.setStyle(style);
        Paint.Cap cap = Paint.Cap.ROUND;
        targetDashPaint.setStrokeCap(cap);
        targetDashPaint.setStrokeJoin(Paint.Join.ROUND);
        targetFillPaint.setColor(-1);
        setImportantForAccessibility(2);
        setTranslationZ(AndroidUtilities.dp(24.0F));
        ripplePaint.setStyle(style);
        ripplePaint.setStrokeCap(cap);
        textPaint.setTypeface(AndroidUtilities.bold());
        patternLayer = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawBackgroundPattern(canvas);
            }
        };
        stickerLayer = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawStickers(canvas);
            }
        };
        patternLayer.setTag(CardTags.patternLayerTag);
        cardView.getFrontFace().addView(patternLayer, 0, LayoutHelper.createFrame(-1, -1.0F));
        cardView.getFrontFace().addView(stickerLayer, cardView.getStickerLayerIndex(), LayoutHelper.createFrame(-1, -1.0F));
        if (preview) {
            // In preview, positions come from the card as percentages of the face, so any size
            // change clears restored and lets frameRunnable recompute every position.
            stickerLayer.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    onStickerLayerLayout(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
            applyCard(card);
            return;
        }
        loadCard();
    }

    /**
     * Drops both the chosen and the pending background, fades the pattern out, and persists
     * locally and remotely.
     */
    private void clearBackground() {
        pendingBackgroundAddress = null;
        backgroundAddress = null;
        setBackgroundSticker(null, true);
        saveLocal();
        scheduleSave();
    }

    // Traces the outer contour of the sticker's opaque pixels and smooths it into a unit-sized path.
    private Path getOutlinePath(StickerItem sticker) {
        if (sticker != null && sticker.outlinePath == null) {
            Bitmap processed = sticker.processedBitmap;
            if (processed != null) {
                // Tracing runs on a fixed 128 x 128 copy so the cost does not depend on the bitmap
                // size, and the final path comes out in the same proportions.
                Bitmap bitmap = Bitmap.createScaledBitmap(processed, 128, 128, true);
                int[] pixels = new int[16384];
                bitmap.getPixels(pixels, 0, 128, 0, 0, 128, 128);
                // The scaled copy is recycled only when it is a distinct bitmap, since it may be
                // the source itself.
                if (bitmap != sticker.processedBitmap) {
                    bitmap.recycle();
                }
                boolean[] opaque = new boolean[16384];
                int first = -1;
                for (int index = 0; index < 16384; index++) {
                    // A pixel counts as part of the sticker at alpha 110 or above, so faint shadow
                    // or anti-aliased edges stay outside the outline.
                    boolean solid = pixels[index] >>> 24 >= 110;
                    opaque[index] = solid;
                    if (first < 0 && solid) {
                        first = index;
                    }
                }
                // A fully transparent image has no outline; the null result makes callers skip the
                // target drawing.
                if (first < 0) {
                    return null;
                }
                // The eight neighbour offsets go clockwise on screen, starting west: W, NW, N, NE,
                // E, SE, S, SW.
                int[] directionX = {-1, -1, 0, 1, 1, 1, 0, -1};
                int[] directionY = {0, -1, -1, -1, 0, 1, 1, 1};
                int startX = first % 128;
                int startY = first / 128;
                // Moore-neighbour tracing starts with the backtrack cell west of the first opaque
                // pixel. That cell is outside the shape, because the row-major scan found no
                // opaque pixel before the start.
                int backX = startX - 1;
                float[] points = new float[512];
                int currentY = startY;
                int backY = currentY;
                int currentX = startX;
                int count = 0;
                // At most 20000 steps bound the walk in case it never returns to the start pixel.
                for (int step = 0; step < 20000; step++) {
                    int offset = count * 2;
                    if (offset + 2 > points.length) {
                        points = Arrays.copyOf(points, points.length * 2);
                    }
                    points[offset] = currentX + 0.5F;
                    points[offset + 1] = currentY + 0.5F;
                    count++;
                    int direction;
                    // Finds the direction that points from the current pixel back to the backtrack
                    // cell; the search then turns clockwise from there.
                    for (direction = 0; direction < 8 && (directionX[direction] != backX - currentX
                            || directionY[direction] != backY - currentY); direction++) {}
                    int turn = 1;
                    boolean found;
                    while (true) {
                        if (turn > 8) {
                            found = false;
                            break;
                        }
                        int next = (direction + turn) % 8;
                        int nextX = currentX + directionX[next];
                        int previousY = currentY;
                        currentY = previousY + directionY[next];
                        if (nextX >= 0 && currentY >= 0 && (nextX < 128 && currentY < 128 && opaque[currentY * 128 + nextX])) {
                            // The new backtrack is the neighbour checked just before the hit,
                            // which is the last empty cell seen, as Moore tracing requires.
                            int back = (next + 7) % 8;
                            backX = currentX + directionX[back];
                            backY = previousY + directionY[back];
                            currentX = nextX;
                            found = true;
                            break;
                        }
                        turn++;
                        currentY = previousY;
                    }
                    // Tracing ends on returning to the start pixel, or when a pixel has no opaque
                    // neighbour, as for an isolated dot.
                    if (!found || currentX == startX && currentY == startY) {
                        break;
                    }
                }
                // Keeps every second traced point. A 301-point contour gives 151 points, and fewer
                // than 3 cannot form an area.
                int pointCount = (count + 1) / 2;
                if (pointCount < 3) {
                    return null;
                }
                float[] smooth = new float[pointCount * 2];
                // Each kept point is the average of 7 neighbours along the contour, wrapping at
                // the ends. Dividing by 128 and subtracting 0.5 centres the path on 0 in a unit
                // square, so updateTargetPath only has to scale and translate it.
                for (int index = 0; index < count; index += 2) {
                    float sumX = 0.0F;
                    float sumY = 0.0F;
                    for (int shift = -3; shift <= 3; shift++) {
                        int source = ((index + shift) % count + count) % count * 2;
                        sumX += points[source];
                        sumY += points[source + 1];
                    }
                    smooth[index] = sumX / 7.0F / 128.0F - 0.5F;
                    smooth[index + 1] = sumY / 7.0F / 128.0F - 0.5F;
                }
                Path path = new Path();
                // Quadratic curves run from midpoint to midpoint with each smoothed point as the
                // control, giving a continuous outline without corners.
                path.moveTo((smooth[0] + smooth[2]) / 2.0F, (smooth[1] + smooth[3]) / 2.0F);
                int index = 1;
                while (index <= pointCount) {
                    int current = index % pointCount;
                    index++;
                    int next = index % pointCount;
                    int currentOffset = current * 2;
                    float pointX = smooth[currentOffset];
                    float pointY = smooth[currentOffset + 1];
                    int nextOffset = next * 2;
                    path.quadTo(pointX, pointY, (smooth[nextOffset] + pointX) / 2.0F, (smooth[nextOffset + 1] + pointY) / 2.0F);
                }
                path.close();
                sticker.outlinePath = path;
                return path;
            }
        }
        if (sticker == null) {
            return null;
        }
        return sticker.outlinePath;
    }

    /**
     * Only gifts whose collection is in the account's background list can be backgrounds.
     */
    private boolean canBeBackground(StickerItem sticker) {
        return hasGift(sticker) && isBackgroundCollection(hostFragment.getCurrentAccount(), sticker.item.gift.slug);
    }

    /**
     * Reads the auto-placed flag "q" from a locally saved sticker JSON; missing or malformed data
     * counts as false.
     */
    private static boolean isAutoPlaced(String json) {
        if (json == null) {
            return false;
        }
        try {
            return new JSONObject(json).optBoolean("q");
        } catch (Exception e) {
            return false;
        }
    }

    private String formatStickerCoordinates(StickerItem sticker) {
        return formatCoordinates(getCoordinates(sticker));
    }

    /**
     * Starts a flight from a face-coordinate point to {x, y, scale}. fromList chooses the softer,
     * underdamped throw from a list cell; otherwise the drop from a drag is critically damped. The
     * first placement gets a placeOrder and may push the oldest sticker off the card.
     */
    private void startFlight(StickerItem sticker, float[] from, float[] to, boolean fromList) {
        if (sticker.placeOrder == 0L) {
            sticker.placeOrder = ++sequenceCounter;
            trimStickers(sticker);
        }
        sticker.state = 1;
        sticker.settled = false;
        sticker.rippled = false;
        sticker.landed = false;
        sticker.thrown = fromList;
        sticker.fromList = fromList;
        sticker.order = ++orderCounter;
        sticker.offsetX.set(0.0F);
        sticker.offsetY.set(0.0F);
        float side = 1.0F;
        // From a list the motion is slow and bouncy (stiffness 150, damping 0.82); a drop from a
        // drag is fast and critically damped (500, 1.0).
        sticker.x.setParams(fromList ? 150.0F : 500.0F, fromList ? 0.82F : 1.0F).set(from[0]).setTarget(to[0]);
        sticker.y.setParams(fromList ? 150.0F : 500.0F, !fromList ? 1.0F : 0.82F).set(from[1]).setTarget(to[1]);
        sticker.scale.setTarget(to[2]);
        sticker.liftScale.setParams(300.0F, 0.5F).setTarget(1.0F);
        sticker.lift.setParams(fromList ? 110.0F : 150.0F, 0.9F).setTarget(0.0F);
        sticker.processedAlpha.setTarget(1.0F);
        sticker.press.setTarget(0.0F);
        float deltaX = to[0] - from[0];
        float deltaY = to[1] - from[1];
        float distance = Math.max(1.0F, (float) Math.hypot(deltaX, deltaY));
        // Direction of travel drives the curl in drawCurledBitmap; trips under 6dp use straight
        // down (0, 1) to avoid dividing by a near-zero length.
        sticker.directionX = distance > AndroidUtilities.dp(6.0F) ? deltaX / distance : 0.0F;
        sticker.directionY = distance > AndroidUtilities.dp(6.0F) ? deltaY / distance : 1.0F;
        // Starts mostly curled so the sticker visibly peels flat as it lands.
        sticker.curl.set(0.9F).setTarget(0.0F);
        if (fromList) {
            // Kicks the offset springs perpendicular to the flight with an extra upward push, so a
            // thrown sticker travels in an arc. A 300 px flight to the right gives arc = 96 px
            // (below the 110dp cap on typical screens), side = -1, offsetX velocity 0 and offsetY
            // velocity (-96 - 48) * 20 = -2880.
            float arc = Math.min(AndroidUtilities.dp(110.0F), 0.32F * distance);
            if (deltaX >= 0.0F) {
                side = -1.0F;
            }
            sticker.offsetX.set(0.0F).velocity = -deltaY / distance * arc * side * 20.0F;
            sticker.offsetY.set(0.0F).velocity = (deltaX / distance * arc * side - arc * 0.5F) * 20.0F;
        }
        saveLocal();
        scheduleFrame();
    }

    /**
     * Share of the obstacle's area covered by the given rectangle, times 4 and clamped to 1.
     * Covering 10% of an obstacle reports 0.4; no overlap or an empty obstacle reports 0.
     */
    private static float overlapAmount(RectF area, RectF obstacle) {
        float width = Math.min(area.right, obstacle.right) - Math.max(area.left, obstacle.left);
        float height = Math.min(area.bottom, obstacle.bottom) - Math.max(area.top, obstacle.top);
        return !(width <= 0.0F) && !(height <= 0.0F) && !(obstacle.width() <= 0.0F) && !(obstacle.height() <= 0.0F)
                ? Utilities.clamp01(width * height / (obstacle.width() * obstacle.height()) * 4.0F) : 0.0F;
    }

    /**
     * Places a hint so its arrow points down at x and its bottom edge sits at y.
     */
    private static void showHintAbove(TextMeasureUtils hint, float x, float y) {
        setHintDirection(hint, 3);
        hint.setJoint(0.0F, x - hint.getPaddingLeft());
        hint.setTranslationY(y - hint.getLayoutParams().height);
        hint.invalidate();
    }

    /**
     * The direction is cached in the view tag so setDirection and the joint reset run only when
     * the direction changes and not on every frame.
     */
    private static void setHintDirection(TextMeasureUtils hint, int direction) {
        if (hint.getTag() instanceof Integer && ((Integer) hint.getTag()).intValue() == direction) {
            return;
        }
        hint.setTag(Integer.valueOf(direction));
        hint.setDirection(direction);
        hint.setJoint(1.0F, 0.0F);
    }

    private static void showHintBelow(TextMeasureUtils hint, float x, float y) {
        setHintDirection(hint, 1);
        hint.setJoint(0.0F, x - hint.getPaddingLeft());
        hint.setTranslationY(y);
        hint.invalidate();
    }

    /**
     * Hides every hint and records globally that the hint was seen, so it never shows again
     * outside preview.
     */
    private void dismissHints() {
        cellHintShown = false;
        showPlacementHint = false;
        showHint = false;
        TextMeasureUtils hint = cardHint;
        if (hint != null && hint.shown()) {
            cardHint.hide();
        }
        if (!preview) {
            MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).apply();
        }
        scheduleFrame();
    }

    /**
     * True while any phase of the peel loop, scaled by hint visibility, is above 0.003; updateHint
     * dims the cell only then.
     */
    private boolean isHintPeeling() {
        float[] phases = getHintPhases(hoverTime % 2.0F);
        return Math.max(phases[0], Math.max(phases[1], phases[2])) * Utilities.clamp01(hintSpring.value) >= 0.003F;
    }

    /**
     * Server coordinates are percentages of the face. Since the base sticker size is 23.1% of the
     * face width, w / 23.1 gives the scale: w = 23.1 means scale 1 and w = 11.55 means 0.5.
     * getCoordinates does the reverse.
     */
    private void applyCoordinates(StickerItem sticker, TL_stories.MediaAreaCoordinates coordinates, boolean autoPlaced) {
        sticker.scale.set((float) (coordinates.w / 23.100000381469727));
        sticker.rotation.set(normalizeAngle((float) coordinates.rotation));
        sticker.autoPlaced = autoPlaced;
        sticker.x.set((float) coordinates.x / 100.0F * faceWidth);
        sticker.y.set((float) coordinates.y / 100.0F * faceHeight);
        sticker.liftScale.set(1.0F);
        sticker.lift.set(0.0F);
        sticker.curl.set(0.0F);
        sticker.offsetX.set(0.0F);
        sticker.offsetY.set(0.0F);
        sticker.press.set(0.0F);
        sticker.state = 2;
        sticker.order = ++orderCounter;
        sticker.processedAlpha.set(1.0F);
        if (sticker.placeOrder == 0L) {
            sticker.placeOrder = ++sequenceCounter;
        }
        // Restoring the background sticker sets the pattern instantly with no transition.
        if (sticker.address.equals(backgroundAddress)) {
            backgroundSticker = sticker;
            previousBackground = sticker;
            backgroundProgress = 1.0F;
            updateStickerStyle();
        }
    }

    /**
     * Distance from a point to the nearest point of a rectangle; 0 when the point is inside.
     */
    private static float distanceToRect(RectF rect, float x, float y) {
        return Utilities.distance(x, y, Math.max(rect.left, Math.min(rect.right, x)), Math.max(rect.top, Math.min(rect.bottom, y)));
    }

    /**
     * Restores a sticker's position once (until restored is cleared). When a server card exists it
     * wins, and the local JSON only supplies the auto-placed flag. The local JSON positions are
     * used only before any card has arrived.
     */
    private void restoreSticker(StickerItem sticker) {
        if (!sticker.restored) {
            sticker.restored = true;
            String json = null;
            if (!preview) {
                json = preferences.getString(sticker.address, null);
            }
            if (card != null) {
                TL_wallet.cardSticker cardSticker = findCardSticker(sticker.address);
                if (cardSticker != null) {
                    applyCoordinates(sticker, cardSticker.coordinates, isAutoPlaced(json));
                    return;
                }
            } else if (json != null) {
                try {
                    JSONObject object = new JSONObject(json);
                    sticker.scale.set((float) object.optDouble("s", 1.0));
                    sticker.rotation.set((float) object.optDouble("r", 0.0));
                    sticker.autoPlaced = object.optBoolean("q");
                    // Local JSON keeps x and y as fractions of the face, so they are multiplied by
                    // the current face size.
                    float[] position = {(float) object.getDouble("x") * faceWidth, (float) object.getDouble("y") * faceHeight,
                            sticker.scale.target};
                    sticker.x.set(position[0]);
                    sticker.y.set(position[1]);
                    sticker.scale.set(position[2]);
                    sticker.state = 2;
                    sticker.order = ++orderCounter;
                    sticker.processedAlpha.set(1.0F);
                    if (sticker.placeOrder == 0L) {
                        sticker.placeOrder = ++sequenceCounter;
                    }
                    if (sticker.address.equals(backgroundAddress)) {
                        backgroundSticker = sticker;
                        previousBackground = sticker;
                        backgroundProgress = 1.0F;
                        updateStickerStyle();
                    }
                } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Moves a dragged sticker, which is in view coordinates. Each move shrinks the grab offset by
     * 10% (40 px becomes 36, then 32.4), so the sticker slides under the finger. The card bounds
     * are tested in face coordinates.
     */
    private void updateDrag(StickerItem sticker, float x, float y) {
        float[] point = viewToFace((dragOffsetX *= 0.9F) + x, (dragOffsetY *= 0.9F) + y);
        boolean overDelete = false;
        float noRotation = 0.0F;
        boolean onCard = point[0] >= 0.0F && point[0] <= faceWidth && point[1] >= 0.0F && point[1] <= faceHeight;
        // Only a placed sticker held off the card can target the delete zone, within 78dp of its
        // centre.
        if (draggingPlaced && !onCard
                && Utilities.distance(x, y, getWidth() / 2.0F, getDeleteZoneY()) < AndroidUtilities.dp(78.0F)) {
            overDelete = true;
        }
        // Haptic tick on entering or leaving the delete zone only, not on every move inside it.
        if (overDelete != overCart) {
            performHapticFeedback(4);
        }
        overCart = overDelete;
        trashSpring.setTarget(draggingPlaced && !onCard ? 1.0F : 0.0F);
        cartSpring.setTarget(overDelete ? 1.0F : 0.0F);
        sticker.x.setTarget(overDelete ? getDeleteIconX() : x + dragOffsetX);
        sticker.y.setTarget(overDelete ? getDeleteZoneY() - AndroidUtilities.dp(46.0F) : y + dragOffsetY);
        RectF cellRect = getCellRect(sticker);
        float cellSize = cellRect == null ? getBaseSize() : cellRect.width();
        // Over the delete zone the sticker shrinks to 38dp. Off the card it takes 77% of its
        // cell's size. Everywhere it is enlarged by 24% while lifted.
        sticker.liftScale.setTarget(overDelete ? AndroidUtilities.dp(38.0F) / getBaseSize()
                : 1.24F * (!onCard ? cellSize * 0.77F / getBaseSize() : 1.0F));
        if (draggingPlaced) {
            Spring rotation = sticker.rotation.setParams(260.0F, 0.9F);
            float current = sticker.rotation.value;
            // A placed sticker keeps its original rotation over the card and straightens to 0 off
            // it, turning the short way.
            rotation.setTarget(current + normalizeAngle((onCard ? downRotation : noRotation) - current));
        }
    }

    private float[] faceToView(float x, float y) {
        float[] point = {x, y};
        frontMatrix.mapPoints(point);
        return point;
    }

    /**
     * Draws the delete zone at the bottom of this view. It slides up 90dp and scales from 0.6 to 1
     * as trashSpring rises, and grows from a 56dp circle into a labelled pill as cartSpring rises.
     * Hover also moves the icon left and fades the label in.
     */
    private void drawDeleteZone(Canvas canvas) {
        float visibility = trashSpring.value;
        if (visibility < 0.01F) {
            return;
        }
        float hover = Math.max(0.0F, Math.min(1.2F, cartSpring.value));
        float expand = Utilities.clamp01(hover);
        float width = AndroidUtilities.dp(56.0F) + (getDeleteZoneWidth() - AndroidUtilities.dp(56.0F)) * hover;
        canvas.save();
        canvas.translate(getWidth() / 2.0F, getDeleteZoneY() + (1.0F - visibility) * AndroidUtilities.dp(90.0F));
        float scale = visibility * 0.4F + 0.6F;
        canvas.scale(scale, scale);
        // The fill blends from the theme colour toward a fixed colour as the pill expands.
        bitmapPaint.setColor(ColorUtils.blendARGB(
                Theme.getColor(Theme.key_deleteZoneBackground, hostFragment.getResourceProvider()), -1750963, expand));
        bitmapPaint.setAlpha((int) (Utilities.clamp01(visibility) * 255.0F));
        float left = -width / 2.0F;
        float top = -AndroidUtilities.dp(28.0F);
        float right = width / 2.0F;
        tempRect.set(left, top, right, AndroidUtilities.dp(28.0F));
        canvas.drawRoundRect(tempRect, AndroidUtilities.dp(28.0F), AndroidUtilities.dp(28.0F), bitmapPaint);
        // At expand 0 the icon is centred; at expand 1 it sits 30dp from the pill's left edge,
        // which getDeleteIconX also assumes.
        float iconX = (left + AndroidUtilities.dp(30.0F)) * expand;
        float iconRadius = AndroidUtilities.dp(21.0F);
        closeDrawable.setCurrentFrame(Math.round(deleteFrameSpring.value), false);
        float iconLeft = iconX - iconRadius;
        float iconTop = -iconRadius;
        float iconRight = iconX + iconRadius;
        closeDrawable.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconRadius);
        deleteIconPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.blendARGB(
                Theme.getColor(Theme.key_deleteZoneIcon, hostFragment.getResourceProvider()), -1, expand),
                PorterDuff.Mode.SRC_IN));
        deleteIconPaint.setAlpha((int) (Utilities.clamp01(visibility) * 255.0F));
        // Drawn through a layer so the colour filter and alpha on deleteIconPaint tint the Lottie
        // frame.
        int saveLayer = canvas.saveLayer(iconLeft, iconTop, iconRight, iconRadius, deleteIconPaint);
        closeDrawable.draw(canvas);
        canvas.restoreToCount(saveLayer);
        if (expand > 0.02F) {
            textPaint.setColor(-1);
            // The label stays hidden until expand passes 0.4, then fades in by 1.
            textPaint.setAlpha((int) (Utilities.clamp01((expand - 0.4F) / 0.6F) * 255.0F));
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            canvas.save();
            // The clip keeps the label inside the pill while it is still growing.
            canvas.clipRect(AndroidUtilities.dp(22.0F) + iconX, -AndroidUtilities.dp(28.0F),
                    right - AndroidUtilities.dp(16.0F), AndroidUtilities.dp(28.0F));
            canvas.drawText(LocaleController.getString(R.string.removeStickerLabel), iconX + AndroidUtilities.dp(22.0F),
                    -(fontMetrics.ascent + fontMetrics.descent) / 2.0F, textPaint);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * Resizes and rotates a selected sticker from the finger's distance and angle to its centre in
     * view coordinates. Handle drags (resizing) scale in proportion to that distance. Long-press
     * transforms scale linearly, with 110dp covering the full range, and both clamp to
     * minScale..1.21.
     */
    private void updateTransform(StickerItem sticker, float x, float y) {
        float[] center = faceToView(sticker.x.value, sticker.y.value);
        boolean snapped = false;
        float distance = Utilities.distance(x, y, center[0], center[1]);
        // The first move captures the starting distance and scale that later scaling is relative
        // to.
        if (Float.isNaN(startDistance)) {
            startDistance = distance;
            startSize = sticker.scale.target;
        }
        // Once the distance has changed by 5dp, pulseDamp suppresses most of the press pulse so it
        // does not fight the resize.
        if (Math.abs(distance - startDistance) > AndroidUtilities.dp(5.0F)) {
            sticker.pulseDamp.setParams(700.0F, 1.0F).setTarget(1.0F);
        }
        float minScale = AndroidUtilities.dp(32.0F) / getBaseSize();
        // With resizing, doubling the distance from 50 to 100 px doubles scale 0.6 to 1.2; with a
        // long press, each extra 110dp adds (1.21 - minScale).
        float newScale = resizing ? startSize * distance / Math.max(1.0F, startDistance)
                : startSize + (distance - startDistance) / AndroidUtilities.dp(110.0F) * (1.21F - minScale);
        sticker.scale.setParams(900.0F, 1.0F).setTarget(Math.max(minScale, Math.min(1.21F, newScale)));
        // Within 14dp of the centre the angle is unstable, so rotation pauses and lastAngle is
        // reset to avoid a jump when the finger moves out again.
        if (distance < AndroidUtilities.dp(14.0F)) {
            lastAngle = Float.NaN;
            return;
        }
        float angle = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
        if (!Float.isNaN(lastAngle)) {
            accumulatedAngle += normalizeAngle(angle - lastAngle);
        }
        lastAngle = angle;
        float rotation = startRotation + accumulatedAngle;
        // Snaps when within 5 degrees of a multiple of 90: 87 snaps to 90, while 84 stays free.
        float snap = Math.round(rotation / 90.0F) * 90;
        if (Math.abs(rotation - snap) < 5.0F) {
            snapped = true;
        }
        if (snapped && !wasSnapped) {
            performHapticFeedback(4);
        }
        wasSnapped = snapped;
        sticker.rotation.setParams(900.0F, 0.95F).setTarget(snapped ? snap : rotation);
    }

    // Draws the bitmap as a 14x14 mesh that is folded back along a line to look like a peeling sticker.
    private void drawCurledBitmap(Canvas canvas, Bitmap bitmap, float centerX, float centerY, float size, float curl,
            float bend, float rotation, float directionX, float directionY) {
        // The fold line lies along the direction of travel at -size/2 + size * curl. Curl 0 folds
        // nothing, and curl 0.9 puts the line at 0.4 * size, so most of the sticker is lifted.
        float foldLine = -size / 2.0F + size * curl;
        float radius = 0.3F * size;
        float cameraDistance = 3.2F * size;
        // Points behind the fold wrap around a cylinder of radius 0.3 * size up to 0.72 * bend
        // radians; anything past that arc continues as a flat flap.
        float maxAngle = 0.72F * bend;
        float arcLength = radius * maxAngle;
        double radians = rotation;
        float cos = (float) Math.cos(Math.toRadians(radians));
        float sin = (float) Math.sin(Math.toRadians(radians));
        int vertex = 0;
        for (int row = 0; row <= 14; row++) {
            int column = 0;
            while (column <= 14) {
                float localX = (column / 14.0F - 0.5F) * size;
                float localY = (row / 14.0F - 0.5F) * size;
                // Mesh points are rotated first so the fold is measured in the sticker's rotated
                // frame, then expressed along and across the direction vector.
                float rotatedX = localX * cos - localY * sin;
                float rotatedY = localX * sin + localY * cos;
                float along = rotatedX * directionX + rotatedY * directionY;
                float across = -rotatedX * directionY + rotatedY * directionX;
                float beyond = foldLine - along;
                float depth = 0.0F;
                float shade = 1.0F;
                if (beyond > 0.0F) {
                    float angle = Math.min(maxAngle, beyond / radius);
                    float flat = Math.max(0.0F, beyond - arcLength);
                    double angleValue = angle;
                    along = foldLine - (float) Math.sin(angleValue) * radius - (float) Math.cos(angleValue) * flat;
                    depth = (1.0F - (float) Math.cos(angleValue)) * radius + flat * (float) Math.sin(angleValue);
                    // Shading darkens the bent part: at the full 0.72 rad angle cos is about 0.75,
                    // giving 0.62 + 0.38 * 0.75, about 0.90 brightness.
                    shade = (float) Math.cos(angleValue) * 0.38F + 0.62F;
                }
                // Simple perspective from a camera 3.2 * size away enlarges lifted parts, and the
                // depth * 0.15 term shifts them upward.
                float perspective = cameraDistance / (cameraDistance - depth);
                int offset = vertex * 2;
                meshVertices[offset] = centerX + (along * directionX - across * directionY) * perspective;
                meshVertices[offset + 1] = centerY + (along * directionY + across * directionX) * perspective - depth * 0.15F;
                int brightness = (int) (255.0F * shade);
                // drawBitmapMesh multiplies these per-vertex colours into the bitmap, so grey
                // values darken the curled side.
                meshColors[vertex] = Color.rgb(brightness, brightness, brightness);
                column++;
                vertex++;
            }
        }
        canvas.drawBitmapMesh(bitmap, 14, 14, meshVertices, 0, meshColors, 0, bitmapPaint);
    }

    /**
     * Rounds to two decimals, for example 33.3333 to 33.33, so saved and compared coordinates do
     * not differ by float noise.
     */
    private static double round2(float value) {
        return Math.round(value * 100.0F) / 100.0;
    }

    private void drawCurled(Canvas canvas, StickerItem sticker, Bitmap bitmap, float x, float y, float size, float curl,
            float bend) {
        drawCurledBitmap(canvas, bitmap, x, y, size, curl, bend, sticker.rotation.value, sticker.directionX, sticker.directionY);
    }

    /**
     * Writes every on-card sticker's target position (as fractions of the face), rotation, scale
     * and auto-placed flag, and removes entries for stickers off the card. It is skipped until the
     * face has a size, since positions are divided by it.
     */
    private void saveLocal() {
        if (!preview && !(faceWidth <= 0.0F) && !(faceHeight <= 0.0F)) {
            SharedPreferences.Editor editor = preferences.edit();
            for (StickerItem sticker : stickers.values()) {
                if (sticker.isOnCard()) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("x", sticker.x.target / faceWidth);
                        object.put("y", sticker.y.target / faceHeight);
                        object.put("r", sticker.rotation.target);
                        object.put("s", sticker.scale.target);
                        object.put("q", sticker.autoPlaced);
                        editor.putString(sticker.address, object.toString());
                    } catch (Exception ignore) {}
                    continue;
                }
                editor.remove(sticker.address);
            }
            String address = backgroundAddress;
            if (address == null) {
                editor.remove("style");
            } else {
                editor.putString("style", address);
            }
            editor.apply();
        }
    }

    /**
     * Drawn size including the press pulse: a full press adds 4%, and pulseDamp at 1 cuts that to
     * 0.4%.
     */
    private float getStickerSize(StickerItem sticker) {
        return getBaseSize() * sticker.liftScale.value * sticker.scale.value
                * (sticker.press.value * 0.04F * (1.0F - sticker.pulseDamp.value * 0.9F) + 1.0F);
    }

    /**
     * Draws the suggested placement outline: a faint fill, a wide low-alpha dark stroke, then a
     * thin white dash on top. The dash phase scrolls at 18dp per second of hoverTime.
     */
    private void drawTarget(Canvas canvas) {
        float alpha = Utilities.clamp01(targetSpring.value);
        if (!(alpha < 0.01F) && updateTargetPath()) {
            targetFillPaint.setAlpha((int) (22.0F * alpha));
            canvas.drawPath(targetPath, targetFillPaint);
            float dash = AndroidUtilities.dp(6.0F);
            float gap = AndroidUtilities.dp(4.5F);
            float period = dash + gap;
            targetDashPaint.setPathEffect(new DashPathEffect(new float[]{dash, gap},
                    period - hoverTime * AndroidUtilities.dp(18.0F) % period));
            targetDashPaint.setStrokeWidth(AndroidUtilities.dp(3.2F));
            targetDashPaint.setColor(Color.argb((int) (40.0F * alpha), 0, 18, 48));
            canvas.drawPath(targetPath, targetDashPaint);
            targetDashPaint.setStrokeWidth(AndroidUtilities.dp(1.8F));
            targetDashPaint.setColor(Color.argb((int) (alpha * 180.0F), 255, 255, 255));
            canvas.drawPath(targetPath, targetDashPaint);
        }
    }

    /**
     * Debounced save. It waits another second while a touch is active or the face is not ready
     * (unless destroyed), skips when the layout matches the server card, and otherwise sends every
     * on-card sticker in draw order. The cached user card is updated right away with the expected
     * result and rolled back in onStickersSaved on failure.
     */
    private void sendStickers() {
        if (!saveScheduled || requestId != 0) {
            return;
        }
        if (!destroyed && (touchActive || !updateFaceMatrix())) {
            AndroidUtilities.runOnUIThread(saveRunnable, 1000L);
            return;
        }
        if (getStateSignature().equals(cardSignature)) {
            saveScheduled = false;
            return;
        }
        TL_wallet.setCardStickers request = new TL_wallet.setCardStickers();
        for (StickerItem sticker : getSortedStickers()) {
            if (!sticker.isOnCard()) {
                continue;
            }
            TL_wallet.inputWalletCardSticker input = new TL_wallet.inputWalletCardSticker();
            input.nft_address = sticker.address;
            input.coordinates = getCoordinates(sticker);
            request.stickers.add(input);
            // The background is sent only when its sticker is still on the card and its collection
            // still allows backgrounds.
            if (sticker.address.equals(backgroundAddress) && canBeBackground(sticker)) {
                request.bg_nft_address = sticker.address;
            }
        }
        saveScheduled = false;
        int currentAccount = hostFragment.getCurrentAccount();
        TL_wallet.card previousCard = card;
        updateUserCard(currentAccount, buildCard(request));
        requestId = ConnectionsManager.getInstance(currentAccount)
                .sendRequestTyped(request, AndroidUtilities::runOnUIThread,
                        (response, error) -> onStickersSaved(currentAccount, previousCard, response, error));
    }

    /**
     * Draws the contents of the sticker layer in face coordinates: sparkles, ripples, the
     * placement target, then placed and landing stickers in draw order, and finally the selection
     * frame. It also reports to cardView how much the stickers overlap its obstacle rectangles.
     */
    private void drawStickers(Canvas canvas) {
        if (faceWidth <= 0.0F) {
            return;
        }
        bitmapPaint.setShader(null);
        bitmapPaint.setColorFilter(null);
        for (Sparkle sparkle : sparkles) {
            float progress = sparkle.age / sparkle.lifetime;
            float fade;
            // Sparkles fade in over the first 10% of their life, then fade out quadratically.
            if (progress < 0.1F) {
                fade = progress / 0.1F;
            } else {
                float out = 1.0F - (progress - 0.1F) / 0.9F;
                fade = out * out;
            }
            float size = sparkle.size * (0.4F * fade + 0.6F);
            bitmapPaint.setColor(-1);
            bitmapPaint.setAlpha((int) (Utilities.clamp01(fade) * 130.0F));
            canvas.save();
            canvas.translate(sparkle.x, sparkle.y);
            canvas.rotate(sparkle.rotation);
            sparklePath.rewind();
            // Four-pointed star: tips at twice the size on each axis, inner corners at 0.35 of the
            // size on the diagonals.
            float negative = -size;
            float tipNegative = negative * 2.0F;
            sparklePath.moveTo(0.0F, tipNegative);
            float inner = size * 0.35F;
            float innerNegative = negative * 0.35F;
            sparklePath.lineTo(inner, innerNegative);
            float tip = size * 2.0F;
            sparklePath.lineTo(tip, 0.0F);
            sparklePath.lineTo(inner, inner);
            sparklePath.lineTo(0.0F, tip);
            sparklePath.lineTo(innerNegative, inner);
            sparklePath.lineTo(tipNegative, 0.0F);
            sparklePath.lineTo(innerNegative, innerNegative);
            sparklePath.close();
            canvas.drawPath(sparklePath, bitmapPaint);
            canvas.restore();
        }
        bitmapPaint.setAlpha(255);
        for (Ripple ripple : ripples) {
            float fade = 1.0F - Utilities.clamp01(ripple.age / 0.42F);
            ripplePaint.setColor(-1);
            ripplePaint.setAlpha((int) (fade * 90.0F));
            ripplePaint.setStrokeWidth(AndroidUtilities.dp(2.4F) * fade);
            // Ripple radius grows from 0.42 to 0.85 of the base size as it fades, with the fastest
            // growth at the start.
            canvas.drawCircle(ripple.x, ripple.y, getBaseSize() * ((1.0F - fade * fade * fade) * 0.43F + 0.42F), ripplePaint);
        }
        drawTarget(canvas);
        // Shimmer band position follows the card tilt, so the stickers glint as the card turns.
        float shimmer = (cardRotationY + cardRotationX * 0.6F) / 10.0F;
        shimmerMatrix.setScale(faceWidth * 1.5F, 1.0F);
        shimmerMatrix.postRotate(-24.0F);
        shimmerMatrix.postTranslate(-faceWidth * 0.25F + shimmer * faceWidth * 0.45F, 0.0F);
        shimmerGradient.setLocalMatrix(shimmerMatrix);
        ArrayList<RectF> obstacles = cardView.getStickerObstacles();
        RectF obstacle0 = obstacles.get(0);
        RectF obstacle1 = obstacles.get(1);
        RectF obstacle2 = obstacles.get(2);
        RectF obstacle3 = obstacles.get(3);
        RectF obstacle4 = obstacles.get(4);
        RectF obstacle5 = obstacles.get(5);
        float overlap2 = 0.0F;
        float overlap0 = 0.0F;
        float overlap1 = 0.0F;
        float overlap5 = 0.0F;
        for (StickerItem sticker : getSortedStickers()) {
            int state = sticker.state;
            // Flights from the list are drawn here only once they are low (lift 0.3 or below);
            // higher ones are drawn by onDraw above the list.
            if (state == 2 || state == 1 && (!sticker.fromList || sticker.lift.value <= 0.3F)) {
                Bitmap bitmap = sticker.getProcessedBitmap();
                float press = sticker.press.value;
                float appear = Utilities.clamp01(sticker.appear.value);
                float size = getBaseSize() * sticker.liftScale.value * sticker.scale.value
                        * ((1.0F - sticker.pulseDamp.value * 0.9F) * (0.04F * press) + 1.0F) * (0.2F * appear + 0.8F);
                if (bitmap != null && !(size < 1.0F)) {
                    // Pressing lifts the sticker to at least 70% of the press amount for the
                    // shadow.
                    float lift = Math.max(sticker.lift.value, 0.7F * press);
                    float shadowOffset = AndroidUtilities.dp(1.5F) + AndroidUtilities.dp(9.0F) * lift;
                    // The sticker and its shadow shift in opposite directions with card tilt for
                    // parallax, more when lifted.
                    float tiltX = (float) Math.sin(Math.toRadians(cardRotationY)) * shadowOffset * 2.2F;
                    float tiltY = (float) Math.sin(Math.toRadians(cardRotationX)) * shadowOffset * 2.2F;
                    float centerX = sticker.x.value + sticker.offsetX.value + tiltX;
                    float centerY = sticker.y.value + sticker.offsetY.value + tiltY - AndroidUtilities.dp(4.0F) * lift;
                    float shadowX = sticker.x.value - tiltX * 0.3F;
                    float shadowY = sticker.y.value - 0.3F * tiltY + 0.22F * shadowOffset;
                    float shadowAlpha = Utilities.clamp01(3.0F * lift + press * 1.5F + sticker.flash.value + sticker.curl.value);
                    stickerBounds.set(Math.min(centerX, shadowX) - size, Math.min(centerY, shadowY) - size,
                            Math.max(centerX, shadowX) + size, Math.max(centerY, shadowY) + size);
                    // Stickers whose bounds touch obstacle 3 are drawn in their own layer so the
                    // obstacle shape can be cut out of them.
                    boolean intersects = RectF.intersects(stickerBounds, obstacle3);
                    float half = size * 0.4F;
                    tempRect.set(centerX - half, centerY - half, centerX + half, centerY + half);
                    // Overlap uses the inner 80% of the sticker (half size 0.4), scaled by appear,
                    // and keeps the maximum over all stickers for each obstacle group.
                    overlap0 = Math.max(overlap0, Math.max(overlapAmount(tempRect, obstacle0), overlapAmount(tempRect, obstacle4)) * appear);
                    overlap1 = Math.max(overlap1, overlapAmount(tempRect, obstacle1) * appear);
                    overlap5 = Math.max(overlap5, overlapAmount(tempRect, obstacle5) * appear);
                    overlap2 = Math.max(overlap2, overlapAmount(tempRect, obstacle2) * appear);
                    int layer = intersects ? canvas.saveLayer(stickerBounds, null) : -1;
                    canvas.save();
                    canvas.rotate(sticker.rotation.value, shadowX, shadowY);
                    drawShadow(canvas, sticker, shadowX, shadowY, (0.08F * lift + 0.97F + sticker.flash.value * 0.07F) * size,
                            Math.max(lift, sticker.curl.value * 0.5F), sticker.flash.value, shadowAlpha * appear);
                    canvas.restore();
                    float left = centerX - size;
                    float top = centerY - size;
                    float right = centerX + size;
                    float bottom = centerY + size;
                    // The layer confines the shimmer rectangle, drawn with SRC_ATOP, to the
                    // sticker's own pixels.
                    int saveLayer = canvas.saveLayer(left, top, right, bottom, null);
                    bitmapPaint.setAlpha((int) (255.0F * appear));
                    float curl = sticker.curl.value;
                    if (curl > 0.004F) {
                        drawCurled(canvas, sticker, bitmap, centerX, centerY, size, curl, 1.0F);
                    } else {
                        canvas.save();
                        canvas.rotate(sticker.rotation.value, centerX, centerY);
                        float halfSize = size / 2.0F;
                        tempRect.set(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize);
                        canvas.drawBitmap(bitmap, null, tempRect, bitmapPaint);
                        canvas.restore();
                    }
                    bitmapPaint.setAlpha(255);
                    canvas.drawRect(left, top, right, bottom, shimmerPaint);
                    canvas.restoreToCount(saveLayer);
                    if (intersects) {
                        // Erases the card obstacle shape from this sticker's layer before
                        // compositing it.
                        cardView.fillObstaclePath(tempPath, faceWidth, faceHeight);
                        canvas.drawPath(tempPath, cutoutPaint);
                        canvas.restoreToCount(layer);
                    }
                }
            }
        }
        drawSelection(canvas);
        cardView.setObstacleOverlap(overlap0, overlap1, overlap5, overlap2);
    }

    /**
     * Linear search of the current server card for an entry with the given NFT address; null
     * without a card or a match.
     */
    private TL_wallet.cardSticker findCardSticker(String address) {
        TL_wallet.card current = card;
        if (current != null) {
            ArrayList<TL_wallet.cardSticker> cardStickers = current.stickers;
            if (cardStickers != null) {
                for (TL_wallet.cardSticker cardSticker : cardStickers) {
                    TL_wallet.nftItem nft = cardSticker.nft;
                    if (nft != null && address.equals(nft.address)) {
                        return cardSticker;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Tiles the sticker's pattern image across the face on a 336 x 205 reference grid: columns
     * every 33 units, rows every 37, every second column shifted by 18. It clips to the rounded
     * face minus the obstacles and fades toward the edges. During a reveal the incoming pattern is
     * clipped to the growing circle, and the outgoing pattern shrinks away inside it.
     */
    private void drawPattern(Canvas canvas, StickerItem sticker, float alpha, float radius, boolean outgoing) {
        Bitmap bitmap = sticker.patternReceiver.getBitmap();
        if (bitmap != null && sticker.backdrop != null) {
            canvas.save();
            RoundRectUtils.addRoundRect(tempPath, faceWidth, faceHeight);
            canvas.clipPath(tempPath);
            cardView.fillObstaclePath(tempPath, faceWidth, faceHeight);
            canvas.clipPath(tempPath, Region.Op.DIFFERENCE);
            if (radius >= 0.0F && !outgoing) {
                tempPath.rewind();
                tempPath.addCircle(originX * faceWidth, originY * faceHeight, radius, Path.Direction.CW);
                canvas.clipPath(tempPath);
            }
            // The pattern colour is forced opaque and tinted over the image's own shape with
            // SRC_IN.
            bitmapPaint.setColorFilter(new PorterDuffColorFilter(sticker.backdrop.pattern_color | 0xff000000, PorterDuff.Mode.SRC_IN));
            float scaleX = faceWidth / 336.0F;
            float scaleY = faceHeight / 205.0F;
            int columnIndex = 0;
            for (int column = 16; column < 336; column += 33, columnIndex++) {
                for (int row = columnIndex % 2 * 18 + 16; row < 205; row += 37) {
                    float centerX = column * scaleX;
                    float centerY = row * scaleY;
                    float size = 12.0F * scaleX;
                    // Edge fade reaches full strength 48 units from the border: the corner tile at
                    // column 16, row 16 gets 16/48 = 0.33, a smoothstep of 0.26, so alpha 0.15 *
                    // 0.26, about 0.04.
                    float edge = Utilities.clamp01(Math.min(Math.min(column, 336 - column), Math.min(row, 205 - row)) / 48.0F);
                    float patternAlpha = 0.15F * alpha * (edge * edge * (3.0F - edge * 2.0F));
                    if (radius >= 0.0F) {
                        // wave rises from 0 at the circle edge to 1 at 120dp inside it, so
                        // patterns change in a band behind the expanding front.
                        float wave = Utilities.clamp01((radius - Utilities.distance(centerX, centerY, originX * faceWidth,
                                originY * faceHeight)) / AndroidUtilities.dp(120.0F));
                        if (outgoing) {
                            size *= 1.0F - 0.8F * wave;
                            patternAlpha *= 1.0F - Utilities.clamp01(wave * 1.6F);
                        } else {
                            // Incoming tiles grow from 20% with a sine overshoot of up to 0.28
                            // before settling at full size.
                            size *= ((float) Math.sin(wave * 3.141592653589793) * 0.28F + wave) * 0.8F + 0.2F;
                            patternAlpha *= Utilities.clamp01(wave * 1.6F);
                        }
                    }
                    bitmapPaint.setAlpha((int) (patternAlpha * 255.0F));
                    float half = size / 2.0F;
                    tempRect.set(centerX - half, centerY - half, centerX + half, centerY + half);
                    canvas.drawBitmap(bitmap, null, tempRect, bitmapPaint);
                }
            }
            bitmapPaint.setColorFilter(null);
            bitmapPaint.setAlpha(255);
            canvas.restore();
        }
    }

    /**
     * A crossfade blends alphas with a smoothstep. A reveal grows a circle to 1.2 times the face
     * width with a quartic ease-out, large enough to cover the face from any origin.
     */
    private void drawBackgroundPattern(Canvas canvas) {
        if (!(faceWidth <= 0.0F)) {
            float progress;
            if (backgroundFadeIn) {
                float value = backgroundProgress;
                progress = value * value * (3.0F - value * 2.0F);
            } else {
                progress = 1.0F - (float) Math.pow(1.0F - backgroundProgress, 4.0);
            }
            boolean fade = backgroundFadeIn;
            float radius = !fade && !(progress >= 1.0F) ? faceWidth * 1.2F * progress : -1.0F;
            StickerItem previous = previousBackground;
            if (previous != null && progress < 1.0F) {
                drawPattern(canvas, previous, fade ? 1.0F - progress : 1.0F, radius, true);
            }
            StickerItem current = backgroundSticker;
            if (current != null) {
                drawPattern(canvas, current, backgroundFadeIn ? progress : 1.0F, radius, false);
            }
        }
    }

    /**
     * Builds the same "address:coordinates;...bg:address" format as getStateSignature, so
     * sendStickers can compare server and local state as strings. A missing background appends
     * "null" in both.
     */
    private static String getCardSignature(TL_wallet.card walletCard) {
        StringBuilder builder = new StringBuilder();
        ArrayList<TL_wallet.cardSticker> cardStickers = walletCard.stickers;
        if (cardStickers != null) {
            for (TL_wallet.cardSticker cardSticker : cardStickers) {
                TL_wallet.nftItem nft = cardSticker.nft;
                if (nft != null) {
                    builder.append(nft.address);
                    builder.append(':');
                    builder.append(formatCoordinates(cardSticker.coordinates));
                    builder.append(';');
                }
            }
        }
        StringBuilder result = builder.append("bg:");
        TL_wallet.nftItem background = walletCard.bg_nft_item;
        return result.append(background == null ? null : background.address).toString();
    }

    /**
     * Draws a dashed circle 9dp outside the sticker with a handle on each side along its rotated
     * horizontal axis; isOnHandle tests the same two handle positions.
     */
    private void drawSelection(Canvas canvas) {
        StickerItem sticker = selectedSticker;
        if (sticker != null && sticker.state == 2) {
            float centerX = sticker.x.value + sticker.offsetX.value;
            float centerY = sticker.y.value + sticker.offsetY.value;
            float radius = getStickerSize(sticker) * 0.5F + AndroidUtilities.dp(9.0F);
            int side = -1;
            selectionPaint.setColor(-1);
            Paint.Style style = Paint.Style.STROKE;
            selectionPaint.setStyle(style);
            selectionPaint.setStrokeCap(Paint.Cap.ROUND);
            selectionPaint.setStrokeWidth(AndroidUtilities.dp(2.0F));
            if (selectionPaint.getPathEffect() == null) {
                float[] intervals = {AndroidUtilities.dp(10.0F), AndroidUtilities.dp(10.0F)};
                selectionPaint.setPathEffect(new DashPathEffect(intervals, 0.5F));
            }
            selectionPaint.setShadowLayer(AndroidUtilities.dp(0.75F), 0.0F, 0.0F, 1342177280);
            handleStrokePaint.setColor(-1);
            handleStrokePaint.setStyle(style);
            handleStrokePaint.setStrokeWidth(AndroidUtilities.dp(2.66F));
            handleStrokePaint.setShadowLayer(AndroidUtilities.dp(0.75F), 0.0F, 0.0F, 1342177280);
            handleFillPaint.setColor(-15033089);
            canvas.save();
            canvas.rotate(sticker.rotation.value, centerX, centerY);
            float left = centerX - radius;
            float top = centerY - radius;
            float right = centerX + radius;
            float bottom = centerY + radius;
            // The circle is drawn as two 180-degree arcs with the same dash pattern.
            canvas.drawArc(left, top, right, bottom, 0.0F, 180.0F, false, selectionPaint);
            canvas.drawArc(left, top, right, bottom, 180.0F, 180.0F, false, selectionPaint);
            for (; side <= 1; side += 2) {
                float handleX = side * radius + centerX;
                canvas.drawCircle(handleX, centerY, AndroidUtilities.dp(5.66F), handleStrokePaint);
                canvas.drawCircle(handleX, centerY, AndroidUtilities.dp(4.66F), handleFillPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Base sticker size is 23.1% of the face width; a 300 px face gives 69.3 px at scale 1.
     */
    private float getBaseSize() {
        return faceWidth * 0.231F;
    }

    /**
     * Shadow bitmap drawn 176/128 times the sticker size and a little larger when lifted. Its
     * opacity starts at 0.16, drops slightly with lift and rises with the landing flash.
     */
    private void drawShadow(Canvas canvas, StickerItem sticker, float x, float y, float size, float lift, float flash,
            float alpha) {
        if (!(alpha <= 0.01F) && sticker.shadowBitmap != null) {
            float half = size * 176.0F / 128.0F * (0.05F * lift + 1.0F) / 2.0F;
            tempRect.set(x - half, y - half, x + half, y + half);
            int previousAlpha = bitmapPaint.getAlpha();
            bitmapPaint.setColor(-16044452);
            bitmapPaint.setAlpha((int) (Utilities.clamp01(lift * -0.049999997F + 0.16F + flash * 0.12F) * 255.0F
                    * Utilities.clamp01(sticker.processedAlpha.value) * alpha));
            canvas.drawBitmap(sticker.shadowBitmap, null, tempRect, bitmapPaint);
            bitmapPaint.setColor(-1);
            bitmapPaint.setAlpha(previousAlpha);
        }
    }

    /**
     * Sends a sticker back to the list instantly, without the flight, and gives its cell a small
     * overshoot pop; used when the list is not visible.
     */
    private void resetToList(StickerItem sticker) {
        if (sticker.address.equals(backgroundAddress)) {
            clearBackground();
        }
        sticker.autoPlaced = false;
        resetState(sticker);
        View view = findCell(sticker);
        if (view != null) {
            view.setScaleX(0.93F);
            view.setScaleY(0.93F);
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(260L).setInterpolator(new OvershootInterpolator(2.0F))
                    .start();
        }
        performHapticFeedback(3);
        saveLocal();
        scheduleFrame();
    }

    /**
     * Hermite smoothstep between from and to; for value 0.635 between 0.45 and 0.82 it gives 0.5.
     */
    private static float smoothStep(float value, float from, float to) {
        float progress = Utilities.clamp01((value - from) / (to - from));
        return progress * progress * (3.0F - progress * 2.0F);
    }

    /**
     * Bursts 14 sparkles at the landing point, evenly spaced around the circle with up to 0.35 rad
     * of jitter, random speed, size and a 0.7 to 1.05 s life.
     */
    private void spawnSparkles(float x, float y) {
        Random random = new Random();
        for (int index = 0; index < 14; index++) {
            Sparkle sparkle = new Sparkle();
            float angle = (float) (index / 14.0F * 3.141592653589793 * 2.0) + random.nextFloat() * 0.35F;
            float speed = AndroidUtilities.dp(265.0F) + random.nextFloat() * AndroidUtilities.dp(180.0F);
            sparkle.x = x;
            sparkle.y = y;
            double angleValue = angle;
            sparkle.velocityX = (float) Math.cos(angleValue) * speed;
            sparkle.velocityY = (float) Math.sin(angleValue) * speed;
            sparkle.size = AndroidUtilities.dp(0.8F) + random.nextFloat() * AndroidUtilities.dp(1.1F);
            sparkle.lifetime = random.nextFloat() * 0.35F + 0.7F;
            sparkle.rotation = random.nextFloat() * 360.0F;
            sparkles.add(sparkle);
        }
    }

    /**
     * Returns the sticker for the item's address, creating it if new, and always refreshes its
     * item to the latest object.
     */
    private StickerItem obtainSticker(TL_wallet.nftItem item) {
        StickerItem sticker = stickers.get(item.address);
        if (sticker == null) {
            sticker = new StickerItem(item);
            stickers.put(item.address, sticker);
        }
        sticker.item = item;
        return sticker;
    }

    /**
     * Starts a drag. A placed sticker is converted to view coordinates; a list sticker starts at
     * its cell centre at the size of the cell image, fading from raw to processed. The grab offset
     * keeps the point under the finger fixed at first, and the state becomes 3, which onDraw
     * paints.
     */
    private void startDrag(StickerItem sticker, float x, float y) {
        selectedSticker = null;
        dragging = true;
        draggingPlaced = downState == 2;
        if (showHint) {
            // The first drag consumes the onboarding hint; the placement outline stays visible
            // only when dragging the hinted sticker out of the list.
            showPlacementHint = sticker == hintSticker && !draggingPlaced;
            cellHintShown = false;
            showHint = false;
            MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).apply();
        }
        float deleteVisibility = 1.0F;
        // An auto-placed sticker returns to full scale once the user moves it.
        if (sticker.autoPlaced) {
            sticker.autoPlaced = false;
            sticker.scale.setParams(420.0F, 0.8F).setTarget(1.0F);
        }
        View view = findCell(sticker);
        if (view != null) {
            view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(220L).start();
        }
        overCart = false;
        float[] position;
        if (draggingPlaced) {
            position = faceToView(sticker.x.value, sticker.y.value);
        } else {
            RectF rect = getCellRect(sticker);
            if (rect == null) {
                // Without an on-screen cell there is no start point for a list drag.
                return;
            }
            position = new float[]{rect.centerX(), rect.centerY()};
            sticker.liftScale.setParams(500.0F, 0.75F).set(rect.width() * getCellImageScale(sticker) / getBaseSize());
            sticker.processedAlpha.set(0.0F);
            callbacks.onDragFromList();
        }
        sticker.x.setParams(1100.0F, 0.9F).set(position[0]);
        sticker.y.setParams(1100.0F, 0.9F).set(position[1]);
        sticker.state = 3;
        sticker.order = ++orderCounter;
        sticker.processedAlpha.setTarget(1.0F);
        sticker.lift.setParams(320.0F, 0.75F).setTarget(1.0F);
        sticker.press.set(0.0F);
        dragOffsetX = position[0] - x;
        dragOffsetY = position[1] - y;
        trashSpring.setTarget(!draggingPlaced ? 0.0F : deleteVisibility);
        performHapticFeedback(3);
    }

    // Keeps at most ten stickers on the card by returning the oldest ones.
    private void trimStickers(StickerItem sticker) {
        ArrayList<StickerItem> placed = new ArrayList<>();
        for (StickerItem other : stickers.values()) {
            if (other != sticker && other.isOnCard()) {
                placed.add(other);
            }
        }
        if (placed.size() < 10) {
            return;
        }
        placed.sort(Comparator.comparingLong((StickerItem other) -> other.placeOrder));
        for (int index = 0; index <= placed.size() - 10; index++) {
            StickerItem oldest = placed.get(index);
            if (callbacks.isListVisible()) {
                returnToList(oldest);
            } else {
                resetToList(oldest);
            }
        }
        scheduleSave();
    }

    /**
     * Starts a background transition from the current pattern. The reveal origin comes from the
     * sticker's target position, so a null sticker keeps the previous origin.
     */
    private void setBackgroundSticker(StickerItem sticker, boolean fade) {
        previousBackground = backgroundSticker;
        backgroundSticker = sticker;
        backgroundProgress = 0.0F;
        backgroundFadeIn = fade;
        if (sticker != null) {
            originX = sticker.x.target / faceWidth;
            originY = sticker.y.target / faceHeight;
        }
        scheduleFrame();
    }

    /**
     * Ends a gesture. A drag becomes a flight back (when cancelled), a deletion (over the delete
     * zone), a placement, a throw or a return to the list. A tap opens the item (list cell) or
     * selects and animates the sticker (placed). A transform releases the press. All gesture flags
     * are then reset, and the layout is saved.
     */
    private void finishTouch(boolean cancelled, float velocityX, float velocityY) {
        getParent().requestDisallowInterceptTouchEvent(false);
        removeCallbacks(longPressRunnable);
        removeCallbacks(pressRunnable);
        releaseVelocity = velocityY;
        if (dragging) {
            callbacks.onDragEnd();
        }
        StickerItem sticker = touchedItem;
        if (sticker != null) {
            View view = findCell(sticker);
            if (view != null) {
                view.animate().scaleX(1.0F).scaleY(1.0F).setDuration(220L).start();
            }
            if (dragging) {
                // A cancelled drag of a placed sticker flies back to the position, scale and
                // rotation it had at ACTION_DOWN.
                if (cancelled && downState == 2) {
                    float[] from = viewToFace(sticker.x.value, sticker.y.value);
                    sticker.scale.setTarget(downSize);
                    sticker.rotation.setTarget(downRotation);
                    startFlight(sticker, from, new float[]{downStickerX, downStickerY, downSize}, false);
                } else if (cancelled) {
                    returnToList(sticker);
                } else if (overCart) {
                    // Deleted: state 5 flies into the delete icon and shrinks to 0, after which
                    // frameRunnable resets it into the list.
                    sticker.state = 5;
                    sticker.order = ++orderCounter;
                    sticker.placeOrder = 0L;
                    removing = true;
                    // The delete animation starts no earlier than frame 30 so the closing part
                    // plays promptly.
                    deleteFrameSpring.set(Math.max(30.0F, deleteFrameSpring.value));
                    sticker.x.setParams(500.0F, 0.9F).setTarget(getDeleteIconX());
                    sticker.y.setParams(500.0F, 0.9F).setTarget(getDeleteZoneY());
                    sticker.liftScale.setParams(240.0F, 0.95F).setTarget(0.0F);
                    sticker.lift.setTarget(0.0F);
                    sticker.rotation.setTarget(0.0F);
                    if (sticker.address.equals(backgroundAddress)) {
                        clearBackground();
                    }
                    performHapticFeedback(16);
                } else {
                    float[] point = viewToFace(sticker.x.value, sticker.y.value);
                    boolean onCard = point[0] >= 0.0F && point[0] <= faceWidth && point[1] >= 0.0F && point[1] <= faceHeight;
                    // A list sticker counts as thrown when released faster than 700dp/s while over
                    // the card, or flicked upward faster than 600dp/s from anywhere.
                    boolean thrown = !draggingPlaced && (float) Math.hypot(velocityX, velocityY) > AndroidUtilities.dp(700.0F)
                            && (onCard || velocityY < -AndroidUtilities.dp(600.0F));
                    float[] target;
                    if (onCard) {
                        target = findPlacement(sticker, point[0], point[1], false);
                    } else {
                        target = null;
                    }
                    if (thrown) {
                        // A throw looks for a free spot near where the sticker would be 80 ms
                        // later at the release velocity, clamped to the face; a plain drop uses
                        // the drop point as is.
                        target = findPlacement(sticker, Math.max(0.0F, Math.min(faceWidth, point[0] + velocityX * 0.08F)),
                                Math.max(0.0F, Math.min(faceHeight, point[1] + velocityY * 0.08F)), true);
                    }
                    if (target != null) {
                        startFlight(sticker, point, target, false);
                    } else {
                        returnToList(sticker);
                    }
                    if (target != null) {
                        sticker.thrown = thrown;
                        if (thrown) {
                            // Thrown stickers are given softer position springs so they glide in.
                            sticker.x.setParams(260.0F, 0.8F);
                            sticker.y.setParams(260.0F, 0.8F);
                        }
                    }
                }
            } else if (!transforming && !resizing) {
                // A press on a list cell (hitTarget false) without a drag opens the item.
                if (!cancelled) {
                    if (!hitTarget) {
                        ((WalletFragment) hostFragment).openNftItem(sticker.item);
                    } else {
                        selectedSticker = sticker;
                        sticker.liftScale.velocity += 3.0F;
                        sticker.order = ++orderCounter;
                        sticker.animating = true;
                        sticker.playedOnce = false;
                        sticker.imageReceiver.setAllowStartAnimation(true);
                        sticker.imageReceiver.startAnimation();
                        performHapticFeedback(3);
                    }
                }
            } else {
                sticker.press.setParams(380.0F, 0.62F).setTarget(0.0F);
                Spring rotation = sticker.rotation;
                // Normalising after a transform keeps later rotation targets within -180..180 so
                // the next turn takes the short way.
                rotation.value = normalizeAngle(rotation.value);
                rotation.target = normalizeAngle(rotation.target);
            }
        }
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        // The layout is saved only after gestures that could have changed it.
        if (sticker != null && (dragging || transforming || resizing)) {
            scheduleSave();
        }
        showPlacementHint = false;
        draggingPlaced = false;
        overCart = false;
        resizing = false;
        transforming = false;
        dragging = false;
        pressPending = false;
        touchActive = false;
        touchedItem = null;
        trashSpring.setTarget(0.0F);
        cartSpring.setTarget(0.0F);
        saveLocal();
        scheduleFrame();
    }

    /**
     * Per-frame update of the onboarding hints. It picks the hint sticker, computes its suggested
     * placement once the processed bitmap exists, animates both hint springs, dims the cell while
     * the peel is visible and positions the hint bubbles. It returns whether more frames are
     * needed.
     */
    private boolean updateHint(float dt) {
        if (preview) {
            return false;
        }
        if (showHint) {
            StickerItem candidate = findHintSticker();
            if (candidate != null && candidate != hintSticker) {
                hintSticker = candidate;
                hintTarget = null;
                hoverTime = 0.0F;
            }
        }
        StickerItem sticker = hintSticker;
        NftItemCell cell;
        if (sticker == null) {
            cell = null;
        } else {
            cell = findCell(sticker);
        }
        // The cell hint shows only for a gift sticker still in the list whose cell is fully
        // visible, and not while a menu is open or a touch is active.
        boolean visible = showHint && sticker != null && sticker.state == 0 && hasGift(sticker) && cell != null
                && isFullyVisible(cell) && !menuShown && !touchActive;
        if (sticker != null && (visible || showPlacementHint)) {
            sticker.getProcessedBitmap();
            if (hintTarget == null && sticker.processedBitmap != null) {
                // Only the first computation sticks: hintTarget stays fixed while the same sticker
                // is hinted, so the outline does not jump.
                hintTarget = findPlacement(sticker, faceWidth * 0.6F, faceHeight * 0.68F, true);
                sticker.autoPlaced = false;
            }
        }
        hintSpring.setTarget(visible ? 1.0F : 0.0F);
        // The outline needs a target and a traceable outline; either hint being active makes it
        // visible.
        targetSpring.setTarget(!visible && !showPlacementHint || hintTarget == null || getOutlinePath(sticker) == null ? 0.0F : 1.0F);
        boolean animating = hintSpring.step(dt) | targetSpring.step(dt);
        float hintValue = hintSpring.value;
        boolean active = hintValue > 0.002F || targetSpring.value > 0.002F;
        if (active) {
            hoverTime += dt;
        } else {
            hoverTime = 0.0F;
            if (!showHint && !showPlacementHint) {
                hintTarget = null;
            }
        }
        NftItemCell peelingCell;
        if (sticker != null && sticker.state == 0 && sticker.rawBitmap != null && hintValue > 0.002F && isHintPeeling()) {
            peelingCell = cell;
        } else {
            peelingCell = null;
        }
        NftItemCell previous = hoveredCard;
        if (previous != null && previous != peelingCell) {
            previous.setContentDimmed(false);
        }
        hoveredCard = peelingCell;
        if (peelingCell != null) {
            peelingCell.setContentDimmed(true);
        }
        updateHints(visible && hintSpring.value > 0.5F ? cell : null);
        return animating || active;
    }

    // Scores a grid of candidate spots on the card and returns {x, y, scale} of the best free one.
    private float[] findPlacement(StickerItem sticker, float preferredX, float preferredY, boolean search) {
        // A plain drop returns the drop point with the current scale and clears the auto-placed
        // flag.
        if (!search) {
            sticker.autoPlaced = false;
            return new float[]{preferredX, preferredY, sticker.scale.target};
        }
        ArrayList<RectF> obstacles = getObstacles();
        float minScale = AndroidUtilities.dp(32.0F) / getBaseSize();
        float currentScale = sticker.scale.target;
        sticker.autoPlaced = false;
        ArrayList<StickerItem> others = new ArrayList<>();
        for (StickerItem other : stickers.values()) {
            if (other != sticker && other.isOnCard()) {
                others.add(other);
            }
        }
        boolean hasPreferred = !Float.isNaN(preferredX) && !Float.isNaN(preferredY);
        // On an empty card, a placement from the list without a preferred point reuses the spot
        // shown by the hint outline, so the sticker lands where the user was shown.
        if (!hasPreferred && sticker == hintSticker && hintTarget != null && others.isEmpty()) {
            return hintTarget.clone();
        }
        if (!hasPreferred) {
            preferredX = faceWidth * 0.6F;
            preferredY = faceHeight * 0.68F;
        }
        // The seed mixes address, sticker count and the time in 400 ms buckets, so repeated calls
        // within a bucket agree while later placements vary.
        Random random = new Random(sticker.address.hashCode() * 7919L + others.size() * 31L + System.nanoTime() / 400000000L);
        // Each sticker already on the card shrinks a new one by 5 to 9%, down to 74% of its scale;
        // with 3 others and shrink 0.07 it gets 0.79 times its scale.
        float shrink = random.nextFloat() * 0.04F + 0.05F;
        float centerX = faceWidth * ((random.nextFloat() - 0.5F) * 0.08F + 0.5F);
        float centerY = faceHeight * ((random.nextFloat() - 0.5F) * 0.08F + 0.55F);
        float margin = getBaseSize() * minScale * 0.5F;
        float bestScore = -3.4028235E38F;
        float[] best = null;
        // Candidate points lie on a 5dp grid inset by half the minimum sticker size.
        for (float pointY = margin; pointY <= faceHeight - margin; pointY += (float) AndroidUtilities.dp(5.0F)) {
            for (float pointX = margin; pointX <= faceWidth - margin; pointX += (float) AndroidUtilities.dp(5.0F)) {
                float edge = Math.min(Math.min(pointX, faceWidth - pointX), Math.min(pointY, faceHeight - pointY));
                float scale = Math.min(Math.max(0.74F, 1.0F - others.size() * shrink) * currentScale, edge / (getBaseSize() * 0.5F));
                float obstacleDistance = Float.MAX_VALUE;
                for (RectF obstacle : obstacles) {
                    obstacleDistance = Math.min(obstacleDistance, distanceToRect(obstacle, pointX, pointY));
                }
                // fit is the largest scale that clears obstacles by 0.44 base sizes per unit and
                // other stickers by 0.29 base sizes per unit of combined scale.
                float fit = Math.min(scale, obstacleDistance / (getBaseSize() * 0.44F));
                for (StickerItem other : others) {
                    fit = Math.min(fit, Utilities.distance(pointX, pointY, other.x.target, other.y.target) / (getBaseSize() * 0.29F)
                            - other.scale.target);
                }
                // Points close to an edge lose up to 10% of their size.
                float size = fit * (Utilities.clamp01((edge - getBaseSize() * 0.5F * fit) / AndroidUtilities.dp(14.0F)) * 0.1F + 0.9F);
                if (!(size < minScale)) {
                    float score;
                    // On an empty card the score favours points near (0.6, 0.68) of the face,
                    // nudged 20% toward the preferred point, and larger sizes, plus up to 5dp of
                    // noise.
                    if (others.isEmpty()) {
                        score = Utilities.distance(pointX, pointY, faceWidth * 0.6F + (preferredX - faceWidth * 0.6F) * 0.2F,
                                faceHeight * 0.68F + (preferredY - faceHeight * 0.68F) * 0.2F) * -0.45F
                                + 1.1F * size * getBaseSize() + random.nextFloat() * AndroidUtilities.dp(5.0F);
                    } else {
                        float weightedX = pointX * size * size;
                        float weightedY = pointY * size * size;
                        float totalWeight = size * size;
                        float gap = Float.MAX_VALUE;
                        float alignment = 0.0F;
                        for (StickerItem other : others) {
                            gap = Math.min(gap, Utilities.distance(pointX, pointY, other.x.target, other.y.target)
                                    - getBaseSize() * 0.4F * (other.scale.target + size));
                            float otherScale = other.scale.target;
                            float weight = otherScale * otherScale;
                            float otherX = other.x.target;
                            weightedY += other.y.target * weight;
                            totalWeight += weight;
                            alignment = alignment + Math.max(0.0F, 1.0F - Math.abs(otherX - pointX) / (getBaseSize() * 0.12F))
                                    + Math.max(0.0F, 1.0F - Math.abs(other.y.target - pointY) / (getBaseSize() * 0.12F));
                            weightedX += otherX * weight;
                        }
                        // With other stickers, overlaps (negative gap) are penalised heavily and
                        // spacing counts up to 0.3 base sizes. Size and clearance score up; the
                        // weighted centroid drifting from a jittered centre, sharing a row or
                        // column with another sticker, distance from the face centre and from the
                        // preferred point score down.
                        score = (gap < 0.0F ? gap * 2.5F : Math.min(gap, getBaseSize() * 0.3F)) * 1.2F + size * 0.9F * getBaseSize()
                                + Math.min(Math.min(edge, obstacleDistance), getBaseSize()) * 0.2F
                                - Utilities.distance(weightedX / totalWeight, weightedY / totalWeight, centerX, centerY) * 0.35F
                                - alignment * getBaseSize() * 0.08F
                                - Utilities.distance(pointX, pointY, faceWidth * 0.5F, faceHeight * 0.55F) * 0.04F
                                + random.nextFloat() * AndroidUtilities.dp(10.0F)
                                - (hasPreferred ? Utilities.distance(pointX, pointY, preferredX, preferredY) * 0.04F : 0.0F);
                    }
                    if (score > bestScore) {
                        best = new float[]{pointX, pointY, size};
                        bestScore = score;
                    }
                }
            }
        }
        // Null when no grid point allows at least the minimum size; callers then send the sticker
        // back or wiggle its cell.
        return best;
    }

    /**
     * Hit test in face coordinates over placed stickers only, within 44% of the drawn size from
     * the centre; among overlaps the one with the highest order, drawn on top, wins.
     */
    private StickerItem findStickerAt(float x, float y) {
        StickerItem found = null;
        for (StickerItem sticker : stickers.values()) {
            if (sticker.state == 2 && Utilities.distance(x, y, sticker.x.value, sticker.y.value) < getStickerSize(sticker) * 0.44F
                    && (found == null || sticker.order > found.order)) {
                found = sticker;
            }
        }
        return found;
    }

    /**
     * Two-decimal text form used in signatures; rotation is taken modulo 360, so values 360 apart
     * compare equal.
     */
    private static String formatCoordinates(TL_stories.MediaAreaCoordinates coordinates) {
        if (coordinates == null) {
            return "";
        }
        return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", Double.valueOf(coordinates.x),
                Double.valueOf(coordinates.y), Double.valueOf(coordinates.w),
                Double.valueOf(coordinates.rotation % 360.0));
    }

    /**
     * A cell counts as fully visible when its on-screen rectangle is within 1 px of its full width
     * and height.
     */
    private boolean isFullyVisible(NftItemCell cell) {
        return cell.isShown() && cell.getGlobalVisibleRect(visibleRect) && visibleRect.width() >= cell.getWidth() - 1
                && visibleRect.height() >= cell.getHeight() - 1;
    }

    /**
     * Redraws the sticker layer when the card tilt changes outside the frame loop; returning true
     * lets the draw proceed.
     */
    private boolean onPreDraw() {
        float rotationX = cardView.getCardRotationX();
        float rotationY = cardView.getCardRotationY();
        if (rotationX != cardRotationX || rotationY != cardRotationY) {
            cardRotationX = rotationX;
            cardRotationY = rotationY;
            stickerLayer.invalidate();
        }
        return true;
    }

    /**
     * Refreshes the face size and both matrices. Returns false until the face is laid out and the
     * matrix is invertible, and callers skip their work in that case.
     */
    private boolean updateFaceMatrix() {
        faceWidth = cardView.getFrontFace().getWidth();
        float height = faceHeight = cardView.getFrontFace().getHeight();
        return faceWidth > 0.0F && height > 0.0F && cardView.computeFaceMatrix(this, frontMatrix) && frontMatrix.invert(inverseMatrix);
    }

    /**
     * Maps a cell's bounds into this view's coordinates by combining the cell's matrix with the
     * inverse of this view's. Null when the cell is detached, hidden, the matrix is singular or
     * the cell lies fully above or below this view.
     */
    private RectF getCellRect(StickerItem sticker) {
        View view = findCell(sticker);
        if (view != null && view.isShown()) {
            WalletCardView.getViewMatrix(view, tempMatrix);
            WalletCardView.getViewMatrix(this, cardMatrix);
            if (!cardMatrix.invert(cardMatrix)) {
                return null;
            }
            tempMatrix.postConcat(cardMatrix);
            RectF rect = new RectF(0.0F, 0.0F, view.getWidth(), view.getHeight());
            tempMatrix.mapRect(rect);
            if (!(rect.bottom <= 0.0F) && !(rect.top >= getHeight())) {
                return rect;
            }
        }
        return null;
    }

    private boolean isOnHandle(float x, float y) {
        StickerItem sticker = selectedSticker;
        if (sticker != null && sticker.state == 2) {
            float radius = getStickerSize(sticker) * 0.5F + AndroidUtilities.dp(9.0F);
            double angle = Math.toRadians(sticker.rotation.value);
            for (int side = -1; side <= 1; side += 2) {
                float centerX = sticker.x.value + sticker.offsetX.value;
                float offset = side * radius;
                float[] point = faceToView(centerX + (float) Math.cos(angle) * offset,
                        sticker.y.value + sticker.offsetY.value + offset * (float) Math.sin(angle));
                if (Utilities.distance(x, y, point[0], point[1]) < AndroidUtilities.dp(22.0F)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Converts a sticker's target position and size into percentage coordinates. w and h come from
     * the same pixel size, so on a 300 x 183 face at scale 1 the 69.3 px sticker gives w = 23.1
     * and h ≈ 37.87.
     */
    private TL_stories.MediaAreaCoordinates getCoordinates(StickerItem sticker) {
        TL_stories.MediaAreaCoordinates coordinates = new TL_stories.TL_mediaAreaCoordinates();
        float size = getBaseSize() * sticker.scale.target;
        coordinates.x = round2(sticker.x.target / faceWidth * 100.0F);
        coordinates.y = round2(sticker.y.target / faceHeight * 100.0F);
        coordinates.w = round2(size / faceWidth * 100.0F);
        coordinates.h = round2(size / faceHeight * 100.0F);
        // Rotation is stored in 0..360; -90 becomes 270.
        float rotation = sticker.rotation.target % 360.0F;
        coordinates.rotation = round2(rotation < 0.0F ? rotation + 360.0F : rotation);
        return coordinates;
    }

    /**
     * Creates a hint bubble sized to its longest line and adds it to this view's parent, one step
     * above this view in Z.
     */
    private TextMeasureUtils createHint(int textRes, boolean closeButton) {
        TextMeasureUtils hint = new TextMeasureUtils(getContext(), 3).setMultilineText(true)
                .setInnerPadding(11.0F, 6.0F, closeButton ? 15.0F : 11.0F, 7.0F).setCloseButton(closeButton)
                .setTextAlign(Layout.Alignment.ALIGN_NORMAL).setRounding(12.0F).setDuration(-1L);
        String text = LocaleController.getString(textRes);
        hint.setMaxWidthPx(TextMeasureUtils.getMaxLineWidth(text, hint.getTextPaint()));
        hint.setText(text);
        hint.setPadding(AndroidUtilities.dp(16.0F), 0, AndroidUtilities.dp(16.0F), 0);
        hint.setTranslationZ(getTranslationZ() + 1.0F);
        ((ViewGroup) getParent()).addView(hint, LayoutHelper.createFrame(-1, 150, Gravity.TOP));
        return hint;
    }

    // Picks the top-left fully visible list item that can be shown in the onboarding hint.
    private StickerItem findHintSticker() {
        StickerItem current = hintSticker;
        // Keeps the current hint sticker while it stays valid, so the hint does not hop between
        // cells as the list scrolls.
        if (current != null && current.state == 0) {
            NftItemCell cell = findCell(current);
            if (cell != null && isFullyVisible(cell) && hasGift(hintSticker)) {
                return hintSticker;
            }
        }
        float bestTop = 0.0F;
        StickerItem best = null;
        float bestLeft = 0.0F;
        for (NftItemCell cell : cardViews) {
            StickerItem sticker = stickers.get(cell.nftItem.address);
            if (sticker != null && sticker.state == 0 && hasGift(sticker) && cell.isAttachedToWindow() && isFullyVisible(cell)) {
                RectF rect = getCellRect(sticker);
                if (rect == null) {
                    continue;
                }
                if (best != null) {
                    float top = rect.top;
                    // A candidate replaces the best one only if its top is more than 1 px higher,
                    // or within 1 px of the same row and further left.
                    if (!(top < bestTop - 1.0F) && (!(Math.abs(top - bestTop) <= 1.0F) || !(rect.left < bestLeft))) {
                        continue;
                    }
                }
                bestTop = rect.top;
                bestLeft = rect.left;
                best = sticker;
            }
        }
        return best;
    }

    /**
     * Scales the unit outline of the hint sticker to its suggested size and moves it to the
     * suggested point, in face coordinates; false when there is no target or outline.
     */
    private boolean updateTargetPath() {
        Path path;
        if (hintTarget == null) {
            path = null;
        } else {
            path = getOutlinePath(hintSticker);
        }
        if (path == null) {
            return false;
        }
        float size = getBaseSize() * hintTarget[2];
        targetMatrix.setScale(size, size);
        targetMatrix.postTranslate(hintTarget[0], hintTarget[1]);
        path.transform(targetMatrix, targetPath);
        return true;
    }

    /**
     * Toggles the background. Choosing a sticker that is off the card places it and defers the
     * background until it lands. If no spot was found, the sticker stays in the list and the
     * choice is undone.
     */
    private void switchBackground(StickerItem sticker) {
        if (sticker.address.equals(backgroundAddress)) {
            clearBackground();
            return;
        }
        if (canBeBackground(sticker)) {
            backgroundAddress = sticker.address;
            if (sticker.isOnCard()) {
                setBackgroundSticker(sticker, false);
                scheduleSave();
            } else {
                pendingBackgroundAddress = sticker.address;
                placeFromList(sticker);
                if (sticker.state == 0) {
                    pendingBackgroundAddress = null;
                    backgroundAddress = null;
                } else {
                    scheduleSave();
                }
            }
            saveLocal();
        }
    }

    // Curl, lift and press amounts of the looping "peel" hint animation at the given time.
    private float[] getHintPhases(float time) {
        // The loop runs in three beats: curl rises over 0.45–0.82 s and falls over 1.3–1.72 s,
        // lift rises over 0.6–0.92 s and falls over 1.18–1.46 s with a small sine bounce, then a
        // short press blip over 1.58–1.92 s.
        hintPhases[0] = (smoothStep(time, 0.45F, 0.82F) - smoothStep(time, 1.3F, 1.72F)) * 0.9F;
        hintPhases[1] = smoothStep(time, 0.6F, 0.92F) - smoothStep(time, 1.18F, 1.46F)
                + (float) Math.sin(Utilities.clamp01((time - 0.92F) / 0.26F) * 3.141592653589793) * 0.035F;
        hintPhases[2] = smoothStep(time, 1.58F, 1.7F) - smoothStep(time, 1.7F, 1.92F);
        return hintPhases;
    }

    /**
     * Flies a list sticker to the best free spot. It starts at the cell centre, converted into
     * face coordinates, at the size of the cell image, fully lifted and raw. When there is no spot
     * or cell, the cell wiggles 3 degrees instead.
     */
    private void placeFromList(StickerItem sticker) {
        callbacks.holdFor(2600L);
        if (updateFaceMatrix()) {
            float[] target = findPlacement(sticker, Float.NaN, Float.NaN, true);
            RectF rect = getCellRect(sticker);
            if (target != null && rect != null) {
                sticker.liftScale.set(rect.width() * getCellImageScale(sticker) / getBaseSize());
                sticker.processedAlpha.set(0.0F);
                sticker.lift.set(1.0F);
                startFlight(sticker, viewToFace(rect.centerX(), rect.centerY()), target, true);
                performHapticFeedback(3);
                return;
            }
            NftItemCell cell = findCell(sticker);
            if (cell != null) {
                cell.animate().rotation(3.0F).setDuration(90L)
                        .withEndAction(() -> cell.animate().rotation(0.0F).setDuration(120L).start()).start();
            }
        }
    }

    /**
     * Starts the animated return to the list cell. A sticker still on the card is converted to
     * view coordinates, because state 4 is drawn by onDraw. Start values are recorded for
     * frameRunnable to interpolate from, and fast releases (over 650dp/s) shorten the trip from
     * 0.44 s to 0.32 s.
     */
    private void returnToList(StickerItem sticker) {
        sticker.placeOrder = 0L;
        if (sticker.address.equals(backgroundAddress)) {
            clearBackground();
        }
        if (sticker.isOnCard()) {
            float[] point = faceToView(sticker.x.value, sticker.y.value);
            sticker.x.set(point[0]);
            sticker.y.set(point[1]);
        }
        sticker.state = 4;
        sticker.returnProgress = 0.0F;
        sticker.returnStartX = sticker.x.value;
        sticker.returnStartY = sticker.y.value;
        sticker.returnStartScale = sticker.liftScale.value * sticker.scale.value;
        sticker.returnStartRotation = sticker.rotation.value;
        sticker.returnDuration = releaseVelocity > AndroidUtilities.dp(650.0F) ? 0.32F : 0.44F;
        releaseVelocity = 0.0F;
        NftItemCell cell = findCell(sticker);
        if (cell != null) {
            cell.animate().cancel();
            // The cell's current scale is committed and recorded, so frameRunnable can ease it
            // from there back to 1 during the return.
            cell.commitScale();
        }
        sticker.cellStartScale = cell != null ? cell.getScaleX() : 1.0F;
        RectF rect = getCellRect(sticker);
        if (rect != null) {
            float deltaX = rect.centerX() - sticker.returnStartX;
            float deltaY = rect.centerY() - sticker.returnStartY;
            float distance = (float) Math.hypot(deltaX, deltaY);
            sticker.directionX = distance > AndroidUtilities.dp(6.0F) ? deltaX / distance : 0.0F;
            sticker.directionY = distance > AndroidUtilities.dp(6.0F) ? deltaY / distance : 1.0F;
        }
        sticker.press.set(0.0F);
        sticker.scale.set(1.0F);
        sticker.order = ++orderCounter;
        saveLocal();
        scheduleFrame();
    }

    /**
     * The collection key is the slug up to its last dash, so "Name-42" checks "Name". A slug
     * without a dash, or whose only dash is first, is used whole.
     */
    public static boolean isBackgroundCollection(int account, String slug) {
        if (TextUtils.isEmpty(slug)) {
            return false;
        }
        int dash = slug.lastIndexOf('-');
        Set<?> collections = GiftsController.getInstance(account).backgroundCollections.get();
        return collections != null && collections.contains(dash > 0 ? slug.substring(0, dash) : slug);
    }

    /**
     * Cells show placed styling for any state other than 0, including flights, drags and returns.
     */
    private void updateCell(NftItemCell cell, StickerItem sticker) {
        cell.updatePlaced(sticker.state == 0 ? 0.0F : 1.0F, sticker.placedFlag);
    }

    /**
     * Positions or hides the two hint bubbles. The cell hint sits above the hinted cell. The
     * placement hint sits above the target outline, or below it when it would reach into the
     * status and action bar area.
     */
    private void updateHints(NftItemCell cell) {
        if (getParent() instanceof ViewGroup) {
            RectF rect;
            if (cell == null) {
                rect = null;
            } else {
                rect = getCellRect(hintSticker);
            }
            if (rect != null) {
                TextMeasureUtils hint = cardHint;
                if (hint == null) {
                    cardHint = createHint(R.string.cardStickerDragHint, true);
                } else if (cellHintShown && !hint.shown()) {
                    dismissHints();
                    return;
                }
                showHintAbove(cardHint, rect.centerX(), rect.top + AndroidUtilities.dp(4.0F));
                if (!cardHint.shown()) {
                    cardHint.show();
                }
                cellHintShown = true;
            } else {
                cellHintShown = false;
                TextMeasureUtils hint = cardHint;
                if (hint != null && hint.shown()) {
                    cardHint.hide();
                }
            }
            if (showPlacementHint && targetSpring.value > 0.5F) {
                StickerHost host = callbacks;
                if (host != null && host.isListVisible() && updateTargetPath()) {
                    if (stickerHint == null) {
                        stickerHint = createHint(R.string.cardStickerPlaceHint, false);
                    }
                    targetPath.computeBounds(targetBounds, true);
                    float[] top = faceToView(targetBounds.centerX(), targetBounds.top);
                    if (top[1] - AndroidUtilities.dp(2.0F) - AndroidUtilities.dp(56.0F)
                            < AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight()) {
                        float[] bottom = faceToView(targetBounds.centerX(), targetBounds.bottom);
                        showHintBelow(stickerHint, bottom[0], bottom[1] + AndroidUtilities.dp(2.0F));
                    } else {
                        showHintAbove(stickerHint, top[0], top[1] - AndroidUtilities.dp(2.0F));
                    }
                    if (!stickerHint.shown()) {
                        stickerHint.show();
                    }
                    return;
                }
            }
            TextMeasureUtils hint = stickerHint;
            if (hint != null && hint.shown()) {
                stickerHint.hide();
            }
        }
    }

    /**
     * Stores the card in the cached full user and persists it, so other screens see the new
     * layout; nothing happens when the full user is not loaded.
     */
    private static void updateUserCard(int account, TL_wallet.card walletCard) {
        long userId = UserConfig.getInstance(account).getClientUserId();
        TLRPC.UserFull full = MessagesController.getInstance(account).getUserFull(userId);
        if (full == null) {
            return;
        }
        full.wallet_card = walletCard;
        MessagesStorage.getInstance(account).updateUserInfo(full, false);
    }

    /**
     * A user without a wallet card gets an empty card, so applyCard still runs and sends stickers
     * back to the list.
     */
    private void onFullUserLoaded(TLRPC.UserFull full) {
        if (!destroyed && full != null) {
            TL_wallet.card walletCard = full.wallet_card;
            applyCard(walletCard == null ? new TL_wallet.card() : walletCard);
        }
    }

    /**
     * Removing before posting keeps at most one frame callback queued.
     */
    private void scheduleFrame() {
        if (!destroyed && isAttachedToWindow()) {
            removeCallbacks(frameRunnable);
            postOnAnimation(frameRunnable);
        }
    }

    /**
     * Abandons a pending list press so the list can handle the gesture.
     */
    private void cancelPress() {
        pressPending = false;
        removeCallbacks(pressRunnable);
        removeCallbacks(longPressRunnable);
        touchedItem = null;
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        scheduleFrame();
    }

    /**
     * Moves the loaded user onto the UI thread before view state is touched.
     */
    private void onFullUserReceived(TLRPC.UserFull full) {
        AndroidUtilities.runOnUIThread(() -> onFullUserLoaded(full));
    }

    private boolean hasGift(StickerItem sticker) {
        if (sticker != null) {
            TL_wallet.nftItem item = sticker.item;
            if (item != null && item.gift != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Long press. On a placed sticker it enters rotate-and-scale mode and keeps its animation
     * playing while pressed. On a list cell it opens the menu, but only after onPress has claimed
     * the touch.
     */
    private void onLongPress() {
        StickerItem sticker = touchedItem;
        if (sticker != null && !dragging) {
            if (hitTarget) {
                transforming = true;
                selectedSticker = sticker;
                lastAngle = Float.NaN;
                startDistance = Float.NaN;
                accumulatedAngle = 0.0F;
                wasSnapped = false;
                startRotation = sticker.rotation.target;
                sticker.pulseDamp.set(0.0F);
                touchedItem.press.setParams(260.0F, 0.58F).setTarget(1.0F);
                StickerItem touched = touchedItem;
                touched.order = ++orderCounter;
                touched.imageReceiver.setAllowStartAnimation(true);
                touchedItem.imageReceiver.startAnimation();
                performHapticFeedback(0);
                scheduleFrame();
                return;
            }
            if (touchActive) {
                NftItemCell cell = findCell(sticker);
                if (cell != null) {
                    showMenu(cell);
                }
            }
        }
    }

    /**
     * Wraps an angle into -180..180: 270 becomes -90 and -200 becomes 160.
     */
    private static float normalizeAngle(float angle) {
        float result = angle % 360.0F;
        if (result > 180.0F) {
            result -= 360.0F;
        }
        return result < -180.0F ? result + 360.0F : result;
    }

    /**
     * Fires 170 ms after touching a list cell with no large move: the view claims the gesture and
     * the cell shrinks to 94% as feedback.
     */
    private void onPress() {
        if (pressPending && touchedItem != null) {
            beginDrag();
            performHapticFeedback(4);
            NftItemCell cell = findCell(touchedItem);
            if (cell != null) {
                cell.commitScale();
                cell.animate().scaleX(0.94F).scaleY(0.94F).setDuration(100L).start();
            }
            scheduleFrame();
        }
    }

    /**
     * Adopts a server card. The card and its signature are always recorded, but sticker state is
     * only rewritten when no save is pending or in flight and no touch is active. In preview only
     * the background is set; otherwise restored stickers are moved to the server positions or sent
     * back, and the draw order follows the server list.
     */
    private void applyCard(TL_wallet.card newCard) {
        card = newCard;
        cardSignature = getCardSignature(newCard);
        if (!saveScheduled && requestId == 0 && !touchActive) {
            TL_wallet.nftItem backgroundItem = newCard.bg_nft_item;
            StickerItem background = null;
            String address;
            if (backgroundItem == null) {
                address = null;
            } else {
                address = backgroundItem.address;
            }
            boolean sameBackground = TextUtils.equals(address, backgroundAddress);
            if (!sameBackground) {
                backgroundAddress = address;
                pendingBackgroundAddress = null;
            }
            ArrayList<TL_wallet.cardSticker> cardStickers = newCard.stickers;
            if (cardStickers != null) {
                for (TL_wallet.cardSticker cardSticker : cardStickers) {
                    TL_wallet.nftItem nft = cardSticker.nft;
                    if (nft != null && nft.gift != null) {
                        obtainSticker(nft);
                    }
                }
            }
            if (preview) {
                TL_wallet.nftItem previewBackground = newCard.bg_nft_item;
                if (previewBackground != null && previewBackground.gift != null) {
                    background = obtainSticker(previewBackground);
                }
                previousBackground = background;
                backgroundSticker = background;
                backgroundProgress = 1.0F;
                updateStickerStyle();
                scheduleFrame();
                return;
            }
            if (!updateFaceMatrix()) {
                scheduleFrame();
                return;
            }
            applyingCard = true;
            // Stickers not restored yet are skipped; restoreSticker reads the new card for them on
            // the next frame.
            for (StickerItem sticker : getSortedStickers()) {
                if (sticker.restored) {
                    int state = sticker.state;
                    if (state != 3 && state != 4 && state != 5) {
                        TL_wallet.cardSticker cardSticker = findCardSticker(sticker.address);
                        if (cardSticker != null) {
                            // Coordinates already equal after two-decimal rounding are left alone,
                            // so the server echo of the user's own save does not snap an animating
                            // sticker.
                            if (sticker.isOnCard() && formatStickerCoordinates(sticker).equals(formatCoordinates(cardSticker.coordinates))) {
                                continue;
                            }
                            applyCoordinates(sticker, cardSticker.coordinates, sticker.autoPlaced);
                            continue;
                        }
                        if (sticker.isOnCard()) {
                            returnToList(sticker);
                        }
                    }
                }
            }
            ArrayList<TL_wallet.cardSticker> orderedStickers = newCard.stickers;
            if (orderedStickers != null) {
                // Re-bumps order in the server list order so draw order and getStateSignature
                // follow the server's sequence.
                for (TL_wallet.cardSticker cardSticker : orderedStickers) {
                    TL_wallet.nftItem nft = cardSticker.nft;
                    StickerItem sticker;
                    if (nft == null) {
                        sticker = null;
                    } else {
                        sticker = stickers.get(nft.address);
                    }
                    if (sticker != null && sticker.state == 2) {
                        sticker.order = ++orderCounter;
                    }
                }
            }
            if (!sameBackground) {
                String currentAddress = backgroundAddress;
                StickerItem sticker;
                if (currentAddress == null) {
                    sticker = null;
                } else {
                    sticker = stickers.get(currentAddress);
                }
                if (sticker != null && sticker.isOnCard()) {
                    setBackgroundSticker(sticker, false);
                } else {
                    // A background that is not on the card fades out rather than revealing.
                    setBackgroundSticker(null, true);
                }
            }
            applyingCard = false;
            saveLocal();
            scheduleFrame();
        }
    }

    /**
     * Ignores layouts that do not change size; otherwise every sticker is restored again at the
     * new face size.
     */
    private void onStickerLayerLayout(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
            return;
        }
        for (StickerItem sticker : stickers.values()) {
            sticker.restored = false;
        }
        scheduleFrame();
    }

    /**
     * Packs the transition for cardView: colours of both backdrops, reveal origin, eased progress
     * and a crossfade flag in the first ten slots. The rest of the 18 slots are filled by
     * StarGiftPalette.writeBackdrop for the outgoing (0) and incoming (1) backdrop.
     */
    private void updateStickerStyle() {
        StickerItem previous = previousBackground;
        float[] previousColors = StarGiftPalette.fromBackdrop(previous == null ? null : previous.backdrop);
        StickerItem current = backgroundSticker;
        float[] currentColors = StarGiftPalette.fromBackdrop(current == null ? null : current.backdrop);
        float fadeFlag = 1.0F;
        float progress;
        if (backgroundFadeIn) {
            float value = backgroundProgress;
            progress = value * value * (3.0F - value * 2.0F);
        } else {
            progress = 1.0F - (float) Math.pow(1.0F - backgroundProgress, 4.0);
        }
        float[] style = new float[18];
        System.arraycopy(new float[]{previousColors[0], previousColors[1], previousColors[2], currentColors[0],
                currentColors[1], currentColors[2], originX, originY, progress, !backgroundFadeIn ? 0.0F : fadeFlag}, 0,
                style, 0, 10);
        StickerItem from = previousBackground;
        StarGiftPalette.writeBackdrop(style, 0, from == null ? null : from.backdrop);
        StickerItem to = backgroundSticker;
        StarGiftPalette.writeBackdrop(style, 1, to == null ? null : to.backdrop);
        cardView.setStickerStyle(style);
    }

    /**
     * On success the cache takes the server card. When more edits were queued meanwhile, it
     * becomes the new baseline and they are sent at once; otherwise it is applied. On failure the
     * cache goes back to the card from before the send, the error is shown, the pending save is
     * dropped and the last known card is applied again.
     */
    private void onStickersSaved(int account, TL_wallet.card previousCard, TL_wallet.card result, TLRPC.TL_error error) {
        requestId = 0;
        if (result != null) {
            updateUserCard(account, result);
            if (!destroyed) {
                if (saveScheduled) {
                    card = result;
                    cardSignature = getCardSignature(result);
                    sendStickers();
                    return;
                }
                applyCard(result);
            }
        } else {
            if (previousCard != null) {
                updateUserCard(account, previousCard);
            }
            if (!destroyed) {
                if (error != null) {
                    BulletinFactory.of(hostFragment).showForError(error);
                }
                saveScheduled = false;
                TL_wallet.card current = card;
                if (current != null) {
                    applyCard(current);
                }
            }
        }
    }

    /**
     * Ratio of the sticker's full 288 px bitmap to its cell. The image fills 268 px of that
     * bitmap, between 10 px margins, so the image-to-cell width ratio is scaled by 288/268.
     * Without a laid-out cell it falls back to 0.77.
     */
    private float getCellImageScale(StickerItem sticker) {
        NftItemCell cell = findCell(sticker);
        if (cell != null && cell.getWidth() > 0 && cell.imageView.getWidth() > 0) {
            return (float) cell.imageView.getWidth() / cell.getWidth() * 288.0F / 268.0F;
        }
        return 0.77F;
    }

    private void onToggleBackgroundClick(StickerItem sticker) {
        switchBackground(sticker);
    }

    /**
     * Puts a sticker back into the list state at rest and clears any running scale animation on
     * its cell.
     */
    private void resetState(StickerItem sticker) {
        sticker.state = 0;
        sticker.placeOrder = 0L;
        sticker.liftScale.set(1.0F);
        sticker.scale.set(1.0F);
        sticker.rotation.set(0.0F);
        sticker.processedAlpha.set(0.0F);
        sticker.lift.set(0.0F);
        sticker.curl.set(0.0F);
        View view = findCell(sticker);
        if (view != null) {
            view.animate().cancel();
            view.setScaleX(1.0F);
            view.setScaleY(1.0F);
        }
    }

    private void onToggleStickerClick(StickerItem sticker) {
        toggleSticker(sticker.item);
    }

    /**
     * Icon centre of the fully expanded delete pill, 30dp from its left edge, matching
     * drawDeleteZone at full hover.
     */
    private float getDeleteIconX() {
        return getWidth() / 2.0F - getDeleteZoneWidth() / 2.0F + AndroidUtilities.dp(30.0F);
    }

    private void onMenuDismissed() {
        menuShown = false;
        touchedItem = null;
        scheduleFrame();
    }

    /**
     * Also sets the text size on the shared textPaint, which drawDeleteZone then draws the label
     * with.
     */
    private float getDeleteZoneWidth() {
        textPaint.setTextSize(AndroidUtilities.dp(15.0F));
        return AndroidUtilities.dp(72.0F) + textPaint.measureText(LocaleController.getString(R.string.removeStickerLabel));
    }

    /**
     * Uses the cached full user when present; otherwise it is loaded and the card is applied once
     * it arrives.
     */
    private void loadCard() {
        int currentAccount = hostFragment.getCurrentAccount();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long userId = UserConfig.getInstance(currentAccount).getClientUserId();
        TLRPC.UserFull full = controller.getUserFull(userId);
        if (full != null) {
            TL_wallet.card walletCard = full.wallet_card;
            applyCard(walletCard == null ? new TL_wallet.card() : walletCard);
            return;
        }
        controller.loadFullUser(controller.getUser(userId), 0, true, result -> onFullUserReceived(result));
    }

    /**
     * Delete zone centre sits 64dp above the bottom edge, minus the navigation bar.
     */
    private float getDeleteZoneY() {
        return getHeight() - AndroidUtilities.dp(64.0F) - AndroidUtilities.navigationBarHeight;
    }

    private float[] viewToFace(float x, float y) {
        float[] point = {x, y};
        inverseMatrix.mapPoints(point);
        return point;
    }

    /**
     * Builds the card the server is expected to return, for the optimistic cache update, keeping
     * the current address and balance and the request's sticker order.
     */
    private TL_wallet.card buildCard(TL_wallet.setCardStickers request) {
        TL_wallet.card result = new TL_wallet.card();
        TL_wallet.card current = card;
        if (current != null) {
            result.address = current.address;
            result.balance = current.balance;
        }
        ArrayList<TL_wallet.inputWalletCardSticker> inputs = request.stickers;
        for (TL_wallet.inputWalletCardSticker input : inputs) {
            StickerItem sticker = stickers.get(input.nft_address);
            if (sticker != null && sticker.item != null) {
                TL_wallet.cardSticker cardSticker = new TL_wallet.cardSticker();
                cardSticker.nft = sticker.item;
                cardSticker.coordinates = input.coordinates;
                result.stickers.add(cardSticker);
                if (input.nft_address.equals(request.bg_nft_address)) {
                    result.bg_nft_item = sticker.item;
                }
            }
        }
        return result;
    }

    /**
     * Only attached cells match, so recycled or removed cells are never animated.
     */
    private NftItemCell findCell(StickerItem sticker) {
        for (NftItemCell cell : cardViews) {
            if (cell.isAttachedToWindow() && cell.nftItem.address.equals(sticker.address)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Local counterpart of getCardSignature, in draw order; the background counts only if its
     * sticker is on the card and eligible, as in sendStickers.
     */
    private String getStateSignature() {
        StringBuilder builder = new StringBuilder();
        String background = null;
        for (StickerItem sticker : getSortedStickers()) {
            if (sticker.isOnCard()) {
                builder.append(sticker.address);
                builder.append(':');
                builder.append(formatStickerCoordinates(sticker));
                builder.append(';');
                if (sticker.address.equals(backgroundAddress) && canBeBackground(sticker)) {
                    background = sticker.address;
                }
            }
        }
        return builder.append("bg:").append(background).toString();
    }

    /**
     * Restarts a 1.5 s timer on every call: edits at 0 s and 1.0 s produce a single send at 2.5 s.
     * Preview and applyCard never schedule one.
     */
    private void scheduleSave() {
        if (!preview && !applyingCard) {
            saveScheduled = true;
            AndroidUtilities.cancelRunOnUIThread(saveRunnable);
            AndroidUtilities.runOnUIThread(saveRunnable, 1500L);
        }
    }

    /**
     * Grows each obstacle rectangle from cardView outward by 1.2% of the face width, in place, and
     * extends obstacle 2 a further 3.5% to the left, giving placement a margin.
     */
    private ArrayList<RectF> getObstacles() {
        ArrayList<RectF> obstacles = cardView.getStickerObstacles();
        float inset = faceWidth * 0.012F;
        for (RectF obstacle : obstacles) {
            float negative = -inset;
            obstacle.inset(negative, negative);
        }
        obstacles.get(2).left -= faceWidth * 0.035F;
        return obstacles;
    }

    /**
     * Claims the gesture from parents and informs the host that a press began.
     */
    private void beginDrag() {
        pressPending = false;
        touchActive = true;
        removeCallbacks(pressRunnable);
        callbacks.onPressStart();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Copy of all stickers sorted by ascending order, the back-to-front draw order.
     */
    private ArrayList<StickerItem> getSortedStickers() {
        ArrayList<StickerItem> list = new ArrayList<>(stickers.values());
        list.sort(Comparator.comparingLong((StickerItem sticker) -> sticker.order));
        return list;
    }

    /**
     * Tears down: removes the hint bubbles, saves locally and flushes any pending remote save at
     * once. destroyed is set first so sendStickers does not postpone it. Then animations,
     * callbacks and image receivers are released.
     */
    void destroy() {
        AndroidUtilities.removeFromParent(cardHint);
        AndroidUtilities.removeFromParent(stickerHint);
        stickerHint = null;
        cardHint = null;
        saveLocal();
        AndroidUtilities.cancelRunOnUIThread(saveRunnable);
        selectedSticker = null;
        destroyed = true;
        if (saveScheduled) {
            sendStickers();
        }
        closeDrawable.recycle(false);
        removeCallbacks(frameRunnable);
        removeCallbacks(longPressRunnable);
        removeCallbacks(pressRunnable);
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        for (StickerItem sticker : stickers.values()) {
            sticker.imageReceiver.onDetachedFromWindow();
            sticker.patternReceiver.onDetachedFromWindow();
        }
        cardViews.clear();
    }

    /**
     * Draws the looping peel preview over the hinted cell's image in cell coordinates. The sticker
     * curls in a fixed, mostly downward direction, lifts by 5dp and tilts 5 degrees, and
     * crossfades from raw to processed as it rises.
     */
    void drawCellHint(Canvas canvas, NftItemCell cell) {
        StickerItem sticker = hintSticker;
        if (cell == hoveredCard && sticker != null && sticker.rawBitmap != null) {
            bitmapPaint.setShader(null);
            bitmapPaint.setColorFilter(null);
            float visibility = Utilities.clamp01(hintSpring.value);
            float[] phases = getHintPhases(hoverTime % 2.0F);
            float curl = phases[0] * visibility;
            float lift = phases[1] * visibility;
            float press = phases[2] * visibility;
            View image = cell.imageView;
            float centerX = cell.container.getLeft() + image.getLeft() + image.getWidth() / 2.0F;
            float centerY = cell.container.getTop() + image.getTop() + image.getHeight() / 2.0F;
            // 288/268 enlarges from the image width to the full bitmap with its 10 px margins, so
            // the drawn artwork lines up with the cell image.
            float size = image.getWidth() * 288 / 268.0F * (0.07F * lift + 1.0F - press * 0.025F);
            if (lift > 0.01F && sticker.shadowBitmap != null) {
                float half = 176.0F * size / 128.0F / 2.0F;
                float shadowY = AndroidUtilities.dp(2.0F) * lift + centerY;
                tempRect.set(centerX - half, shadowY - half, centerX + half, shadowY + half);
                bitmapPaint.setColor(-16777216);
                bitmapPaint.setAlpha((int) (60.0F * lift));
                canvas.drawBitmap(sticker.shadowBitmap, null, tempRect, bitmapPaint);
                bitmapPaint.setColor(-1);
            }
            float processedAlpha = sticker.processedBitmap == null ? 0.0F : Utilities.clamp01(1.4F * lift);
            float y = centerY - AndroidUtilities.dp(5.0F) * lift;
            float rotation = lift * -5.0F;
            if (processedAlpha < 0.99F) {
                bitmapPaint.setAlpha(255);
                drawCurledBitmap(canvas, sticker.rawBitmap, centerX, y, size, curl, 1.0F, rotation, 0.24F, 0.97F);
            }
            if (processedAlpha > 0.01F) {
                bitmapPaint.setAlpha((int) (processedAlpha * 255.0F));
                drawCurledBitmap(canvas, sticker.processedBitmap, centerX, y, size, curl, 1.0F, rotation, 0.24F, 0.97F);
            }
            bitmapPaint.setAlpha(255);
        }
    }

    /**
     * Opens the item menu for a cell and ends the touch. A background toggle is offered for
     * eligible gifts or the current background, and add or remove follows whether the sticker is
     * on the card. Items without a gift that are not on the card get no menu.
     */
    void showMenu(NftItemCell cell) {
        removeCallbacks(longPressRunnable);
        menuShown = true;
        touchActive = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.recycle();
            velocityTracker = null;
        }
        cell.settleScale(150L);
        StickerItem sticker = obtainSticker(cell.nftItem);
        if (!hasGift(sticker) && !sticker.isOnCard()) {
            menuShown = false;
            return;
        }
        ItemOptions options = ItemOptions.makeOptions(hostFragment, cell, true);
        options.setGravity(Gravity.TOP | Gravity.LEFT);
        if (canBeBackground(sticker) || sticker.address.equals(backgroundAddress)) {
            int icon = R.drawable.backgroundIcon;
            int text = sticker.address.equals(backgroundAddress) ? R.string.cardResetBackground : R.string.cardSetBackground;
            options.add(icon, LocaleController.getString(text), () -> onToggleBackgroundClick(sticker));
        }
        int icon = R.drawable.stickerIcon;
        int text = sticker.isOnCard() ? R.string.cardRemoveSticker : R.string.cardAddSticker;
        options.add(icon, LocaleController.getString(text), () -> onToggleStickerClick(sticker));
        options.setOnDismiss(this::onMenuDismissed);
        options.show();
        performHapticFeedback(0);
    }

    /**
     * Registers stickers for every gift in the loaded list, then drops stickers whose address the
     * list reports missing, along with their background and local data. A sticker being dragged is
     * kept.
     */
    void onItemsLoaded(WalletController.NftList list) {
        boolean changed = false;
        for (Object object : list.items) {
            TL_wallet.nftItem item = (TL_wallet.nftItem) object;
            if (item.gift != null) {
                obtainSticker(item);
            }
        }
        Iterator<StickerItem> iterator = stickers.values().iterator();
        while (iterator.hasNext()) {
            StickerItem sticker = iterator.next();
            if (sticker.state != 3 && list.isMissing(sticker.address)) {
                if (sticker.address.equals(backgroundAddress) || sticker.address.equals(pendingBackgroundAddress)) {
                    pendingBackgroundAddress = null;
                    backgroundAddress = null;
                    setBackgroundSticker(null, true);
                }
                iterator.remove();
                sticker.imageReceiver.onDetachedFromWindow();
                sticker.patternReceiver.onDetachedFromWindow();
                SharedPreferences prefs = this.preferences;
                if (prefs != null) {
                    prefs.edit().remove(sticker.address).apply();
                }
                changed = true;
            }
        }
        if (changed && !preview) {
            saveLocal();
            scheduleSave();
        }
        scheduleFrame();
    }

    /**
     * Removes a sticker from the card (animated when the list is visible, instant otherwise) or
     * flies it on from the list. Does nothing until the face is laid out.
     */
    void toggleSticker(TL_wallet.nftItem item) {
        if (!updateFaceMatrix()) {
            return;
        }
        StickerItem sticker = obtainSticker(item);
        if (sticker.isOnCard()) {
            if (callbacks.isListVisible()) {
                returnToList(sticker);
            } else {
                resetToList(sticker);
            }
        } else if (sticker.state == 0 && hasGift(sticker)) {
            placeFromList(sticker);
        }
        scheduleSave();
    }

    void toggleBackground(TL_wallet.nftItem item) {
        if (!updateFaceMatrix()) {
            return;
        }
        switchBackground(obtainSticker(item));
    }

    /**
     * Touch entry point, called by the host; returns true while the gesture belongs to the view. A
     * touch on a placed sticker or handle is claimed at once. A touch on a list cell is only
     * tentative until pressRunnable fires after 170 ms or a centre drag starts, so the list can
     * still scroll.
     */
    boolean handleTouch(MotionEvent event) {
        if (preview) {
            return false;
        }
        if (cardView.isBusy() && !touchActive && !pressPending) {
            return false;
        }
        if (!destroyed && !menuShown && updateFaceMatrix()) {
            if (showHint) {
                scheduleFrame();
            }
            int action = event.getActionMasked();
            float velocityX = 0.0F;
            if (action == MotionEvent.ACTION_DOWN) {
                removeCallbacks(longPressRunnable);
                removeCallbacks(pressRunnable);
                touchedItem = null;
                draggingPlaced = false;
                resizing = false;
                transforming = false;
                dragging = false;
                pressPending = false;
                touchActive = false;
                activePointerId = event.getPointerId(0);
                float x = event.getX();
                float y = event.getY();
                float[] point = viewToFace(x, y);
                StickerItem hit;
                // A handle hit on the selected sticker starts resizing; otherwise stickers are
                // hit-tested in face coordinates.
                if (resizing = isOnHandle(x, y)) {
                    hit = selectedSticker;
                } else {
                    hit = findStickerAt(point[0], point[1]);
                }
                touchedItem = hit;
                if (!resizing && hit != selectedSticker) {
                    selectedSticker = null;
                    scheduleFrame();
                }
                hitTarget = touchedItem != null;
                if (touchedItem == null) {
                    // Without a sticker hit, the first cell whose on-screen rectangle contains the
                    // point is tried; items without a gift are ignored but still stop the search.
                    for (StickerItem sticker : stickers.values()) {
                        RectF rect = getCellRect(sticker);
                        if (rect != null && rect.contains(x, y)) {
                            if (hasGift(sticker)) {
                                pressInCenter = Math.abs(x - rect.centerX()) < rect.width() * 0.35F
                                        && Math.abs(y - rect.centerY()) < rect.height() * 0.35F;
                                touchedItem = sticker;
                            }
                            break;
                        }
                    }
                }
                StickerItem touched = touchedItem;
                if (touched != null && (touched.state == 0 || touched.state == 2)) {
                    downX = x;
                    downY = y;
                    downTime = SystemClock.uptimeMillis();
                    downState = touched.state;
                    downStickerX = touched.x.target;
                    downStickerY = touched.y.target;
                    downRotation = touched.rotation.target;
                    downSize = touched.scale.target;
                    VelocityTracker tracker = velocityTracker;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                    (velocityTracker = VelocityTracker.obtain()).addMovement(event);
                    if (resizing) {
                        lastAngle = Float.NaN;
                        startDistance = Float.NaN;
                        accumulatedAngle = 0.0F;
                        startRotation = touched.rotation.target;
                        wasSnapped = false;
                        touched.order = ++orderCounter;
                        updateTransform(touched, x, y);
                    } else {
                        // Long press starts the transform after 450 ms on a placed sticker, or
                        // opens the menu after 500 ms on a cell.
                        postDelayed(longPressRunnable, hitTarget ? 450L : 500L);
                    }
                    if (hitTarget) {
                        touchActive = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        scheduleFrame();
                        return true;
                    }
                    pressPending = true;
                    postDelayed(pressRunnable, 170L);
                    return false;
                }
                touchedItem = null;
                return false;
            }
            // Move and up events after a down that hit nothing are ignored.
            if (!touchActive && !pressPending) {
                return false;
            }
            VelocityTracker tracker = velocityTracker;
            if (tracker != null) {
                tracker.addMovement(event);
            }
            // Only the pointer that went down is followed; if it disappears, the press is
            // cancelled or the gesture finished as cancelled.
            int pointerIndex = event.findPointerIndex(activePointerId);
            boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP
                    && event.getPointerId(event.getActionIndex()) == activePointerId;
            if (pointerIndex < 0) {
                if (pressPending) {
                    cancelPress();
                } else {
                    finishTouch(true, 0.0F, 0.0F);
                }
                return true;
            }
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            if (pressPending) {
                if (action == MotionEvent.ACTION_MOVE
                        && Utilities.distance(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Moving past touch slop starts a drag only when the touch began in the centre
                    // of a cell still in the list; otherwise the press is given up to the list.
                    if (pressInCenter && touchedItem.state == 0) {
                        beginDrag();
                        startDrag(touchedItem, x, y);
                        updateDrag(touchedItem, x, y);
                        scheduleFrame();
                        return true;
                    }
                    cancelPress();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || pointerUp) {
                    cancelPress();
                }
                return false;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                StickerItem sticker = touchedItem;
                if (sticker != null) {
                    if (!transforming && !resizing) {
                        if (Utilities.distance(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                            removeCallbacks(longPressRunnable);
                            // A drag starts for a placed sticker, or for a cell that is still in
                            // the list.
                            if (!dragging && (hitTarget || touchedItem.state == 0)) {
                                startDrag(touchedItem, x, y);
                            }
                            if (dragging) {
                                updateDrag(touchedItem, x, y);
                            }
                        }
                    } else {
                        updateTransform(sticker, x, y);
                    }
                    scheduleFrame();
                }
            }
            // Lifting the tracked pointer also ends the gesture, with its velocity in pixels per
            // second.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || pointerUp) {
                VelocityTracker currentTracker = velocityTracker;
                float velocityY;
                if (currentTracker != null) {
                    currentTracker.computeCurrentVelocity(1000);
                    velocityX = velocityTracker.getXVelocity(activePointerId);
                    velocityY = velocityTracker.getYVelocity(activePointerId);
                } else {
                    velocityY = 0.0F;
                }
                finishTouch(action == MotionEvent.ACTION_CANCEL, velocityX, velocityY);
            }
            return true;
        }
        return touchActive;
    }

    void removeCell(NftItemCell cell) {
        cardViews.remove(cell);
    }

    boolean isBackground(TL_wallet.nftItem item) {
        if (item != null) {
            String address = item.address;
            if (address != null && address.equals(backgroundAddress)) {
                return true;
            }
        }
        return false;
    }

    boolean isTouchActive() {
        return touchActive;
    }

    boolean isPlaced(TL_wallet.nftItem item) {
        if (item != null) {
            String address = item.address;
            if (address != null) {
                StickerItem sticker = stickers.get(address);
                if (sticker != null && sticker.isOnCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scrolling can change which cells are fully visible, so the hint loop is woken.
     */
    void onScrollChanged() {
        if (showHint) {
            scheduleFrame();
        }
    }

    /**
     * Image receivers attach and detach with this view, so sticker images load and animate only
     * while it is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        for (StickerItem sticker : stickers.values()) {
            sticker.imageReceiver.onAttachedToWindow();
            sticker.patternReceiver.onAttachedToWindow();
        }
        scheduleFrame();
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        removeCallbacks(frameRunnable);
        removeCallbacks(longPressRunnable);
        for (StickerItem sticker : stickers.values()) {
            sticker.imageReceiver.onDetachedFromWindow();
            sticker.patternReceiver.onDetachedFromWindow();
        }
        lastFrameTime = 0L;
        super.onDetachedFromWindow();
    }

    /**
     * Draws the delete zone and the stickers held in view coordinates: drags, returns, deletions
     * and high list flights. The flights are converted from face coordinates and enlarged by up to
     * 15% with lift.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (updateFaceMatrix()) {
            drawDeleteZone(canvas);
            bitmapPaint.setShader(null);
            bitmapPaint.setColorFilter(null);
            bitmapPaint.setAlpha(255);
            for (StickerItem sticker : getSortedStickers()) {
                float x = sticker.x.value;
                float y = sticker.y.value;
                float size = getBaseSize() * sticker.liftScale.value * sticker.scale.value;
                float lift = sticker.lift.value;
                int state = sticker.state;
                if (state == 1 && sticker.fromList && lift > 0.3F) {
                    float[] point = faceToView(x + sticker.offsetX.value, y + sticker.offsetY.value);
                    x = point[0];
                    y = point[1];
                    size *= 0.15F * lift + 1.0F;
                } else if (state != 3 && state != 4 && state != 5) {
                    continue;
                }
                Bitmap bitmap = sticker.getProcessedBitmap();
                if (bitmap != null && !(size < 1.0F)) {
                    canvas.save();
                    canvas.rotate(sticker.rotation.value, x, y);
                    drawShadow(canvas, sticker, x, AndroidUtilities.dp(1.5F) + y + AndroidUtilities.dp(5.0F) * lift,
                            (0.04F * lift + 1.0F) * size, lift, 0.0F, 1.0F);
                    canvas.restore();
                    float alpha = Utilities.clamp01(sticker.processedAlpha.value);
                    // In the last 40% of a return the sticker curls as it drops into its cell. The
                    // curl eases from 0.45 to 0. The bend is 0.55 going down and 0.22 going
                    // straight up.
                    if (sticker.state == 4 && sticker.returnProgress > 0.6F && findCell(sticker) != null) {
                        float progress = Utilities.clamp01((sticker.returnProgress - 0.6F) / 0.4F);
                        float curl = (1.0F - progress * progress * (3.0F - progress * 2.0F)) * 0.45F;
                        float bend = (1.0F - Utilities.clamp01(-sticker.directionY) * 0.6F) * 0.55F;
                        if (alpha < 1.0F) {
                            bitmapPaint.setAlpha((int) ((1.0F - alpha) * 255.0F));
                            drawCurled(canvas, sticker, sticker.rawBitmap, x, y, size, curl, bend);
                        }
                        if (alpha > 0.0F) {
                            bitmapPaint.setAlpha((int) (alpha * 255.0F));
                            drawCurled(canvas, sticker, bitmap, x, y, size, curl, bend);
                        }
                        bitmapPaint.setAlpha(255);
                    } else {
                        canvas.save();
                        canvas.rotate(sticker.rotation.value, x, y);
                        float half = size / 2.0F;
                        tempRect.set(x - half, y - half, x + half, y + half);
                        // Raw and processed images are crossfaded by processedAlpha, so a list
                        // sticker turns from its cell image into its cut-out sticker.
                        if (alpha < 1.0F) {
                            bitmapPaint.setAlpha((int) ((1.0F - alpha) * 255.0F));
                            canvas.drawBitmap(sticker.rawBitmap, null, tempRect, bitmapPaint);
                        }
                        if (alpha > 0.0F) {
                            bitmapPaint.setAlpha((int) (alpha * 255.0F));
                            canvas.drawBitmap(bitmap, null, tempRect, bitmapPaint);
                        }
                        bitmapPaint.setAlpha(255);
                        canvas.restore();
                    }
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        scheduleFrame();
    }

    /**
     * Registers a cell once and shows its placed state at once, without animation.
     */
    void addCell(NftItemCell cell) {
        if (!cardViews.contains(cell)) {
            cardViews.add(cell);
        }
        StickerItem sticker = obtainSticker(cell.nftItem);
        cell.setPlaced(sticker.state == 0 ? 0.0F : 1.0F, sticker.placedFlag, false);
        scheduleFrame();
    }

    /**
     * Callbacks to the screen hosting this view; null in preview, where no touch or placement
     * reaches them.
     */
    interface StickerHost {
        void holdFor(long duration);

        void onDragFromList();

        void onDragEnd();

        boolean isListVisible();

        void onPressStart();
    }

    // Damped spring integrated in fixed sub-steps.
    static final class Spring {
        float velocity;
        float target;
        float value;
        float stiffness;
        float damping;

        /**
         * Starts at rest with value and target both at initial.
         */
        Spring(float initial, float stiffness, float damping) {
            target = initial;
            value = initial;
            this.stiffness = stiffness;
            this.damping = damping;
        }

        /**
         * Jumps to a value and stops all motion.
         */
        Spring set(float newValue) {
            target = newValue;
            value = newValue;
            velocity = 0.0F;
            return this;
        }

        // Returns true while the spring is still moving.
        boolean step(float dt) {
            // Damping 1 is critical damping; lower values overshoot. For stiffness 900 and damping
            // 0.86 the friction is 2 * 0.86 * 30 = 51.6.
            float friction = damping * 2.0F * (float) Math.sqrt(stiffness);
            float stepSize;
            for (; dt > 0.0F; dt -= stepSize) {
                // Integrates in sub-steps of at most 1/480 s, so a 16.7 ms frame runs 8 of them;
                // the updated velocity is used to move the value in the same step.
                stepSize = Math.min(dt, 0.0020833334F);
                float currentVelocity = velocity;
                float force = -stiffness;
                float currentValue = value;
                value = currentValue + (velocity = currentVelocity + (force * (currentValue - target) - friction * currentVelocity) * stepSize) * stepSize;
            }
            boolean moving;
            // At rest means within 0.002 of the target with speed below 0.02; the value is then
            // snapped to the target.
            if (!(Math.abs(value - target) > 0.002F) && !(Math.abs(velocity) > 0.02F)) {
                moving = false;
            } else {
                moving = true;
            }
            if (!moving) {
                set(target);
            }
            return moving;
        }

        /**
         * Changes the target but keeps the current value and velocity, so motion continues
         * smoothly.
         */
        Spring setTarget(float newTarget) {
            target = newTarget;
            return this;
        }

        Spring setParams(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
            return this;
        }
    }

    /**
     * Per-NFT sticker: animation springs, state, placement bookkeeping, images and the
     * background-processed outline bitmap.
     */
    final class StickerItem {
        int[] tempPixels;
        int[] workBuffer;
        boolean processing;
        boolean reprocessPending;
        Path outlinePath;
        Bitmap lastSource;
        // 0 in list, 1 flying to card, 2 placed, 3 dragged, 4 returning to list, 5 being deleted
        int state;
        long order;
        long placeOrder;
        boolean restored;
        boolean landed;
        boolean rippled;
        boolean autoPlaced;
        boolean fromList;
        boolean thrown;
        boolean settled;
        boolean placedFlag;
        boolean animating;
        boolean playedOnce;
        float directionX;
        float returnProgress;
        float returnStartX;
        float returnStartY;
        float returnStartScale;
        float returnStartRotation;
        float returnDuration;
        Bitmap processedBitmap;
        Bitmap rawBitmap;
        Bitmap shadowBitmap;
        Canvas rawCanvas;
        int[] rawPixels;
        int[] outPixels;
        /**
         * Image invalidations wake the frame loop so each new animation frame is reprocessed and
         * drawn.
         */
        final ImageReceiver imageReceiver = new ImageReceiver(WalletCardStickerView.this) {
            @Override
            public void invalidate() {
                super.invalidate();
                scheduleFrame();
            }
        };
        /**
         * The pattern receiver is bound to patternLayer, which redraws when the pattern loads.
         */
        final ImageReceiver patternReceiver = new ImageReceiver(patternLayer);
        final Spring x = new Spring(0.0F, 900.0F, 0.86F);
        final Spring y = new Spring(0.0F, 900.0F, 0.86F);
        final Spring liftScale = new Spring(1.0F, 420.0F, 0.78F);
        final Spring scale = new Spring(1.0F, 700.0F, 0.9F);
        final Spring rotation = new Spring(0.0F, 700.0F, 0.9F);
        final Spring lift = new Spring(0.0F, 380.0F, 0.82F);
        final Spring curl = new Spring(0.0F, 30.0F, 1.0F);
        final Spring press = new Spring(0.0F, 520.0F, 0.62F);
        final Spring processedAlpha = new Spring(0.0F, 300.0F, 1.0F);
        final Spring offsetX = new Spring(0.0F, 150.0F, 0.82F);
        final Spring offsetY = new Spring(0.0F, 150.0F, 0.82F);
        final Spring flash = new Spring(0.0F, 240.0F, 1.0F);
        final Spring pulseDamp = new Spring(0.0F, 700.0F, 1.0F);
        final Spring appear = new Spring(1.0F, 260.0F, 1.0F);
        final Spring[] springs = {x, y, liftScale, scale, rotation, lift, curl, press, processedAlpha, offsetX, offsetY,
                flash, pulseDamp, appear};
        /**
         * -2 never equals a real frame index, so the first image always triggers processing.
         */
        int lastFrame = -2;
        float directionY = 1.0F;
        float cellStartScale = 1.0F;
        TL_wallet.nftItem item;
        final String address;
        TL_stars.starGiftAttributeBackdrop backdrop;

        /**
         * Reads the backdrop colours and the pattern image from the gift's attributes, then loads
         * the gift image with its animation held still until a tap or press starts it.
         */
        StickerItem(TL_wallet.nftItem nftItem) {
            item = nftItem;
            address = nftItem.address;
            ArrayList<TL_stars.StarGiftAttribute> attributes = nftItem.gift.attributes;
            for (TL_stars.StarGiftAttribute attribute : attributes) {
                if (attribute instanceof TL_stars.starGiftAttributeBackdrop) {
                    backdrop = (TL_stars.starGiftAttributeBackdrop) attribute;
                }
                if (attribute instanceof TL_stars.starGiftAttributePattern) {
                    patternReceiver.setImage(ImageLocation.getForDocument(((TL_stars.starGiftAttributePattern) attribute).document),
                            "60_60_firstframe", null, null, nftItem.gift, 1);
                }
            }
            ImageReceiver.ImageReceiverDelegate delegate = new ImageLoadListener(this);
            imageReceiver.setDelegate(delegate);
            patternReceiver.setDelegate(delegate);
            imageReceiver.setCurrentAccount(hostFragment.getCurrentAccount());
            patternReceiver.setCurrentAccount(hostFragment.getCurrentAccount());
            imageReceiver.setAllowStartAnimation(false);
            imageReceiver.setAutoRepeat(1);
            imageReceiver.setImage(ImageLocation.getForDocument(nftItem.gift.getDocument()), "120_120_nolimit", null, null,
                    nftItem.gift, 1);
            if (isAttachedToWindow()) {
                imageReceiver.onAttachedToWindow();
                patternReceiver.onAttachedToWindow();
            }
        }

        void onImageSet(ImageReceiver receiver, boolean set, boolean thumb, boolean memCache) {
            scheduleFrame();
        }

        /**
         * Runs on the UI thread after processing. The processed bitmap is created on first use,
         * and it grows in with appear only when the card is visible. The shadow is kept from the
         * first run. A frame that arrived during processing is processed next.
         */
        private void onProcessed(int[] pixels, Bitmap shadow) {
            processing = false;
            if (destroyed) {
                return;
            }
            if (processedBitmap == null) {
                processedBitmap = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                if (cardView.isShown() && cardView.getAlpha() > 0.0F) {
                    appear.set(0.0F).setTarget(1.0F);
                }
            }
            processedBitmap.setPixels(pixels, 0, 288, 0, 0, 288, 288);
            if (shadow != null && this.shadowBitmap == null) {
                this.shadowBitmap = shadow;
            }
            if (reprocessPending) {
                startProcessing();
            }
            scheduleFrame();
        }

        /**
         * Runs on the outline queue; the shadow is blurred only when requested and enough alpha is
         * present. Results go back to the UI thread.
         */
        private void processPixels(int[] source, int[] output, int[] temp, int[] buffer, boolean withShadow) {
            StickerShadowUtils.computeShadow(source, output, temp, buffer);
            Bitmap shadow = withShadow && StickerShadowUtils.hasEnoughAlpha(output) ? StickerShadowUtils.createBlurredBitmap(output) : null;
            AndroidUtilities.runOnUIThread(() -> onProcessed(output, shadow));
        }

        /**
         * Copies the raw frame and queues one processing job. The four 288 x 288 = 82944-int
         * buffers are allocated once and reused, which works because processing is set until
         * onProcessed, so only one job uses them at a time.
         */
        private void startProcessing() {
            if (rawPixels == null) {
                rawPixels = new int[82944];
                outPixels = new int[82944];
                tempPixels = new int[82944];
                workBuffer = new int[StickerShadowUtils.getSize()];
            }
            rawBitmap.getPixels(rawPixels, 0, 288, 0, 0, 288, 288);
            processing = true;
            reprocessPending = false;
            boolean withShadow = shadowBitmap == null;
            int[] source = rawPixels;
            int[] output = outPixels;
            int[] temp = tempPixels;
            int[] buffer = workBuffer;
            StickerShadowUtils.getOutlineQueue().postRunnable(() -> processPixels(source, output, temp, buffer, withShadow));
        }

        /**
         * Redraws the current image frame into the 288 px raw bitmap with a 10 px margin and
         * starts processing. Same bitmap and frame return at once. The result is the last
         * processed bitmap, which may be one frame behind or null before the first run finishes.
         */
        Bitmap getProcessedBitmap() {
            Bitmap bitmap = imageReceiver.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                LottieDrawable animation = imageReceiver.getLottieAnimation();
                int frame;
                if (animation == null) {
                    frame = 0;
                } else {
                    frame = animation.getCurrentFrame();
                }
                Bitmap raw = this.rawBitmap;
                if (raw != null && lastSource == bitmap && lastFrame == frame) {
                    return processedBitmap;
                }
                lastSource = bitmap;
                lastFrame = frame;
                if (raw == null) {
                    this.rawBitmap = Bitmap.createBitmap(288, 288, Bitmap.Config.ARGB_8888);
                    rawCanvas = new Canvas(this.rawBitmap);
                }
                this.rawBitmap.eraseColor(0);
                copyRect.set(10.0F, 10.0F, 278.0F, 278.0F);
                rawCanvas.drawBitmap(bitmap, null, copyRect, copyPaint);
                if (processing) {
                    reprocessPending = true;
                } else {
                    startProcessing();
                }
                return processedBitmap;
            }
            return processedBitmap;
        }

        /**
         * Flying in (1) and placed (2) both count as on the card for saving, trimming and
         * placement.
         */
        boolean isOnCard() {
            int current = state;
            return current == 2 || current == 1;
        }
    }

    /**
     * Short-lived landing particle in face coordinates, moved and faded by frameRunnable and
     * drawStickers.
     */
    private static final class Sparkle {
        float x;
        float y;
        float velocityX;
        float velocityY;
        float size;
        float lifetime;
        float rotation;
        float age;
    }

    /**
     * Expanding ring at a landing point in face coordinates, aged by frameRunnable and removed
     * after 0.42 s.
     */
    private static final class Ripple {
        float age;
        float x;
        float y;

        Ripple(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
