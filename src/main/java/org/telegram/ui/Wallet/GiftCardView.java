/*
 * Draws and animates a wallet transfer card inside a host view: a rotating pattern or gradient
 * background, an avatar drawn either by a Lottie drawable or an optional OpenGL icon view, the
 * amount, address, tag and comment texts, and a corner badge whose colour follows the transfer
 * state. setTransfer builds the texts and state, while setOwner follows the sender's full-user
 * info so setBackdrop can swap the background colours. The host passes its canvas and touch events
 * to draw and onTouchEvent. Springs, value animators and AnimatedFloats write shared fields such
 * as scale, pressAmount, cardScale and the wobble state, and each one invalidates the host so the
 * next draw reads the new values. Detaching the host tears down all of this animation state.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import badges.Badges;

import com.google.common.base.Strings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.LoadingBorderDrawable;
import org.telegram.ui.Components.LottieDrawable;
import org.telegram.ui.Components.Premium.GLIcon.GLIconView;
import org.telegram.ui.Components.Text;
import org.telegram.ui.Components.TextStyleSpan;

import spoilers.SpoilerEffect;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

/**
 * Not a View itself: it keeps the host view, renders only into the canvas passed to draw, and
 * reports its size through getWidth and getHeight.
 */
public class GiftCardView {
    private final View view;
    private final Theme.ResourcesProvider theme;
    private final Drawable background;
    private final Badges.CornerBadge giftIcon;
    /**
     * Shared tracker from getInstance; draw registers the host view while the card is on the
     * canvas, and detach unregisters it.
     */
    private final RotationSensorTracker tilt;
    private final LottieDrawable avatar;
    /**
     * Besides press feedback, its getScale(0.025F) factor multiplies into both scaleX and scaleY.
     */
    private final ButtonBounce longPress;
    /**
     * Rebuilt on every draw as the card's rounded rectangle and reused to clip the background and
     * the burst particles.
     */
    private final Path clipPath = new Path();

    private Text amountText;
    private Text addressText;
    private Text tagText;
    private Text commentText;
    /**
     * Spoiler particles covering an encrypted comment; setTransfer and the reveal tap move them
     * into removedParticles, which is passed back to SpoilerEffect.addSpoilers.
     */
    private final ArrayList<SpoilerEffect> particles = new ArrayList<>();
    private final Stack<SpoilerEffect> removedParticles = new Stack<>();
    private final RectF cardRect = new RectF();
    private final RectF innerRect = new RectF();
    private final Path cardPath = new Path();
    /**
     * Burst emitted at offset 0,0 by startIntro and when a pending outgoing transfer completes;
     * draw translates it to the avatar centre.
     */
    private final ParticleEmitter effect = new ParticleEmitter();
    /**
     * Avatar bounds from the last draw, in card coordinates; containsPoint tests touches against
     * it, so nothing hits before the first draw.
     */
    private final Rect hitRect = new Rect();

    private boolean outgoing, isReceived;
    /**
     * True only while an outgoing transfer has status 1; it drives the background spin, the
     * loading badge text and the border effect.
     */
    private boolean pending;
    private long lastTick;
    /**
     * spinAngle is the background rotation in degrees, advanced by updateSpinTime from lastTick;
     * rotX and rotY are the angles handed to the GL icon.
     */
    private float spinAngle, rotX, rotY, offsetX, offsetY;
    private LoadingBorderDrawable borderEffect;
    private GLIconView glView;
    /**
     * glFailed latches after a render failure, so setGlEnabled never builds the GL view again;
     * spinning is true while the post-drag settle animation runs.
     */
    private boolean glEnabled, glFailed, spinning, introPending;
    private ValueAnimator spinAnimator, introAnimator;
    private Runnable introEnd;
    private boolean interactive;
    /**
     * Start time of the glow started by playGlow, or zero when no glow is showing; glowDone
     * records that disappear was already requested.
     */
    private long glowStart;
    private boolean glowDone;
    private boolean hidden, iconStarted;
    /**
     * -1 means no drag is in progress; isPressed is defined by this field alone.
     */
    private int activePointer = -1;
    private float downX, downY;
    private boolean touchInside;
    /**
     * Origin of the spinner's clock hands, reset on entering the pending state and on unhiding
     * while pending.
     */
    private long spinStart;

    /**
     * Despite its use next to press handling, draw reads it as the spinner's visibility: it is
     * forced to 0 when hidden and eases back toward 1 otherwise.
     */
    private final AnimatedFloat pressAnim;
    /**
     * Avatar zoom driven by pressSpring: 3 while a finger drags the icon, 1 after release; it also
     * raises the avatar toward the card centre.
     */
    private float scale = 1.0F;
    private SpringAnimation pressSpring;
    private final AnimatedFloat colorAnim;
    private int fromColor, toColor, currentColor;
    /**
     * Read in draw as the badge reveal progress (0 hidden, 1 fully shown); setPressAmount and
     * cancelIntro force it directly.
     */
    private final AnimatedFloat shineAnim;
    private boolean shinePending;
    private long shineEnd;
    /**
     * Displacement of the dip spring: each unit moves the card 4dp down, widens it by 1.2% and
     * flattens it by 4%.
     */
    private float pressAmount;
    private SpringAnimation dipSpring;
    private boolean commentRevealed;

    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shineClip = new Path();
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Runnable clickAction;

    /**
     * Whole-card scale from scaleSpring, which always settles at 1.
     */
    private float cardScale = 1F;
    private SpringAnimation scaleSpring;

    private long lastFrame;
    /**
     * Integrated by computeAngle: a phase offset, its eased velocity and a decaying amplitude
     * kicked to 18 by the intro and by completion.
     */
    private float wobblePhase, wobbleVelocity, wobbleAmp;

