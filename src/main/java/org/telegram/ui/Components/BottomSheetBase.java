package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/**
 * A bottom sheet whose content is one list: the list starts with a transparent gap of
 * {@link #topPadding} of the screen height, the sheet background follows the first row up as the
 * list scrolls, and an action bar with the title appears once the content reaches the top.
 * Positions the list reports are one ahead of the subclass adapter's (the gap comes first).
 */
public abstract class BottomSheetBase extends BottomSheet {

    public enum ActionBarType {
        /** The bar fades in over the content. */
        FADING,
        /** The bar slides down from above the screen. */
        SLIDING
    }

    protected final BaseFragment baseFragment;
    public final GlassRecyclerView recyclerListView;
    /** A view pinned above the rows (none by default); moved along with the content top. */
    protected View headerView;
    /** Extra space between the content top and the first row. */
    protected int contentTopOffset;
    /** The gap above the content, as a fraction of the screen height. */
    protected float topPadding = 0.4f;

    /** Draw the small drag handle at the sheet's top. */
    public boolean showHandle;
    /** Whether a downward swipe on the sheet may close it. */
    public boolean allowSwipeDismiss = true;
    /** Whether the action bar (once shown) has a back button that closes the sheet. */
    public boolean showActionBarBack = true;

    private final ActionBarType actionBarType;
    private boolean backShown = true;
    private final Paint sheetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GlassRecyclerView.SelectionAdapter contentAdapter;
    private float actionBarProgress = -1f;
    private static final int GAP_TYPE = Integer.MIN_VALUE;

    public BottomSheetBase(Context context, BaseFragment fragment, boolean needFocus, boolean hasFixedSize, boolean useNested, Theme.ResourcesProvider resourcesProvider) {
        this(context, fragment, needFocus, hasFixedSize, useNested, true, ActionBarType.FADING, resourcesProvider);
    }

