/*
 * Turns Android touch and hover events into input for an EmbedWidget target and into results from
 * a TouchArbiter, whose result codes drive the listener: taps, menu visibility, actions and
 * release. An ACTION_DOWN starts a press. After 150 ms, or earlier through onGestureInput,
 * processGesture commits the press by handing the arbiter its start point. From then on, moves,
 * the up event and timed ticks at the arbiter's hold deadline all flow through handleGesture.
 * Touch coordinates are divided by density and mirrored for RTL before reaching the arbiter. draw
 * paints the target's active frame and its keyframe animations, or a hint text when there is no
 * frame. The flags active (a press is running), finishing (the press is committed) and locked (set
 * by attachTarget) decide which paths run.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.utils.twidget.EmbedWidget;
import org.telegram.utils.twidget.TouchArbiter;
import org.telegram.utils.twidget.WidgetHost;

public final class GestureController implements EmbedWidgetPanel {
    private final Paint textPaint;
    private EmbedWidget target;

    public interface GestureListener {
        void onRelease();
        void onRestart();
        void onAction(String action);
        void onTap();
        void setMenuVisible(boolean visible);
    }

    private final GestureListener listener;
    private final float density;
    private final Handler handler;
    private final Runnable delayedPress;
    /**
     * Makes sure onTap fires at most once per press; ACTION_DOWN resets it.
     */
    private boolean tapActionDone;
    private final Runnable updateRunnable;
    /**
     * True from the ACTION_DOWN of a new press until cancelPending runs on up, cancel, a new press
     * or detach.
     */
    private boolean active;
    /**
     * Set in processGesture from positionChanged unless the arbiter reports a double tap;
     * isGesturing reads it.
     */
    private boolean auxFlag;
    private float startX;
    /**
     * Last view width given to draw, in pixels; mirrorX uses it, and while it is 0 no mirroring
     * happens.
     */
    private int canvasWidth;
    private float startY;
    private float currentY;
    private final TouchArbiter arbiter;
    /**
     * Set by attachTarget for a non-null widget. While it is set, touch and hover input are
     * ignored, draw paints no hint, and detachTarget only drops the reference.
     */
    private boolean locked;
    /**
     * Set when a press is committed with reuse and the arbiter reports no double tap; it keeps the
     * hold menu open and isWaitingForHold false.
     */
    private boolean latched;
    /**
     * Set for a down with zero down time and an unknown tool type. While it is set, per-pointer
     * forwarding is skipped until sendMove delivers one deferred phase-0 touch at the start point.
     */
    private boolean touchDirect;
    private boolean contextMenuShown;
    /**
     * True once processGesture has committed the current press, which stops a second commit;
     * cancelPending clears it.
     */
    private boolean finishing;
    private boolean mouseMode;
    private long downTimeStamp;
    private final Matrix matrix;
    /**
     * Reusable buffers: a 3x3 matrix for Matrix.setValues and the seven interpolated keyframe
     * values, so drawing allocates nothing.
     */
    private final float[] matrixValues;
    private final float[] frameValues;
    /**
     * Records that the target already received the phase-3 touch for this press; after that,
     * onTouchEvent stops forwarding pointers until the next down.
     */
    private boolean dragStarted;
    private final Path clipPath;
    private final RectF clipRect;
    private final float[] cornerRadii;
    /**
     * Last non -1 result code from the arbiter; -1 means no result yet in this press.
     */
    private int currentGesture;
    private float currentX;
    private long lastTapTime;
    private float lastTapX;
    private float lastTapY;
    /**
     * Frame last bound by bindEntry, compared by identity with the target's active result.
     */
    private WidgetHost.RenderedFrame activeEntry;
    private long pressTime;
    /**
     * Once set, the hold menu stays closed for the rest of the press because startHold and
     * handleGesture check it.
     */
    private boolean dismissed;
    private float hoverX;
    private float hoverY;
    /**
     * True between a hover event and notifyAutoEnd; while it is set, requestAction forwards
     * triggers.
     */
    private boolean autoPending;
    private int buttonState;
    private int metaState;
    private boolean enabled;
    /**
     * Kept in a field so removeCallbacks can match the same Runnable instance that was posted.
     */
    private final Runnable stopRunnable = this::finishEntry;

    public GestureController(GestureListener listener, float density) {
        this.handler = new Handler(Looper.getMainLooper());
        // The Runnables are created once for the same reason as stopRunnable: removeCallbacks
        // finds them by identity.
        this.delayedPress = this::onDelayedPress;
        this.currentGesture = -1;
        this.updateRunnable = this::tickGesture;
        // The text size is 14 dp.
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arbiter = new TouchArbiter();
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        this.frameValues = new float[7];
        this.clipPath = new Path();
        this.clipRect = new RectF();
        this.cornerRadii = new float[8];
        this.listener = listener;
        this.density = density;
        this.textPaint.setTextSize(14.0f * density);
        this.textPaint.setColor(-8355712);
    }

    /**
     * Records the new frame and cancels any pending finishEntry. With FontSizes.revealWidgetFrames
     * off, nothing more happens. Otherwise the first frame bound after none gets its compositing
     * layer enabled at once, and a replacing frame schedules finishEntry 333 ms later.
     */
    private void bindEntry(WidgetHost.RenderedFrame entry) {
        boolean wasEmpty = this.activeEntry == null;
        this.activeEntry = entry;
        this.handler.removeCallbacks(this.stopRunnable);
        if (!FontSizes.revealWidgetFrames) {
            return;
        }
        if (wasEmpty) {
            entry.content.setCompositingLayer(true);
        } else {
            this.handler.postDelayed(this.stopRunnable, 333L);
        }
    }

    private void finishEntry() {
        // Acts only if the frame is still the target's active result, so a frame replaced within
        // the 333 ms has no effect.
        if (this.activeEntry != null && this.target != null && this.target.getActiveResult() == this.activeEntry) {
            this.activeEntry.content.setCompositingLayer(true);
            this.listener.onRelease();
        }
    }

    private boolean isHoldGesture() {
        int phaseBits = TouchArbiter.getSourceBits(this.currentGesture);
        // A hold gesture has button bits 1 and source bits 3, 4 or 5 in the current arbiter code.
        return TouchArbiter.getButtonBits(this.currentGesture) == 1 && (phaseBits == 4 || phaseBits == 5 || phaseBits == 3);
    }

    // Each keyframe takes 8 floats: its time followed by seven values.
    private void interpolateFrames(float[] frames, int frameCount, float t) {
        int lowFrame = 0;
        // Finds the last keyframe whose time is at or below t, assuming times ascend. For example,
        // with times 0, 0.5 and 1 and t = 0.75, lowFrame is 1 and highFrame is 2.
        while (lowFrame + 1 < frameCount && frames[(lowFrame + 1) * 8] <= t) {
            lowFrame++;
        }
        // At the last keyframe, highFrame equals lowFrame, so alpha stays 0 and that keyframe's
        // values are copied.
        int highFrame = Math.min(lowFrame + 1, frameCount - 1);
        float lowTime = frames[lowFrame * 8];
        float highTime = frames[highFrame * 8];
        float alpha = 0.0f;
        // Equal or falling times leave alpha at 0 instead of dividing by zero or by a negative
        // span. In the example, alpha = (0.75 - 0.5) / 0.5 = 0.5.
        if (highFrame != lowFrame && !(highTime <= lowTime)) {
            alpha = (t - lowTime) / (highTime - lowTime);
        }
        // Clamping covers a t before the first keyframe or after the last, which would otherwise
        // extrapolate.
        float alpha2 = Math.max(0.0f, Math.min(1.0f, alpha));
        for (int i = 0; i < 7; i++) {
            float startValue = frames[(lowFrame * 8) + 1 + i];
            float endValue = frames[(highFrame * 8) + 1 + i];
            this.frameValues[i] = startValue + ((endValue - startValue) * alpha2);
        }
    }

    private void scheduleTick() {
        // Replaces any queued tick. A tick is posted only while a press is active and the arbiter
        // reports a deadline of 0 or more in uptime milliseconds.
        this.handler.removeCallbacks(this.updateRunnable);
        double holdDeadline = this.arbiter.getHoldDeadline();
        if (this.active && holdDeadline >= 0.0d) {
            // The deadline is rounded up and the delay is floored at 0. For example, a deadline of
            // 1000.2 at uptime 990 gives a delay of 1001 - 990 = 11 ms.
            this.handler.postDelayed(this.updateRunnable, Math.max(0L, ((long) Math.ceil(holdDeadline)) - SystemClock.uptimeMillis()));
        }
    }

    private void handleGesture(int event) {
        // -1 means the arbiter produced no result, and currentGesture keeps its previous value.
        if (event == -1) {
            return;
        }
        this.currentGesture = event;
        boolean longPress = TouchArbiter.isLongPressFlag(event);
        // The first long-press result sends the target one touch with phase 3, the code
        // onTouchEvent uses for ACTION_CANCEL, at the current point. dragStarted keeps it from
        // repeating.
        if (longPress && !this.dragStarted) {
            this.dragStarted = true;
            this.target.sendTouch(3, this.currentX, this.currentY, 0, true, this.mouseMode, this.metaState, this.buttonState);
        }
        int buttonFlags = TouchArbiter.getButtonBits(event);
        // Button bits 2 close the hold menu for the press, and phase bits 1 also fire onTap, at
        // most once per press.
        if (buttonFlags == 2) {
            endHold();
            if (TouchArbiter.getPhaseBits(event) == 1 && !this.tapActionDone) {
                this.tapActionDone = true;
                this.listener.onTap();
            }
        } else if (buttonFlags == 1 && isHoldGesture() && !this.dismissed) {
            // A menu already opened in this press is shown again; otherwise startHold opens it.
            if (this.contextMenuShown) {
                this.listener.setMenuVisible(true);
            } else {
                startHold();
            }
        }
    }

    /**
     * For each op with at least one keyframe and a layer with content, computes a 0 to 1 time
     * fraction, interpolates the seven keyframe values, clips to the op bounds and draws the layer
     * through the interpolated transform. Returns true if any op is looping or has not yet
     * finished.
     */
    private boolean drawFrames(Canvas canvas, WidgetHost.RenderedFrame entry) {
        boolean animating = false;
        // Adds the entry's startSeconds offset to the monotonic nanoTime clock, in seconds.
        double elapsedSec = (System.nanoTime() / 1.0E9d) + entry.startSeconds;
        WidgetHost.FrameDrawOp[] drawOpArr = entry.ops;
        for (WidgetHost.FrameDrawOp animOp : drawOpArr) {
            // Floats after the last full group of 8 are ignored.
            int keyframeCount = animOp.keys.length / 8;
            if (keyframeCount != 0 && animOp.layer.hasContent()) {
                // Before the op's startTime, progress is held at 0.
                double progress = Math.max(0.0d, elapsedSec - animOp.startTime);
                double fraction = 1.0d;
                // A duration of 0 or less jumps straight to fraction 1, the last keyframe, and
                // does not count as animating. A looping op wraps: with duration 2 and progress 5,
                // progress becomes 1 and the fraction 0.5.
                if (!(animOp.duration <= 0.0d)) {
                    if (animOp.looping) {
                        progress %= animOp.duration;
                        fraction = progress / animOp.duration;
                        animating = true;
                    } else {
                        fraction = Math.min(1.0d, progress / animOp.duration);
                        animating |= fraction < 1.0d;
                    }
                }
                interpolateFrames(animOp.keys, keyframeCount, (float) fraction);
                canvas.save();
                if (animOp.bounds != null) {
                    // Bounds are x, y, width and height in dp, turned into a pixel rectangle.
                    this.clipRect.set(animOp.bounds[0] * this.density, animOp.bounds[1] * this.density, (animOp.bounds[0] + animOp.bounds[2]) * this.density, (animOp.bounds[1] + animOp.bounds[3]) * this.density);
                    if (animOp.corners == null) {
                        canvas.clipRect(this.clipRect);
                    } else {
                        // Eight corner radii, an x and y pair per corner, scaled to pixels for
                        // addRoundRect.
                        for (int ci = 0; ci < 8; ci++) {
                            this.cornerRadii[ci] = animOp.corners[ci] * this.density;
                        }
                        this.clipPath.rewind();
                        this.clipPath.addRoundRect(this.clipRect, this.cornerRadii, Path.Direction.CW);
                        canvas.clipPath(this.clipPath);
                    }
                }
                // The first six values act as an affine matrix in a, b, c, d, e, f order: a and d
                // are scale, b and c are skew, and e and f are translation in dp, scaled to pixels
                // here.
                this.matrixValues[0] = this.frameValues[0];
                this.matrixValues[1] = this.frameValues[2];
                this.matrixValues[2] = this.frameValues[4] * this.density;
                this.matrixValues[3] = this.frameValues[1];
                this.matrixValues[4] = this.frameValues[3];
                this.matrixValues[5] = this.frameValues[5] * this.density;
                this.matrixValues[6] = 0.0f;
                this.matrixValues[7] = 0.0f;
                this.matrixValues[8] = 1.0f;
                this.matrix.setValues(this.matrixValues);
                canvas.concat(this.matrix);
                // The seventh value is the layer alpha, clamped to 0 to 1.
                animOp.layer.draw(canvas, Math.max(0.0f, Math.min(1.0f, this.frameValues[6])));
                canvas.restore();
            }
        }
        return animating;
    }

    private void notifyAutoEnd() {
        // Does nothing unless a hover is pending, so repeated calls end a hover only once.
        if (!this.autoPending) {
            return;
        }
        this.autoPending = false;
        // A hover-exit phase 1 goes only to a target that is set and not locked, but the "auto"
        // action is reported in every case.
        if (this.target != null && !this.locked) {
            this.target.sendHover(1, this.hoverX, this.hoverY, 0);
        }
        this.listener.onAction("auto");
    }

    private void cancelPending() {
        // Drops the delayed commit and any tick and ends the press locally; the arbiter is not
        // told.
        this.handler.removeCallbacks(this.delayedPress);
        this.handler.removeCallbacks(this.updateRunnable);
        this.active = false;
        this.finishing = false;
    }

    private void flushPendingPress() {
        // A press still waiting on its deferred touch is marked as finished without sending
        // anything.
        if (this.touchDirect) {
            this.touchDirect = false;
            this.dragStarted = true;
        }
        // An active press that never gave the target its phase-3 touch gets one now, before a new
        // press or a detach replaces it.
        if (this.active && !this.dragStarted && this.target != null) {
            this.dragStarted = true;
            this.target.sendTouch(3, this.currentX, this.currentY, 0, true, this.mouseMode, this.metaState, this.buttonState);
        }
    }

    private void sendMove() {
        // Delivers the phase-0 touch deferred for a touchDirect press, at the start point and at
        // most once.
        if (this.touchDirect) {
            this.touchDirect = false;
            if (this.target != null) {
                this.target.sendTouch(0, this.startX, this.startY, 0, true, this.mouseMode, this.metaState, this.buttonState);
            }
        }
    }

    private void endHold() {
        // Closes the menu only if it was shown, and marks the press as dismissed either way; later
        // calls do nothing.
        if (!this.dismissed) {
            this.dismissed = true;
            if (this.contextMenuShown) {
                this.listener.setMenuVisible(false);
            }
        }
    }

    private void startHold() {
        // Opens the menu at most once per press and never after endHold.
        if (this.contextMenuShown || this.dismissed) {
            return;
        }
        this.contextMenuShown = true;
        this.listener.setMenuVisible(true);
    }

    private void onDelayedPress() {
        // Runs 150 ms after a down that was not committed through onGestureInput, and commits with
        // all flags false.
        processGesture(false, false, false);
    }

    private float mirrorX(float x) {
        // In RTL, x is measured from the right edge in dp. For example, 1080 px at density 3 is
        // 360 dp, so x = 100 becomes 260.
        return (LocaleController.isRTL && this.canvasWidth > 0) ? (this.canvasWidth / this.density) - x : x;
    }

    // Maps the Android meta state to a bit mask: alt 1, ctrl 2, meta 4, shift 8.
    private static int getModifiers(MotionEvent event) {
        int meta = event.getMetaState();
        return (((meta & KeyEvent.META_ALT_ON) != 0 ? 1 : 0) | ((meta & KeyEvent.META_CTRL_ON) != 0 ? 2 : 0) | ((KeyEvent.META_META_ON & meta) != 0 ? 4 : 0)) | ((meta & KeyEvent.META_SHIFT_ON) != 0 ? 8 : 0);
    }

    private void processGesture(boolean reuse, boolean committed, boolean positionChanged) {
        // Commits a press at most once, and only while it is active.
        if (!this.active || this.finishing) {
            return;
        }
        this.handler.removeCallbacks(this.delayedPress);
        this.finishing = true;
        // The arbiter gets the time of the down, not the time of the commit, so the 150 ms wait
        // does not shift its timing.
        int downResult = this.arbiter.onDown(this.mirrorX(this.startX), this.startY, this.pressTime, reuse, committed, positionChanged, this.mouseMode, this.buttonState);
        boolean isDoubleTap = TouchArbiter.isDoubleTapFlag(downResult);
        this.latched = reuse && !isDoubleTap;
        this.auxFlag = positionChanged && !isDoubleTap;
        this.handleGesture(downResult);
        // Movement during the wait is passed to the arbiter right after the down.
        if (this.currentX != this.startX || this.currentY != this.startY) {
            this.handleGesture(this.arbiter.onMove(this.mirrorX(this.currentX), this.currentY, SystemClock.uptimeMillis()));
        }
        // Reuse, positionChanged or mouse input opens the hold menu, and reuse or mouse input also
        // forces it visible. Any other commit dismisses the menu for the rest of the press.
        if (this.latched || this.auxFlag || this.mouseMode) {
            this.startHold();
            if ((this.latched || this.mouseMode) && !this.dismissed) {
                this.listener.setMenuVisible(true);
            }
        } else {
            this.endHold();
        }
        this.scheduleTick();
    }

    private void tickGesture() {
        // Ticks count only between the commit and the end of the press; a tick left over after
        // cancelPending does nothing.
        if (!this.active || !this.finishing) {
            return;
        }
        this.handleGesture(this.arbiter.tick(SystemClock.uptimeMillis()));
        this.scheduleTick();
    }

    public void finishInteraction(boolean restoreMenu) {
        // Calls onRestart before onRelease when restoreMenu is set.
        if (restoreMenu) {
            this.listener.onRestart();
        }
        this.listener.onRelease();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int phase = 0;
        // Up or cancel for an active press is accepted even when the target is not web-ready, so
        // the press can still end.
        boolean terminal = this.active && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        if (this.target == null || this.locked || !(this.target.isWebReady() || terminal)) {
            return false;
        }
        // A cancel with no active press is left unhandled.
        if (action == MotionEvent.ACTION_CANCEL && !this.active) {
            return false;
        }
        // Phases are 0 for down, 1 for move, 2 for up and 3 for cancel. Secondary pointer down and
        // up reuse 0 and 2, and any other action returns false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                phase = 0;
                break;
            case MotionEvent.ACTION_UP:
                phase = 2;
                break;
            case MotionEvent.ACTION_MOVE:
                phase = 1;
                break;
            case MotionEvent.ACTION_CANCEL:
                phase = 3;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                phase = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                phase = 2;
                break;
            default:
                return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            long now = SystemClock.uptimeMillis();
            // A down within 100 ms and under 1 px of the previous one counts as a repeat of the
            // same press. It updates the down time, may switch an uncommitted press to mouse mode,
            // delivers a deferred touch, and returns without resetting anything.
            if (now - this.lastTapTime < 100 && Math.abs(event.getX() - this.lastTapX) < 1.0f && Math.abs(event.getY() - this.lastTapY) < 1.0f) {
                if (event.getDownTime() != 0) {
                    this.downTimeStamp = event.getDownTime();
                }
                if (!this.mouseMode && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && !this.finishing) {
                    this.mouseMode = true;
                    this.buttonState = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
                    this.metaState = getModifiers(event);
                    notifyAutoEnd();
                }
                sendMove();
                return true;
            }
            // A genuine new press: the previous press gets its phase-3 touch, then all per-press
            // state is reset.
            flushPendingPress();
            this.lastTapTime = now;
            this.downTimeStamp = event.getDownTime();
            this.lastTapX = event.getX();
            this.lastTapY = event.getY();
            cancelPending();
            this.active = true;
            this.mouseMode = event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE;
            // Button state 2 marks a secondary mouse button; touch input always has 0.
            this.buttonState = this.mouseMode && (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0 ? 2 : 0;
            this.metaState = getModifiers(event);
            if (this.mouseMode) {
                notifyAutoEnd();
            }
            this.touchDirect = event.getDownTime() == 0 && event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
            this.dragStarted = false;
            this.tapActionDone = false;
            this.contextMenuShown = false;
            this.dismissed = false;
            this.currentGesture = -1;
            this.pressTime = now;
            // Positions are kept in dp, the same units sent to the target and the arbiter.
            this.currentX = event.getX() / this.density;
            this.startX = this.currentX;
            this.currentY = event.getY() / this.density;
            this.startY = this.currentY;
            this.handler.postDelayed(this.delayedPress, 150L);
        } else if (this.active && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
            this.currentX = event.getX() / this.density;
            this.currentY = event.getY() / this.density;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            // Any event after a down delivers a deferred touchDirect touch first.
            sendMove();
        }
        // Forwarding stops once the target has received phase 3, until the next down. Move and
        // cancel send every pointer. The other actions send only the pointer at the action index,
        // because pointerCount is set so the loop runs once.
        if (!this.touchDirect && (!this.dragStarted || action == MotionEvent.ACTION_DOWN)) {
            int pointerIndex = (phase == 1 || phase == 3) ? 0 : event.getActionIndex();
            int pointerCount = (phase == 1 || phase == 3) ? event.getPointerCount() : pointerIndex + 1;
            while (pointerIndex < pointerCount) {
                // The primary pointer of an active press uses the stored mouse mode and button
                // state; other pointers check their own tool type and send button state 0.
                boolean pointerMouse = pointerIndex == 0 && this.active ? this.mouseMode : event.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_MOUSE;
                this.target.sendTouch(phase, event.getX(pointerIndex) / this.density, event.getY(pointerIndex) / this.density, event.getPointerId(pointerIndex), pointerIndex == 0, pointerMouse, getModifiers(event), (pointerMouse && pointerIndex == 0 && this.active) ? this.buttonState : 0);
                pointerIndex++;
            }
        }
        if (this.active) {
            long now = SystemClock.uptimeMillis();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                    // An up before the 150 ms commit commits at once, so the arbiter always sees a
                    // down before onUp.
                    if (!this.finishing) {
                        processGesture(false, false, false);
                    }
                    this.handleGesture(this.arbiter.onUp(this.mirrorX(this.currentX), this.currentY, now));
                    cancelPending();
                    endHold();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Before the commit, a move only opens the hold menu; after it, moves go to
                    // the arbiter.
                    if (this.finishing) {
                        this.handleGesture(this.arbiter.onMove(this.mirrorX(this.currentX), this.currentY, now));
                    } else {
                        startHold();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.arbiter.cancel();
                    cancelPending();
                    endHold();
                    break;
            }
        }
        // Every event that gets past the checks above is reported as handled.
        return true;
    }

    public void attachTarget(EmbedWidget embedWidget) {
        // Attaches in locked mode. The panel is not registered and setInteractive is not called,
        // and detachTarget will just drop the reference.
        detachTarget();
        this.target = embedWidget;
        this.locked = embedWidget != null;
    }

    public void setEnabled(boolean organEnabled) {
        if (this.enabled != organEnabled) {
            this.enabled = organEnabled;
            // The state is stored even when it is not forwarded, and setTarget applies it to the
            // next unlocked target.
            if (this.target != null && !this.locked) {
                this.target.setInteractive(organEnabled);
            }
        }
    }

    public void detachTarget() {
        if (this.target == null) {
            return;
        }
        // A locked target was never registered, so it is released without any teardown.
        if (this.locked) {
            this.locked = false;
            this.target = null;
            return;
        }
        // The pending press and hover are ended first, while target is still set, because both
        // send to it.
        flushPendingPress();
        notifyAutoEnd();
        this.target.setInteractive(false);
        this.target.detachPanel(this);
        this.target = null;
        this.handler.removeCallbacks(this.stopRunnable);
        this.activeEntry = null;
        cancelPending();
        // The arbiter is destroyed after its timers are cancelled, so no tick reaches it
        // afterwards.
        this.arbiter.destroy();
    }

    public void setTarget(EmbedWidget embedWidget) {
        // Setting the same widget again does nothing. Otherwise the old target is detached, and a
        // non-null widget is registered unlocked with the stored enabled state.
        if (this.target != embedWidget) {
            detachTarget();
            this.target = embedWidget;
            if (embedWidget != null) {
                embedWidget.setPanel(this);
                embedWidget.setInteractive(this.enabled);
            }
        }
    }

    public boolean isGesturing() {
        // True during an active press whose last arbiter code is not a release with button bits 2,
        // and which is either a hold gesture or was committed with positionChanged.
        return this.active && TouchArbiter.getButtonBits(this.currentGesture) != 2 && (this.auxFlag || isHoldGesture());
    }

    public boolean draw(Canvas canvas, int viewWidth) {
        this.canvasWidth = viewWidth;
        WidgetHost.RenderedFrame result = this.target == null ? null : this.target.getActiveResult();
        // Frames need a positive logical width and a hardware canvas; otherwise the hint path
        // below runs.
        if (result != null && result.logicalWidth > 0 && result.content.isHardwareCanvas(canvas)) {
            // A frame that is not ready still draws, but the target is told to suspend.
            if (!result.isReady()) {
                this.target.suspend();
            }
            if (result != this.activeEntry) {
                bindEntry(result);
            }
            // Differences of 1 px are tolerated. Otherwise the frame is scaled to fit, for example
            // by 1080 / 540 = 2.
            boolean widthMismatch = Math.abs(result.logicalWidth - viewWidth) > 1;
            if (widthMismatch) {
                canvas.save();
                float scale = (float) viewWidth / result.logicalWidth;
                canvas.scale(scale, scale);
            }
            boolean animating = false;
            result.content.draw(canvas, 1.0f);
            if (result.ops.length > 0) {
                animating = drawFrames(canvas, result);
            }
            if (widthMismatch) {
                canvas.restore();
            }
            // Reports continuing animation only while enabled.
            return animating && this.enabled;
        }
        // A locked target gets neither a suspend call nor a hint text.
        if (this.locked) {
            return false;
        }
        if (this.target != null) {
            this.target.suspend();
        }
        // No frame to show: draw a hint that depends on whether a URL is set.
        String message = this.target == null || this.target.getCurrentUrl() == null ? LocaleController.getString(R.string.WidgetNoUrl) : LocaleController.getString(R.string.WidgetNotRendered);
        float f = this.density;
        // The hint starts 12 dp from the left, with its baseline 28 dp down.
        canvas.drawText(message, 12.0f * f, 28.0f * f, this.textPaint);
        return false;
    }

    public long getDownTime() {
        return this.downTimeStamp;
    }

    public boolean isWaitingForHold() {
        // True for an active touch press before its commit, or after the commit while it is not
        // latched and the last arbiter code does not have button bits 1.
        return this.active && !this.mouseMode && (!this.finishing || (!this.latched && TouchArbiter.getButtonBits(this.currentGesture) != 1));
    }

    long getElapsedTime() {
        // Returns -1 before the first down; otherwise the milliseconds since the last accepted new
        // press.
        return this.lastTapTime == 0 ? -1L : SystemClock.uptimeMillis() - this.lastTapTime;
    }

    public void requestAction(String trigger) {
        // Triggers are forwarded only during a pending hover or an active mouse press.
        if (this.autoPending || (this.active && this.mouseMode)) {
            this.listener.onAction(trigger);
        }
    }

    public void onGestureInput(boolean reuse, boolean committed, boolean positionChanged) {
        // Commits the current press early with the given flags. It is ignored once the press is
        // committed or when no press is running.
        if (this.active && !this.finishing) {
            processGesture(reuse, committed, positionChanged);
        }
    }

    public void onHover(MotionEvent event, boolean hovering) {
        // Hover exit or an unusable target ends a pending hover instead.
        if (!hovering || event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT || this.target == null || this.locked || !this.target.isWebReady()) {
            notifyAutoEnd();
            return;
        }
        // Hover coordinates are stored in dp so notifyAutoEnd can send the exit at the last hover
        // point.
        this.autoPending = true;
        this.hoverX = event.getX() / this.density;
        this.hoverY = event.getY() / this.density;
        this.target.sendHover(0, this.hoverX, this.hoverY, getModifiers(event));
    }

    public void onCancel() {
        this.listener.onRelease();
    }
}
