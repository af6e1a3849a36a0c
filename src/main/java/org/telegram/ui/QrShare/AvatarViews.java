/*
 * Keeps static, process-wide caches of emoji sets and their documents, filled by loadEmoji and
 * read by any instance and by getDocument. Each instance flattens the recent-ids preference and
 * the loaded sets into one items list of header strings and documents, with sectionStarts and
 * sectionIcons kept parallel for the tab strip; rebuild redoes all three after any change to the
 * caches or the recent list and refreshes both views. Scrolling the grid moves the selected tab
 * through sectionAt, and tapping a tab scrolls the grid to that section's header. A click on an
 * emoji goes straight to the Callback, while a long press on an emoji the user cannot use asks the
 * Callback for the premium hint. The static maps are plain HashMaps, and the network answers that
 * write them are posted to the UI thread.
 */
package org.telegram.ui.QrShare;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The emoji picker of the QR theme editor: a grid of custom emoji (QrStyleA) in sections (recently
 * used, then each emoji set) under a strip of section tabs (QrStyleB). A tap on an emoji goes to
 * the Callback.
 */
class AvatarViews extends FrameLayout {

    interface Callback {
        void onEmojiSelected(long documentId, TLRPC.Document document);

        void onPremiumRequired();
    }

    /** Draws into the rect left, top, right, bottom of a view's canvas. */
    interface RectPainter {
        void draw(Canvas canvas, float left, float top, float right, float bottom);
    }

    /** The emoji sets the picker offers, by short name. */
    static final String[] EMOJI_SETS = {"QrThemeEmoji"};
    /**
     * The most recently used list is cut to this many ids each time an emoji is marked used.
     */
    private static final int RECENT_MAX = 16;

    /**
     * Every document of every loaded set, by id; lookups of emoji whose set has not loaded return
     * null.
     */
    private static final HashMap<Long, TLRPC.Document> documents = new HashMap<>();
    /**
     * Sets that answered successfully, by short name; presence means no request is sent again.
     */
    private static final HashMap<String, TLRPC.TL_messages_stickerSet> loadedSets = new HashMap<>();
    /**
     * A present key means a request for that set is in flight; its list holds the callbacks to run
     * when it answers.
     */
    private static final HashMap<String, ArrayList<Runnable>> loadingSets = new HashMap<>();

