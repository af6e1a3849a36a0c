/*
 * Draws three overlays above a list: animated number badges on selected avatar item views found
 * anywhere inside a container, a fading scroll thumb for an attached RecyclerView, and a
 * pill-shaped bottom strip showing a drawable for each selected key. Each frame, onDraw reads the
 * key list from Callbacks. Per-key badge animation lives in itemStates, and strip entries are
 * reconciled against the keys in updateItems. Frames are re-posted while any animation is running
 * or keys are non-empty. The badges need setListContainer. The thumb needs attachRecyclerView, a
 * non-NaN setScrollPosition and setContentTop. Taps on the expanded strip report the tapped slot
 * through onItemClick.
 */
package org.telegram.ui.QrShare;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;

final class AvatarStripView extends View {

    /**
     * Accessors used by the anonymous scroll listener in attachRecyclerView to reach this view's
     * clock and scroll fields.
     */
    static long readElapsedMillis() {
        return elapsedMillis();
    }

    static void setScrolling(AvatarStripView target, boolean value) {
        target.scrolling = value;
    }

    static void setLastScrollTime(AvatarStripView target, long time) {
        target.lastScrollTime = time;
    }
    /**
     * keys are ordered selections and may repeat. drawContent is given a canvas translated so the
     * host content lines up under a badge, letting the badge circle show what lies behind it.
     */
    interface Callbacks {
        List getKeys();
        Drawable getItemDrawable(String key);
        int getAccentColor();
        void onItemClick(int index);
        void getOffsetOnScreen(int[] out);
        boolean drawContent(Canvas canvas, float x, float y);
    }

    private final Callbacks callbacks;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private final RectF tmpRect = new RectF();
    private final RectF barRect = new RectF();
    private final int[] screenLocation = new int[2];
    private final int[] viewLocation = new int[2];
    private final int[] recyclerLocation = new int[2];
    private final RectF lastRect = new RectF();
    /**
     * Maps a key to a float[6] badge state: target, from, start time, number, previous number and
     * number-change time, with times taken from elapsedMillis.
     */
    private final HashMap itemStates = new HashMap();
    /**
     * Strip entries in display order, including removed ones that are still shrinking.
     * orderedItems and sortedItems are scratch lists reused by updateItems.
     */
    private final ArrayList items = new ArrayList();
    private final ArrayList orderedItems = new ArrayList();
    private final ArrayList sortedItems = new ArrayList();

    private final QrSweepBorderDrawer thumbDrawer = new QrSweepBorderDrawer();

    /**
     * Reused for the bar outline that is cut out of the badge clip.
     */
    private Path clipPath = new Path();
    private float contentAlpha;
    /**
     * Y in this view's coordinates where list content ends. Badges fade out just above it and the
     * scroll track stops 10dp above it. NaN disables both uses.
     */
    private float contentTop = Float.NaN;
    private float expandProgress;
    /**
     * Starts at -1 so the first frame always counts as a change and invalidates listContainer.
     */
    private float lastExpandProgress = -1f;
    /**
     * Zero at first, so the first frame snaps to the target width instead of easing.
     */
    private float stripWidth;
    /**
     * Badges are clipped to lie below this Y. NaN means no clip.
     */
    private float clipTop = Float.NaN;
    private RectF pressRect = new RectF();
    /**
     * Weak keys let an entry disappear once its item view is collected, so a recycled-away view
     * does not stay reachable through this map.
     */
    private WeakHashMap ripples = new WeakHashMap();
    private Path circlePath = new Path();
    private int[] offset = new int[2];
    private LinearGradient ringGradient;
    private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scrollPosition = Float.NaN;
    private float scrollBarAlpha;
    private float scrollBarBaseAlpha = 0.45f;
    private RectF scrollBarRect = new RectF();
    private long lastScrollTime;
    private boolean scrolling;
    private long lastDrawTime;
    private RecyclerView recyclerView;
    private long lastFrameTime;
    private ViewGroup listContainer;
    /**
     * Timestamps are measured from class load and stored in float arrays. A float holds whole
     * milliseconds exactly only up to 2^24 ms, about 4.7 hours.
     */
    private static final long START_TIME = System.currentTimeMillis();

