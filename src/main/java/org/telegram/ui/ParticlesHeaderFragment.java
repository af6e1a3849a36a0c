/*
 * Lays out a full-screen FrameLayout in which a RecyclerView scrolls over a header that is not
 * part of the list: particles plus a vertical title and subtitle layout. Subclasses put the spacer
 * from getHeader first in their list, and on each scroll or layout updateHeader moves the header
 * to row 0's top and reports tilt and collapse. GlassEngine keeps a blurred one-tenth-size
 * snapshot of its source views, rebuilt in a pre-draw pass whenever it is marked dirty.
 * GlassDrawable draws the matching part of that snapshot behind a view, and SimpleGlass wires the
 * list and the small action bar into the engine. configureHeader uses views made in createView, so
 * it must run afterwards.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.Premium.StarParticlesBase;

/**
 * A list screen under a large header: particles, a title and a subtitle that scroll away with
 * the list while a small action bar takes over the title. The bars can be drawn as frosted glass
 * over the content scrolling beneath them.
 * Subclasses give the adapter (createAdapter) and the particles (createParticlesView) and add
 * their own views in setupContentView.
 */
public abstract class ParticlesHeaderFragment extends BaseFragment {

    /**
     * Renders what lies under glass panels: a blurred, downscaled snapshot of the source views
     * (or of whatever the drawer paints), refreshed before each frame while it changes.
     */
    public static class GlassEngine {
        /**
         * Paints the content under the glass into the snapshot canvas, which is already scaled by
         * SCALE; rect covers the host in host coordinates.
         */
        public interface Drawer {
            void draw(Canvas canvas, RectF rect);
        }

        /**
         * The snapshot is one tenth of the host on each side, e.g. a 1080x2400 host gives a
         * 108x240 bitmap; GlassDrawable scales it back by 10.
         */
        private static final float SCALE = 1f / 10f;
        private final View host;
        private final ArrayList<View> sources = new ArrayList<>();
        private final RectF hostRect = new RectF();
        private final ArrayList<View> glassViews = new ArrayList<>();
        private Drawer drawer;
        private Bitmap snapshot;
        private Canvas snapshotCanvas;
        /**
         * Starts true so the first pre-draw pass builds the snapshot.
         */
        private boolean dirty = true;
        /**
         * Runs before every frame but refreshes only when dirty, then invalidates each glass view
         * so it redraws from the new bitmap; returning true lets the frame go on.
         */
        private final ViewTreeObserver.OnPreDrawListener preDraw = () -> {
            if (dirty) {
                dirty = false;
                refresh();
                for (View view : glassViews) {
                    view.invalidate();
                }
            }
            return true;
        };

