/*
 * Runs one widget inside a native sandbox session and turns its output into frames and listener
 * callbacks on the main thread. create() runs off the UI thread: it extracts the bundle, builds
 * the start state and opens the native session, then posts onSessionCreated, which installs the
 * handle and resends any width, theme, safe area or data changes made in the meantime.
 * onNativeEvent receives typed events from any thread and hands them to the main looper. Frames
 * and app state are placed under a lock and merged into one queued deliverPendingFrame.
 * Choreographer ticks are paced by atomic flags, with tickInFlight allowing one tick at a time.
 * destroy drops all queued work and frees the native session on the IO executor.
 */
package org.telegram.utils.twidget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.Choreographer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.R;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AccountConfig;
import org.telegram.messenger.LocaleController;

public final class WidgetHost {
    /**
     * Type codes read by onNativeEvent; types 16 and 17 have no constant here and are passed to
     * nativeCallback as they are.
     */
    private static final int EVENT_ANIMATE = 1;
    private static final int EVENT_INVALIDATE = 2;
    private static final int EVENT_GESTURE = 3;
    private static final int EVENT_RENDERED = 4;
    private static final int EVENT_SCHEDULE_TICK = 5;
    private static final int EVENT_TICK_READY = 6;
    private static final int EVENT_TICK_AFTER = 7;
    private static final int EVENT_AREA_VALUES = 8;
    private static final int EVENT_STATE_PATCH = 9;
    private static final int EVENT_DATA = 10;
    private static final int EVENT_MESSAGE = 11;
    private static final int EVENT_REQUEST = 12;
    private static final int EVENT_TEXT = 13;
    private static final int EVENT_FLAG = 14;
    private static final int EVENT_METRICS = 18;
    private static final int EVENT_CALL = 19;

    private final Context context;
    private final String widgetId;
    /**
     * Checked to lie in 1..4 by the constructor and passed unchanged to the native create call.
     */
    private final int cpuMultiplier;
    private final String locale;
    private final String params;
    final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final WidgetSandboxBackend backend = new WidgetSandboxBackend(this);
    /**
     * Zero until onSessionCreated installs a session on the main thread, and zero again after
     * destroy; callers copy it into a local once, so a concurrent destroy cannot change it partway
     * through a native call.
     */
    private volatile long handle;
    private volatile boolean destroyed;
    private String theme;
    private boolean darkTheme;
    /**
     * Written by submitFrame from the frame's height; EVENT_RENDERED turns it into dp and compares
     * it with the reported height.
     */
    private volatile int requestedWidth;
    private final long createdNanos = System.nanoTime();
    /**
     * Read only by create, so a value set after create has started reaches no session.
     */
    private volatile String configJson = "{}";
    private volatile String safeArea;
    /**
     * Holds only the latest data sent before a session exists, as each call overwrites it;
     * onSessionCreated pushes it and clears it.
     */
    private String pendingData;
    private volatile boolean hasSurface;
    private volatile boolean loaded;
    private volatile boolean rendered;
    private volatile boolean sizeMatched;
    private volatile boolean bottomAnchored;
    private volatile boolean visible;
    private boolean ready;
    /**
     * True while a Choreographer callback is posted, so scheduleFrame never posts a second one;
     * tickFrame and destroy reset it.
     */
    private boolean frameScheduled;
    /**
     * Set when requestRepaint asks the native side for a repaint and cleared by the next delivered
     * frame, whether that frame is kept or not, so at most one request is outstanding.
     */
    private boolean repaintPending;
    private int width;
    /**
     * currentFrame is the last frame accepted on the main thread; pendingFrame is shared with the
     * submitting thread under lock, and a pending frame that gets replaced is discarded unseen.
     */
    private RenderedFrame currentFrame;
    private RenderedFrame pendingFrame;
    private JSONObject pendingState;
    /**
     * Keeps at most one deliverPending post queued; it is set and cleared only while lock is held.
     */
    private boolean updateQueued;
    private WidgetSandboxListener listener;
    /**
     * Keeps the last non-null listener; setListener(null) and destroy clear listener but not this
     * one, and area values go here.
     */
    private WidgetSandboxListener fallbackListener;
    private volatile Utilities.Callback deliveryCallback;
    private volatile Utilities.Callback2 nativeCallback;
    private volatile Utilities.Callback positionCallback;
    /**
     * Filled by EVENT_METRICS and taken once by sendPosition, which writes the scale into slots 4
     * and 5.
     */
    private float[] metricsBuffer;
    private volatile Utilities.Callback dataCallback;
    private String errorMessage;
    volatile byte[] primaryBuffer;
    volatile byte[] secondaryBuffer;
    /**
     * Copied from each accepted frame in deliverPendingFrame; frameCount counts accepted frames
     * only.
     */
    public float frameScaleX;
    public float frameScaleY;
    public int frameX;
    public int frameY;
    public int frameZ;
    public int frameCount;
    private long lastFrameNanos;
    /**
     * Set by EVENT_INVALIDATE; it makes scheduleFrame post even while hidden and is consumed by
     * the next tickFrame.
     */
    private final AtomicBoolean forceTick = new AtomicBoolean();
    /**
     * Set when a tick is sent to the native session and cleared only by EVENT_TICK_READY; while
     * set, no frame is scheduled and no new tick starts.
     */
    private final AtomicBoolean tickInFlight = new AtomicBoolean();
    private final AtomicBoolean animationPending = new AtomicBoolean();
    /**
     * True while the native side asks for a zero delay after a tick; then every tick carries the
     * paint flag.
     */
    private final AtomicBoolean stalled = new AtomicBoolean();
    /**
     * One-shot paint request set when the delayed frame fires and consumed by the next tickFrame.
     */
    private final AtomicBoolean retryPending = new AtomicBoolean();
    /**
     * Guards the handoff of pendingFrame, pendingState and updateQueued between the submitting
     * thread and the main thread.
     */
    private final Object lock = new Object();
    public JSONObject appState = new JSONObject();
    /**
     * The same Runnable and callback instances are kept so that removeCallbacks and
     * removeFrameCallback can cancel exactly what was posted.
     */
    private final Runnable deliverPending = () -> deliverPendingFrame();
    private final Runnable scheduleFrame = () -> scheduleFrame();
    private final Runnable delayedFrame = () -> requestSerializeFrame();
    private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> tickFrame(frameTimeNanos);
    private final Runnable animationRunnable = () -> animationTick();