    AvatarStripView(Context context, Callbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        labelPaint.setTypeface(AndroidUtilities.bold());
        labelPaint.setTextSize(AndroidUtilities.dp(10.0f));
        // Centred alignment lets badge numbers be drawn at x = 0 in a canvas translated to the
        // badge centre.
        labelPaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    void setListContainer(ViewGroup container) {
        this.listContainer = container;
    }

    void attachRecyclerView(RecyclerView target) {
        // Re-attaching the same list returns early, so a second listener is never added to it.
        if (recyclerView == target) {
            return;
        }
        recyclerView = target;
        // This view draws its own thumb, so the list's built-in scrollbar is turned off.
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView recyclerView, int newState) {
                // 1 = dragging, 0 = idle
                setScrolling(AvatarStripView.this, newState == 1);
                // Both dragging and settling refresh the timestamp, so the thumb stays up for
                // 900ms after motion ends.
                if (newState != 0) {
                    setLastScrollTime(AvatarStripView.this, readElapsedMillis());
                }
                invalidate();
            }
            @Override
            public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0) {
                    setLastScrollTime(AvatarStripView.this, readElapsedMillis());
                    invalidate();
                }
            }
        });
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Lets View.setAlpha apply alpha directly instead of through an offscreen layer.
        return false;
    }

    /**
     * Walks the view tree depth first. It updates each avatar item's badge state, shrink and
     * badge, and returns true while a transition or number change is under 200ms old or a spring
     * is under 600ms old. viewLocation must already hold this view's screen position.
     */
    private boolean drawChildBadges(Canvas canvas, ViewGroup parent,
                                    List keys, long now) {
        boolean hasActive = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof AvatarViews.AvatarItemView) {
                AvatarViews.AvatarItemView av = (AvatarViews.AvatarItemView) child;
                String key = keyOf(av);
                if (key == null) {
                    continue;
                }
                int selIndex = keys.indexOf(key);
                // state: target, from, start time, number, previous number, number change time
                float[] state = (float[]) itemStates.get(key);
                if (selIndex >= 0) {
                    // The badge number is the 1-based position among distinct keys, counting only
                    // first occurrences. For keys [a, b, a, c], c has selIndex 3, j = 2 is skipped
                    // as a repeat, so num = 3.
                    int num = 0;
                    for (int j = 0; j < selIndex; j++) {
                        if (keys.indexOf(keys.get(j)) == j) {
                            num++;
                        }
                    }
                    num++;
                    if (state == null) {
                        // A new selection animates from 0 toward 1 starting now. A change time of
                        // 0 marks that no number morph has happened yet.
                        state = new float[]{1f, 0f, now, num, num, 0f};
                        itemStates.put(key, state);
                    } else {
                        // A retarget starts from the current animated value, so reversing
                        // mid-animation does not jump.
                        float from = currentValue(state, now);
                        if (state[0] != 1f) {
                            state[1] = from;
                            state[0] = 1f;
                            state[2] = now;
                        }
                        if (state[3] != num) {
                            state[4] = state[3];
                            state[3] = num;
                            state[5] = now;
                        }
                    }
                } else if (state != null && state[0] != 0f) {
                    state[1] = currentValue(state, now);
                    state[0] = 0f;
                    state[2] = now;
                }
                float v = state == null ? 0f : currentValue(state, now);
                // State is dropped only once a deselected badge has faded out fully. The local
                // copy still lets this frame finish below.
                if (state != null && v < 0.001f && state[0] == 0f) {
                    itemStates.remove(key);
                }
                // Selected items shrink to 0.9 in proportion to the animated value. Parents are
                // invalidated too, since the scale may be drawn by them.
                float desired = 1f - 0.1f * v;
                if (Math.abs(av.contentScale - desired) > 0.0005f) {
                    av.contentScale = desired;
                    av.invalidate();
                    if (av.getParent() instanceof View) {
                        ((View) av.getParent()).invalidate();
                    }
                }
                if (child.getAlpha() != 1f) {
                    child.setAlpha(1f);
                }
                if (state != null) {
                    if (now - (long) state[2] < 200L) {
                        hasActive = true;
                    } else if (state[5] != 0f
                            && now - (long) state[5] < 200L) {
                        hasActive = true;
                    }
                }
                if (v <= 0.004f || state == null) {
                    continue;
                }
                child.getLocationOnScreen(screenLocation);
                // Converts the child's screen position into this view's coordinates. The badge
                // centre sits 9.5dp in from the child's top-right corner.
                float cx = screenLocation[0] - viewLocation[0];
                float cy = screenLocation[1] - viewLocation[1];
                float bx = cx + child.getWidth() - AndroidUtilities.dp(9.5f);
                float by = cy + AndroidUtilities.dp(9.5f);
                // An appearing badge springs from scale 0.6 toward 1 and may overshoot. A
                // disappearing badge shrinks linearly with its value.
                float sc = state[0] == 1f
                        ? 0.6f + 0.4f * dampedSpring(
                                now - (long) state[2], 0.55f, 0.3f)
                        : 0.6f + v * 0.4f;
                // Alpha reaches full at a value of about 0.83, so the badge is opaque before the
                // scale settles.
                float alpha = Math.min(1f, v * 1.2f);
                if (state[0] == 1f && now - (long) state[2] < 600L) {
                    hasActive = true;
                }
                alpha *= computeFadeAt(by);
                drawBadge(canvas, bx, by, sc, alpha, state, now);
            } else if (child instanceof ViewGroup) {
                hasActive |= drawChildBadges(canvas, (ViewGroup) child, keys, now);
            }
        }
        return hasActive;
    }

    /**
     * Works in parent coordinates: the child's left/top plus translation, so the canvas must
     * belong to parent. Each item view gets a rounded ripple background once. Selected items that
     * are not pressed get a translucent highlight scaled by their badge value.
     */
    void drawPressedItems(Canvas canvas, ViewGroup parent) {
        long now = elapsedMillis();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!(child instanceof AvatarViews.AvatarItemView) || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (!ripples.containsKey(child)) {
                ripples.put(child, Boolean.TRUE);
                GradientDrawable gradient = new GradientDrawable();
                gradient.setColor(Color.WHITE);
                gradient.setCornerRadius(AndroidUtilities.dp(10));
                // The 2.5dp inset is truncated to whole pixels to match InsetDrawable's int inset.
                // The highlight below uses the same truncation so the two shapes line up.
                InsetDrawable insetDrawable = new InsetDrawable(gradient, (int) AndroidUtilities.dpf(2.5f));
                child.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2effffff), null, insetDrawable));
            }
            String key = keyOf((AvatarViews.AvatarItemView) child);
            if (key == null) {
                continue;
            }
            float[] state = (float[]) itemStates.get(key);
            if (state == null) {
                continue;
            }
            float v = currentValue(state, now);
            if (v <= 0.004f) {
                continue;
            }
            float x = child.getLeft() + child.getTranslationX();
            float y = child.getTop() + child.getTranslationY();
            float w = child.getWidth();
            float h = child.getHeight();
            float inset = (int) AndroidUtilities.dpf(2.5f);
            pressRect.set(x + inset, y + inset, x + w - inset, y + h - inset);
            if (!child.isPressed()) {
                fillPaint.setColor(0x2effffff);
                fillPaint.setAlpha((int) (Color.alpha(0x2effffff) * v));
                canvas.drawRoundRect(pressRect, AndroidUtilities.dp(10), AndroidUtilities.dp(10), fillPaint);
            }
        }
    }

    /**
     * cx and cy are in this view's coordinates, and expand is the badge scale. Inside a circle
     * clip, it redraws the host content at its real position, tints it white, adds a thin ring,
     * then draws the number, cross-fading when it changes.
     */
    private void drawBadge(Canvas canvas, float cx, float cy, float expand,
                           float alpha, float[] state, long now) {
        if (alpha <= 0.004f || expand <= 0.01f) {
            return;
        }
        float size = AndroidUtilities.dp(8);
        if (ringGradient == null) {
            ringGradient = new LinearGradient(0, -size, 0, size, 0x73ffffff, 0x1fffffff, Shader.TileMode.CLAMP);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setShader(ringGradient);
        }
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(expand, expand);

        circlePath.rewind();
        circlePath.addCircle(0, 0, size, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circlePath);
        if (alpha < 0.999f) {
            // The layer is bounded to the scaled circle's box and applies the badge alpha to both
            // the content and the tint at once.
            canvas.saveLayerAlpha(-size, -size, size, size, (int) (alpha * 255f));
        }
        callbacks.getOffsetOnScreen(offset);
        // Undoes the badge transform so drawContent paints at unscaled positions. The circle clip
        // stays, so only the part under the badge shows.
        canvas.scale(1f / expand, 1f / expand);
        canvas.translate(-cx, -cy);
        callbacks.drawContent(canvas, viewLocation[0] - offset[0], viewLocation[1] - offset[1]);
        canvas.translate(cx, cy);
        canvas.scale(expand, expand);
        fillPaint.setColor(0x2effffff);
        canvas.drawCircle(0, 0, size, fillPaint);
        // Closes the alpha layer when one was opened. The next restore closes the clip save.
        if (alpha < 0.999f) {
            canvas.restore();
        }
        canvas.restore();

        strokePaint.setStrokeWidth(AndroidUtilities.dpf(0.6f));
        strokePaint.setColor(0x47ffffff);
        strokePaint.setAlpha((int) (71f * alpha));
        // The radius is reduced by half the stroke width so the 0.6dp ring sits inside the clipped
        // circle.
        canvas.drawCircle(0, 0, size - AndroidUtilities.dpf(0.3f), strokePaint);
        labelPaint.setTextSize(AndroidUtilities.dp(10));
        labelPaint.setColor(Color.WHITE);
        labelPaint.getFontMetrics(fontMetrics);
        // Offsets the baseline by half of ascent plus descent so the digits are vertically centred
        // on y = 0.
        float baseline = -(fontMetrics.ascent + fontMetrics.descent) / 2f;
        float changedAt = state[5];
        // Over 200ms after a change, the old number rises 4dp and fades while the new one rises
        // from 4dp below into place.
        float morph = changedAt == 0f ? 1f
                : Math.min(1f, (now - (long) changedAt) / 200f);
        if (morph < 1f) {
            float fadeAlpha = (1f - morph) * alpha;
            labelPaint.setShadowLayer(AndroidUtilities.dpf(1.5f), 0,
                    AndroidUtilities.dpf(0.5f), Color.argb((int) (fadeAlpha * 89f), 0, 0, 0));
            labelPaint.setAlpha((int) (fadeAlpha * 255));
            canvas.drawText(indexToString((int) state[4]), 0,
                    baseline - AndroidUtilities.dp(4) * morph, labelPaint);
        }
        float labelAlpha = alpha * morph;
        labelPaint.setShadowLayer(AndroidUtilities.dpf(1.5f), 0,
                AndroidUtilities.dpf(0.5f), Color.argb((int) (89f * labelAlpha), 0, 0, 0));
        labelPaint.setAlpha((int) (labelAlpha * 255));
        canvas.drawText(indexToString((int) state[3]), 0,
                baseline + (1f - morph) * AndroidUtilities.dp(4), labelPaint);
        labelPaint.clearShadowLayer();
        canvas.restore();
    }

    /**
     * Returns true while the thumb is still fading or its base alpha is still easing, so onDraw
     * keeps posting frames.
     */
    private boolean drawScrollBar(Canvas canvas, long now) {
        // The frame step is clamped to 64ms, and the first frame uses 16ms. After a gap of more
        // than 200ms the alpha snaps to its target rather than animating a stale transition.
        long dt = lastDrawTime == 0 ? 16 : Math.min(64, now - lastDrawTime);
        if (lastDrawTime != 0 && now - lastDrawTime > 200L) {
            scrollBarAlpha = (scrolling || now - lastScrollTime < 900L) ? 1f : 0f;
        }
        lastDrawTime = now;
        if (recyclerView == null || Float.isNaN(scrollPosition) || Float.isNaN(contentTop)
                || !recyclerView.isAttachedToWindow()) {
            return false;
        }
        boolean visible = scrolling || now - lastScrollTime < 900L;
        float baseTarget = visible ? 1f : 0f;
        if (scrollBarAlpha < baseTarget) {
            // Fades in over 120ms and out over 250ms of frame time.
            scrollBarAlpha = Math.min(baseTarget, scrollBarAlpha + dt / 120f);
        } else if (scrollBarAlpha > baseTarget) {
            scrollBarAlpha = Math.max(baseTarget, scrollBarAlpha - dt / 250f);
        }
        float baseAlpha = scrolling ? 0.6f : 0.45f;
        // Brightness eases toward 0.6 while dragging and 0.45 otherwise, about 20% of the
        // remaining gap per 16ms frame.
        scrollBarBaseAlpha += (baseAlpha - scrollBarBaseAlpha) * Math.min(1f, dt / 80f);
        boolean active = visible || scrollBarAlpha > 0f
                || Math.abs(scrollBarBaseAlpha - baseAlpha) > 0.004f;
        if (scrollBarAlpha <= 0.004f) {
            return active;
        }
        int range = recyclerView.computeVerticalScrollRange();
        int page = recyclerView.computeVerticalScrollExtent();
        int offset = recyclerView.computeVerticalScrollOffset();
        // No thumb is drawn when the content fits within one page or the list has no height.
        if (range <= page || page <= 0) {
            return active;
        }
        recyclerView.getLocationOnScreen(recyclerLocation);
        getLocationOnScreen(viewLocation);
        float top = recyclerLocation[1] - viewLocation[1]
                + recyclerView.getPaddingTop();
        float limit;
        // When the strip is more than half open, the track also stops 6dp above the bar, so the
        // thumb never runs behind it.
        if (expandProgress > 0.5f && !barRect.isEmpty()) {
            limit = Math.min(contentTop - AndroidUtilities.dp(10),
                    barRect.top - AndroidUtilities.dp(6));
        } else {
            limit = contentTop - AndroidUtilities.dp(10);
        }
        float length = limit - top;
        if (length <= AndroidUtilities.dp(30)) {
            return active;
        }
        // The thumb length is proportional to the visible fraction, with a minimum of 28dp.
        // Example: range 3000, page 1000, track 600px gives a 200px thumb. An offset of 1000 gives
        // fraction 0.5, so thumbY = top + 200.
        float thumbLength = Math.max(AndroidUtilities.dp(28),
                page * length / range);
        float thumbY = top + (length - thumbLength) * Math.max(0f,
                Math.min(1f, offset / (float) (range - page)));
        float right = getWidth() - AndroidUtilities.dp(3);
        scrollBarRect.set(right - AndroidUtilities.dp(3), thumbY, right,
                thumbY + thumbLength);
        fillPaint.setColor(0xffffffff);
        fillPaint.setAlpha((int) (scrollBarBaseAlpha * 255 * scrollBarAlpha));
        canvas.drawRoundRect(scrollBarRect, AndroidUtilities.dpf(1.5f),
                AndroidUtilities.dpf(1.5f), fillPaint);
        return active;
    }

    /**
     * Eases over 180ms from state[1] to state[0] with ease-out cubic. At 90ms t = 0.5, so the
     * result is 87.5% of the way.
     */
    private float currentValue(float[] state, long now) {
        float t = Math.min(1f, (now - (long) state[2]) / 180f);
        return state[1] + (state[0] - state[1]) * easeOutCubic(t);
    }

    // Damped spring response at the given elapsed time.
    static float dampedSpring(float elapsedMs, float dampingRatio, float duration) {
        // elapsedMs is converted to seconds, while duration is the period in seconds. dampingRatio
        // must be below 1 for the square root to be real. The result is 0 at the start and settles
        // at 1.
        double t = elapsedMs / 1000.0;
        if (t <= 0) {
            return 0f;
        }
        double omega = Math.PI * 2 / duration;
        double omegaD = omega / Math.sqrt(1 - dampingRatio * dampingRatio);
        double envelope = Math.exp(-dampingRatio * omegaD * t);
        return (float) (1 - envelope * (Math.cos(t * omega)
                + dampingRatio * omegaD / omega * Math.sin(t * omega)));
    }

    private static long elapsedMillis() {
        return System.currentTimeMillis() - START_TIME;
    }

    /**
     * Smoothstep over a 10dp band ending at contentTop: 1 above the band and 0 at contentTop and
     * below. Example: a centre 5dp above contentTop gives t = 0.5, so the result is 0.5.
     */
    float computeFadeAt(float badgeCenterY) {
        if (Float.isNaN(contentTop)) {
            return 1f;
        }
        float start = setContentTop(contentTop);
        float band = AndroidUtilities.dp(10);
        float t = Math.max(0f, Math.min(1f, (badgeCenterY - (start - band)) / band));
        t = t * t * (3f - t * 2f);
        return 1f - t;
    }

    float setContentTop(float value) {
        contentTop = value;
        return contentTop;
    }

    /**
     * Returns 0 at t = 0 and 1 at t = 1, overshooting in between. At t = 0.7 it is about 1.06.
     */
    private static float easeOutOvershoot(float t) {
        float c1 = 1.4f;
        float c3 = 2.4f;
        if (t >= 1f) {
            return 1f;
        }
        float f = t - 1f;
        return c3 * f * f * f + 1f + c1 * f * f;
    }

    private int countVisibleItems() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!((StripItem) items.get(i)).removed) {
                count++;
            }
        }
        return count;
    }

    /**
     * Matches each key to the first live item with that key not already claimed, so repeated keys
     * get separate items. Unmatched keys get new items with NaN x and progress 0. Live items no
     * longer matched are marked removed and are never revived, so a re-added key gets a fresh
     * item.
     */
    private void updateItems(List keys) {
        orderedItems.clear();
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            StripItem item = null;
            for (int j = 0; j < items.size(); j++) {
                StripItem candidate = (StripItem) items.get(j);
                if (!candidate.removed
                        && !orderedItems.contains(candidate)
                        && candidate.key.equals(key)) {
                    item = candidate;
                    break;
                }
            }
            if (item == null) {
                item = new StripItem();
                item.key = key;
            }
            orderedItems.add(item);
        }
        for (int i = 0; i < items.size(); i++) {
            StripItem item = (StripItem) items.get(i);
            if (!item.removed && !orderedItems.contains(item)) {
                item.removed = true;
            }
        }
        sortedItems.clear();
        sortedItems.addAll(orderedItems);
        // removed items keep their previous positions while they fade out
        for (int i = 0; i < items.size(); i++) {
            if (((StripItem) items.get(i)).removed) {
                // Re-inserting at the old index, clamped to the list end, keeps a removed item
                // where it was while it shrinks.
                sortedItems.add(Math.min(i, sortedItems.size()),
                        (StripItem) items.get(i));
            }
        }
        items.clear();
        items.addAll(sortedItems);
    }

    private static String keyOf(AvatarViews.AvatarItemView av) {
        return av.getKey();
    }

    /**
     * Caches strings for 0 to 99 so numbers drawn each frame do not allocate. Out-of-range values
     * are formatted on every call.
     */
    private static String indexToString(int index) {
        if (index < 0 || index >= numberStrings.length) {
            return String.valueOf(index);
        }
        String s = numberStrings[index];
        if (s == null) {
            numberStrings[index] = s = String.valueOf(index);
        }
        return s;
    }

    private static final String[] numberStrings = new String[100];

    private static final class StripItem {
        String key;
        /**
         * progress is 0 to 1 appearance, and x is the current animated centre before the strip's
         * shrink scale is applied.
         */
        float progress;
        boolean removed;
        float x = Float.NaN;
        float hoverScale = 1f;
    }

    private static float easeOutCubic(float t) {
        float u = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - u * u * u;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List keys = callbacks.getKeys();
        long now = elapsedMillis();
        boolean active = false;
        if (listContainer != null) {
            getLocationOnScreen(viewLocation);
            // Badges are clipped to the area below clipTop and outside the bar. The bar outline
            // comes from barRect as left by the previous frame, since barRect is recomputed
            // further down.
            canvas.save();
            if (!Float.isNaN(clipTop)) {
                canvas.clipRect(0, clipTop, getWidth(), getHeight());
            }
            if (expandProgress > 0.003f && !barRect.isEmpty()) {
                clipPath.rewind();
                clipPath.addRoundRect(barRect, barRect.height() / 2,
                        barRect.height() / 2, Path.Direction.CW);
                RenderCompat.clipOutPath(canvas, clipPath);
            }
            active = drawChildBadges(canvas, listContainer, keys, now);
            canvas.restore();
        }

        active |= drawScrollBar(canvas, now);
        updateItems(keys);
        int itemCount = countVisibleItems();
        // Each live item takes 34dp plus 16dp of padding, so 3 items give 118dp. An empty strip
        // uses 50dp.
        float targetStripWidth = itemCount == 0
                ? AndroidUtilities.dp(50)
                : AndroidUtilities.dp(34) * itemCount + AndroidUtilities.dp(16);
        // Eases 25% of the remaining gap per frame.
        stripWidth = Float.isNaN(stripWidth) || stripWidth == 0f
                ? targetStripWidth
                : stripWidth + (targetStripWidth - stripWidth) * 0.25f;
        float expandTarget = itemCount > 0 ? 1f : 0f;
        long stripNow = elapsedMillis();
        // Expansion is linear over 260ms of frame time, with steps clamped to 64ms.
        float dt = lastFrameTime == 0 ? 16f : Math.min(64f, stripNow - lastFrameTime);
        lastFrameTime = stripNow;
        if (expandProgress < expandTarget) {
            expandProgress = Math.min(expandTarget,
                    expandProgress + dt / 260f);
        } else if (expandProgress > expandTarget) {
            expandProgress = Math.max(expandTarget,
                    expandProgress - dt / 260f);
        }
        if (expandProgress > 0.003f || !items.isEmpty()) {
            float height = AndroidUtilities.dp(44);
            float width = getWidth() / 2f;
            // Ease-in-out quadratic. Below 0.4 the bar stays a 44dp circle that grows from 60%
            // size and fades in. From 0.4 to 1 its width widens to stripWidth. Example: progress
            // 0.25 gives eased 0.125, opacity 0.725 and contentAlpha 0.3125.
            float eased = expandProgress < 0.5f
                    ? expandProgress * 2f * expandProgress
                    : 1f - (float) Math.pow(-2f * expandProgress + 2f, 2.0) / 2f;
            float currentWidth = height;
            if (eased >= 0.4f) {
                currentWidth = lerp(height, stripWidth, (eased - 0.4f) / 0.6f);
            }
            float opacity = eased >= 0.4f ? 1f : lerp(0.6f, 1f, eased / 0.4f);
            contentAlpha = eased >= 0.4f ? 1f : eased / 0.4f;
            // Shrinks item positions and sizes while the bar is narrower than stripWidth.
            float scale = opacity * Math.min(1f, currentWidth / Math.max(1f, stripWidth));
            float centerY = getHeight() - AndroidUtilities.dpf(18.666666f) - height / 2f;
            barRect.set(width - currentWidth * opacity / 2f,
                    centerY - height * opacity / 2f,
                    currentWidth * opacity / 2f + width,
                    centerY + height * opacity / 2f);
            float radius = barRect.height() / 2f;
            // Accent fill and a 20% white overlay share contentAlpha, then the sweep border is
            // drawn over the same rounded rectangle.
            fillPaint.setColor(callbacks.getAccentColor());
            fillPaint.setAlpha((int) (Color.alpha(callbacks.getAccentColor()) * contentAlpha));
            canvas.drawRoundRect(barRect, radius, radius, fillPaint);
            fillPaint.setColor(0x33ffffff);
            fillPaint.setAlpha((int) (51f * contentAlpha));
            canvas.drawRoundRect(barRect, radius, radius, fillPaint);
            thumbDrawer.draw(canvas, barRect, radius, 0, contentAlpha);
            canvas.save();
            canvas.clipRect(barRect);
            int slot = 0;
            for (int i = 0; i < items.size(); i++) {
                StripItem item = (StripItem) items.get(i);
                // Slots count only live items, so a removed item's target equals the next live
                // item's slot. Removed items hold their x and only shrink. Example: with 118dp,
                // slot 0 is at centre - 34dp.
                float target = width - stripWidth / 2f + AndroidUtilities.dp(8)
                        + AndroidUtilities.dp(34) * (slot + 0.5f);
                if (!item.removed) {
                    slot++;
                }
                if (Float.isNaN(item.x)) {
                    item.x = target;
                }
                if (!item.removed) {
                    // x moves 30% and progress 28% of the remaining gap per frame.
                    item.x += (target - item.x) * 0.3f;
                }
                float progressTo = item.removed ? 0f : 1f;
                item.progress += (progressTo - item.progress) * 0.28f;
                if (Math.abs(item.progress - progressTo) > 0.004f
                        || Math.abs(target - item.x) > 0.5f) {
                    active = true;
                }
                Drawable drawable = callbacks.getItemDrawable(item.key);
                // An entry whose drawable is missing still animates and stays in items, but
                // nothing is drawn for it.
                if (drawable == null) {
                    continue;
                }
                // Appearing items overshoot slightly. Removed items shrink linearly with progress.
                float itemScale = item.removed
                        ? item.progress : easeOutOvershoot(item.progress);
                float size = AndroidUtilities.dp(26) * itemScale * scale;
                if (size < 1f) {
                    continue;
                }
                drawable.setAlpha(255);
                // Scales the item's position about the bar centre by the same factor as its size.
                float offset = (item.x - width) * scale + width;
                drawable.setBounds((int) (offset - size / 2f),
                        (int) (barRect.centerY() - size / 2f),
                        (int) (offset + size / 2f),
                        (int) (barRect.centerY() + size / 2f));
                AvatarViews.drawDrawable(canvas, drawable);
            }
            canvas.restore();
            // Items are pruned back to front so indices stay valid. They leave only after
            // shrinking below 2%.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (((StripItem) items.get(i)).removed
                        && ((StripItem) items.get(i)).progress < 0.02f) {
                    items.remove(i);
                }
            }
            if (Math.abs(stripWidth - targetStripWidth) > 0.5f
                    || Math.abs(expandProgress - expandTarget) > 0.003f) {
                active = true;
            }
        }
        // The list container redraws whenever the bar moves or resizes, since getBarBounds reports
        // a new shape.
        if (expandProgress != lastExpandProgress || !barRect.equals(lastRect)) {
            lastExpandProgress = expandProgress;
            lastRect.set(barRect);
            if (listContainer != null) {
                listContainer.invalidate();
            }
        }
        // Frames keep coming while keys exist, so badges follow list scrolling without scroll
        // callbacks.
        if (active || !items.isEmpty() || !keys.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the bar, or while it is less than half open, return false so they reach
        // views beneath.
        if (expandProgress < 0.5f || !barRect.contains(event.getX(), event.getY())) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int slot = 0;
            for (int i = 0; i < items.size(); i++) {
                StripItem item = (StripItem) items.get(i);
                if (item.removed) {
                    continue;
                }
                // The hit test uses x without the drawing scale, so it matches drawn positions
                // once the bar is fully open. Slot counts only live items, which follow key order,
                // so it indexes into the keys.
                if (Math.abs(event.getX() - item.x) < AndroidUtilities.dp(34) / 2f) {
                    callbacks.onItemClick(slot);
                    invalidate();
                    break;
                }
                slot++;
            }
        }
        // Every event inside the bar is consumed so the gesture's ACTION_UP arrives here.
        return true;
    }

    /**
     * Fills out with the bar rectangle, cornersAndAlpha[0] with its corner radius and [1] with its
     * content alpha. It returns false while the strip is collapsed or has no bounds yet.
     */
    boolean getBarBounds(RectF out, float[] cornersAndAlpha) {
        if (expandProgress <= 0.003f || barRect.isEmpty()) {
            return false;
        }
        out.set(barRect);
        cornersAndAlpha[0] = barRect.height() / 2f;
        cornersAndAlpha[1] = contentAlpha;
        return true;
    }

    /**
     * Only checked for NaN: a NaN position keeps the scroll thumb hidden.
     */
    void setScrollPosition(float position) {
        scrollPosition = position;
    }

    void setClipTop(float top) {
        // Redraws only when the value changes.
        if (clipTop != top) {
            clipTop = top;
            invalidate();
        }
    }
}