        GlassEngine(View host) {
            this.host = host;
            // The pre-draw listener is tied to the host's attach state: added on attach, removed
            // on detach.
            host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnPreDrawListener(preDraw);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnPreDrawListener(preDraw);
                }
            });
            // Any layout change of the host marks the snapshot dirty, and refresh then reallocates
            // the bitmap if the scaled size changed.
            host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> invalidate());
        }

        /**
         * The content under the glass changed: the snapshot is renewed before the next frame.
         */
        public void invalidate() {
            dirty = true;
        }

        void addSource(View view) {
            // A view is added only once; a repeated call does nothing, and does not mark the
            // snapshot dirty either.
            if (!sources.contains(view)) {
                sources.add(view);
                invalidate();
            }
        }

        void setDrawer(Drawer drawer) {
            this.drawer = drawer;
            invalidate();
        }

        private void refresh() {
            // Sizes round up, e.g. a 1085px wide host gives ceil(108.5) = 109. A host that is not
            // laid out yet (size 0) skips the refresh, and since the pre-draw pass already cleared
            // dirty, nothing is redrawn until the next invalidate.
            int w = (int) Math.ceil(host.getWidth() * SCALE), h = (int) Math.ceil(host.getHeight() * SCALE);
            if (w <= 0 || h <= 0) {
                return;
            }
            // The bitmap is reused while the scaled size stays the same, and reallocated with a
            // new canvas when it changes.
            if (snapshot == null || snapshot.getWidth() != w || snapshot.getHeight() != h) {
                snapshot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                snapshotCanvas = new Canvas(snapshot);
            }
            // Cleared to transparent so that areas no source covers stay empty instead of keeping
            // the previous frame.
            snapshot.eraseColor(0);
            snapshotCanvas.save();
            snapshotCanvas.scale(SCALE, SCALE);
            hostRect.set(0, 0, host.getWidth(), host.getHeight());
            // A drawer replaces the source views entirely; sources are drawn only while no drawer
            // is set.
            if (drawer != null) {
                drawer.draw(snapshotCanvas, hostRect);
            } else {
                for (View source : sources) {
                    // Sources that are not visible, or not yet given a width, are skipped.
                    if (source.getVisibility() != View.VISIBLE || source.getWidth() == 0) {
                        continue;
                    }
                    snapshotCanvas.save();
                    // Each source is drawn at its position inside the host, in unscaled host
                    // units; the outer scale maps it into the small bitmap.
                    float[] offset = offsetIn(source, host);
                    snapshotCanvas.translate(offset[0], offset[1]);
                    source.draw(snapshotCanvas);
                    snapshotCanvas.restore();
                }
            }
            snapshotCanvas.restore();
            // Blurs the bitmap in place after both save/restore pairs have closed; radius 4 acts
            // on the 1/10 bitmap.
            Utilities.stackBlurBitmap(snapshot, 4);
        }

        /**
         * Sums getX and getY, which include translation, up the parent chain until ancestor is
         * reached, or up to the root if ancestor is not on that chain. E.g. a view at y 40 inside
         * a child at y 100 of the host gives y 140.
         */
        static float[] offsetIn(View view, View ancestor) {
            float x = 0, y = 0;
            View v = view;
            while (v != null && v != ancestor) {
                x += v.getX();
                y += v.getY();
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            return new float[]{x, y};
        }

        /**
         * A background for view that shows the blurred content under it.
         */
        public GlassDrawable createDrawable(View view) {
            // Each view is registered once for invalidation, but every call returns a new
            // drawable.
            if (!glassViews.contains(view)) {
                glassViews.add(view);
            }
            return new GlassDrawable(this, view);
        }
    }

    /**
     * A rounded glass panel: the engine's blurred snapshot under the view, tinted.
     */
    public static class GlassDrawable extends Drawable {
        private final GlassEngine engine;
        private final View view;
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final Path clip = new Path();
        private final RectF rect = new RectF();
        private int inset;
        private int radius;

        GlassDrawable(GlassEngine engine, View view) {
            this.engine = engine;
            this.view = view;
        }

        public GlassDrawable setColor(int color) {
            tintPaint.setColor(color);
            invalidateSelf();
            return this;
        }

        public GlassDrawable setInset(int inset) {
            this.inset = inset;
            invalidateSelf();
            return this;
        }

        public GlassDrawable setRadius(int radius) {
            this.radius = radius;
            invalidateSelf();
            return this;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The inset shrinks the panel on all four sides before the round-rect clip, e.g.
            // bounds 0..200 with inset 8 give 8..192.
            rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            canvas.save();
            clip.rewind();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            // Before the first refresh there is no snapshot, so only the tint is drawn.
            if (engine.snapshot != null) {
                float[] offset = GlassEngine.offsetIn(view, engine.host);
                // Scales by 10 back to host size, then shifts by the view's offset in the host so
                // the blurred pixels under the view line up with it, e.g. a view at host y 300
                // draws the snapshot starting at y -300.
                matrix.setScale(1f / GlassEngine.SCALE, 1f / GlassEngine.SCALE);
                matrix.postTranslate(-offset[0], -offset[1]);
                canvas.drawBitmap(engine.snapshot, matrix, bitmapPaint);
            }
            // The tint is drawn over the blurred image, inside the same clip.
            canvas.drawRect(rect, tintPaint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and color filter reach only the bitmap paint; the tint paint keeps its own
            // color.
            bitmapPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            bitmapPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The glass of the screen's bars: the content view is blurred under the action bar and any
     * view given a background from createBackground.
     */
    public static class SimpleGlass {
        public final GlassEngine engine;
        private Theme.ResourcesProvider resourcesProvider;
        /**
         * Records lists already hooked, so attaching the same list again adds no second scroll
         * listener.
         */
        private final ArrayList<RecyclerView> attached = new ArrayList<>();

        SimpleGlass(GlassEngine engine) {
            this.engine = engine;
        }

        /**
         * Blurs list (the content of contentView) under actionBar.
         */
        public void attach(FrameLayout contentView, RecyclerView list, View actionBar, Theme.ResourcesProvider resourcesProvider) {
            // Stored here for createBackground, which reads it, so attach comes first, as
            // createView does.
            this.resourcesProvider = resourcesProvider;
            engine.addSource(list);
            if (!attached.contains(list)) {
                attached.add(list);
                list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Scrolling changes what lies under the bar, so the snapshot is marked
                        // dirty and the bar is redrawn.
                        engine.invalidate();
                        actionBar.invalidate();
                    }
                });
            }
        }

        public void addBlurredView(View view) {
            engine.addSource(view);
        }

        /**
         * Paints the content under the glass instead of the blurred views.
         */
        public void setDrawer(GlassEngine.Drawer drawer) {
            engine.setDrawer(drawer);
        }

        public Drawable createBackground(View view) {
            int background = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
            // The tint is the white window background at 70% alpha, laid over the blur.
            return engine.createDrawable(view).setColor(Theme.multAlpha(background, 0.7f));
        }
    }

    /**
     * The small bar over the header: a back button and the title, which shows once the header's
     * title has scrolled away (the bar is then collapsed).
     */
    public class SimpleActionBar extends FrameLayout {
        private final ImageView backButton;
        private final TextView titleView;
        /**
         * Keeps the last state so the fade starts only on a real change.
         */
        private boolean collapsed;

        SimpleActionBar(Context context) {
            super(context);
            backButton = new ImageView(context);
            backButton.setScaleType(ImageView.ScaleType.CENTER);
            backButton.setImageDrawable(new BackDrawable(false));
            backButton.setOnClickListener(v -> finishFragment());
            // The 54x56 back button sits at the bottom-left, below the top padding the fragment
            // sets for the status bar.
            addView(backButton, LayoutHelper.createFrame(54, 56, Gravity.LEFT | Gravity.BOTTOM));
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setSingleLine(true);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
            // Hidden until setCollapsed(true) fades it in.
            titleView.setAlpha(0f);
            addView(titleView, LayoutHelper.createFrame(-1, 56, Gravity.BOTTOM, 64, 0, 16, 0));
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setBackButtonImage(int resId) {
            backButton.setImageResource(resId);
        }

        void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        void setCollapsed(boolean collapsed) {
            if (this.collapsed != collapsed) {
                this.collapsed = collapsed;
                // A 200 ms fade of the title between alpha 0 and 1; a change in mid-fade continues
                // from the current alpha.
                titleView.animate().alpha(collapsed ? 1f : 0f).setDuration(200).start();
            }
        }
    }

    protected FrameLayout contentView;
    protected GlassRecyclerView listView;
    protected SimpleActionBar simpleActionBar;
    protected LinearLayout headerLayout;
    protected StarParticlesBase particlesView;
    protected GlassEngine glassEngine;
    /**
     * The spacer's minimum height, and the base of the tilt range in updateHeader.
     */
    protected int headerHeight = AndroidUtilities.dp(300);
    protected boolean fillLastItem = true;
    protected boolean whiteBackground;
    /**
     * Status bar height, set in createView; the header position, the action bar's padding and its
     * height all add it.
     */
    protected int topOffset;
    /**
     * How far row 0 has moved above its rest position; never negative.
     */
    protected float scrollOffset;
    /**
     * -1 means nothing is saved, and restoreScrollPosition then does nothing.
     */
    protected int savedScrollPosition = -1;
    protected int savedScrollOffset;
    private SimpleGlass simpleGlass;
    private LinearLayoutManager layoutManager;
    private TextView titleView;
    private TextView subtitleView;
    private View headerBottomView;
    private View headerSpacer;
    /**
     * The last state passed to onHeaderCollapsed, so the callback fires only on changes.
     */
    private boolean headerOnTop;

    public void setWhiteBackground(boolean whiteBackground) {
        this.whiteBackground = whiteBackground;
        if (contentView != null) {
            contentView.setBackgroundColor(backgroundColor());
        }
        // With glass the bar keeps its glass background; only a plain bar gets the new color.
        if (simpleActionBar != null && !useGlass()) {
            simpleActionBar.setBackgroundColor(backgroundColor());
        }
    }

    private int backgroundColor() {
        return Theme.getColor(whiteBackground ? Theme.key_windowBackgroundWhite : Theme.key_windowBackgroundGray, getResourceProvider());
    }

    public SimpleGlass getBaseSimpleGlass() {
        return simpleGlass;
    }

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract StarParticlesBase createParticlesView();

    protected LinearLayoutManager createLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    /**
     * Adds the subclass's own views once the base views exist.
     */
    protected void setupContentView(Context context) {
    }

    protected boolean useGlass() {
        return false;
    }

    protected boolean useSimpleActionBar() {
        return true;
    }

    /**
     * Whether a shadow line shows under the collapsed action bar.
     */
    protected boolean needsShadow() {
        return true;
    }

    protected float getListY() {
        return 0;
    }

    /**
     * The view the list scrolls in; the header is placed relative to it.
     */
    protected View getScrollContainer() {
        return listView;
    }

    /**
     * onTop: the header's title went under the action bar (true) or came back (false).
     */
    protected void onHeaderCollapsed(boolean onTop) {
    }

    /**
     * f goes from 0 (header at rest) to 1 (header scrolled away).
     */
    protected void onHeaderTilt(float f) {
    }

    /**
     * A placeholder as tall as the header, to put first into the list.
     */
    protected View getHeader(Context context) {
        if (headerSpacer == null) {
            headerSpacer = new View(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Takes the larger of headerHeight and the header content plus topOffset, e.g.
                    // headerHeight 900, content 700 and offset 80 give 900, while content 900
                    // would give 980.
                    int height = headerLayout == null ? headerHeight : Math.max(headerHeight, topOffset + headerLayout.getMeasuredHeight());
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
                }
            };
        }
        return headerSpacer;
    }

    protected View getHeaderBottomView() {
        // Falls back to the subtitle when configureHeader got no view below it.
        return headerBottomView != null ? headerBottomView : subtitleView;
    }

    /**
     * Fills the header: aboveTitle (e.g. an icon), the title, the subtitle and belowSubtitle.
     */
    protected void configureHeader(CharSequence title, CharSequence subtitle, View aboveTitle, View belowSubtitle) {
        // Rebuilds the header from scratch, so a second call replaces the earlier views; titleView
        // and subtitleView come from createView.
        headerLayout.removeAllViews();
        if (aboveTitle != null) {
            headerLayout.addView(aboveTitle, LayoutHelper.createLinear(-1, -2));
        }
        titleView.setText(title);
        headerLayout.addView(titleView, LayoutHelper.createLinear(-1, -2, 24, 0, 24, 0));
        subtitleView.setText(subtitle);
        headerLayout.addView(subtitleView, LayoutHelper.createLinear(-1, -2, 24, 8, 24, 12));
        headerBottomView = belowSubtitle;
        if (belowSubtitle != null) {
            headerLayout.addView(belowSubtitle, LayoutHelper.createLinear(-1, -2));
        }
        if (simpleActionBar != null) {
            simpleActionBar.setTitle(title);
        }
        if (listView != null) {
            // The relayout lets the spacer remeasure to the new header height.
            listView.requestLayout();
        }
    }

    @Override
    public View createView(Context context) {
        // The standard action bar is not added by the base fragment; it is added below only when
        // the simple bar is off.
        actionBar.setAddToContainer(false);
        topOffset = AndroidUtilities.statusBarHeight;

        contentView = new FrameLayout(context);
        contentView.setBackgroundColor(backgroundColor());
        // The content view hosts the glass, so the snapshot and its offsets cover the whole
        // screen.
        glassEngine = new GlassEngine(contentView);
        simpleGlass = new SimpleGlass(glassEngine);

        particlesView = createParticlesView();
        if (particlesView != null) {
            // Children are added in order particles, header, list, bar, and draw in that order
            // from bottom to top.
            contentView.addView(particlesView, LayoutHelper.createFrame(-1, -2));
        }

        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setClickable(false);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        contentView.addView(headerLayout, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 0, 0, 0, 0));

        listView = new GlassRecyclerView(context, getResourceProvider());
        layoutManager = createLayoutManager(context);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(createAdapter());
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateHeader();
            }
        });
        // Layout changes also move the header, e.g. after configureHeader's requestLayout.
        listView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateHeader());
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // With fillLastItem the last row reaches at least from the bar to the bottom, so
                // the header can always scroll away under the bar.
                if (!fillLastItem || parent.getChildAdapterPosition(view) != state.getItemCount() - 1 || parent.getWidth() == 0) {
                    return;
                }
                // The row is measured here at exact width and unbounded height to learn its own
                // height before layout. E.g. a parent 2000 tall with no bottom padding, a bar of
                // 80 + 140 = 220 and a row of 300 give a bottom gap of 2000 - 220 - 300 = 1480; a
                // row taller than that space gets 0.
                view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int bar = topOffset + ActionBar.getCurrentActionBarHeight();
                outRect.bottom = Math.max(0, parent.getHeight() - parent.getPaddingBottom() - bar - view.getMeasuredHeight());
            }
        });
        contentView.addView(listView, LayoutHelper.createFrame(-1, -1));

        if (useSimpleActionBar()) {
            simpleActionBar = new SimpleActionBar(context);
            simpleActionBar.setPadding(0, topOffset, 0, 0);
            if (useGlass()) {
                // With glass, the list is the blurred source behind the bar.
                simpleGlass.attach(contentView, listView, simpleActionBar, getResourceProvider());
                simpleActionBar.setBackground(simpleGlass.createBackground(simpleActionBar));
            } else {
                simpleActionBar.setBackgroundColor(backgroundColor());
            }
            // The bar's height includes the status bar, which matches the top padding set above.
            contentView.addView(simpleActionBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topOffset + ActionBar.getCurrentActionBarHeight(), Gravity.TOP));
        } else {
            contentView.addView(actionBar, LayoutHelper.createFrame(-1, -2, Gravity.TOP));
        }

        // Runs last, after the list and bars exist, so views the subclass adds draw above them.
        setupContentView(context);
        fragmentView = contentView;
        return contentView;
    }

    /**
     * Moves the header with the list's first row and reports collapse and tilt changes.
     */
    private void updateHeader() {
        if (listView == null || headerLayout == null) {
            return;
        }
        View first = listView.getChildCount() > 0 ? listView.getChildAt(0) : null;
        // The header follows the list only while row 0 is on screen; otherwise it is placed a full
        // headerHeight above the top.
        boolean headerVisible = first != null && listView.getChildAdapterPosition(first) == 0;
        // getListY lets a subclass whose list is shifted keep the header aligned with row 0.
        float headerTop = headerVisible ? first.getTop() + getListY() : -headerHeight;
        scrollOffset = Math.max(0, -headerTop);
        // E.g. row 0 at top -120 with topOffset 80 gives scrollOffset 120, the header at y -40 and
        // the particles at y -120, since the particles do not add topOffset.
        headerLayout.setTranslationY(topOffset + headerTop);
        if (particlesView != null) {
            particlesView.setTranslationY(headerTop);
        }
        float barHeight = topOffset + ActionBar.getCurrentActionBarHeight();
        // Tilt runs from 0 to 1 over the scroll from rest until the header's height has passed
        // under the bar. E.g. headerHeight 900 and a bar of 220 give a range of 680, so a scroll
        // of 340 gives 0.5. The max with 1 keeps the divisor positive.
        float range = Math.max(1, headerHeight - barHeight);
        onHeaderTilt(Math.max(0, Math.min(1, scrollOffset / range)));
        // Counts as collapsed once the title's bottom edge, in content coordinates, rises above
        // the bar's bottom; stays false while the title is not in the header.
        boolean onTop = titleView.getParent() != null && topOffset + headerTop + titleView.getBottom() < barHeight;
        if (onTop != headerOnTop) {
            headerOnTop = onTop;
            onHeaderCollapsed(onTop);
        }
        if (simpleActionBar != null) {
            simpleActionBar.setCollapsed(onTop);
            if (needsShadow()) {
                // The elevation shadow shows only while the bar is collapsed.
                simpleActionBar.setElevation(onTop ? AndroidUtilities.dp(2) : 0);
            }
        }
    }

    /**
     * Remembers the first visible row and its offset so a rebuild of the list can return there.
     */
    public void saveScrollPosition() {
        if (listView == null || layoutManager == null || listView.getChildCount() == 0) {
            savedScrollPosition = -1;
            return;
        }
        View first = listView.getChildAt(0);
        // The offset is the row's top in list pixels, negative when the row is partly scrolled
        // off.
        savedScrollPosition = listView.getChildAdapterPosition(first);
        savedScrollOffset = first.getTop();
    }

    public void restoreScrollPosition() {
        if (layoutManager != null && savedScrollPosition >= 0) {
            // Cleared after use so a second restore does nothing; onListRestored then moves the
            // header to match at once.
            layoutManager.scrollToPositionWithOffset(savedScrollPosition, savedScrollOffset);
            savedScrollPosition = -1;
            onListRestored(false);
        }
    }

    /**
     * The list is back at the saved position.
     */
    public void onListRestored(boolean animated) {
        updateHeader();
    }
}