    /**
     * Every method is called on the main looper, since each dispatch path is posted through
     * mainHandler.
     */
    public interface WidgetSandboxListener {
        void onFrameReady(WidgetHost widget);
        void onAppStateChanged(JSONObject state);
        void onStateEvent(JSONObject state);
        void onGesture(boolean touches, boolean locked, boolean stateless);
        void onAreaValues(String areaId, JSONObject values);

        void onTextEvent(String text);
        void onFlagChanged(boolean active);
        void onMessage(String text);
        void onCallEvent(long id, JSONObject call);
        void onRequestEvent(long id, String method, boolean wallet);
        void onError(String error);
    }

    public WidgetHost(Context context, String widgetId, boolean darkTheme, int cpuMultiplier) {
        // Builds the theme JSON from the dark flag and uses the default locale and empty start
        // params.
        this(context, widgetId, ThemeParamsJson.colorSchemeJson(darkTheme), cpuMultiplier, null, null);
    }

    public WidgetHost(Context context, String widgetId, String themeJson, int cpuMultiplier, String locale, String startParams) {
        if (cpuMultiplier < 1 || cpuMultiplier > 4) {
            throw new IllegalArgumentException("CPU multiplier must be 1..4");
        }

        this.context = context.getApplicationContext();
        this.widgetId = widgetId;
        this.theme = themeJson;
        // Derived by a plain substring search for the quoted word, so a theme such as
        // {"scheme":"dark"} counts as dark wherever the word appears.
        this.darkTheme = themeJson.contains("\"dark\"");
        this.cpuMultiplier = cpuMultiplier;
        this.locale = locale == null ? "en-US" : locale;
        this.params = startParams == null ? "{}" : startParams;
        // Density comes from the passed context and converts pixel widths to the dp values the
        // native session receives.
        this.density = context.getResources().getDisplayMetrics().density;
    }

