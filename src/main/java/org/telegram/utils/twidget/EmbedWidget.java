/*
 * Wraps one sandboxed widget host: it collects theme, data, context, inset, zoom and visibility
 * settings, builds a host from them in load, and starts its creation on the shared io executor.
 * The data, theme, zoom, inset and visibility setters store their value and also forward it to a
 * live host, so calls made before load take effect once the host is built. Host callbacks arrive
 * through WidgetSandboxListener and are relayed to the WidgetListener and the attached panel,
 * while onFrameReady tracks content height and the last frame. When the host is destroyed, its
 * active frame is kept as a cached result, which later frames replace only once the new host
 * reports rendered content.
 */
package org.telegram.utils.twidget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.EmbedWidgetPanel;

public final class EmbedWidget implements WidgetHost.WidgetSandboxListener {
    public final int widgetId;
    @NonNull
    public final String baseUrl;
    public final String title;
    private final Context appContext;
    private final String variant;
    private final int flags;

    @Nullable private EmbedWidgetPanel panel;
    private boolean dark;
    private boolean paused;
    private boolean interactive;

    private WidgetHost host;
    private String dataJson = "{}";
    private String contextJson = "{}";
    private String themeJson;
    /**
     * Optional host credentials; setting either one makes createHost use the constructor that
     * takes a theme string.
     */
    @Nullable private String hostKey;
    @Nullable private String hostToken;
    private int zoomLevel;
    /**
     * Volatile because updateInsets writes it under the lock, while pushStyle and createHost
     * read it on the UI thread.
     */
    private volatile String pendingStyle;
    private boolean lastFlag;
    private boolean lastPositive;
    /**
     * appliedCount trails loadCount until commitIfReady sees the host ready; getPendingUpdates
     * reports their difference.
     */
    private int appliedCount;
    private int loadCount;

    @Nullable private WidgetListener listener;

    /**
     * Frame kept from a destroyed host, so getActiveResult can still return something when no live
     * frame is usable.
     */
    private WidgetHost.RenderedFrame cachedResult;
    private int lastDepth;
    private int contentHeight;
    private boolean lastDark;
    /**
     * Mirrors the value the host last sent to onFlagChanged; destroyWebView clears it and
     * announces the change.
     */
    private boolean contentReady;
    /**
     * Set by load and cleared by destroyWebView; a load call while it is set does nothing.
     */
    private boolean running;

    public EmbedWidget(@NonNull Context ctx, int id, @NonNull String url, String title, String variant, boolean dark, int flags) {
        this.appContext = ctx.getApplicationContext();
        this.widgetId = id;
        this.baseUrl = url;
        this.title = title;
        this.variant = variant;
        this.dark = dark;
        this.flags = flags;
    }

    public boolean hasTheme() {
        return themeJson != null;
    }

    /**
     * Builds, but does not start, a host from the stored settings. Any of theme, key or token
     * selects the string-theme constructor, which falls back to colorSchemeJson(dark) when no
     * theme was set; otherwise the boolean dark constructor is used. With the defaults the config
     * is {"data":{},"context":{}}, and the safe area is whatever updateInsets last stored, which
     * may still be null.
     */
    @NonNull
    private WidgetHost createHost() {
        WidgetHost widgetHost;
        if (themeJson != null || hostKey != null || hostToken != null) {
            String theme = themeJson != null ? themeJson : ThemeParamsJson.colorSchemeJson(dark);
            widgetHost = new WidgetHost(appContext, variant, theme, flags, hostKey, hostToken);
        } else {
            widgetHost = new WidgetHost(appContext, variant, dark, flags);
        }
        widgetHost.setConfigJson("{\"data\":" + dataJson + ",\"context\":" + contextJson + "}");
        widgetHost.setSafeArea(pendingStyle);
        return widgetHost;
    }

    /**
     * Counts the current load as applied the first time it runs with a ready host. With loadCount
     * 1 and appliedCount 0 it sets appliedCount to 1, notifies onUnloaded and returns true; a
     * repeat call returns false until load runs again.
     */
    private boolean commitIfReady() {
        if (appliedCount == loadCount || host == null || !host.isReady()) {
            return false;
        }
        appliedCount = loadCount;
        if (listener != null) listener.onUnloaded(this);
        return true;
    }