    /**
     * Loads the emoji sets not loaded yet (one request per set at a time); onLoaded runs on the
     * UI thread once every set has answered, at once when all are there.
     */
    static void loadEmoji(int account, Runnable onLoaded) {
        // A one-element array so the lambda can decrement it; it counts only the sets this call
        // waits for.
        int[] pending = {0};
        Runnable one = () -> {
            // Runs onLoaded when the last awaited set has answered, whether that answer was a set
            // or an error.
            if (--pending[0] == 0 && onLoaded != null) {
                onLoaded.run();
            }
        };
        ArrayList<String> missing = new ArrayList<>();
        for (String name : EMOJI_SETS) {
            if (!loadedSets.containsKey(name)) {
                missing.add(name);
            }
        }
        // With every set cached, onLoaded runs at once on the caller's thread instead of later on
        // the UI thread.
        if (missing.isEmpty()) {
            if (onLoaded != null) {
                onLoaded.run();
            }
            return;
        }
        // The counter is set before any request goes out; the answers are posted to the UI thread,
        // so none can decrement it before this loop ends.
        pending[0] = missing.size();
        for (String name : missing) {
            ArrayList<Runnable> waiting = loadingSets.get(name);
            // A set already being fetched is not requested twice: this call's counter callback
            // joins the waiters. Two pickers opening together thus share one request, and both get
            // called back.
            if (waiting != null) {
                waiting.add(one);
                continue;
            }
            waiting = new ArrayList<>();
            waiting.add(one);
            loadingSets.put(name, waiting);
            TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
            TLRPC.TL_inputStickerSetShortName input = new TLRPC.TL_inputStickerSetShortName();
            input.short_name = name;
            req.stickerset = input;
            ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // On an error or an unexpected response nothing is cached, so a later loadEmoji
                // sends the request again, but the waiters below still run.
                if (response instanceof TLRPC.TL_messages_stickerSet) {
                    TLRPC.TL_messages_stickerSet set = (TLRPC.TL_messages_stickerSet) response;
                    loadedSets.put(name, set);
                    for (TLRPC.Document document : set.documents) {
                        documents.put(document.id, document);
                    }
                }
                // Removing the entry ends the in-flight state before the callbacks run, so a
                // callback that calls loadEmoji again starts a fresh request instead of joining a
                // finished one.
                ArrayList<Runnable> callbacks = loadingSets.remove(name);
                if (callbacks != null) {
                    for (Runnable callback : callbacks) {
                        callback.run();
                    }
                }
            }));
        }
    }

    /** A custom emoji of the loaded sets by its document id, or null. */
    static TLRPC.Document getDocument(long documentId) {
        // Null until the set that contains the emoji has loaded through loadEmoji.
        return documents.get(documentId);
    }

    static void drawDrawable(Canvas canvas, Drawable drawable) {
        drawable.draw(canvas);
    }

    private final int account;
    private final Callback callback;
    /**
     * The grid and the strip are built in the constructor; the strip sits on top of the grid's
     * first 44 dp.
     */
    private final QrStyleA grid;
    private final QrStyleB tabs;
    /** Grid rows: a String is a section header, a Document an emoji. */
    private final ArrayList<Object> items = new ArrayList<>();
    /** Position in items of each section's header, in tab order. */
    private final ArrayList<Integer> sectionStarts = new ArrayList<>();
    /**
     * The first emoji of each section, used as its tab icon; same indices as sectionStarts.
     */
    private final ArrayList<TLRPC.Document> sectionIcons = new ArrayList<>();
    /**
     * Applied to header rows at bind time and to visible headers by setHeaderColor.
     */
    private int headerColor = 0xff8e8e93;

    AvatarViews(Context context, int account, Callback callback) {
        super(context);
        this.account = account;
        this.callback = callback;
        grid = new QrStyleA(context);
        // The start value of six columns is replaced by QrStyleA.onMeasure with a count that fits
        // the width.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header fills the whole row whatever the current span count; an emoji takes one
                // cell.
                return items.get(position) instanceof String ? layoutManager.getSpanCount() : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        grid.setAdapter(new Adapter());
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The strip marks the section whose header is at or above the first visible row.
                tabs.setSelected(sectionAt(layoutManager.findFirstVisibleItemPosition()));
            }
        });
        // The grid fills the view; the strip is added after it so it draws and takes touches on
        // top.
        addView(grid, LayoutHelper.createFrame(-1, -1));
        tabs = new QrStyleB(context);
        addView(tabs, LayoutHelper.createFrame(-1, 44, android.view.Gravity.TOP));
        // the screen may show the picker at once (a new view is visible), without an onShown
        loadSections();
    }

    QrStyleA getGrid() {
        return grid;
    }

    QrStyleB getTabs() {
        return tabs;
    }

    /** Loads the sets (the first time) and shows the sections. */
    void onShown() {
        loadSections();
    }

    private void loadSections() {
        // When every set is cached, loadEmoji calls rebuild synchronously, so rebuild runs twice;
        // otherwise the second rebuild comes when the answers arrive.
        loadEmoji(account, this::rebuild);
        // Shows at once whatever is cached (recent emoji of sets already loaded) instead of an
        // empty grid while loading.
        rebuild();
    }

    void setHeaderColor(int color) {
        // Only the header TextViews currently attached are recoloured here; recycled and new ones
        // pick up headerColor in onBindViewHolder.
        if (headerColor != color) {
            headerColor = color;
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i) instanceof TextView) {
                    ((TextView) grid.getChildAt(i)).setTextColor(color);
                }
            }
        }
    }

    /** Free emoji are open to everybody, the others need Premium. */
    boolean isEmojiAvailable(long documentId) {
        TLRPC.Document document = documents.get(documentId);
        // An emoji of a set not loaded yet counts as unavailable.
        if (document == null) {
            return false;
        }
        for (TLRPC.DocumentAttribute attribute : document.attributes) {
            if (attribute instanceof TLRPC.TL_documentAttributeCustomEmoji) {
                // The first custom-emoji attribute decides; a document without one is treated as
                // not free.
                return ((TLRPC.TL_documentAttributeCustomEmoji) attribute).free;
            }
        }
        return false;
    }

    /** Puts the emoji first in the recently used section. */
    void markEmojiUsed(long documentId) {
        ArrayList<Long> recent = readRecent();
        // documentId is boxed to Long, so this removes by value, not by index; e.g. recent [5, 9,
        // 7] with 9 used becomes [9, 5, 7].
        recent.remove(documentId);
        recent.add(0, documentId);
        // Trims from the end, dropping the oldest ids once the list exceeds RECENT_MAX.
        while (recent.size() > RECENT_MAX) {
            recent.remove(recent.size() - 1);
        }
        // Stored as comma-separated decimal ids; apply() writes asynchronously while the rebuild
        // below reads back the new value from the in-memory preferences.
        getPreferences().edit().putString("qrRecentEmoji", TextUtils.join(",", recent)).apply();
        rebuild();
    }

    private SharedPreferences getPreferences() {
        return MessagesController.getMainSettings(account);
    }

    private ArrayList<Long> readRecent() {
        ArrayList<Long> recent = new ArrayList<>();
        // An empty preference splits into no entries; entries that do not parse as a long are
        // skipped instead of failing the whole list.
        for (String id : TextUtils.split(getPreferences().getString("qrRecentEmoji", ""), ",")) {
            try {
                recent.add(Long.parseLong(id));
            } catch (NumberFormatException ignore) {
            }
        }
        return recent;
    }

    private void rebuild() {
        items.clear();
        sectionStarts.clear();
        sectionIcons.clear();
        ArrayList<TLRPC.Document> recent = new ArrayList<>();
        // Recent ids whose documents are not cached are left out of the grid but stay in the
        // stored list, so they show again once their set loads.
        for (long id : readRecent()) {
            TLRPC.Document document = documents.get(id);
            if (document != null) {
                recent.add(document);
            }
        }
        // Recent comes first, so when it has entries it is section 0 and the first tab.
        addSection(LocaleController.getString(R.string.QrRecentEmoji), recent);
        for (String name : EMOJI_SETS) {
            TLRPC.TL_messages_stickerSet set = loadedSets.get(name);
            if (set != null) {
                // Sets that have not loaded are skipped, so their section and tab appear only
                // after a later rebuild.
                addSection(set.set.title, set.documents);
            }
        }
        // The whole list changes, so the adapter is told that all data changed; the strip redraws
        // from the new sectionIcons.
        grid.getAdapter().notifyDataSetChanged();
        tabs.invalidate();
    }

    private void addSection(String title, ArrayList<TLRPC.Document> emoji) {
        // An empty section adds neither a header nor a tab, so with no recent emoji and no loaded
        // set the grid is empty.
        if (emoji.isEmpty()) {
            return;
        }
        // The header's position is recorded before it is added; e.g. a recent section of three
        // emoji gives starts [0] and four items, so the next set's header sits at 4.
        sectionStarts.add(items.size());
        sectionIcons.add(emoji.get(0));
        items.add(title);
        items.addAll(emoji);
    }

    /**
     * Returns the last section whose header is at or before the position; e.g. starts [0, 4] and
     * position 6 give 1. An empty grid or a negative position (no visible row) gives 0.
     */
    private int sectionAt(int position) {
        int section = 0;
        for (int i = 0; i < sectionStarts.size(); i++) {
            if (sectionStarts.get(i) <= position) {
                section = i;
            }
        }
        return section;
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // Type 0 is a header and 1 an emoji, matching the span rule above.
            return items.get(position) instanceof String ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                TextView header = new TextView(parent.getContext());
                header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                header.setTypeface(AndroidUtilities.bold());
                header.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
                view = header;
            } else {
                AvatarItemView item = new AvatarItemView(parent.getContext(), account);
                item.setOnClickListener(v -> onItemClick((AvatarItemView) v));
                item.setOnLongClickListener(v -> onItemLongClick((AvatarItemView) v));
                view = item;
            }
            // Emoji cells have a fixed 44 dp height, the same step QrStyleA uses to count columns;
            // headers wrap their text.
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, viewType == 0 ? -2 : AndroidUtilities.dp(44)));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = items.get(position);
            if (item instanceof String) {
                ((TextView) holder.itemView).setText((String) item);
                ((TextView) holder.itemView).setTextColor(headerColor);
            } else {
                ((AvatarItemView) holder.itemView).setDocument((TLRPC.Document) item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private void onItemClick(AvatarItemView view) {
        // The document is set on bind, so a cell tapped before binding does nothing.
        if (view.document != null) {
            callback.onEmojiSelected(view.document.id, view.document);
        }
    }

    /** A long press on an emoji that needs Premium (for a user without it) tells about Premium. */
    private boolean onItemLongClick(AvatarItemView view) {
        // Returning false leaves the long press unconsumed for emoji the user may use.
        if (view.document == null || UserConfig.getInstance(account).isPremium() || isEmojiAvailable(view.document.id)) {
            return false;
        }
        callback.onPremiumRequired();
        return true;
    }

    /** The emoji grid; afterDrawCallback masks its drawn content, overlayDrawCallback draws over it. */
    static class QrStyleA extends RecyclerView {
        Consumer<Canvas> afterDrawCallback;
        Consumer<Canvas> overlayDrawCallback;

        QrStyleA(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            // One column per 44 dp of content width, at least one; e.g. 360 dp without padding
            // gives 8 columns. The span count is only changed when it differs, avoiding a relayout
            // on every measure.
            int spans = Math.max(1, (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / AndroidUtilities.dp(44));
            if (getLayoutManager() instanceof GridLayoutManager && ((GridLayoutManager) getLayoutManager()).getSpanCount() != spans) {
                ((GridLayoutManager) getLayoutManager()).setSpanCount(spans);
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (afterDrawCallback == null) {
                super.dispatchDraw(canvas);
            } else {
                // The mask uses DST_IN / DST_OUT, so the rows are drawn into their own layer.
                int save = canvas.saveLayer(null, null);
                super.dispatchDraw(canvas);
                afterDrawCallback.accept(canvas);
                canvas.restoreToCount(save);
            }
            // The overlay is drawn after the layer is restored, so the mask never affects it.
            if (overlayDrawCallback != null) {
                overlayDrawCallback.accept(canvas);
            }
        }
    }

    /** The section tabs: one icon per section; a tap scrolls the grid to it. */
    class QrStyleB extends View {
        RectPainter backgroundPainter;
        RectPainter foregroundPainter;
        private final ArrayList<ImageReceiver> icons = new ArrayList<>();
        private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int selected;

        QrStyleB(Context context) {
            super(context);
            // A translucent white circle marks the selected tab.
            selectedPaint.setColor(0x33ffffff);
        }

        void setSelected(int section) {
            if (selected != section) {
                selected = section;
                invalidate();
            }
        }

        private float tabLeft(int index) {
            float width = AndroidUtilities.dp(36);
            // Tabs are 36 dp wide and centred as a group; with two sections on a 360 dp wide
            // strip, tab 0 starts at 180 - 36 = 144 dp.
            return getWidth() / 2f - width * sectionIcons.size() / 2f + width * index;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (backgroundPainter != null) {
                backgroundPainter.draw(canvas, 0, 0, getWidth(), getHeight());
            }
            float size = AndroidUtilities.dp(24);
            float cy = getHeight() / 2f;
            for (int i = 0; i < sectionIcons.size(); i++) {
                // ImageReceivers are created lazily as sections appear and kept afterwards; one
                // created while the view is already attached is attached here, since
                // onAttachedToWindow will not run for it.
                if (icons.size() <= i) {
                    ImageReceiver receiver = new ImageReceiver(this);
                    receiver.setCurrentAccount(account);
                    if (isAttachedToWindow()) {
                        receiver.onAttachedToWindow();
                    }
                    icons.add(receiver);
                }
                // The icon's centre is half a tab width (18 dp) into its tab.
                float cx = tabLeft(i) + AndroidUtilities.dp(18);
                if (i == selected) {
                    canvas.drawCircle(cx, cy, AndroidUtilities.dp(16), selectedPaint);
                }
                ImageReceiver receiver = icons.get(i);
                // The image is set again on every draw, so a receiver follows its section's icon
                // when the sections change.
                receiver.setImage(ImageLocation.getForDocument(sectionIcons.get(i)), "24_24", null, null, null, 0);
                receiver.setImageCoords(cx - size / 2f, cy - size / 2f, size, size);
                receiver.draw(canvas);
            }
            if (foregroundPainter != null) {
                foregroundPainter.draw(canvas, 0, 0, getWidth(), getHeight());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                // Inverts tabLeft; floor makes a touch left of the first tab negative, so it falls
                // outside the range check. Example: with tab 0 at 144 dp, a touch at 190 dp gives
                // index 1.
                int index = (int) Math.floor((event.getX() - tabLeft(0)) / AndroidUtilities.dp(36));
                if (index >= 0 && index < sectionStarts.size()) {
                    ((GridLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(sectionStarts.get(index), 0);
                    setSelected(index);
                }
            }
            // Every event is consumed, including ACTION_DOWN, which is needed to receive ACTION_UP
            // and keeps touches on the strip from reaching the grid below.
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            for (ImageReceiver receiver : icons) {
                receiver.onAttachedToWindow();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            for (ImageReceiver receiver : icons) {
                receiver.onDetachedFromWindow();
            }
        }
    }

    /**
     * One emoji of the grid. contentScale shrinks it while it is picked (set by the strip) and
     * revealFactor fades it with the card's reveal (set by the fragment).
     */
    static class AvatarItemView extends View {
        float contentScale = 1f;
        float revealFactor = 1f;
        private final ImageReceiver imageReceiver;
        TLRPC.Document document;

        AvatarItemView(Context context, int account) {
            super(context);
            imageReceiver = new ImageReceiver(this);
            imageReceiver.setCurrentAccount(account);
        }

        void setDocument(TLRPC.Document document) {
            this.document = document;
            // The emoji is loaded through the shared image pipeline at a 36 by 36 filter size.
            imageReceiver.setImage(ImageLocation.getForDocument(document), "36_36", null, null, null, 0);
            invalidate();
        }

        /** The key the picked-emoji strip knows this emoji by: its document id. */
        String getKey() {
            return document != null ? String.valueOf(document.id) : null;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The emoji fills the cell less 8 dp, scaled by contentScale and by 0.7 to 1.0 with
            // revealFactor; a 44 dp cell at contentScale 1 and revealFactor 0 gives 36 × 0.7 =
            // 25.2 dp.
            float size = (Math.min(getWidth(), getHeight()) - AndroidUtilities.dp(8)) * contentScale * (0.7f + 0.3f * revealFactor);
            imageReceiver.setImageCoords((getWidth() - size) / 2f, (getHeight() - size) / 2f, size, size);
            // revealFactor is clamped to 0..1 before becoming a layer alpha, so values
            // overshooting during an animation cannot wrap the alpha.
            int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), (int) (255 * Math.max(0f, Math.min(1f, revealFactor))));
            imageReceiver.draw(canvas);
            canvas.restoreToCount(save);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            imageReceiver.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            imageReceiver.onDetachedFromWindow();
        }
    }
}