    // Widgets are off as soon as any activated account has them disabled in its config.
    public static boolean isDisabledByAccounts() {
        // Checks the account slots 0 through 89 and skips any that are not activated.
        for (int account = 0; account < 90; account++) {
            if (UserConfig.getInstance(account).isClientActivated() && AccountConfig.getInstance(account).widgetsDisabled.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks on bundle extraction and native setup, so it must be called off the main thread; an
     * earlier setWidth wins over the width given here, and onSessionCreated resends it if the two
     * differ.
     */
    public void create(int width, boolean darkTheme) throws IOException, NoSuchAlgorithmException, JSONException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Start WidgetSandboxSession off UI");
        }
        if (isDisabledByAccounts()) {
            throw new IllegalStateException("Widgets are disabled by the app config");
        }
        if (this.width == 0) {
            this.width = width;
        }

        Trace.beginSection("WidgetSandbox:Create");
        long createdHandle = 0;
        String areaSnapshot = null;
        try {
            String projectPath = WidgetBundleInstaller.ensureBundleExtracted(context).getAbsolutePath();
            // A destroy during extraction ends create before any native session is made.
            if (destroyed) {
                return;
            }
            // The safe area is merged into the start state under contentSafeArea; the snapshot
            // lets onSessionCreated send only a value that changed during create.
            areaSnapshot = safeArea;
            String state = configJson;
            if (areaSnapshot != null) {
                state = new JSONObject(state).put("contentSafeArea", new JSONObject(areaSnapshot)).toString();
            }
            // Widths are passed in dp, for example 1080 px at density 2.75 gives about 392.7.
            createdHandle = WidgetSandboxNative.create(
                    projectPath.getBytes(StandardCharsets.UTF_8),
                    widgetId.getBytes(StandardCharsets.UTF_8),
                    theme.getBytes(StandardCharsets.UTF_8),
                    width / density,
                    density,
                    cpuMultiplier,
                    locale.getBytes(StandardCharsets.UTF_8),
                    params.getBytes(StandardCharsets.UTF_8),
                    state.getBytes(StandardCharsets.UTF_8),
                    LocaleController.getString(R.string.widgetStrings).getBytes(StandardCharsets.UTF_8),
                    visible,
                    backend
            );
            // The theme snapshot lets onSessionCreated resend the theme if setTheme changed it
            // while the session was being built.
            String themeSnapshot = theme;
            long finalCreatedHandle = createdHandle;
            String finalAreaSnapshot = areaSnapshot;
            mainHandler.post(() -> onSessionCreated(finalCreatedHandle, width, themeSnapshot, finalAreaSnapshot));
        } catch (Exception e) {
            Exception error = e;
            // A session opened before the failure is destroyed on the IO executor so it does not
            // stay alive without an owner.
            long leakedHandle = createdHandle;
            if (leakedHandle != 0) {
                destroyNative(leakedHandle);
            }
            // The failure is both reported to the listener on the main thread and rethrown to the
            // caller.
            mainHandler.post(() -> onCreateFailed(error));
            throw e;
        } finally {
            Trace.endSection();
        }
    }

    public void markReady() {
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Passing null stops most callbacks but keeps fallbackListener for area values.
     */
    public void setListener(WidgetSandboxListener listener) {
        this.listener = listener;
        if (listener != null) {
            this.fallbackListener = listener;
        }
    }

    public String getError() {
        return errorMessage;
    }

    /** The widget this host was started with. */
    public String getUrl() {
        return widgetId;
    }

    /**
     * Ignores non-positive or unchanged widths; before a session exists the width is only stored,
     * and onSessionCreated sends it later.
     */
    public void setWidth(int width) {
        if (width <= 0 || width == this.width || destroyed) return;
        this.width = width;
        long currentHandle = handle;
        if (currentHandle != 0) {
            WidgetSandboxNative.width(currentHandle, width / density);
        }
    }

    /**
     * Before a session exists the value is only stored; create or onSessionCreated sends it later.
     */
    void setSafeArea(String json) {
        if (destroyed || json == null || json.equals(safeArea)) return;
        safeArea = json;
        long currentHandle = handle;
        if (currentHandle != 0) {
            WidgetSandboxNative.safeArea(currentHandle, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void setConfigJson(String json) {
        if (json != null) configJson = json;
    }

    /**
     * darkTheme is recomputed with the same substring test as in the constructor.
     */
    public void setTheme(String json) {
        if (destroyed || json == null || json.equals(theme)) return;
        theme = json;
        darkTheme = json.contains("\"dark\"");
        long currentHandle = handle;
        if (currentHandle != 0) {
            WidgetSandboxNative.theme(currentHandle, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The native side learns the state now if a session exists, otherwise in onSessionCreated;
     * becoming visible also tries to schedule a frame.
     */
    public void setVisible(boolean active) {
        if (destroyed || visible == active) return;
        visible = active;
        long currentHandle = handle;
        if (currentHandle != 0) {
            WidgetSandboxNative.visible(currentHandle, active);
        }
        if (active) scheduleFrame();
    }

    /**
     * Touches that arrive before the session exists or after destroy are dropped, not queued.
     */
    void sendTouch(int phase, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int buttons) {
        long currentHandle = handle;
        if (!destroyed && currentHandle != 0) {
            WidgetSandboxNative.touch(currentHandle, phase, x, y, pointerId, primary, mouse, modifiers, buttons);
        }
    }

    void sendHover(int action, float x, float y, int modifiers) {
        long currentHandle = handle;
        if (!destroyed && currentHandle != 0) {
            WidgetSandboxNative.hover(currentHandle, action, x, y, modifiers);
        }
    }

    /**
     * Data sent while create is still running is kept and pushed by onSessionCreated, since the
     * session starts with the data of setConfigJson.
     */
    void sendData(String data) {
        long currentHandle = handle;
        if (!destroyed && currentHandle != 0) {
            WidgetSandboxNative.data(currentHandle, data.getBytes(StandardCharsets.UTF_8));
        } else if (!destroyed) {
            // Only the latest value is kept; data sent before it is lost.
            pendingData = data;
        }
    }

    /**
     * A null payload is passed to the native side as null bytes; answers with no live session are
     * dropped.
     */
    void answerRequest(long requestId, int status, String payload) {
        long currentHandle = handle;
        if (!destroyed && currentHandle != 0) {
            WidgetSandboxNative.answerRequest(currentHandle, requestId, status,
                    payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends nothing unless a metrics event arrived since the last call, because the buffer is
     * taken and cleared each time.
     */
    void sendPosition(float scaleX, float scaleY) {
        Utilities.Callback handler = positionCallback;
        float[] nativeBuffer = metricsBuffer;
        metricsBuffer = null;
        if (handler == null || nativeBuffer == null) return;
        nativeBuffer[4] = scaleX;
        nativeBuffer[5] = scaleY;
        handler.run(nativeBuffer);
    }

    /**
     * Sets destroyed first, so a submitFrame that takes the lock afterwards discards its surface
     * instead of queueing it; the handle is cleared before its native destroy is queued.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacks(scheduleFrame);
        mainHandler.removeCallbacks(deliverPending);
        mainHandler.removeCallbacks(delayedFrame);
        if (frameScheduled) {
            Choreographer.getInstance().removeFrameCallback(frameCallback);
        }
        frameScheduled = false;
        synchronized (lock) {
            RenderedFrame drained = pendingFrame;
            if (drained != null) {
                // Discarded under the lock so no frame queued by another thread is left
                // undelivered and undiscarded.
                drained.content.discard();
            }
            pendingFrame = null;
            pendingState = null;
        }
        long oldHandle = handle;
        handle = 0;
        if (oldHandle != 0) {
            destroyNative(oldHandle);
        }
    }

    /**
     * Runs on the main thread; if destroy came first, the new session is freed at once and never
     * installed.
     */
    private void onSessionCreated(long newHandle, int width, String palette, String areaSnapshot) {
        if (destroyed) {
            destroyNative(newHandle);
            return;
        }
        handle = newHandle;
        int currentWidth = this.width;
        // For example, create started with 1000 px and setWidth(1080) came meanwhile, so 1080 /
        // density is sent now.
        if (currentWidth != width && currentWidth > 0) {
            WidgetSandboxNative.width(newHandle, currentWidth / density);
        }
        if (!this.theme.equals(palette)) {
            WidgetSandboxNative.theme(newHandle, this.theme.getBytes(StandardCharsets.UTF_8));
        }
        if (safeArea != null && !safeArea.equals(areaSnapshot)) {
            WidgetSandboxNative.safeArea(newHandle, safeArea.getBytes(StandardCharsets.UTF_8));
        }
        if (pendingData != null) {
            WidgetSandboxNative.data(newHandle, pendingData.getBytes(StandardCharsets.UTF_8));
            pendingData = null;
        }
        ready = true;
        // Visibility is sent again because it may have changed after create passed its snapshot to
        // the native call.
        WidgetSandboxNative.visible(newHandle, visible);
        scheduleFrame();
    }

    private void onCreateFailed(Exception error) {
        // The error text is kept even after destroy, so getError still returns it.
        errorMessage = error.toString();
        if (!destroyed) {
            WidgetSandboxListener current = listener;
            if (current != null) {
                current.onError(errorMessage);
            }
        }
    }

    /**
     * A positive delay is rounded up, e.g. 16.2 ms posts after 17 ms; zero schedules at once; a
     * negative delay only cancels a pending delayed frame.
     */
    private void scheduleDelayedFrame(float milliseconds) {
        if (destroyed) return;
        mainHandler.removeCallbacks(delayedFrame);
        if (milliseconds > 0) {
            mainHandler.postDelayed(delayedFrame, (long) Math.ceil(milliseconds));
        } else if (milliseconds == 0) {
            scheduleFrame();
        }
    }

    private boolean isFrameUsable(RenderedFrame frame) {
        int currentWidth = width;
        // With no width yet any frame is accepted; otherwise a one pixel gap is allowed, so at
        // width 1080 a 1079 frame passes and a 1077 frame does not.
        return currentWidth == 0 || Math.abs(frame.logicalWidth - currentWidth) <= 1;
    }

    /**
     * May be called off the main thread; a newer frame replaces one not yet delivered, and the
     * older surface is discarded.
     */
    void submitFrame(CanvasRecorder surface, FrameDrawOp[] operations, double timestamp, int width, int height,
        float scaleX, float scaleY, int cropX, int cropY, int zOrder, EmbedWidgetLayoutData text) {
        boolean opaque = rendered;
        boolean bottomAnchored = this.bottomAnchored;
        synchronized (lock) {
            if (destroyed) {
                surface.discard();
                return;
            }
            if (pendingFrame != null) {
                pendingFrame.content.discard();
            }
            // The constructor takes its arguments by position, so the rendered flag at submission
            // becomes the frame's animated field and bottomAnchored its opaque field.
            pendingFrame = new RenderedFrame(surface, operations, timestamp, width, height, scaleX, scaleY, cropX, cropY, zOrder, text, opaque, bottomAnchored);
            queueDelivery();
        }
        // The frame height is saved here for the size check in EVENT_RENDERED.
        this.requestedWidth = height;
        hasSurface = true;
    }

    /**
     * Publishes the parse and paint time of the last recorded frame, in microseconds, as trace
     * counters beside the WidgetSandbox:Record section.
     */
    void reportTiming(float parseMillis, float paintMillis) {
        Trace.setCounter("WidgetSandbox:Parse", (long) (parseMillis * 1000));
        Trace.setCounter("WidgetSandbox:Paint", (long) (paintMillis * 1000));
    }

    /**
     * Area values and data events are handled even after destroy; data and types 16 and 17 run
     * their callbacks on the calling thread, and the rest is posted to the main looper.
     */
    void onNativeEvent(int type, String value) {
        if (type == EVENT_AREA_VALUES) {
            mainHandler.post(() -> dispatchAreaValues(value));
            return;
        }
        if (type == EVENT_DATA) {
            Utilities.Callback handler = dataCallback;
            if (handler != null) handler.run(value);
            return;
        }
        if (destroyed) return;
        if (type == EVENT_REQUEST || type == EVENT_TEXT || type == EVENT_FLAG || type == EVENT_CALL) {
            mainHandler.post(() -> dispatchEvent(type, value));
            return;
        }
        if (type == EVENT_MESSAGE) {
            mainHandler.post(() -> dispatchMessage(value));
            return;
        }
        try {
            if (type == EVENT_ANIMATE) {
                animationPending.set(true);
                mainHandler.post(animationRunnable);
            } else if (type == EVENT_INVALIDATE) {
                forceTick.set(true);
                // Removing before posting keeps a single scheduleFrame queued however many
                // invalidations arrive.
                mainHandler.removeCallbacks(scheduleFrame);
                mainHandler.post(scheduleFrame);
            } else if (type == 16 || type == 17) {
                Utilities.Callback2 handler = nativeCallback;
                if (handler != null) handler.run(type, value);
            } else if (type == EVENT_STATE_PATCH) {
                Utilities.Callback handler = deliveryCallback;
                if (handler != null) mainHandler.post(() -> handler.run(value));
            } else if (type == EVENT_TICK_READY) {
                // Clearing the flag ends the current tick, and the next frame may then be
                // scheduled.
                tickInFlight.set(false);
                mainHandler.post(scheduleFrame);
            } else if (type == EVENT_GESTURE) {
                JSONObject reply = new JSONObject(value);
                // The keys x, y and hold become the touches, locked and stateless arguments of
                // onGesture.
                boolean touches = reply.optBoolean("x");
                boolean locked = reply.optBoolean("y");
                boolean stateless = reply.optBoolean("hold");
                mainHandler.post(() -> dispatchGesture(touches, locked, stateless));
            } else if (type == EVENT_RENDERED) {
                JSONObject state = new JSONObject(value);
                if (state.optBoolean("loaded")) {
                    loaded = true;
                }
                // loaded never goes back to false, while bottomAnchored follows each event; the
                // size check runs only on the first rendered event.
                bottomAnchored = "bottom".equals(state.optString("resizeAnchor"));
                if (state.optBoolean("rendered") && !rendered) {
                    double height = state.optDouble("height", -1);
                    // The expected height is the stored frame height in dp, clamped to 50..600;
                    // for 660 px at density 2 it is 330, so a reported 330.5 matches.
                    double expected = Math.min(600f, Math.max(50f, requestedWidth / density));
                    if (hasSurface && height > 0 && Math.abs(expected - height) <= 1) {
                        sizeMatched = true;
                    }
                    rendered = true;
                }
                // The state joins the same queued delivery as frames, so both reach the listener
                // in one deliverPendingFrame.
                synchronized (lock) {
                    if (destroyed) return;
                    pendingState = state;
                    queueDelivery();
                }
            } else if (type == EVENT_SCHEDULE_TICK) {
                mainHandler.post(() -> dispatchStateJson(value));
            } else if (type == EVENT_TICK_AFTER) {
                float delay;
                try {
                    delay = Float.parseFloat(value);
                } catch (NumberFormatException ignored) {
                    return;
                }
                // An unparsable delay drops the event; zero turns on stalled painting, and any
                // other value turns it off.
                stalled.set(delay == 0);
                mainHandler.post(() -> scheduleDelayedFrame(delay));
            } else if (type == EVENT_METRICS) {
                JSONObject metrics = new JSONObject(value);
                // Slots 0..3 hold receive through serialize, 4..5 are left for sendPosition, 6..8
                // hold ticks, framesSent and opsLatency, and 9..10 default to -1; missing keys
                // without a default become NaN.
                metricsBuffer = new float[]{
                        (float) metrics.optDouble("receive"),
                        (float) metrics.optDouble("animate"),
                        (float) metrics.optDouble("paint"),
                        (float) metrics.optDouble("serialize"),
                        0, 0,
                        (float) metrics.optDouble("ticks"),
                        (float) metrics.optDouble("framesSent"),
                        (float) metrics.optDouble("opsLatency"),
                        (float) metrics.optDouble("validate", -1),
                        (float) metrics.optDouble("hop", -1)
                };
            }
        } catch (Exception ignored) {
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * True once a frame exists and either its animated field is set or the first rendered height
     * matched.
     */
    public boolean hasRenderedContent() {
        RenderedFrame frame = currentFrame;
        return frame != null && (frame.animated || sizeMatched);
    }

    RenderedFrame getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Asks for a repaint only when there is no current frame, its width is off, or not every layer
     * is recorded yet.
     */
    void requestRepaint() {
        long currentHandle = handle;
        if (destroyed || currentHandle == 0 || repaintPending) return;
        RenderedFrame frame = currentFrame;
        if (frame == null || !isFrameUsable(frame) || !frame.isReady()) {
            repaintPending = true;
            WidgetSandboxNative.repaint(currentHandle);
        }
    }

    /**
     * Fired by the delayed-frame timer; it marks one paint so scheduleFrame has a reason to post.
     */
    private void requestSerializeFrame() {
        retryPending.set(true);
        scheduleFrame();
    }

    /**
     * Time is sent in ms since the host was built, e.g. a frame 2.5 s later gives 2500; forceTick
     * is consumed even while hidden.
     */
    private void tickFrame(long frameTimeNanos) {
        frameScheduled = false;
        long currentHandle = handle;
        if (destroyed || currentHandle == 0) return;
        if (!tickInFlight.compareAndSet(false, true)) return;

        // The non-short-circuit OR makes sure retryPending is consumed even when stalled is
        // already true.
        boolean paint = visible && (retryPending.getAndSet(false) | stalled.get());
        boolean animation = visible && animationPending.getAndSet(false);
        if (animation) {
            lastFrameNanos = frameTimeNanos;
        }
        WidgetSandboxNative.tick(currentHandle, (frameTimeNanos - createdNanos) / 1e6f, animation, paint, forceTick.getAndSet(false));
    }

    /**
     * Runs on each EVENT_ANIMATE post and ticks early if about 90% of a frame has passed; at 60 Hz
     * the interval is 16,666,666 ns and the threshold 15,000,000 ns, and rates below 30 count as
     * 30.
     */
    private void animationTick() {
        long currentHandle = handle;
        long now = System.nanoTime();
        long frameInterval = (long) (1e9 / Math.max(30, AndroidUtilities.screenRefreshRate));
        // When too soon, busy or hidden, it falls back to the Choreographer path instead of
        // ticking.
        if (destroyed || currentHandle == 0 || !visible || (!animationPending.get() || now - lastFrameNanos < frameInterval * 9 / 10) || !tickInFlight.compareAndSet(false, true)) {
            scheduleFrame();
            return;
        }

        animationPending.set(false);
        lastFrameNanos = now;
        WidgetSandboxNative.tick(currentHandle, (now - createdNanos) / 1e6f, true, false, false);
    }

    private void dispatchStateJson(String value) {
        if (destroyed || listener == null) return;
        try {
            listener.onStateEvent(new JSONObject(value));
        } catch (Exception ignored) {
        }
    }

    private void dispatchAreaValues(String value) {
        // Has no destroyed check; a missing values object arrives as an empty JSONObject, and
        // malformed JSON drops the event.
        if (fallbackListener == null) return;
        try {
            JSONObject json = new JSONObject(value);
            JSONObject values = json.optJSONObject("values");
            fallbackListener.onAreaValues(json.optString("area"), values == null ? new JSONObject() : values);
        } catch (Exception ignored) {
        }
    }

    private void dispatchEvent(int type, String value) {
        if (destroyed || listener == null) return;
        if (type == EVENT_TEXT) {
            listener.onTextEvent(value);
            return;
        }
        if (type == EVENT_FLAG) {
            // Only the exact string 1 means active.
            listener.onFlagChanged("1".equals(value));
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            if (type == EVENT_CALL) {
                // Call events need id and call, request events need id and data; if any is
                // missing, the exception drops the event.
                listener.onCallEvent(json.getLong("id"), json.getJSONObject("call"));
            } else {
                listener.onRequestEvent(json.getLong("id"), json.getString("data"), json.optBoolean("wallet"));
            }
        } catch (Exception ignored) {
        }
    }

    private void dispatchMessage(String value) {
        if (destroyed) return;
        if (listener != null) {
            listener.onMessage(value);
        }
    }

    private void dispatchGesture(boolean touches, boolean locked, boolean stateless) {
        if (destroyed) return;
        if (listener != null) {
            listener.onGesture(touches, locked, stateless);
        }
    }

    /**
     * Callers hold lock, which keeps updateQueued consistent with deliverPendingFrame.
     */
    private void queueDelivery() {
        if (updateQueued) return;
        updateQueued = true;
        mainHandler.post(deliverPending);
    }

    /**
     * Takes the pending frame and state together under the lock, then works on them outside it; a
     * frame whose width is off is discarded, which frees requestRepaint to ask again.
     */
    private void deliverPendingFrame() {
        RenderedFrame frame;
        JSONObject state;
        synchronized (lock) {
            frame = pendingFrame;
            pendingFrame = null;
            state = pendingState;
            pendingState = null;
            updateQueued = false;
        }
        if (destroyed) {
            if (frame != null) {
                frame.content.discard();
            }
            return;
        }

        if (frame != null) {
            if (!isFrameUsable(frame)) {
                frame.content.discard();
                frame = null;
                repaintPending = false;
            }
            if (frame != null) {
                currentFrame = frame;
                repaintPending = false;
                frameScaleX = frame.scaleX;
                frameScaleY = frame.scaleY;
                frameX = frame.cropX;
                frameY = frame.cropY;
                frameZ = frame.layer;
                frameCount++;
                if (listener != null) {
                    listener.onFrameReady(this);
                }
            }
        }
        if (state != null) {
            // Each state event replaces appState as a whole rather than merging into it.
            appState = state;
            if (listener != null) {
                listener.onAppStateChanged(state);
            }
        }
    }

    private void scheduleFrame() {
        long currentHandle = handle;
        // Posts nothing while a tick is in flight, since EVENT_TICK_READY will call back here.
        if (destroyed || currentHandle == 0 || frameScheduled || tickInFlight.get()) return;
        // A frame is needed only for a forced tick, or while visible with animation, stalled
        // painting or a retry pending.
        if (!forceTick.get() && (!visible || (!animationPending.get() && !stalled.get() && !retryPending.get()))) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    /**
     * Static so the queued task captures only the handle; the native destroy runs on the IO
     * executor, not the caller's thread.
     */
    private static void destroyNative(long oldHandle) {
        WidgetBundleInstaller.ioExecutor.execute(() -> {
            Trace.beginSection("WidgetSandbox:Destroy");
            try {
                WidgetSandboxNative.destroy(oldHandle);
            } finally {
                Trace.endSection();
            }
        });
    }

    /**
     * Holds one submitted frame; all fields are fixed at construction.
     */
    public static final class RenderedFrame {
        public final CanvasRecorder content;
        public final FrameDrawOp[] ops;
        final boolean animated;
        final boolean opaque;
        public final double startSeconds;
        public final int logicalWidth;
        public final int height;
        final float scaleX;
        final float scaleY;
        public final int cropX;
        public final int cropY;
        public final int layer;
        public final EmbedWidgetLayoutData layoutData;

        RenderedFrame(CanvasRecorder surface, FrameDrawOp[] operations, double timestamp, int width, int height,
                      float scaleX, float scaleY, int cropX, int cropY, int zOrder, EmbedWidgetLayoutData layout,
                      boolean animated, boolean opaque) {
            this.content = surface;
            this.ops = operations;
            this.startSeconds = timestamp;
            this.logicalWidth = width;
            this.height = height;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.cropX = cropX;
            this.cropY = cropY;
            this.layer = zOrder;
            this.layoutData = layout;
            this.animated = animated;
            this.opaque = opaque;
        }

        /**
         * True when the main recording and every layer have content; with no ops only the main
         * recording counts.
         */
        public boolean isReady() {
            if (!content.hasContent()) return false;
            for (FrameDrawOp drawOp : ops) {
                if (!drawOp.layer.hasContent()) return false;
            }
            return true;
        }
    }

    /**
     * Constructor arguments are stored by position: transform goes to bounds, clipRect to corners,
     * originX to startTime, originY to duration, visible to looping and color to keys.
     */
    public static final class FrameDrawOp {
        public final CanvasRecorder layer;
        public final float[] bounds;
        public final float[] corners;
        public final double startTime;
        public final double duration;
        public final boolean looping;
        public final float[] keys;

        FrameDrawOp(CanvasRecorder surface, float[] transform, float[] clipRect, double originX, double originY, boolean visible, float[] color) {
            this.layer = surface;
            this.bounds = transform;
            this.corners = clipRect;
            this.startTime = originX;
            this.duration = originY;
            this.looping = visible;
            this.keys = color;
        }
    }
}