    /**
     * Posted to the UI thread by updateInsets; host is read once into a local so a destroy in
     * between cannot null it mid-call.
     */
    private void pushStyle() {
        WidgetHost wv = host;
        if (wv != null) wv.setSafeArea(pendingStyle);
    }

    /**
     * Only the bottom and cornerRight values vary. Locale.US keeps a dot as the decimal separator,
     * so (120.5f, 0.25f) gives bottom 120.50 and cornerRight 0.25.
     */
    static String buildInsetsJson(float keyboardHeight, float keyboardAnimationProgress) {
        return String.format(Locale.US, "{\"top\":0,\"right\":0,\"bottom\":%.2f,\"left\":0,\"cornerLeft\":0,\"cornerRight\":%.2f}",
                keyboardHeight, keyboardAnimationProgress);
    }

    /**
     * After a forced call, unforced calls are dropped while kh stays on the same side of zero,
     * because only a call that passes this check rewrites lastFlag. For example, forced 300 and
     * then unforced 280 is skipped, but an unforced 0 is applied and re-enables later unforced
     * calls. Identical JSON is also skipped, and the host update is posted to the UI thread.
     */
    public synchronized void updateInsets(float kh, float kpr, boolean force) {
        boolean loaded = kh > 0;
        if (!force && lastFlag && loaded == lastPositive) return;
        lastFlag = force;
        lastPositive = loaded;
        String json = buildInsetsJson(kh, kpr);
        if (json.equals(pendingStyle)) return;
        pendingStyle = json;
        AndroidUtilities.runOnUIThread(this::pushStyle);
    }

    public void setHostInfo(@Nullable String key, @Nullable String token) {
        hostKey = key;
        hostToken = token;
    }

    public void setListener(@Nullable WidgetListener listener) {
        this.listener = listener;
    }

    public void setContextJson(@Nullable String json) {
        // Null is ignored. The value only reaches a host through createHost, never a live one.
        if (json != null) contextJson = json;
    }

    /**
     * Null and unchanged values are skipped. A changed value is stored for future hosts and sent
     * to a live one.
     */
    public void setDataJson(@Nullable String json) {
        if (json != null && !json.equals(dataJson)) {
            dataJson = json;
            WidgetHost wv = host;
            if (wv != null) wv.sendData(json);
        }
    }

    /**
     * dark becomes true when the text contains the quoted word dark anywhere, for example
     * {"scheme":"dark"}. The theme string itself is what later hosts receive.
     */
    public void setThemeJson(@Nullable String json) {
        if (json != null && !json.equals(themeJson)) {
            themeJson = json;
            dark = json.contains("\"dark\"");
            WidgetHost wv = host;
            if (wv != null) wv.setTheme(json);
        }
    }

    /**
     * The widgetId parameter shadows the field and is passed to answerRequest unchanged.
     */
    public void sendMessage(long widgetId, int type, @Nullable String token) {
        WidgetHost wv = host;
        if (wv != null) wv.answerRequest(widgetId, type, token);
    }

    public void sendHover(int action, float x, float y, int modifiers) {
        WidgetHost wv = host;
        if (wv != null) wv.sendHover(action, x, y, modifiers);
    }

    /**
     * Non-positive and repeated levels are ignored. The level is also handed to host creation in
     * load, and getActiveResult uses it as the reference width for accepting a cached frame.
     */
    public void setZoomLevel(int level) {
        if (level <= 0 || level == zoomLevel) return;
        zoomLevel = level;
        WidgetHost wv = host;
        if (wv != null) wv.setWidth(level);
    }

    /**
     * The host is visible only while interactive and not paused; setPaused applies the same rule.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        WidgetHost wv = host;
        if (wv != null) wv.setVisible(interactive && !paused);
    }

    void setPaused(boolean val) {
        if (paused == val) return;
        paused = val;
        WidgetHost wv = host;
        if (wv != null) wv.setVisible(interactive && !val);
    }

    public void setPanel(@Nullable EmbedWidgetPanel panel) {
        this.panel = panel;
    }

    /**
     * Clears the panel only if it is the attached one, so an older panel cannot detach a newer
     * one.
     */
    public void detachPanel(EmbedWidgetPanel panel) {
        if (this.panel == panel) this.panel = null;
    }

