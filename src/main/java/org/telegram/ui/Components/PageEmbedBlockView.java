/*
 * Hosts an embedded web widget as one block inside a message cell: it sizes the block from
 * WidgetCache, draws the widget's frame through a rounded clip and routes touches and hover to it.
 * The constructor takes a widget and a height from the cache and registers itself as the url's
 * view. onAttached and attachWidget then make it live, and onDetached, detachWidget and
 * pauseWidget undo that. onRestart, onVisibilityChange and checkLayoutChanged re-read the cached
 * height and, through applyLayoutHeight, store it and relayout the cell, so getTotalHeight and
 * drawContent follow. The attached flag gates touch, and scrollX shifts drawing, touch and
 * text-line positions alike.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.atomic.AtomicInteger;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BlockHostCell;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.BuildFlags;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SharedConfig;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ListCell;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Cells.TransitionParams;
import org.telegram.utils.twidget.EmbedWidget;
import org.telegram.utils.twidget.EmbedWidgetLayoutData;
import org.telegram.utils.twidget.ThemeParamsJson;
import org.telegram.utils.twidget.WidgetCache;
import org.telegram.utils.twidget.WidgetHost;

public final class PageEmbedBlockView extends BlockHostCell.BlockItem implements GestureController.GestureListener {
    /**
     * Shared by all instances, so each new view gets a distinct, increasing instanceId starting at
     * 1.
     */
    private static final AtomicInteger sequenceCounter = new AtomicInteger();
    public final int instanceId = sequenceCounter.incrementAndGet();
    public final TL_iv.pageBlockEmbed embedBlock;
    public final boolean fullWidth;

    /**
     * Reused on every draw: the path is rewound and the radii are refilled instead of allocating
     * new objects.
     */
    private final Path clipPath = new Path();
    /**
     * Eight values in the order Path.addRoundRect expects: x/y radius pairs for top-left,
     * top-right, bottom-right, then bottom-left.
     */
    private final float[] cornerRadii = new float[8];

    public EmbedWidget widget;
    /**
     * Cache status string from WidgetCache.getCacheStatus for the current width. It is kept next
     * to layoutHeight so that height-change logs show both the old and the new status.
     */
    private String layoutKey;
    /**
     * Height in pixels used by getTotalHeight and the draw clip. It changes only in the
     * constructor, in applyLayoutHeight and in the off-screen branch of onVisibilityChange.
     */
    private int layoutHeight;
    /**
     * Set when the height changed while the view was off screen; attachWidget reads it once and
     * then clears it.
     */
    private boolean pendingRefresh;

    private ListCell.TextLine[] textLines;
    /**
     * Layout last turned into textLines. It is compared by reference, so the lines are rebuilt
     * only when the active frame's layout object changes.
     */
    private EmbedWidgetLayoutData lastLayout;

    /**
     * Theme hash last pushed to the widget; drawContent compares it on each frame to detect theme
     * changes.
     */
    private int cachedStyle;

    /**
     * True only between attachWidget and detachWidget. While it is false, touch, hover and delayed
     * height checks are ignored.
     */
    private boolean attached;
    private long attachedAtMillis;
    /**
     * Whether the widget has reported loaded. It is first sampled at attach and later updated by
     * onRestart.
     */
    private boolean loaded;
    /**
     * Set by setTopInsets when the top inset is positive; it gives one bottom corner the full
     * radius.
     */
    private boolean hasTopOffset;

    private GestureController gestures;

    /**
     * Zero means no height animation is pending. An animated height change stores its start time
     * here for drawContent.
     */
    private long transitionStartMillis;
    private boolean transitionRunning;
    /**
     * Bottom of the clip from the last draw, including any transition offset; read by getCardTop.
     */
    private float bottomY;

    /**
     * Horizontal shift applied to drawing, touch and text lines, chosen in drawContent.
     */
    private int scrollX;

    /**
     * Order matters here: layoutHeight and the cache status both depend on getFullWidth. A status
     * of "placeholder", or one starting with "cache of width", asks WidgetCache to prioritise this
     * url's slot for the current width and message direction. If another view was registered for
     * the same url with a different height, the change is logged before this view replaces it.
     */
    public PageEmbedBlockView(BlockHostCell host, Rect margins, int width, TL_iv.pageBlockEmbed block, boolean fullWidth) {
        super(host, margins, width);
        embedBlock = block;
        this.fullWidth = fullWidth;
        widget = WidgetCache.getWebView(embedBlock.url);
        layoutHeight = computeLayoutHeight();
        layoutKey = WidgetCache.getCacheStatus(embedBlock.url, widget, getFullWidth());
        if (layoutKey.equals("placeholder") || layoutKey.startsWith("cache of width")) {
            WidgetCache.setSlotPriority(embedBlock.url, getFullWidth(), host.isOutgoing());
        }
        PageEmbedBlockView previous = WidgetCache.getWidgetView(embedBlock.url);
        if (previous != null && previous != this && previous.layoutHeight != layoutHeight) {
            logHeightChange("new layout, width " + pxToDp(previous.getFullWidth()) + " -> " + pxToDp(getFullWidth()), previous.layoutHeight, previous.layoutKey, false);
        }
        WidgetCache.setWidgetView(embedBlock.url, this);
        updateWidgetSize();
    }

    /**
     * True when WidgetCache has a ready frame for this url and widget. Such a frame keeps its own
     * height, which drawContent realigns and which stops applyLayoutHeight from passing the
     * visible relayout flags.
     */
    private boolean isCached() {
        return WidgetCache.isFrameReady(embedBlock.url, widget);
    }

    /**
     * Requires a block that has html and a url WidgetCache accepts as a widget key; a null block
     * yields false.
     */
    public static boolean isEmbeddable(TL_iv.pageBlockEmbed block) {
        return block != null && block.html != null && WidgetCache.isWidgetKey(block.url);
    }

    /**
     * Fixed height of 23 dp, sent to the widget as its top inset in updateWidgetSize.
     */
    public static int getBlockHeight() {
        return dp(16 + 6 + 1);
    }

    public static int getVerticalPadding() {
        return dp(SharedConfig.bubbleRadius >= 10 ? 6 : 4);
    }

    /**
     * Sums 6 dp, the given width, the vertical padding twice, 20 dp when there is a button row,
     * and 4 dp. For example, at density 2 with bubbleRadius 10 and no button, a width of 100 px
     * gives 12 + 100 + 24 + 8 = 144 px.
     */
    public static int getEmbedHeight(int width, boolean hasButton) {
        int verticalPadding = getVerticalPadding();
        return dp(6) + width + verticalPadding * 2 + (hasButton ? dp(20) : 0) + dp(4);
    }

    /**
     * Returns the horizontal padding on each side: about 7 dp, plus 1 dp from bubbleRadius 11 or 2
     * dp from 15 upward. At density 2 with radius 15 this is 18 + 4 - 4 = 18 px.
     */
    public static int getPadding() {
        int padding = 0;
        if (SharedConfig.bubbleRadius >= 15) {
            padding = dp(2);
        } else if (SharedConfig.bubbleRadius >= 11) {
            padding = dp(1);
        }
        return dp(9) + padding - dp(2);
    }

    /**
     * For widget urls, it adds both paddings, lets WidgetCache.limitHeight cap that outer width,
     * then removes the paddings again, so the limit applies to the padded width. Other urls pass
     * through unchanged.
     */
    public static int getContentWidth(TL_iv.pageBlockEmbed block, int fullWidth) {
        return WidgetCache.isWidgetKey(block.url) ? WidgetCache.limitHeight(block.url, fullWidth + getPadding() * 2) - getPadding() * 2 : fullWidth;
    }

    /**
     * Width including the padding on both sides; used as the widget's zoom level, the cache lookup
     * width and the clip width.
     */
    public int getFullWidth() {
        return contentWidth + getPadding() * 2;
    }

    /**
     * Reads the block height that WidgetCache holds for this url, widget and full width; every
     * height comparison in this class goes through it.
     */
    private int computeLayoutHeight() {
        return WidgetCache.getWidth(embedBlock.url, widget, getFullWidth());
    }

    /**
     * With bubbleRadius 17 at density 2, r is 30 px and small is 6 px. Top corners get r only on
     * full-width blocks. The top-left corner also needs no content above, plus either an outgoing
     * message or a block that is not last. The top-right corner needs an incoming message or a
     * block that is not last. Bottom corners get r only when there is a top offset: the
     * bottom-left for outgoing messages, the bottom-right for incoming ones.
     */
    private void updateCornerRadii() {
        int r = dp(SharedConfig.bubbleRadius > 2 ? SharedConfig.bubbleRadius - 2 : SharedConfig.bubbleRadius);
        int small = Math.min(dp(3), r);
        float leftTop = fullWidth && !host.hasContentAbove() && (host.isOutgoing() || !host.isLastBlock()) ? r : small;
        float rightTop = fullWidth && (!host.isOutgoing() || !host.isLastBlock()) ? r : small;
        cornerRadii[0] = cornerRadii[1] = leftTop;
        cornerRadii[2] = cornerRadii[3] = rightTop;
        float leftBottom = hasTopOffset && host.isOutgoing() ? r : small;
        float rightBottom = hasTopOffset && !host.isOutgoing() ? r : small;
        cornerRadii[4] = cornerRadii[5] = rightBottom;
        cornerRadii[6] = cornerRadii[7] = leftBottom;
    }

    /**
     * Rounds to the nearest dp and is used only in logs; for example, 300 px at density 2.625
     * gives 114.
     */
    private static int pxToDp(int px) {
        return Math.round(px / AndroidUtilities.density);
    }

    /**
     * Rounds up to a whole dp, but subtracts 0.01 first so that a whole dp plus float noise does
     * not gain an extra unit. At density 2, 46 px gives 23 and 47 px gives 24.
     */
    private static float pxToDpCeil(int px) {
        return (float) Math.ceil(px / AndroidUtilities.density - 0.01f);
    }

    /**
     * Tells the widget how much space the message's own overlays take. Media-only messages without
     * buttons, and messages with non-empty text where invert_media is unset, get zero insets.
     */
    private void updateWidgetSize() {
        MessageObject message = host.messageObject;
        if (widget == null || message == null || message.messageOwner == null) {
            return;
        }
        if (message.isMediaOnly() && !message.hasButtonsRow()) {
            widget.updateInsets(0, 0, false);
            return;
        }
        if (!TextUtils.isEmpty(message.messageOwner.message) && !message.messageOwner.invert_media) {
            widget.updateInsets(0, 0, false);
            return;
        }
        // Both flags are forwarded to ChatMessageCell.getTimeString, which builds the label whose
        // width sets the bottom inset.
        boolean timeAuthor = !message.editMarkHidden && !message.messageOwner.edit_hide && ((message.messageOwner.flags & 0x8000) != 0 || message.isEdited());
        String timeString = ChatMessageCell.getTimeString(message, message, timeAuthor, message.messageOwner.edit_date);
        // Falls back to a new 12 dp paint when the theme paint does not exist yet, so measuring
        // still works.
        Paint paint = Theme.timePaint;
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(dp(12));
        }
        int width = (int) Math.ceil(paint.measureText(timeString));
        // When bit 0x400 of the message flags is set and the views drawable exists, the views
        // number (at least 1), a 10 dp gap and the icon width are added. The icon is scaled to the
        // text size minus 2 dp, keeping its aspect ratio. For example, a 24×16 icon with 24 px
        // text at density 2 is 24 * 20 / 16 = 30 px wide.
        if ((message.messageOwner.flags & 0x400) != 0 && Theme.viewsDrawable != null) {
            String viewsString = LocaleController.formatShortNumber(Math.max(1, message.messageOwner.views), null);
            int viewsWidth = (int) Math.ceil(paint.measureText(viewsString));
            Drawable viewsDrawable = Theme.viewsDrawable;
            int viewsIconWidth = (int) (viewsDrawable.getIntrinsicWidth() * (paint.getTextSize() - dp(2)) / viewsDrawable.getIntrinsicHeight());
            width += dp(10) + viewsWidth + viewsIconWidth;
        }
        // Both insets are converted to whole dp, rounded up, before they are sent.
        widget.updateInsets(pxToDpCeil(getBlockHeight()), pxToDpCeil(getEmbedHeight(width, message.hasButtonsRow())), false);
    }

    /**
     * Posted by attachWidget. It applies the stored height without animation, and the reason text
     * records whether the change happened while the view was away.
     */
    private void onLayoutSettled(boolean afterAway) {
        applyLayoutHeight(false, afterAway ? "shown after a change away" : "shown, height differs");
    }

    /**
     * Writes one debug line only when BuildFlags.logEnabled is set. The line holds the old and new
     * height in dp with their cache statuses, the width, the screen state, the time since attach
     * and the widget's session details. Times are -1, and are left out, when the view is not
     * attached or no gestures exist; a touch is mentioned only if it happened within the last 5 s.
     */
    private void logHeightChange(String reason, int previousHeight, String previousKey, boolean animated) {
        if (!BuildFlags.logEnabled) {
            return;
        }
        long sinceAttach = attached ? SystemClock.uptimeMillis() - attachedAtMillis : -1;
        long sinceTouch = gestures != null ? gestures.getElapsedTime() : -1;
        FileLog.d("widget height " + embedBlock.url.substring(10) +
                ": " + reason +
                ", " + pxToDp(previousHeight) + " (" + previousKey + ") -> " + pxToDp(layoutHeight) + " (" + layoutKey + ")" +
                ", width " + pxToDp(getFullWidth()) +
                (animated ? ", animated" : "") +
                (hostView != null ? ", on screen" : ", off screen") +
                (sinceAttach >= 0 ? ", running " + sinceAttach + " ms" : ", not running") +
                (widget != null ?
                    ", session " + widget.getLoadCount() +
                    (widget.hasResult() ? " (snapshot)" : "") +
                    (widget.isWebReady() ? "" : ", scripts held") : ", no widget yet") +
                (sinceTouch >= 0 && sinceTouch < 5000 ? ", touched " + sinceTouch + " ms ago" : ""));
    }

    /**
     * Body of reloadTask: after a delay, it compares the heights once and animates any change, but
     * only while the view is still attached.
     */
    private void checkLayoutChanged() {
        if (attached && computeLayoutHeight() != layoutHeight) {
            applyLayoutHeight(true, "on screen, settled after start");
        }
    }

    /**
     * Always re-reads the height and cache status, and always sets forceUpdate on the message,
     * even when the height is unchanged. A change is logged and invalidates the host layout; an
     * animated change also arms the draw transition. If there is no host view, cell or layout
     * controller, it falls back to requestLayout on the host view when one exists.
     */
    private void applyLayoutHeight(boolean animated, String reason) {
        int newHeight = computeLayoutHeight();
        int oldHeight = layoutHeight;
        boolean wasChanged = newHeight != oldHeight;
        String previousKey = layoutKey;
        layoutHeight = newHeight;
        layoutKey = WidgetCache.getCacheStatus(embedBlock.url, widget, getFullWidth());
        if (wasChanged) {
            logHeightChange(reason, oldHeight, previousKey, animated);
        }
        if (wasChanged) {
            host.invalidateLayout();
        }
        if (wasChanged && animated) {
            transitionStartMillis = SystemClock.uptimeMillis();
            transitionRunning = false;
        }
        if (host.messageObject != null) {
            host.messageObject.forceUpdate = true;
        }
        ChatMessageCell cell = host.getCell();
        ChatMessageCell.CellLayoutController layout = host.getLayoutController();
        if (hostView == null || cell == null || layout == null) {
            if (hostView != null) {
                hostView.requestLayout();
            }
            return;
        }
        // The relayout flags are true only for a real change, on a block without a ready frame,
        // whose cell lies within its RecyclerView's padded bounds.
        boolean visible = wasChanged && !isCached() && isVisibleInRecycler(cell);
        if (animated) {
            layout.relayoutAnimated(cell, visible, visible);
        } else {
            layout.relayout(cell, visible, visible);
        }
    }

    /**
     * Returns null when the host has no cell, so ThemeParamsJson receives a null provider.
     */
    private Theme.ResourcesProvider getThemeProvider() {
        ChatMessageCell cell = host.getCell();
        return cell != null ? cell.getResourcesProvider() : null;
    }

    /**
     * Fetches the widget lazily if the constructor found none. Without a widget nothing is set up,
     * and onDetached later does nothing because gestures stays null. When WidgetCache.attachView
     * refuses this view, the widget is only handed to gestures through attachTarget and attached
     * stays false, so touch is ignored.
     */
    @Override
    protected void onAttached() {
        if (widget == null) {
            widget = WidgetCache.getWebView(embedBlock.url);
            updateWidgetSize();
        }
        if (widget == null) {
            return;
        }
        if (gestures == null) {
            gestures = new GestureController(this, AndroidUtilities.density);
        }
        if (WidgetCache.attachView(embedBlock.url, this)) {
            attachWidget();
        } else {
            gestures.attachTarget(widget);
        }
    }

    /**
     * Makes the view live: samples the load state, sets the zoom to the full width, pushes the
     * theme, enables gestures and re-registers this view. The height check is posted to the UI
     * thread instead of running inside this call. It fires when a change was recorded while away
     * and forceUpdate is still set, or when the cached height differs now.
     */
    private void attachWidget() {
        attached = true;
        attachedAtMillis = SystemClock.uptimeMillis();
        loaded = widget.isLoaded();
        widget.setZoomLevel(getFullWidth());
        updateThemeState();
        gestures.setTarget(widget);
        gestures.setEnabled(true);
        WidgetCache.setWidgetView(embedBlock.url, this);
        WidgetCache.onViewShown(widget);
        // pendingRefresh is consumed here, so a change made while off screen is reported at most
        // once.
        boolean hadOldHeight = pendingRefresh && host.messageObject != null && host.messageObject.forceUpdate;
        pendingRefresh = false;
        if (hadOldHeight || computeLayoutHeight() != layoutHeight) {
            AndroidUtilities.runOnUIThread(() -> onLayoutSettled(hadOldHeight));
        }
    }

    /**
     * Counts a view as visible when it overlaps the parent's area inside the padding. With a
     * parent height of 1000 and top padding of 50, a view spanning 980–1100 counts, but one
     * starting at 1000 does not. A parent that is not a RecyclerView gives false.
     */
    private static boolean isVisibleInRecycler(View view) {
        if (!(view.getParent() instanceof RecyclerView)) {
            return false;
        }
        View parent = (View) view.getParent();
        return view.getBottom() > parent.getPaddingTop() && view.getTop() < parent.getHeight() - parent.getPaddingBottom();
    }

    /**
     * Does nothing if onAttached never created gestures. Otherwise it leaves the live state, drops
     * the gesture target and unregisters from WidgetCache, in that order.
     */
    @Override
    protected void onDetached() {
        if (gestures == null) {
            return;
        }
        detachWidget();
        gestures.detachTarget();
        WidgetCache.detachView(embedBlock.url, this);
    }

    /**
     * Guarded so that it runs once per attach. Cancelling reloadTask keeps a delayed height check
     * from firing after the view is hidden.
     */
    private void detachWidget() {
        if (!attached) {
            return;
        }
        attached = false;
        AndroidUtilities.cancelRunOnUIThread(reloadTask);
        gestures.setEnabled(false);
        gestures.detachTarget();
        if (widget != null) {
            WidgetCache.onViewHidden(widget);
        }
    }

    /**
     * Stores the theme hash together with the JSON push, so drawContent re-sends the theme only
     * when the hash changes.
     */
    private void updateThemeState() {
        Theme.ResourcesProvider provider = getThemeProvider();
        cachedStyle = ThemeParamsJson.themeHash(provider, host.isOutgoing());
        widget.setThemeJson(ThemeParamsJson.buildThemeParams(provider, host.isOutgoing()));
    }

    /**
     * A single stored Runnable, so cancelRunOnUIThread can remove exactly the task that was
     * posted. It runs checkLayoutChanged rather than onRestart, so each post yields one comparison
     * and no further rescheduling.
     */
    private final Runnable reloadTask = this::checkLayoutChanged;

    /**
     * Turns a live widget back into a passive gesture target and redraws; it has no effect unless
     * the view is attached.
     */
    public void pauseWidget() {
        if (attached && gestures != null) {
            detachWidget();
            gestures.attachTarget(widget);
            if (hostView != null) {
                hostView.invalidate();
            }
        }
    }

    /**
     * Reverse of pauseWidget. It needs a host view, gestures and a widget, and attachWidget may
     * then post a height check.
     */
    public void resumeWidget() {
        if (!attached && hostView != null && gestures != null && widget != null) {
            gestures.detachTarget();
            attachWidget();
            hostView.invalidate();
        }
    }

    @Override
    public boolean isTouchActive() {
        // True only while the view is live and gestures reports a gesture in progress.
        return gestures != null && attached && gestures.isGesturing();
    }

    /**
     * After a gesture ends, rebuilds the text lines from the widget's current frame and redraws.
     */
    @Override
    public void onRelease() {
        updateTextLines();
        if (hostView != null) {
            hostView.invalidate();
        }
    }

    /**
     * Skips all work when the active frame's layout is the same object as last time. Otherwise it
     * wraps each line, or clears the lines when there is no frame, and invalidates the host layout
     * because the text lines changed.
     */
    private void updateTextLines() {
        EmbedWidgetLayoutData layout = null;
        if (widget != null) {
            WidgetHost.RenderedFrame frame = widget.getActiveResult();
            layout = frame == null ? null : frame.layoutData;
        }
        if (layout == lastLayout) {
            return;
        }
        lastLayout = layout;
        if (layout != null) {
            textLines = new ListCell.TextLine[layout.lines.size()];
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = new EmbedTextLine(layout.lines.get(i));
            }
        } else {
            textLines = null;
        }
        host.invalidateLayout();
    }

    /**
     * Cancels any pending reloadTask first, so at most one delayed check is queued. Until the
     * widget reports loaded, it rechecks after 1500 ms. On the first call after loading, the
     * attach time is reset and any height change is animated at once. Later calls within 1500 ms
     * of that time defer to one check 200 ms later, and older ones compare at once. Example: if
     * loading was seen at 0 ms and a call comes at 600 ms, checkLayoutChanged runs near 800 ms.
     */
    @Override
    public void onRestart() {
        AndroidUtilities.cancelRunOnUIThread(reloadTask);
        if (!loaded) {
            if (widget.isLoaded()) {
                loaded = true;
                attachedAtMillis = SystemClock.uptimeMillis();
                if (computeLayoutHeight() != layoutHeight) {
                    applyLayoutHeight(true, "on screen, loaded");
                }
            } else {
                AndroidUtilities.runOnUIThread(reloadTask, 1500);
                return;
            }
        } else if (SystemClock.uptimeMillis() - attachedAtMillis < 1500) {
            // give the content time to settle before comparing heights again
            AndroidUtilities.runOnUIThread(reloadTask, 200);
            return;
        } else if (computeLayoutHeight() != layoutHeight) {
            applyLayoutHeight(true, "on screen");
        }
    }

    /**
     * On screen, it waits while the widget has updates pending, and otherwise relayouts without
     * animation. Off screen, the new height and status are stored silently, forceUpdate is set,
     * and attachWidget acts on the recorded change when the view goes live again.
     */
    public void onVisibilityChange(String reason) {
        if (hostView != null) {
            if (widget != null && widget.getPendingUpdates() > 0) {
                return;
            }
            if (computeLayoutHeight() != layoutHeight) {
                applyLayoutHeight(false, "on screen: " + reason);
            }
        } else {
            int newHeight = computeLayoutHeight();
            if (newHeight != layoutHeight) {
                int oldHeight = layoutHeight;
                String previousKey = layoutKey;
                layoutHeight = newHeight;
                layoutKey = WidgetCache.getCacheStatus(embedBlock.url, widget, getFullWidth());
                logHeightChange("away: " + reason, oldHeight, previousKey, false);
                host.invalidateLayout();
                if (host.messageObject != null) {
                    host.messageObject.forceUpdate = true;
                }
                // applied once the widget is shown again
                pendingRefresh = true;
            }
        }
    }

    @Override
    public void setMenuVisible(boolean scaled) {
        setHighlighted(scaled);
    }

    @Override
    public void onTap() {
        ChatMessageCell cell = host.getCell();
        if (cell != null) {
            cell.invalidateContent();
        }
    }

    @Override
    public void onAction(String cursor) {
        // PointerIcon requires API 24, so cursor changes are skipped on older devices.
        if (hostView != null && Build.VERSION.SDK_INT >= 24) {
            CursorStyleHelper.setCursorStyle(hostView, cursor);
        }
    }

    /**
     * Bottom of the card in block coordinates, using the clip bottom from the last draw.
     */
    public float getCardTop() {
        return margins.top + bottomY;
    }

    /**
     * Right edge of the drawn widget: the left margin, minus the draw shift, plus the full width.
     */
    public float getCardLeft() {
        return margins.left - scrollX + getFullWidth();
    }

    public View getView() {
        return hostView;
    }

    public long getLastTouchMillis() {
        // Returns 0 when no gestures exist yet.
        return gestures != null ? gestures.getDownTime() : 0;
    }

    public boolean isPlaying() {
        return gestures != null && attached && gestures.isWaitingForHold();
    }

    /**
     * Moves the event from host coordinates into widget coordinates by removing the margins and
     * adding back scrollX. It then restores the event in finally, so the caller gets it back
     * unchanged. With a left margin of 20 and scrollX of 5, x 30 becomes 15; inWidget holds when
     * the point lies within the full width and layoutHeight.
     */
    public void forwardTouch(MotionEvent event) {
        if (gestures == null || !attached) {
            return;
        }
        event.offsetLocation(-margins.left + scrollX, -margins.top);
        try {
            boolean inWidget = event.getX() >= 0 && event.getX() < getFullWidth() &&
                    event.getY() >= 0 && event.getY() < layoutHeight;
            gestures.onHover(event, inWidget);
        } finally {
            event.offsetLocation(margins.left - scrollX, margins.top);
        }
    }

    /**
     * Sends the insets to the widget in whole dp, rounded up; a positive top inset also changes
     * the corner radii at the next draw.
     */
    public void setTopInsets(int top, int bottom) {
        hasTopOffset = top > 0;
        if (widget != null) {
            widget.updateInsets(pxToDpCeil(top), pxToDpCeil(bottom), true);
        }
    }

    /**
     * Exposes one line of the widget's reported layout as a text line of the host cell, placed at
     * the block origin plus the line's offset.
     */
    private final class EmbedTextLine implements ListCell.TextLine {
        private final EmbedWidgetLayoutData.EmbedWidgetLine line;

        EmbedTextLine(EmbedWidgetLayoutData.EmbedWidgetLine line) {
            this.line = line;
        }

        @Override
        public int getRow() {
            return row;
        }

        @Override
        public int getX() {
            // Subtracts scrollX so that text positions match the shifted drawing.
            return blockX - getScrollOffset(PageEmbedBlockView.this) + line.x;
        }

        @Override
        public int getY() {
            return blockY + line.y;
        }

        /**
         * Text, prefix and bounds come from the interface defaults; only the position, row and
         * layout are overridden.
         */
        @Override
        public CharSequence getText() {
            return ListCell.TextLine.super.getText();
        }

        @Override
        public CharSequence getPrefix() {
            return ListCell.TextLine.super.getPrefix();
        }

        @Override
        public Rect getBounds() {
            return ListCell.TextLine.super.getBounds();
        }

        @Override
        public Layout getLayout() {
            return line.getLayout();
        }
    }

    /**
     * Static accessor that the inner class uses to read the current draw shift.
     */
    static int getScrollOffset(PageEmbedBlockView embed) {
        return embed.scrollX;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        // Draws nothing until gestures exist, which happens only after onAttached has found a
        // widget.
        if (gestures == null) {
            return;
        }
        // Recomputes the theme hash on every frame and re-sends the theme JSON only when it
        // changes.
        int styleHash = ThemeParamsJson.themeHash(getThemeProvider(), host.isOutgoing());
        if (cachedStyle != styleHash) {
            updateThemeState();
        }
        int padding = getPadding();
        // Edge-to-edge blocks draw without a shift. Others shift by the host side padding minus 2
        // dp, clamped to 0 through the padding. At density 2 with padding 18 and side padding 16,
        // scrollX is 12; a side padding of 2 gives 0.
        scrollX = isEdgeToEdge() ? 0 : Math.max(0, Math.min(padding, host.sidePadding - dp(2)));
        int width = getFullWidth();
        float top = 0;
        float offset = layoutHeight;
        float shift = 0;
        // The cell's transition is consulted only after an animated height change has set
        // transitionStartMillis.
        TransitionParams transition = transitionStartMillis != 0 && host.getCell() != null ? host.<ChatMessageCell>getCell().getTransitionParams() : null;
        // While the cell animates, the clip edges follow the top and bottom deltas. A ready frame
        // moves with the bottom delta, and live content moves with the top delta.
        if (transition != null && transition.animating) {
            transitionRunning = true;
            top += transition.topDelta;
            offset += transition.bottomDelta;
            if (isCached()) {
                shift = transition.bottomDelta;
            } else {
                shift = transition.topDelta;
            }
        } else if (transition != null && (transitionRunning || SystemClock.uptimeMillis() - transitionStartMillis > 250)) {
            transitionStartMillis = 0;
            transitionRunning = false;
        }
        bottomY = offset;
        canvas.save();
        canvas.translate(-scrollX, 0);
        clipPath.rewind();
        updateCornerRadii();
        RectF clip = AndroidUtilities.rectTmp;
        // The rounded clip spans the full width, from the shifted top to the shifted bottom.
        clip.set(0, top, width, offset);
        clipPath.addRoundRect(clip, cornerRadii, Path.Direction.CW);
        canvas.clipPath(clipPath);
        // a cached frame keeps its old height, so align it with the new one
        canvas.translate(0, isCached() ? shift + (layoutHeight - computeLayoutHeight()) : shift);
        // When gestures.draw returns true, another frame is requested on the next animation tick.
        if (gestures.draw(canvas, width) && hostView != null) {
            hostView.postInvalidateOnAnimation();
        }
        canvas.restore();
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // Touch reaches the widget only while it is live, and never for preview urls. The event is
        // shifted by scrollX to match the drawing, then shifted back in finally.
        if (gestures == null || !attached || WidgetCache.isPreview(embedBlock.url)) {
            return false;
        }
        event.offsetLocation(scrollX, 0);
        try {
            return gestures.onTouchEvent(event);
        } finally {
            event.offsetLocation(-scrollX, 0);
        }
    }

    @Override
    protected ListCell.TextLine[] getTextLines() {
        return textLines;
    }

    @Override
    public int getTotalHeight() {
        // The block height is the margins plus layoutHeight, so every height change must
        // invalidate the host layout.
        return margins.top + layoutHeight + margins.bottom;
    }

    /**
     * Maps CSS cursor names to Android system pointer icons. Several names share one icon, such as
     * the four horizontal resize names, and any unknown name clears the custom icon.
     */
    private static abstract class CursorStyleHelper {
        static void setCursorStyle(View view, String cursorStyle) {
            switch (cursorStyle) {
                case "none":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_NULL));
                    break;
                case "context-menu":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_CONTEXT_MENU));
                    break;
                case "pointer":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_HAND));
                    break;
                case "help":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_HELP));
                    break;
                case "progress":
                case "wait":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_WAIT));
                    break;
                case "cell":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_CELL));
                    break;
                case "crosshair":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_CROSSHAIR));
                    break;
                case "text":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_TEXT));
                    break;
                case "vertical-text":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_VERTICAL_TEXT));
                    break;
                case "alias":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_ALIAS));
                    break;
                case "copy":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_COPY));
                    break;
                case "no-drop":
                case "not-allowed":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_NO_DROP));
                    break;
                case "all-scroll":
                case "move":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_ALL_SCROLL));
                    break;
                case "col-resize":
                case "ew-resize":
                case "w-resize":
                case "e-resize":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW));
                    break;
                case "row-resize":
                case "ns-resize":
                case "n-resize":
                case "s-resize":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW));
                    break;
                case "se-resize":
                case "nwse-resize":
                case "nw-resize":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_TOP_LEFT_DIAGONAL_DOUBLE_ARROW));
                    break;
                case "nesw-resize":
                case "ne-resize":
                case "sw-resize":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_TOP_RIGHT_DIAGONAL_DOUBLE_ARROW));
                    break;
                case "zoom-in":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_ZOOM_IN));
                    break;
                case "zoom-out":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_ZOOM_OUT));
                    break;
                case "grab":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_GRAB));
                    break;
                case "grabbing":
                    view.setPointerIcon(PointerIcon.getSystemIcon(view.getContext(), PointerIcon.TYPE_GRABBING));
                    break;
                default:
                    view.setPointerIcon(null);
                    break;
            }
        }
    }
}