    /**
     * Crossfade progress from fadingBackdrop to backdrop: forced to 0 to start an animated swap,
     * then eased toward 1 in draw over 400 ms.
     */
    private final AnimatedFloat backdropFade;
    private TL_stars.starGiftAttributeBackdrop backdrop, fadingBackdrop;
    private final Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Recomputed on every draw from the current and fading backdrops; colorStyle reads it when the
     * text is drawn, so the amount's surrounding text follows the fade without being rebuilt.
     */
    private int textColor = 0xFF5DE3FF;
    private final CharacterStyle colorStyle = new CharacterStyle() {
        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(textColor);
        }
    };
    /**
     * Kept as a single instance so addObserver and removeObserver always receive the same
     * delegate.
     */
    private final NotificationCenter.NotificationCenterDelegate notifier = this::onWalletEvent;

    /**
     * walletId is the account given to setOwner; subscribedId is the account whose
     * NotificationCenter currently holds the observer, or -1 for none.
     */
    private int walletId = -1, subscribedId = -1;
    private TLRPC.TL_messageActionGramTransfer transfer;
    private long userId;

    public GiftCardView(View hostView, Theme.ResourcesProvider resources) {
        view = hostView;
        theme = resources;
        // mutate lets this card change the drawable's bounds without affecting other users of the
        // same resource.
        background = hostView.getResources().getDrawable(R.drawable.cardPattern).mutate();
        tilt = RotationSensorTracker.getInstance(hostView.getContext());

        avatar = new LottieDrawable(ResourceIds.cardAnimation, AndroidUtilities.dp(42.0F),
                AndroidUtilities.dp(42.0F), false, null);
        avatar.setParentView(hostView);
        avatar.setRepeatCount(0);
        // On attach the GL view resumes only if GL is enabled and the user-info subscription is
        // restored; on detach every running animation is cancelled, the tilt and notification
        // listeners are removed and the Lottie stops.
        hostView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (glView != null) glView.setPaused(!glEnabled);
                updateSubscription();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // cancelIntro still posts the intro's end callback, so a caller waiting on
                // startIntro is notified even when the view leaves the window.
                cancelIntro();
                resetShine();
                resetTouchState();
                resetScale();
                resetPressAmount();
                tilt.removeView(hostView);
                updateSubscription(false);
                if (glView != null) glView.setPaused(true);
                avatar.stop();
                iconStarted = false;
            }
        });
        ringPaint.setColor(0xFF66E6FF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AndroidUtilities.dpf(1.0F));

        // Durations are in milliseconds: 180 ms for the spinner fade, 320 ms for the badge reveal
        // and colour blend.
        pressAnim = new AnimatedFloat(1.0F, ()-> hostView.invalidate(),
                0L, 180L, Interpolators.EASE_OUT);
        shineAnim = new AnimatedFloat(()-> hostView.invalidate(),
                0L, 320L, Interpolators.EASE_OUT);
        colorAnim = new AnimatedFloat(()-> hostView.invalidate(),
                0L, 320L, Interpolators.EASE_OUT);
        // invalidateSelf is forwarded to the host because the badge is drawn into the host's
        // canvas, not attached as the host's own drawable.
        giftIcon = new Badges.CornerBadge(hostView, 1.0F) {
            @Override
            public void invalidateSelf() {
                super.invalidateSelf();
                hostView.invalidate();
            }};
        giftIcon.setTextColor(0xFFFFFFFF);
        // Built once in badge-local coordinates; drawGiftIcon and drawShine translate to the
        // top-left of a 48dp box at the badge's right edge before using it.
        Badges.CornerBadge.createPath(shineClip, 1.0F, false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(AndroidUtilities.dpf(4.0F));
        strokePaint.setPathEffect(new CornerPathEffect(AndroidUtilities.dp(2.33F)));
        // Diagonal gradient across the 48dp badge box that fades in the middle; drawGiftIcon sets
        // its alpha from the glow amount.
        strokePaint.setShader(new LinearGradient(0.0F, 0.0F,
                AndroidUtilities.dp(48.0F), AndroidUtilities.dp(48.0F),
                new int[] {0x00FFFFFF, Theme.multAlpha(0xFFFFFFFF, 0.35F), 0x00FFFFFF},
                new float[] {0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
        // A 20dp band centred on x = 0, so drawShine moves it only by translating the canvas.
        shinePaint.setShader(new LinearGradient(-AndroidUtilities.dp(10.0F),
                0, AndroidUtilities.dp(10.0F), 0,
                new int[] {0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF},
                new float[] {0.0F, 0.5F, 1.0F}, Shader.TileMode.CLAMP));
        longPress = new ButtonBounce(hostView);
        // Invalidates the parent too, since the bounce changes the scale used by both draw and the
        // GL view placement.
        longPress.setAdditionalInvalidate(()-> invalidateParentView());
        backdropFade = new AnimatedFloat(1.0F, ()-> hostView.invalidate(),
                0L, 400L, Interpolators.EASE_OUT);
    }

    /**
     * Restarts the spring from the current cardScale with velocity -3 toward 1, so the card first
     * shrinks and then overshoots back (damping 0.55) before settling.
     */
    private void animateScale() {
        if (view.isShown()) AndroidUtilities.performHaptic(view);
        if (scaleSpring != null) scaleSpring.cancel();
        scaleSpring = new SpringAnimation(new FloatValueHolder(cardScale));
        scaleSpring.setSpring(new SpringForce(1.0F).setDampingRatio(0.55F).setStiffness(280.0F));
        scaleSpring.setMinimumVisibleChange(0.001F);
        scaleSpring.setStartVelocity(-3.0F);
        scaleSpring.addUpdateListener((spring, progress, velocity) -> onCardScale(spring, progress, velocity));
        scaleSpring.start();
    }

    /**
     * Advances the angle by elapsed time at 360° per 4000 ms, so 1000 ms adds 90°; it does nothing
     * unless pending and lastTick is set, which freezes the angle otherwise.
     */
    private void updateSpinTime() {
        if (pending && lastTick != 0L) {
            long now = SystemClock.elapsedRealtime();
            spinAngle = (spinAngle + (now - lastTick) * 360.0F / 4000.0F) % 360.0F;
            lastTick = now;
        }
    }

    private void updateSubscription() {
        updateSubscription(view.isAttachedToWindow());
    }

    /**
     * The wanted account is -1 when detached or when no user is set. The observer moves only when
     * that differs from subscribedId: the old one is removed before the new one is added. Example:
     * attaching with walletId 0 and a userId subscribes account 0, and detaching removes it again.
     */
    private void updateSubscription(boolean attached) {
        int id = !attached || userId == 0 ? -1 : walletId;
        if (id != subscribedId) {
            if (subscribedId >= 0) {
                NotificationCenter.getInstance(subscribedId).removeObserver(notifier, NotificationCenter.userInfoDidLoad);
            }
            if ((subscribedId = id) >= 0) {
                NotificationCenter.getInstance(subscribedId).addObserver(notifier, NotificationCenter.userInfoDidLoad);
            }
        }
    }

    /**
     * Two colours are derived from the backdrop and alternated in a sweep gradient centred on the
     * origin, which draw places at the card centre and rotates.
     */
    private static Shader createBackdropShader(TL_stars.starGiftAttributeBackdrop b) {
        int color1 = StarGiftPalette.mixPattern(0xFF088FEE, b.center_color, b.edge_color);
        int color2 = StarGiftPalette.mixPattern(0xFF16ABF9, b.center_color, b.edge_color);
        SweepGradient sweep = new SweepGradient(0.0F, 0.0F, new int[] {
                color1, color2, color1, color2, color1},
                new float[] {0.0F, 0.25F, 0.5F, 0.75F, 1.0F});
        // On performance class 0 the plain sweep is returned; otherwise it is rendered once into a
        // 96×96 bitmap centred by the 48,48 translation, blurred with radius 16 and wrapped in a
        // clamped BitmapShader.
        if (FontSizes.getDevicePerformanceClass() == 0) return sweep;
        // a blurred bitmap of the gradient looks smoother on capable devices
        Bitmap target = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setShader(sweep);
        canvas.translate(48.0F, 48.0F);
        canvas.drawPaint(paint);
        Utilities.stackBlurBitmap(target, 16);
        return new BitmapShader(target, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    /**
     * Fills the square -half..half around the rotated origin. A bitmap shader is shifted by -48 so
     * its centre sits at the origin, then scaled so its 96 pixels span 2·half; half = 150 gives
     * scale 3.125. The sweep shader is already centred, so it is left untouched.
     */
    private void drawShaderRect(Canvas canvas, float half, Paint paint) {
        Shader shader = paint.getShader();
        if (shader instanceof BitmapShader) {
            shaderMatrix.setTranslate(-48.0F, -48.0F);
            float scale = 2.0F * half / 96.0F;
            shaderMatrix.postScale(scale, scale);
            shader.setLocalMatrix(shaderMatrix);
        }
        canvas.drawRect(-half, -half, half, half, paint);
    }

    private void drawGiftIcon(Canvas canvas, float reveal) {
        // Once a received card's colour blend is done, toColor is re-read from the theme so a
        // theme change recolours the badge.
        if (isReceived && colorAnim.get() >= 1.0F)
            toColor = Theme.getColor(Theme.key_transferConfirmed, theme);
        // set(1.0F) advances the blend toward 1 and returns its progress; at 1 the target colour
        // is used exactly rather than blended.
        float progress = colorAnim.set(1.0F);
        currentColor = progress >= 1.0F ? toColor : androidx.core.graphics.ColorUtils.blendARGB(fromColor, toColor, progress);
        giftIcon.setBackgroundColor(currentColor);
        // A 48dp square overhanging the card's top-right corner by 2dp on each side.
        giftIcon.setBounds((int) cardRect.right - AndroidUtilities.dp(46.0F),
                (int) cardRect.top - AndroidUtilities.dp(2.0F),
                (int) cardRect.right + AndroidUtilities.dp(2.0F),
                (int) cardRect.top + AndroidUtilities.dp(46.0F));
        canvas.save();
        // The clip is a band along the badge diagonal: the canvas is rotated 45° about the badge
        // centre, clipped, then rotated back. Half its width is 48dp·√0.5·reveal, about 33.9dp at
        // reveal 1, so the badge opens outward from its centre line.
        if (reveal < 1.0F) {
            float cx = giftIcon.getBounds().exactCenterX();
            float cy = giftIcon.getBounds().exactCenterY();
            float half = (float) AndroidUtilities.dp(48.0F) * (float) Math.sqrt(0.5) * reveal;
            canvas.rotate(45.0F, cx, cy);
            canvas.clipRect(cx - half, cy - AndroidUtilities.dp(48.0F),
                    half + cx, AndroidUtilities.dp(48.0F) + cy);
            canvas.rotate(-45.0F, cx, cy);
        }
        giftIcon.draw(canvas);
        float glow;
        // The stroke glow follows the accent that setTransfer uses for outgoing, not-yet-received
        // transfers: it fades in while blending to that colour, fades out while blending away from
        // it, and is zero otherwise.
        if (toColor != 0xFF15BE00) {
            glow = fromColor == 0xFF15BE00 ? 1.0F - progress : 0.0F;
        } else {
            glow = progress;
        }
        if (glow > 0.0F) {
            Rect bounds = giftIcon.getBounds();
            canvas.save();
            canvas.translate(bounds.right - AndroidUtilities.dp(48.0F), bounds.top);
            canvas.clipPath(shineClip);
            strokePaint.setAlpha((int) (glow * 255.0F));
            canvas.drawPath(shineClip, strokePaint);
            canvas.restore();
        }
        drawShine(canvas, reveal);
        canvas.restore();
    }

    /**
     * A small state machine. While the reveal runs, a shine is only marked as pending. Once the
     * reveal ends, one sweep is scheduled 500 ms later, and a delayed invalidate wakes the view
     * for it. The sweep then lasts 600 ms and clears itself.
     */
    private void drawShine(Canvas canvas, float reveal) {
        boolean busy = reveal < 1.0F || shineAnim.isInProgress();
        long now = SystemClock.elapsedRealtime();
        if (busy) {
            shinePending = true;
            shineEnd = 0L;
            return;
        }
        if (shinePending) {
            shinePending = false;
            shineEnd = now + 500L;
            view.postInvalidateDelayed(500L);
        }
        if (shineEnd != 0L && now >= shineEnd) {
            float progress = (now - shineEnd) / 600.0F;
            if (progress >= 1.0F) {
                shineEnd = 0L;
                return;
            }
            Rect bounds = giftIcon.getBounds();
            canvas.save();
            canvas.translate(bounds.right - AndroidUtilities.dp(48.0F), bounds.top);
            canvas.clipPath(shineClip);
            canvas.rotate(45.0F);
            float band = AndroidUtilities.dp(10.0F);
            // The band starts a full band width off one side of the rotated box and travels 2·10dp
            // + 48dp·√2, about 87.9dp, so it leaves the clip entirely before the sweep ends.
            float travel = 2.0F * band + (float) AndroidUtilities.dp(48.0F) * (float) Math.sqrt(2.0);
            canvas.translate(-band + travel * progress, 0.0F);
            canvas.drawRect(-band, -AndroidUtilities.dp(48.0F), band, AndroidUtilities.dp(48.0F), shinePaint);
            canvas.restore();
            view.postInvalidateOnAnimation();
        }
    }

    /**
     * A clock face 15.5dp in from the card's top-right corner. The long hand turns every 2000 ms
     * and the short hand every 24000 ms; each call requests another frame, so it keeps moving for
     * as long as draw calls it.
     */
    private void drawSpinner(Canvas canvas, float alpha) {
        ringPaint.setAlpha(Math.round(alpha * 255.0F));
        float cx = cardRect.right - AndroidUtilities.dpf(15.5F);
        float cy = cardRect.top + AndroidUtilities.dpf(15.5F);
        canvas.drawCircle(cx, cy, AndroidUtilities.dpf(5.0F), ringPaint);
        long elapsed = SystemClock.elapsedRealtime() - spinStart;
        float hand = elapsed % 2000L / 2000.0F * 360.0F;
        float sweep = elapsed % 24000L / 24000.0F * 360.0F;
        canvas.save();
        canvas.rotate(hand, cx, cy);
        canvas.drawLine(cx, cy, cx, cy - AndroidUtilities.dpf(4.0F), ringPaint);
        // Rotates by the difference so the short hand ends at its own angle, without an extra save
        // and restore.
        canvas.rotate(sweep - hand, cx, cy);
        canvas.drawLine(cx, cy, cx + AndroidUtilities.dpf(2.5F), cy, ringPaint);
        canvas.restore();
        view.postInvalidateOnAnimation();
    }

    /**
     * Created lazily, once. Its stroke follows cardPath, which draw rebuilds every frame.
     */
    private void ensureBorderEffect() {
        if (borderEffect != null) return;
        borderEffect = new LoadingBorderDrawable(theme) {
            private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            {
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            }

            @Override
            protected void onDrawPath(Canvas canvas, Path path) {
                super.onDrawPath(canvas, path);
                if (addressText == null) return;
                // tints the address text with the border gradient
                canvas.saveLayer(cardRect, null);
                addressText.draw(canvas, (GiftCardView.this.getWidth() - addressText.getWidth()) / 2.0F,
                        cardRect.bottom - AndroidUtilities.dp(7.0F) - addressText.getHeight(), 0xFFFFFFFF, 1.0F);
                maskPaint.setShader(paint.getShader());
                canvas.drawRect(cardRect, maskPaint);
                canvas.restore();
            }

            @Override
            public void invalidateSelf() {
                super.invalidateSelf();
                view.invalidate();
            }
        };
        borderEffect.setColors(0x004BD5F9, Theme.multAlpha(0xFF4BD5F9, 0.125F),
                 0x004BD5F9, Theme.multAlpha(0xFF4BD5F9, 0.75F));
        borderEffect.paint.setStrokeWidth(AndroidUtilities.dpf(2.0F));
        borderEffect.setGradientScale(2.0F);
        borderEffect.usePath(cardPath);
        borderEffect.setStroke(true);
    }

    /**
     * Does nothing unless an intro is running. The field is cleared and the listeners are removed
     * before cancel, so the end listener cannot call back in. The badge is then forced fully
     * revealed, the wobble and burst are stopped, and the end callback is posted at most once.
     */
    private void cancelIntro() {
        if (introAnimator == null) return;
        ValueAnimator running = introAnimator;
        introAnimator = null;
        running.removeAllListeners();
        running.cancel();
        if (shineAnim.isInProgress()) resetShine();
        shineAnim.force(1.0F);
        wobbleAmp = 0.0F;
        effect.clear();
        Runnable end = introEnd;
        introEnd = null;
        view.invalidate();
        if (end != null) AndroidUtilities.runOnUIThread(end, 1L);
    }

    /**
     * Forces the badge reveal to the given value without animating and drops any scheduled shine.
     */
    private void setPressAmount(float value) {
        shineAnim.force(value);
        resetShine();
    }

    /**
     * Returns the first backdrop attribute of the gift set as the user's wallet card background,
     * or null when any link in that chain is missing.
     */
    private static TL_stars.starGiftAttributeBackdrop findBackdrop(TLRPC.UserFull full) {
        if (full == null || full.wallet_card == null || full.wallet_card.bg_nft_item == null) return null;
        TL_stars.StarGift gift = full.wallet_card.bg_nft_item.gift;
        if (gift == null || gift.attributes == null) return null;
        for (TL_stars.StarGiftAttribute attr : gift.attributes) {
            if (attr instanceof TL_stars.starGiftAttributeBackdrop) return (TL_stars.starGiftAttributeBackdrop) attr;
        }
        return null;
    }

    private static int patternColor(TL_stars.starGiftAttributeBackdrop b) {
        // Without a backdrop a fixed base colour is used, which draw applies to the address text.
        return b == null ? 0xFF0145D0 : StarGiftPalette.blendSolid(b.pattern_color, b.edge_color);
    }

    private float pressOffsetY() {
        return (float) AndroidUtilities.dp(4.0F) * pressAmount;
    }

    /**
     * With no bounce and cardScale 1, pressAmount 1 gives 1.012 here and 0.96 in scaleY, squashing
     * the card as it dips.
     */
    private float scaleX() {
        return longPress.getScale(0.025F) * cardScale * (pressAmount * 0.012F + 1.0F);
    }

    private float scaleY() {
        return longPress.getScale(0.025F) * cardScale * (1.0F - pressAmount * 0.04F);
    }

    private float tiltY() {
        return tilt.offsetY * 0.14F;
    }

    // idle rotation plus a decaying wobble and the device tilt
    private float computeAngle() {
        long now = SystemClock.uptimeMillis();
        if (lastFrame != 0L) {
            // dt is capped at 0.1 s so a long gap between frames cannot make the card jump.
            float dt = Math.min(0.1F, (now - lastFrame) / 1000.0F);
            float target = pending ? 1.7883515F : 0.0F;
            float ease = (float) Math.exp(-dt / 0.2F);
            float velocity = wobbleVelocity;
            // The velocity eases toward its target with a 0.2 s time constant, and the phase adds
            // the exact integral of that exponential over dt; the result stays within one full
            // turn in radians.
            wobblePhase = (wobblePhase + dt * target + (velocity - target) * 0.2F * (1.0F - ease)) % 6.2831855F;
            wobbleVelocity = target + (velocity - target) * ease;
            // The amplitude decays with a 0.75 s time constant and adds its integral to the phase;
            // a kick of 18 adds 0.75·18 = 13.5 radians in total as it dies out.
            float decay = (float) Math.exp(-dt / 0.75F);
            wobblePhase = (wobblePhase + 0.75F * wobbleAmp * (1.0F - decay)) % 6.2831855F;
            wobbleAmp *= decay;
            // Snapping tiny amplitudes to zero lets updateGlView treat the card as fully at rest.
            if (wobbleAmp < 0.001F) wobbleAmp = 0.0F;
        }
        // The first call after a reset only records the time, so callers call this once to start
        // integrating from the present.
        lastFrame = now;
        // Constant idle spin derived from uptime, wrapped to one turn, plus the wobble phase and
        // the horizontal device tilt.
        return (float) (now / 1000.0 * 0.5961171984672546 % 6.283185307179586)
                + wobblePhase + tilt.offsetX * 0.14F;
    }

    private static int textColorOf(TL_stars.starGiftAttributeBackdrop b) {
        // Forces full opacity onto the backdrop's text colour.
        return b == null ? 0xFF5DE3FF : b.text_color | 0xFF000000;
    }

    private void invalidateCard() {
        view.invalidate();
        invalidateParentView();
    }

    private void invalidateParentView() {
        if (view.getParent() instanceof View)
            ((View) view.getParent()).invalidate();
    }

    private void onScaleSpring(DynamicAnimation spring, float progress, float velocity) {
        scale = progress;
        view.invalidate();
    }

    private void onCardScale(DynamicAnimation spring, float progress, float velocity) {
        cardScale = progress;
        invalidateCard();
    }

    private void onWalletEvent(int id, int account, Object[] args) {
        // Reacts only to userInfoDidLoad for the current account when args[0] matches the sender,
        // and swaps the backdrop with a fade.
        if (id == NotificationCenter.userInfoDidLoad && account == walletId
                && userId != 0L && args.length > 1 && args[0] instanceof Long
                && (Long) args[0] == userId)
            setBackdrop(findBackdrop((TLRPC.UserFull) args[1]), true);
    }

    private void onPressUpdate(DynamicAnimation spring, float progress, float velocity) {
        pressAmount = progress;
        invalidateCard();
    }

    private void onIntroUpdate(float base, ValueAnimator animator) {
        // Over the intro the background spins 240° past the angle it had when the intro began.
        spinAngle = (base + (float) animator.getAnimatedValue() * 240.0F) % 360.0F;
        view.invalidate();
    }

    /**
     * Blends from the pose at release to the live idle angle: the offset captured at release
     * shrinks to zero as the animator runs. When it reaches zero, spinning clears and updateGlView
     * drives the angles itself again.
     */
    private void onSpinUpdate(float baseX, float baseY, ValueAnimator animator) {
        float left = 1.0F - (float) animator.getAnimatedValue();
        rotX = computeAngle() + baseX * left;
        rotY = tiltY() + baseY * left;
        spinning = left > 0.0F;
        view.invalidate();
    }

    /**
     * Returns true when the event belongs to a drag of the avatar icon. A down event starts a drag
     * only on the avatar, and only while the GL icon is ready. Other events are claimed only while
     * a drag is active, so everything else falls through to the card tap handling in onTouchEvent.
     */
    private boolean handleTouchDown(float offsetX, float offsetY, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!containsPoint(event.getX() - offsetX, event.getY() - offsetY)) return false;
            // Seeds the drag from the pose currently shown, unless a settle or zoom is still
            // holding a different pose.
            if (!spinning && scale <= 1.001F) {
                rotX = computeAngle();
                rotY = tiltY();
            }
            if (spinAnimator != null) {
                spinAnimator.cancel();
                spinAnimator = null;
            }
            spinning = false;
            activePointer = event.getPointerId(0);
            downX = event.getX();
            downY = event.getY();
            touchInside = false;
            longPress.setPressed(false);
            // Stops the parent from intercepting the drag, for example as a scroll.
            if (view.getParent() != null)
                view.getParent().requestDisallowInterceptTouchEvent(true);
            springPress(3.0F);
            return true;
        }
        if (!isPressed()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                settleRotation();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointer);
                if (index < 0) {
                    settleRotation();
                    return true;
                }
                // 0.8° per dp of movement: a 50dp drag turns the icon 40°, about 0.70 radians. The
                // last position is updated after each move, so the deltas are incremental.
                float sens = (float) Math.toRadians(0.8F) / AndroidUtilities.density;
                rotX += (event.getX(index) - downX) * sens;
                rotY += (event.getY(index) - downY) * sens;
                downX = event.getX(index);
                downY = event.getY(index);
                view.invalidate();
                return true;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(event.getActionIndex()) != activePointer) return true;
                // When the tracked pointer lifts, tracking moves to index 1 if index 0 lifted,
                // otherwise to index 0.
                int next = event.getActionIndex() == 0 ? 1 : 0;
                activePointer = event.getPointerId(next);
                downX = event.getX(next);
                downY = event.getY(next);
                return true;
        }
        return true;
    }

    /**
     * Ends a drag. IEEEremainder gives the signed offset from the live angle folded into -π..π, so
     * the icon returns the short way: an offset of 5 radians becomes about -1.28. That offset is
     * then eased out over 350 ms while the avatar zoom springs back to 1.
     */
    private void settleRotation() {
        activePointer = -1;
        if (view.getParent() != null)
            view.getParent().requestDisallowInterceptTouchEvent(false);
        float midX = (float) Math.IEEEremainder(rotX - computeAngle(), 6.283185307179586);
        float midY = (float) Math.IEEEremainder(rotY - tiltY(), 6.283185307179586);
        spinning = true;
        spinAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        spinAnimator.setDuration(350L);
        spinAnimator.setInterpolator(Interpolators.EASE_OUT);
        spinAnimator.addUpdateListener(spinAnimation ->
                onSpinUpdate(midX, midY, spinAnimation));
        spinAnimator.start();
        springPress(1.0F);
    }

    /**
     * Returns drag, zoom and wobble state to rest. The parent's intercept flag is restored only if
     * a drag was active, which is checked before activePointer is cleared. lastFrame is zeroed so
     * the next computeAngle does not integrate the idle gap.
     */
    private void resetTouchState() {
        setHidden(false);
        pressAnim.force(1.0F);
        if (isPressed() && view.getParent() != null)
            view.getParent().requestDisallowInterceptTouchEvent(false);
        activePointer = -1;
        if (spinAnimator != null) {
            spinAnimator.cancel();
            spinAnimator = null;
        }
        if (pressSpring != null) {
            pressSpring.cancel();
            pressSpring = null;
        }
        spinning = false;
        scale = 1.0F;
        rotY = 0.0F;
        lastFrame = 0L;
        wobbleAmp = 0.0F;
        wobbleVelocity = 0.0F;
        wobblePhase = 0.0F;
        effect.clear();
        if (glView != null) {
            glView.setScaleX(1.0F);
            glView.setScaleY(1.0F);
        }
    }

    private void resetPressAmount() {
        if (dipSpring != null) {
            dipSpring.cancel();
            dipSpring = null;
        }
        pressAmount = 0.0F;
        invalidateCard();
    }

    private void resetShine() {
        shinePending = false;
        shineEnd = 0L;
    }

    private void resetScale() {
        if (scaleSpring != null) {
            scaleSpring.cancel();
            scaleSpring = null;
        }
        cardScale = 1.0F;
        invalidateCard();
    }

    /**
     * Compares the four colours rather than identity; two nulls are equal, and one null is never
     * equal to a non-null.
     */
    private static boolean backdropEquals(TL_stars.starGiftAttributeBackdrop a, TL_stars.starGiftAttributeBackdrop b) {
        if (a == null || b == null) return a == b;
        return a.center_color == b.center_color && a.edge_color == b.edge_color &&
                a.pattern_color == b.pattern_color && a.text_color == b.text_color;
    }

    /**
     * The same colours only matter for a non-animated call, which cuts a running fade short. An
     * animated swap moves the old shader to fadingPaint and restarts the fade from 0. Every change
     * builds a new shader, which may blur a bitmap.
     */
    private void setBackdrop(TL_stars.starGiftAttributeBackdrop value, boolean animated) {
        if (backdropEquals(backdrop, value)) {
            if (!animated && backdropFade.get() < 1.0F) {
                fadingBackdrop = null;
                fadingPaint.setShader(null);
                backdropFade.force(1.0F);
            }
            return;
        }
        if (animated) {
            fadingBackdrop = backdrop;
            fadingPaint.setShader(backdropPaint.getShader());
            backdropFade.force(0.0F);
        } else {
            fadingBackdrop = null;
            fadingPaint.setShader(null);
            backdropFade.force(1.0F);
        }
        backdrop = value;
        backdropPaint.setShader(value != null ? createBackdropShader(value) : null);
        invalidateCard();
    }

    /**
     * The spring is created lazily and then retargeted with animateToFinalPosition, which keeps
     * its current velocity. resetTouchState drops it, so the next spring starts from the current
     * scale.
     */
    private void springPress(float target) {
        if (pressSpring == null) {
            pressSpring = new SpringAnimation(new FloatValueHolder(scale));
            pressSpring.setSpring(new SpringForce(target).setDampingRatio(0.55F).setStiffness(280.0F));
            pressSpring.setMinimumVisibleChange(0.001F);
            pressSpring.addUpdateListener((spring, progress, velocity) -> onScaleSpring(spring, progress, velocity));
        }
        pressSpring.animateToFinalPosition(target);
    }

    /**
     * Called from draw and from the GL view's callback. While idle, the angles follow the live
     * idle rotation. It also tells the view whether the user is interacting and whether anything
     * is still moving.
     */
    private void updateGlView() {
        if (glView == null) return;
        if (!isPressed() && !spinning) {
            rotX = computeAngle();
            rotY = tiltY();
        }
        boolean focused = isPressed() || spinning || scale > 1.001F;
        boolean hold = !focused && !pending && wobblePhase == 0.0F
                && wobbleVelocity == 0.0F && wobbleAmp == 0.0F;
        glView.setAngles(rotX, rotY, !hold, focused);
    }

    /**
     * Moves the card down by the dip offset and scales it about its horizontal centre, 70dp down
     * (the middle of the 140dp card body). The offsets let the same transform be applied in other
     * coordinate spaces.
     */
    public void transformCanvas(Canvas canvas, float offsetX, float offsetY) {
        canvas.translate(0.0F, pressOffsetY());
        canvas.scale(scaleX(), scaleY(), offsetX + getWidth() / 2.0F,
                offsetY + AndroidUtilities.dp(70.0F));
    }

    public void draw(Canvas canvas) {
        canvas.save();
        // The scale values are captured before transforming, so the GL view can be placed with the
        // same numbers the canvas uses.
        float drawScaleX = scaleX();
        float drawScaleY = scaleY();
        float drawOffsetY = pressOffsetY();
        transformCanvas(canvas, 0.0F, 0.0F);
        float inset = AndroidUtilities.dp(4.0F);
        cardRect.set(inset, inset, getWidth() - inset, AndroidUtilities.dp(140.0F) - inset);
        // The tilt tracker is fed only while some part of the card is visible on this canvas.
        if (!canvas.quickReject(cardRect, Canvas.EdgeType.AA)) {
            tilt.addView(view);
        }
        clipPath.rewind();
        clipPath.addRoundRect(cardRect, AndroidUtilities.dp(16.0F),
                AndroidUtilities.dp(16.0F), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        // Parallax: the background centre shifts up to 10dp and 8dp with tilt, and rotates with
        // tilt plus the spin angle.
        canvas.translate(cardRect.centerX() + AndroidUtilities.dp(10.0F) * tilt.offsetX,
            cardRect.centerY() + AndroidUtilities.dp(8.0F) * tilt.offsetY);
        updateSpinTime();
        canvas.rotate(tilt.offsetX * 14.0F + tilt.offsetY * 6.0F + spinAngle);
        // Half the card diagonal plus 16dp, so the rotated square covers the card at any angle.
        // For a 198×132dp card the diagonal is about 238dp, giving roughly 135dp.
        float halfDiag = (float) Math.hypot(cardRect.width(),
                cardRect.height()) / 2.0F + AndroidUtilities.dp(16.0F);
        int bw = Math.max(1, background.getIntrinsicWidth());
        int bh = Math.max(1, background.getIntrinsicHeight());
        // The pattern's shorter side is scaled to halfDiag, and the drawable is drawn twice that
        // size, centred on the origin.
        float backScale = halfDiag / Math.min(bw, bh);
        int backW = (int) Math.ceil(bw * backScale);
        int backH = (int) Math.ceil(bh * backScale);
        float fade = backdropFade.set(1.0F);
        boolean fading = fadingBackdrop != null && fade < 1.0F;
        // The pattern shows when there is no backdrop, or during a fade that starts from no
        // backdrop. A fading old backdrop stays opaque under the new one, or fades out as 1 - fade
        // when the new one is null. The new backdrop is drawn with alpha fade, about 128 at fade
        // 0.5.
        if (backdrop == null || fade < 1.0F && !fading) {
            background.setBounds(-backW, -backH, backW, backH);
            background.draw(canvas);
        }
        if (fading) {
            fadingPaint.setAlpha(backdrop == null ? Math.round((1.0F - fade) * 255.0F) : 255);
            drawShaderRect(canvas, halfDiag, fadingPaint);
        }
        if (backdrop != null) {
            backdropPaint.setAlpha(Math.round(255.0F * fade));
            drawShaderRect(canvas, halfDiag, backdropPaint);
        }
        textColor = fade >= 1.0F ? textColorOf(backdrop)
                : androidx.core.graphics.ColorUtils.blendARGB(textColorOf(fadingBackdrop), textColorOf(backdrop), fade);
        canvas.restore();
        int avatarPx = AndroidUtilities.dp(42.0F);
        float cx = cardRect.centerX();
        float halfAvatar = avatarPx / 2.0F;
        int left = Math.round(cx - halfAvatar);
        // raise is 0 at zoom 1 and 1 at zoom 3, moving the avatar from 8dp below the card top
        // toward the card's vertical centre; zoom 2 gives halfway.
        float raise = Math.max(0.0F, Math.min(1.0F, (scale - 1.0F) / 2.0F));
        float top = cardRect.top + AndroidUtilities.dp(8.0F);
        int cy = Math.round(top + (cardRect.centerY() - halfAvatar - top) * raise);
        avatar.setBounds(left, cy, left + avatarPx, cy + avatarPx);
        boolean offscreen = canvas.quickReject(left, cy,
                left + avatarPx, cy + avatarPx, Canvas.EdgeType.AA);
        hitRect.set(avatar.getBounds());
        if (effect.hasParticles()) {
            canvas.save();
            canvas.clipPath(clipPath);
            canvas.translate(hitRect.exactCenterX(), hitRect.exactCenterY());
            effect.draw(canvas);
            canvas.restore();
            view.postInvalidateOnAnimation();
        }
        updateGlView();
        if (glView != null) {
            // The GL view is a child view, not drawn through this canvas, so the avatar centre is
            // mapped through the same scale about the 70dp pivot. The host offsets from
            // setGlOffset are added, and the avatar zoom is multiplied into its scale.
            float gx = getWidth() / 2.0F + (hitRect.exactCenterX() - getWidth() / 2.0F) * drawScaleX;
            float gy = drawOffsetY + AndroidUtilities.dp(70.0F)
                    + (hitRect.exactCenterY() - AndroidUtilities.dp(70.0F)) * drawScaleY;
            glView.setTranslationX(offsetX + gx - halfAvatar);
            glView.setTranslationY(offsetY + gy - halfAvatar);
            glView.setScaleX(drawScaleX * scale);
            glView.setScaleY(drawScaleY * scale);
        }
        // While the GL icon is ready and on screen, the Lottie is stopped and skipped. When it is
        // needed again, it restarts from frame 0 once, guarded by iconStarted.
        boolean usesGlLayer = !offscreen && glView != null && glView.isReady();
        if (usesGlLayer) {
            avatar.stop();
            iconStarted = false;
        } else if (!iconStarted && !offscreen) {
            iconStarted = true;
            avatar.setProgress(0.0F);
            avatar.start();
        }
        if (!usesGlLayer && !hidden) {
            avatar.draw(canvas);
        }
        if (amountText != null) {
            float textWidth = amountText.getWidth();
            float available = cardRect.width() - AndroidUtilities.dp(16.0F);
            // Scales the amount down to fit the card width minus 16dp; a 220dp line in the 182dp
            // space of a 198dp card gives a fit of about 0.83.
            float fit = textWidth > available ? available / textWidth : 1.0F;
            float ty = cardRect.top + AndroidUtilities.dp(55.0F) + amountText.getHeight() / 2.0F;
            canvas.save();
            canvas.scale(fit, fit, cardRect.centerX(), ty);
            amountText.draw(canvas, cardRect.centerX() - textWidth / 2.0F, ty, 0xFFFFFFFF, 1.0F);
            canvas.restore();
        }
        if (addressText != null) {
            float ax = (getWidth() - addressText.getWidth()) / 2.0F;
            float ay = cardRect.bottom - AndroidUtilities.dp(7.0F) - addressText.getHeight();
            if (tagText != null) {
                float tagY = ay - AndroidUtilities.dp(4.0F) - tagText.getHeight() / 2.0F;
                tagText.draw(canvas, (getWidth() - tagText.getWidth()) / 2.0F, tagY, textColor, 1.0F);
            }
            // A faint copy 1dp lower sits under the main address text, which blends its colour
            // with the backdrop fade.
            addressText.draw(canvas, ax, ay + AndroidUtilities.dp(1.0F), 0x0FFFFFFF, 1.0F);
            int addressBaseColor = fade >= 1.0F ? patternColor(backdrop)
                    : androidx.core.graphics.ColorUtils.blendARGB(patternColor(fadingBackdrop), patternColor(backdrop), fade);
            addressText.draw(canvas, ax, ay, addressBaseColor, 1.0F);
        }
        if (borderEffect != null && !borderEffect.isDisappeared()) {
            // A glow asks its border to disappear once, 600 ms after playGlow, matching the appear
            // delay set there.
            if (glowStart != 0L && !pending && !glowDone && SystemClock.elapsedRealtime() - glowStart >= 600L) {
                borderEffect.disappear();
                glowDone = true;
            }
            // cardPath is rebuilt inset by half the stroke width, with a matching smaller radius,
            // so the stroke stays inside the card's rounded edge.
            float pad = borderEffect.paint.getStrokeWidth() / 2.0F;
            innerRect.set(cardRect);
            innerRect.inset(pad, pad);
            float radius = Math.max(0.0F, AndroidUtilities.dp(16.0F) - pad);
            cardPath.rewind();
            cardPath.addRoundRect(innerRect, radius, radius, Path.Direction.CW);
            borderEffect.setBounds(cardRect);
            borderEffect.draw(canvas);
            // Clearing glowStart after the border has gone lets playGlow start again.
            if (glowStart != 0L && borderEffect.isDisappeared()) glowStart = 0L;
        }
        // The badge stays hidden during the first 1000 ms of the intro. The reveal eases toward 0
        // while pending, awaiting the intro or in that window, and toward 1 otherwise; the badge
        // is drawn only in the latter state.
        boolean revealing = introAnimator != null && introAnimator.getCurrentPlayTime() < 1000L;
        float reveal = shineAnim.set(!pending && !introPending && !revealing ? 1.0F : 0.0F);
        if (!pending && !introPending && !revealing) {
            drawGiftIcon(canvas, reveal);
        }
        float spinner = pressAnim.set(hidden ? 0.0F : 1.0F);
        // The spinner appears only on outgoing cards and fades out as the badge is revealed,
        // multiplied by its own visibility fade.
        if (outgoing && !hidden && reveal < 1.0F && spinner > 0.0F) {
            drawSpinner(canvas, (1.0F - reveal) * spinner);
        }
        if (commentText != null) {
            int commentColor = Theme.isDark(theme) ? Theme.getColor(Theme.key_commentText, theme) : 0xFFFFFFFF;
            // Plain text is shown when the comment is not encrypted or after a reveal tap;
            // otherwise only spoiler particles are drawn, in the text's own coordinates.
            if (!transfer.comment_encrypted && !transfer.comment_encrypted_preparing || commentRevealed) {
                commentText.draw(canvas, (getWidth() - commentText.getWidth()) / 2.0F,
                        AndroidUtilities.dp(143.0F), commentColor, 1.0F);
            } else {
                canvas.save();
                canvas.translate((getWidth() - commentText.getWidth()) / 2.0F,
                        AndroidUtilities.dp(143.0F));
                for (SpoilerEffect particle : particles) {
                    particle.setColor(commentColor);
                    particle.draw(canvas);
                }
                canvas.restore();
            }
        }
        canvas.restore();
    }

    public View getGlView() {
        return glView;
    }

    float getTiltY() { return tiltY(); }

    float getAngle() { return computeAngle(); }

    /**
     * The card body is 140dp; a comment adds 10dp of spacing plus the text height, rounded up.
     */
    public int getHeight() {
        if (commentText == null) {
            return AndroidUtilities.dp(140.0F);
        }
        return AndroidUtilities.dp(150.0F) + (int) Math.ceil(commentText.getHeight());
    }

    public int getWidth() {
        return AndroidUtilities.dp(206.0F);
    }

    /**
     * Hiding drops the spinner's alpha to 0 at once and hides the GL view. Unhiding while pending
     * restarts the clock so the hands do not jump.
     */
    void setHidden(boolean set) {
        if (set) {
            pressAnim.force(0.0F);
        } else if (hidden && pending) spinStart = SystemClock.elapsedRealtime();
        hidden = set;
        if (glView != null) glView.setAlpha(set ? 0.0F : 1.0F);
        view.invalidate();
    }

    public boolean isPressed() { return activePointer != -1; }

    /**
     * Only the avatar area counts, and only while the GL icon is ready to be dragged.
     */
    public boolean containsPoint(float x, float y) { return glView != null && glView.isReady() && hitRect.contains((int) x, (int) y); }

    /**
     * Icon drags are handled first. Otherwise this tracks a tap on the card body or on the
     * spoiler-covered comment. A tap counts only when both the down and the up land inside.
     */
    public boolean onTouchEvent(float offsetX, float offsetY, MotionEvent motionEvent) {
        float x = motionEvent.getX() - offsetX;
        float y = motionEvent.getY() - offsetY;
        if (handleTouchDown(offsetX, offsetY, motionEvent)) return true;
        float inset = AndroidUtilities.dp(4.0F);
        boolean inCard = x >= inset && x <= getWidth() - inset
                && y >= inset && y <= AndroidUtilities.dp(140.0F) - inset;
        boolean inComment = false;
        // The comment hit test uses particle bounds, in the comment's coordinates below the card
        // at 143dp.
        if (commentText != null && (transfer.comment_encrypted || transfer.comment_encrypted_preparing) && !commentRevealed) {
            float textX = x - (getWidth() - commentText.getWidth()) / 2.0F;
            float textY = y - AndroidUtilities.dp(143.0F);
            for (int i = 0, n = particles.size(); i < n; i++) {
                SpoilerEffect particle = particles.get(i);
                if (particle.getBounds().contains((int) textX, (int) textY)) {
                    inComment = true;
                    break;
                }
            }
        }
        boolean inside = inCard || inComment;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            touchInside = inside;
            longPress.setPressed(inside);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The press highlight follows the finger only for gestures that began inside.
            if (touchInside) longPress.setPressed(inside);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            boolean click = touchInside;
            boolean tapped = motionEvent.getAction() == MotionEvent.ACTION_UP && click && inside;
            touchInside = false;
            longPress.setPressed(false);
            // A tap on the hidden comment shows the text only when comment_encrypted_preparing is
            // set. It retires the particles and requests layout, because getHeight depends on the
            // comment text.
            if (tapped && inComment && transfer.comment_encrypted_preparing) {
                commentRevealed = true;
                commentText.setText(Emoji.replaceEmoji(transfer.comment, commentText.paint.getFontMetricsInt(), false));
                removedParticles.addAll(particles);
                particles.clear();
                view.requestLayout();
                view.invalidate();
                return click;
            }
            if (tapped && clickAction != null) clickAction.run();
            return click;
        }
        // Move events report whether the gesture began inside.
        return touchInside;
    }

    /**
     * Restarts the dip from rest: the spring targets 0 with a positive start velocity, so
     * pressAmount rises, pushing the card down and flattening it, then oscillates back to 0.
     */
    void playDip(float height) {
        resetPressAmount();
        dipSpring = new SpringAnimation(new FloatValueHolder(0.0F));
        dipSpring.setSpring(new SpringForce(0.0F).setDampingRatio(0.65F).setStiffness(200.0F));
        dipSpring.setMinimumVisibleChange(0.001F);
        // The value passed to setStartVelocity is height*0.04 clamped to 20..36; a height of 700 gives 28.
        dipSpring.setStartVelocity(Math.max(20.0F, Math.min(36.0F, height * 0.04F)));
        dipSpring.addUpdateListener((spring, progress, velocity) -> onPressUpdate(spring, progress, velocity));
        dipSpring.start();
    }

    /**
     * Runs only when an entrance intro is pending and none is running; otherwise it returns false
     * without calling end. The badge is hidden, the card bounces, the wobble and burst start, the
     * Lottie restarts, and the background turns 240° over 2400 ms. When that ends, cancelIntro
     * finishes the state and posts end.
     */
    public boolean startIntro(Runnable end) {
        if (!introPending || introAnimator != null) return false;
        introPending = false;
        introEnd = end;
        setPressAmount(0.0F);
        animateScale();
        computeAngle();
        wobbleAmp = 18.0F;
        effect.emitBurst(0.0F, 0.0F);
        avatar.setProgress(0.0F);
        avatar.start();
        iconStarted = true;
        float base = spinAngle;
        introAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        introAnimator.setDuration(2400L);
        introAnimator.setInterpolator(Interpolators.EASE_OUT);
        introAnimator.addUpdateListener(animator -> onIntroUpdate(base, animator));
        introAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) { cancelIntro(); }
        });
        introAnimator.start();
        view.invalidate();
        return true;
    }

    public void setTransfer(boolean outgoing, TLRPC.TL_messageActionGramTransfer t, String comment, int status, boolean refresh, boolean entrance) {
        // A refresh discards all running animation and touch state before the new transfer is
        // applied.
        if (refresh) {
            cancelIntro();
            resetShine();
            this.pending = false;
            resetTouchState();
            resetScale();
            resetPressAmount();
            spinAngle = 0.0F;
            lastTick = 0L;
            avatar.stop();
            iconStarted = false;
        }
        this.outgoing = outgoing;
        transfer = t;
        // Only incoming transfers shown with an entrance wait for startIntro, so their badge
        // starts hidden.
        introPending = !outgoing && entrance;
        if (introPending) setPressAmount(0.0F);
        else if (refresh) setPressAmount(1.0F);
        commentRevealed = false;
        // Status 2 on an outgoing card is treated as received, and status 1 as pending.
        boolean received = outgoing && status == 2;
        boolean pending = outgoing && status == 1;
        // Going from pending to status 0 on an outgoing card plays the completion effects: bounce,
        // wobble kick and burst.
        if (this.pending && outgoing && status == 0) {
            animateScale();
            computeAngle();
            wobbleAmp = 18.0F;
            effect.emitBurst(0.0F, 0.0F);
            view.invalidate();
        }
        if (pending) {
            // spinStart is set only on entering the pending state, so rebinding a card that is
            // already pending keeps its clock running.
            if (!this.pending) spinStart = SystemClock.elapsedRealtime();
            setPressAmount(0.0F);
        } else if (received) {
            setPressAmount(1.0F);
        }
        // Accounts for the time spent so far under the old pending state before lastTick is reset.
        updateSpinTime();
        this.pending = pending;
        lastTick = pending ? SystemClock.elapsedRealtime() : 0L;
        // Entering pending restarts the looping border. Leaving it makes the border disappear,
        // unless a playGlow glow owns the border.
        if (pending) {
            ensureBorderEffect();
            borderEffect.setAppearDelay(0L);
            if (borderEffect.isDisappearing() || borderEffect.isDisappeared()) {
                borderEffect.reset();
                borderEffect.resetDisappear();
            }
            view.invalidate();
        } else if (borderEffect != null && glowStart == 0L && !borderEffect.isDisappearing() && !borderEffect.isDisappeared()) {
            borderEffect.disappear();
            view.invalidate();
        }
        int accent = received ? Theme.getColor(Theme.key_transferConfirmed, theme)
                : outgoing ? 0xFF15BE00 : 0xFF4BB9FE;
        isReceived = received;
        // toColor is 0 only before the first call, so the first accent is applied without a blend;
        // later changes blend from the colour currently shown.
        if (toColor == 0) {
            toColor = fromColor = currentColor = accent;
        } else if (accent != toColor) {
            fromColor = currentColor;
            toColor = accent;
            colorAnim.force(0.0F);
            view.invalidate();
        }
        String title = received ? LocaleController.getString(R.string.transferConfirmed)
                : outgoing ? LocaleController.getString(R.string.transferOutgoing)
                : LocaleController.getString(R.string.transferIncoming);
        if (pending) {
            giftIcon.setLoadingText(10, title, true);
        } else {
            giftIcon.setText(10, title, true);
        }
        // The formatter's own size spans are removed, a sign is prepended (a dash for outgoing,
        // plus for incoming), and everything from the first '.' is set at 75%; "–12.50" shrinks
        // ".50".
        SpannableStringBuilder amount = WalletController.formatAmount(Math.abs(t.amount), 0.75F);
        for (RelativeSizeSpan span : amount.getSpans(0, amount.length(), RelativeSizeSpan.class)) {
            amount.removeSpan(span);
        }
        amount.insert(0, outgoing ? "–" : "+");
        int dot = amount.toString().indexOf('.');
        if (dot >= 0) amount.setSpan(new RelativeSizeSpan(0.75F), dot, amount.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // marks the amount so the surrounding text can be colored after formatting
        Object mark = new Object();
        amount.setSpan(mark, 0, amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder colored = new SpannableStringBuilder(WalletController.withCurrencyIcon(amount));
        int start = colored.getSpanStart(mark);
        int end = colored.getSpanEnd(mark);
        colored.removeSpan(mark);
        if (start > 0) colored.setSpan(CharacterStyle.wrap(colorStyle), 0, start,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (end >= 0 && end < colored.length()) colored.setSpan(CharacterStyle.wrap(colorStyle),
                end, colored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountText = new Text(colored, 16.0F, AndroidUtilities.bold());
        // The address is upper-cased, normalised, split into lines and limited to two lines.
        String address = AddressFormatter.splitLines(AddressFormatter.normalize(t.peer_address.toUpperCase(Locale.US)));
        addressText = new Text("", 9.3F, AndroidUtilities.getTypeface("fonts/rmono.ttf")).setMaxLines(2);
        addressText.setText(address);
        if (TextUtils.isEmpty(comment)) {
            tagText = null;
        } else {
            tagText = new Text("", 10.0F, Typeface.create(AndroidUtilities.getTypeface("fonts/rmono.ttf"), Typeface.BOLD));
            // The tag comes from the comment argument, upper-cased and ellipsised to the card
            // width minus 24dp; the body below uses t.comment instead.
            CharSequence elided = TextUtils.ellipsize(AndroidUtilities.prepareText(comment.toUpperCase(Locale.US)), tagText.paint, getWidth() - AndroidUtilities.dp(24.0F), TextUtils.TruncateAt.END);
            tagText.setText(elided);
        }
        // The old particles are retired before the comment is rebuilt, so the new spoilers never
        // mix with the old ones.
        removedParticles.addAll(particles);
        particles.clear();
        if (TextUtils.isEmpty(t.comment)) {
            commentText = null;
            return;
        }
        commentText = new Text("", 12.0F).setMaxLines(Integer.MAX_VALUE)
                .align(Layout.Alignment.ALIGN_CENTER).setMaxWidth(AndroidUtilities.dp(184.0F));
        if (t.comment_encrypted || t.comment_encrypted_preparing) {
            // An encrypted comment is stood in by 25 characters carrying a TextStyleSpan with flag
            // 256. Spoilers are laid over that layout, and setInteractive applies the current
            // active state to them.
            SpannableStringBuilder hidden = new SpannableStringBuilder(Strings.repeat("a", 25));
            TextStyleSpan.Params options = new TextStyleSpan.Params();
            options.flags |= 256;
            hidden.setSpan(new TextStyleSpan(options), 0, hidden.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentText.setText(hidden);
            SpoilerEffect.addSpoilers(view, commentText.getLayout(), removedParticles, particles);
            setInteractive(interactive);
        } else {
            commentText.setText(Emoji.replaceEmoji(t.comment, commentText.paint.getFontMetricsInt(), false));
        }
    }

    /**
     * The account showing the card and the transfer's sender, whose wallet card's background
     * gift colours this card; it follows that user's full info as it loads.
     */
    public void setOwner(int account, long senderId) {
        walletId = account;
        userId = senderId;
        // Subscribes first, so a load that finishes later still reaches onWalletEvent with an
        // animated swap. Cached info is applied at once without animation; otherwise a load is
        // requested for a non-zero sender.
        updateSubscription();
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.UserFull full = controller.getUserFull(senderId);
        if (full != null) {
            setBackdrop(findBackdrop(full), false);
        } else if (senderId != 0) {
            controller.loadFullUser(controller.getUser(senderId), 0, false);
        }
    }

    public void setClickAction(Runnable runnable) {
        clickAction = runnable;
    }

    /**
     * The value is stored so particles created later by setTransfer receive the same active state.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        for (SpoilerEffect each : particles) each.setActive(interactive);
    }

    public void setGlEnabled(boolean enabled) {
        glEnabled = enabled;
        // The GL view is created at most once, and only when GL is enabled, the host is a
        // ViewGroup, the device is not in performance class 0, and no render has failed.
        if (enabled && glView == null && !glFailed && view instanceof ViewGroup
                && FontSizes.getDevicePerformanceClass() != 0) {
            ActivityManager am = (ActivityManager) view.getContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // the 3D icon needs OpenGL ES 3.0
            if (am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x30000) {
                glView = new GLIconView(view.getContext(), ()-> updateGlView()) {
                    @Override
                    protected void onRenderFailed() {
                        glFailed = true;
                        setPaused(true);
                        setVisibility(View.GONE);
                        view.invalidate();
                    }
                };
                ((ViewGroup) view).addView(glView,
                        new ViewGroup.LayoutParams(AndroidUtilities.dp(42.0F),
                        AndroidUtilities.dp(42.0F)));
            }
        }
        if (glView != null) {
            glView.setVisibility(enabled && !glFailed ? View.VISIBLE : View.GONE);
            glView.setPaused(!enabled || glFailed);
        }
        // Disabling ends any intro and drag, since both depend on the GL icon.
        if (!enabled) {
            cancelIntro();
            resetTouchState();
        }
    }

    /**
     * Stored only; draw adds these offsets to the GL view's translation on the next frame.
     */
    public void setGlOffset(float tx, float ty) {
        offsetX = tx;
        offsetY = ty;
    }

    /**
     * Ignored while pending, whose looping border owns the effect, and while an earlier glow is
     * still visible. The border appears after a 600 ms delay, and draw asks it to disappear 600 ms
     * after this start time.
     */
    public void playGlow() {
        if (pending) return;
        if (glowStart != 0L && borderEffect != null && !borderEffect.isDisappeared()) return;
        ensureBorderEffect();
        borderEffect.setAppearDelay(600L);
        borderEffect.reset();
        borderEffect.resetDisappear();
        glowStart = SystemClock.elapsedRealtime();
        glowDone = false;
        view.invalidate();
    }
}