    public void sendTouch(int phase, float x, float y, int pointerId, boolean primary, boolean mouse, int modifiers, int buttons) {
        WidgetHost wv = host;
        if (wv != null) wv.sendTouch(phase, x, y, pointerId, primary, mouse, modifiers, buttons);
    }

    /**
     * Does nothing while running or when WidgetHost.isDisabledByAccounts() is true. A fresh host
     * gets its listener and visibility before it is published in host, and loadCount rises by one.
     */
    public void load() {
        if (running || WidgetHost.isDisabledByAccounts()) return;
        running = true;
        WidgetHost host = this.host;
        if (host != null) {
            host.markReady();
            return;
        }
        WidgetHost wv = createHost();
        wv.setListener(this);
        wv.setVisible(interactive && !paused);
        this.host = wv;
        ++loadCount;
        // Zoom is captured on this thread; host.load runs on the io pool and a failure there drops
        // the host on the UI thread and is reported through onError unless the host reported it.
        int level = this.zoomLevel;
        WidgetBundleInstaller.ioExecutor.execute(() -> {
            try {
                wv.create(level, false);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    // Ignores a failure from a host that has already been replaced or destroyed.
                    if (this.host != wv) return;
                    destroyWebView();
                    if (wv.getError() == null) onError(String.valueOf(e));
                });
            }
        });
    }

    /**
     * Only asks the live host to repaint; no state here changes.
     */
    public void suspend() {
        WidgetHost wv = host;
        if (wv != null) wv.requestRepaint();
    }

    /**
     * destroyWebView first saves the active frame into cachedResult, which is why the cache is
     * cleared afterwards.
     */
    public void release() {
        destroyWebView();
        cachedResult = null;
    }

    // Drops the cached frame only while no host is attached
    public void discardCachedResult() {
        if (host == null) {
            cachedResult = null;
        }
    }

    public boolean isLoaded() {
        WidgetHost wv = this.host;
        return wv != null && wv.isReady();
    }

    /**
     * Unlike isLoaded, which asks host.isReady, this asks host.isLoaded.
     */
    public boolean isWebReady() {
        WidgetHost wv = this.host;
        return wv != null && wv.isLoaded();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns the opaque flag of the last frame accepted by onFrameReady, not the theme setting.
     */
    public boolean isDark() {
        return lastDark;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getLastDepth() {
        return lastDepth;
    }

    /**
     * release runs first, so the last frame is not kept either; loadCount and appliedCount are
     * left unchanged.
     */
    public void clearState() {
        release();
        contentHeight = 0;
        lastDepth = 0;
        lastDark = false;
    }

    public int getLoadCount() {
        return loadCount;
    }

    /**
     * Loads started whose host has not yet reported ready (see commitIfReady).
     */
    public int getPendingUpdates() {
        return loadCount - appliedCount;
    }

    public boolean hasView() {
        return host != null;
    }

    public boolean hasResult() {
        return cachedResult != null;
    }

    public boolean isContentReady() {
        return host != null && contentReady;
    }

    @Nullable
    public String getCurrentUrl() {
        WidgetHost wv = this.host;
        return wv != null ? wv.getUrl() : null;
    }

    /**
     * Before destroying the host, keeps whatever getActiveResult picks, live or cached, as the
     * cached frame so callers can still draw it. A state change is announced only if contentReady
     * was set.
     */
    public void destroyWebView() {
        running = false;
        WidgetHost wv = this.host;
        if (wv != null) {
            WidgetHost.RenderedFrame frame = getActiveResult();
            if (frame != null) {
                cachedResult = frame;
            }
            wv.destroy();
            host = null;
            if (contentReady) {
                contentReady = false;
                if (listener != null) listener.onStateChanged(this);
            }
        }
    }

    /**
     * Every update is relayed first. A loaded flag while a cached frame is held re-runs
     * onFrameReady, which may replace the cache. Otherwise the pending load is committed, and a
     * successful commit tells the panel to finish.
     */
    @Override
    public void onAppStateChanged(JSONObject data) {
        if (listener != null) listener.onData(this, data);
        if (data.optBoolean("loaded") && cachedResult != null && host != null) {
            onFrameReady(host);
            return;
        }
        if (commitIfReady() && panel != null) panel.finishInteraction(true);
    }

    /**
     * Frames from a replaced host are ignored, as are live frames while a cached frame exists and
     * the host has not yet reported rendered content. Height is clamped to at least 1, so a frame
     * 0 high gives 1, and onReady fires only when the height or the opaque flag changed.
     */
    @Override
    public void onFrameReady(WidgetHost wv) {
        if (wv != host) return;
        WidgetHost.RenderedFrame frame = wv.getCurrentFrame();
        if (frame == null) return;
        if (cachedResult != null && !wv.hasRenderedContent()) return;
        cachedResult = null;
        lastDepth = frame.logicalWidth;
        boolean dcd = frame.opaque;
        int delta = lastDark != dcd ? 1 : 0;
        lastDark = dcd;
        int newContentHeight = Math.max(1, frame.height);
        boolean heightChanged = newContentHeight != contentHeight;
        contentHeight = newContentHeight;
        if (panel != null) panel.finishInteraction(heightChanged);
        if (heightChanged || delta != 0) {
            if (listener != null) listener.onReady(this);
        }
        // If the height did not change, committing a load still finishes the panel interaction
        // with true.
        if (commitIfReady() && !heightChanged && panel != null) panel.finishInteraction(true);
    }

    @Override
    public void onFlagChanged(boolean active) {
        if (contentReady == active) return;
        contentReady = active;
        if (listener != null) listener.onStateChanged(this);
    }

    @Override
    public void onMessage(String raw) {
        if (listener != null) listener.onMessage(this, raw);
    }

    /**
     * Prefers the live frame unless a cached frame exists and the host has not rendered content
     * yet. In that case the cached frame wins if its logicalWidth is within 1 of zoomLevel: with
     * zoom 360, widths 359 to 361 pass and 358 does not. Otherwise it returns the live frame, or
     * the cache when there is no live frame.
     */
    @Nullable
    public WidgetHost.RenderedFrame getActiveResult() {
        WidgetHost host = this.host;
        WidgetHost.RenderedFrame frame = host == null ? null : host.getCurrentFrame();
        if (frame != null && (cachedResult == null || this.host.hasRenderedContent())) return frame;
        WidgetHost.RenderedFrame cached = cachedResult;
        if (cached != null && Math.abs(cached.logicalWidth - zoomLevel) <= 1) return cached;
        return frame != null ? frame : cached;
    }

    @Override
    public void onTextEvent(String script) {
        if (panel != null) panel.requestAction(script);
    }

    @Override
    public void onGesture(boolean animated, boolean gesture, boolean navHidden) {
        if (panel != null) panel.onGestureInput(animated, gesture, navHidden);
    }

    /**
     * Without a listener the request is answered at once with type 3 and no token, the same reply
     * onCallEvent gives.
     */
    @Override
    public void onRequestEvent(long seq, String data, boolean status) {
        if (listener != null) listener.onResult(this, seq, data, status);
        else sendMessage(seq, 3, null);
    }

    @Override
    public void onCallEvent(long senderId, JSONObject raw) {
        if (listener != null) listener.onEvent(this, senderId, raw);
        else sendMessage(senderId, 3, null);
    }

    /**
     * Besides relaying the error, cancels the panel's current action.
     */
    @Override
    public void onError(String msg) {
        if (listener != null) listener.onError(this, msg);
        if (panel != null) panel.onCancel();
    }

    @Override
    public void onAreaValues(String type, JSONObject obj) {
        if (listener != null) listener.onNotify(this, type, obj);
    }

    @Override
    public void onStateEvent(JSONObject data) {
        if (listener != null) listener.onPayload(this, data);
    }

    /**
     * Receives every relayed event. commitIfReady sends onUnloaded when a load becomes ready, and
     * onFrameReady sends onReady only when the content height or opaque flag changes.
     */
    public interface WidgetListener {
        void onReady(@NonNull EmbedWidget widget);
        void onMessage(@NonNull EmbedWidget widget, String msg);
        void onError(@NonNull EmbedWidget widget, String msg);
        void onStateChanged(@NonNull EmbedWidget widget);
        void onResult(@NonNull EmbedWidget widget, long seq, String data, boolean status);
        void onEvent(@NonNull EmbedWidget widget, long senderId, JSONObject raw);
        void onData(@NonNull EmbedWidget widget, JSONObject data);
        void onPayload(@NonNull EmbedWidget widget, JSONObject data);
        void onNotify(@NonNull EmbedWidget widget, String type, JSONObject obj);
        void onUnloaded(@NonNull EmbedWidget widget);
    }
}