    public BottomSheetBase(Context context, BaseFragment fragment, boolean needFocus, boolean hasFixedSize, boolean useNested, boolean showHandle,
                           ActionBarType actionBarType, Theme.ResourcesProvider resourcesProvider) {
        super(context, needFocus, true, resourcesProvider);
        this.baseFragment = fragment;
        this.actionBarType = actionBarType;
        this.showHandle = showHandle;

        FrameLayout container = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                float top = getContentTop();
                onDrawBackground(canvas);
                AndroidUtilities.rectTmp.set(backgroundPaddingLeft, top, getWidth() - backgroundPaddingLeft, getHeight() + AndroidUtilities.dp(16));
                float r = AndroidUtilities.dp(14) * (1f - Math.max(0f, actionBarProgress));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, r, r, sheetPaint);
                if (BottomSheetBase.this.showHandle && actionBarProgress < 1f) {
                    handlePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText, resourcesProvider));
                    handlePaint.setAlpha((int) (255 * (1f - Math.max(0f, actionBarProgress))));
                    float cx = getWidth() / 2f;
                    AndroidUtilities.rectTmp.set(cx - AndroidUtilities.dp(18), top + AndroidUtilities.dp(6), cx + AndroidUtilities.dp(18), top + AndroidUtilities.dp(10));
                    canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(2), AndroidUtilities.dp(2), handlePaint);
                }
                super.dispatchDraw(canvas);
            }

            @Override
            public boolean dispatchTouchEvent(android.view.MotionEvent event) {
                if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN && event.getY() < getContentTop() && actionBarProgress < 1f) {
                    dismiss();
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        container.setWillNotDraw(false);
        containerView = container;

        recyclerListView = new GlassRecyclerView(context, resourcesProvider);
        recyclerListView.setHasFixedSize(hasFixedSize);
        recyclerListView.setNestedScrollingEnabled(useNested);
        recyclerListView.setClipToPadding(false);
        contentAdapter = createAdapter(recyclerListView);
        recyclerListView.setAdapter(new ConcatAdapter(new ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(), new GapAdapter(), contentAdapter));
        recyclerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                onContentMoved();
            }
        });
        container.addView(recyclerListView, LayoutHelper.createFrameMatchParent());

        actionBar = new ActionBar(context);
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(getTitle());
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    dismiss();
                }
            }
        });
        actionBar.setVisibility(View.INVISIBLE);
        container.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        setSheetBackgroundColor(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
        setHeaderBackgroundColor(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
    }

    protected abstract GlassRecyclerView.SelectionAdapter createAdapter(GlassRecyclerView listView);

    protected abstract CharSequence getTitle();

    /** The y of the sheet's top edge (the first row under the gap) in the container. */
    private float getContentTop() {
        for (int i = 0; i < recyclerListView.getChildCount(); i++) {
            View child = recyclerListView.getChildAt(i);
            if (recyclerListView.getChildAdapterPosition(child) == 1) {
                return recyclerListView.getY() + child.getY() - contentTopOffset;
            }
        }
        RecyclerView.LayoutManager lm = recyclerListView.getLayoutManager();
        boolean gapVisible = recyclerListView.getChildCount() > 0 && recyclerListView.getChildAdapterPosition(recyclerListView.getChildAt(0)) == 0;
        return gapVisible && lm != null ? containerView.getHeight() : recyclerListView.getY();
    }

    private void onContentMoved() {
        float top = getContentTop();
        float barHeight = actionBar.getHeight() > 0 ? actionBar.getHeight() : AndroidUtilities.dp(56) + AndroidUtilities.statusBarHeight;
        float progress = Math.max(0f, Math.min(1f, 1f - (top - AndroidUtilities.statusBarHeight) / barHeight));
        if (progress != actionBarProgress) {
            actionBarProgress = progress;
            actionBar.setVisibility(progress > 0 ? View.VISIBLE : View.INVISIBLE);
            if (actionBarType == ActionBarType.SLIDING) {
                actionBar.setAlpha(1f);
                actionBar.setTranslationY(-barHeight * (1f - progress));
            } else {
                actionBar.setAlpha(progress);
                actionBar.setTranslationY(0);
            }
        }
        if (backShown != showActionBarBack) {
            backShown = showActionBarBack;
            actionBar.setBackButtonDrawable(showActionBarBack ? new BackDrawable(false) : null);
        }
        onContentOffsetChanged(top - containerView.getY());
        containerView.invalidate();
    }

    @Override
    protected boolean canDismissWithSwipe() {
        return allowSwipeDismiss && super.canDismissWithSwipe();
    }

    /** The content top moved (list scrolled); offset is its distance from the sheet's top. */
    public void onContentOffsetChanged(float offset) {
        if (headerView != null) {
            headerView.setTranslationY(containerView.getY() + offset - headerView.getTop());
        }
    }

    /** Draws under the sheet, before its rounded background. */
    protected void onDrawBackground(Canvas canvas) {
    }

    public void setSheetBackgroundColor(int color) {
        sheetPaint.setColor(color);
        containerView.invalidate();
    }

    /** This sheet paints its own background: the colour goes to it. */
    @Override
    public void setBackgroundColor(int color) {
        setSheetBackgroundColor(color);
    }

    public void setHeaderBackgroundColor(int color) {
        actionBar.setBackgroundColor(color);
    }

    /** The colour of the window's navigation bar area under the sheet. */
    public void setNavBarColor(int color) {
        setNavigationBarColor(color);
    }

    /** The gap row of topPadding × the list height that comes before the subclass adapter's rows. */
    private class GapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return GAP_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View gap = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int screen = recyclerListView.getMeasuredHeight() > 0 ? recyclerListView.getMeasuredHeight() : AndroidUtilities.displaySize.y;
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (screen * topPadding) + contentTopOffset);
                }
            };
            gap.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new GlassRecyclerView.Holder(gap);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }
}
