/*
 * Builds a bottom sheet that shows a list of page views in a horizontal ViewPagerFixed, with an
 * optional footer pinned below it. Pages are collected first, and show() installs an adapter that
 * returns the stored views by position; pages added afterwards make the pager rebuild. A custom
 * container draws the rounded sheet background from a top edge blended from each visible page's
 * SheetPage inset. It clips the pages to that shape and dismisses the sheet on presses above it.
 * Back presses and swipes step back through pages and close the sheet only from the first page.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ViewPagerFixed;

public class PagedSheet extends BottomSheet {

    private final ArrayList<View> pageViews = new ArrayList<>();
    private final ViewPagerFixed pager;
    private FrameLayout footer;
    /**
     * Color value set by setStartPosition; when non-null it replaces the theme dialog background
     * in dispatchDraw and recolors the navigation bar on each show().
     */
    private Integer startPosition;
    /**
     * Set by the first show(); before that no adapter exists, so addPageView only stores the view.
     */
    private boolean shown;

    public PagedSheet(
            Context context,
            Theme.ResourcesProvider resourcesProvider,
            View... views
    ) {
        // A null varargs array becomes a null list, which the other constructor treats as no
        // pages.
        this(context, resourcesProvider, views == null ? null : Arrays.asList(views));
    }

    public PagedSheet(
            Context context,
            Theme.ResourcesProvider resourcesProvider,
            List<View> views
    ) {
        super(context, true, resourcesProvider);

        if (views != null) {
            pageViews.addAll(views);
        }

        final PagedSheetContainer container = new PagedSheetContainer(context);
        containerView = container;

        pager = new ViewPagerFixed(context) {
            @Override
            public void onTabAnimationUpdate(boolean up) {
                // Redraws the container on every tab animation step so the sheet top, which
                // depends on page translations, follows the swipe.
                PagedSheet.this.containerView.invalidate();
            }
        };
        // Bottom padding keeps page content above the navigation bar until setFooter sets it to
        // zero.
        pager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, AndroidUtilities.navigationBarHeight);
        container.addView(pager, LayoutHelper.createFrame(
                -1, -1,
                Gravity.FILL
        ));
    }

    @Override
    protected boolean canDismissWithSwipe() {
        // Swipe dismissal is allowed only while the first page is current.
        return pager.getCurrentPosition() == 0;
    }

    @Override
    protected boolean canSwipeToBack(MotionEvent event) {
        return pager.getCurrentPosition() == 0;
    }

    public PagedSheet addPageView(View view) {
        pageViews.add(view);
        if (shown) {
            // After show() the adapter already exists, so tabs and pages are rebuilt to include
            // the new view.
            pager.fillTabs(false);
            pager.rebuild(false);
        }
        return this;
    }

    public void clearPageFocus() {
        // Entries of getViewPages can be null, hence the check below.
        final View[] views = pager.getViewPages();
        for (int i = 0; i < views.length; i++) {
            View pageView = views[i];
            if (pageView != null) {
                AndroidUtilities.clearFocus(pageView);
            }
        }
    }

    public boolean goBack() {
        // Returns false on the first page so onBackPressed falls through to the default handling.
        if (pager.getCurrentPosition() <= 0) return false;
        clearPageFocus();
        pager.scrollToPosition(pager.getCurrentPosition() - 1);
        return true;
    }

    public boolean setCurrentPage(int index) {
        // Out-of-range indices and the current page are ignored and return false; otherwise the
        // result of scrollToPosition is returned.
        if (
                (index >= 0 && index < pageViews.size()) &&
                index != pager.getCurrentPosition()
        ) {
            clearPageFocus();
            return pager.scrollToPosition(index);
        }
        return false;
    }

    public PagedSheet setStartPosition(int height) {
        startPosition = height;

        // The same value colors the sheet, the navigation bar and, through dispatchDraw, the
        // painted background.
        setBackgroundColor(height);
        setNavigationBarColor(height);

        ((PagedSheetContainer) containerView).invalidate();
        return this;
    }

    public PagedSheet setFooter(View view) {
        if (footer == null) {
            footer = new FrameLayout(getContext());
            footer.setClipChildren(false);
            footer.setClipToPadding(false);
            containerView.addView(footer, LayoutHelper.createFrame(
                    -1, -2,
                    Gravity.BOTTOM
            ));
        } else {
            // A second call replaces the previous footer view instead of stacking another.
            footer.removeAllViews();
        }
        footer.addView(view, LayoutHelper.createFrame(
                -1, -2,
                Gravity.BOTTOM
        ));

        // The footer now covers the bottom, so the pager drops its navigation bar padding;
        // onMeasure shrinks the pager by the footer height.
        pager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);

        ((PagedSheetContainer) containerView).requestLayout();
        return this;
    }

    @Override
    public void onBackPressed() {
        if (goBack()) return;
        super.onBackPressed();
    }

    @Override
    public void show() {
        // The adapter is installed only once, so repeated show() calls keep the same pager state.
        if (!shown) {
            shown = true;

            pager.setAdapter(new ViewPagerFixed.Adapter() {

                @Override
                public View createView(int position) {
                    return pageViews.get(position);
                }

                @Override
                public int getItemCount() {
                    return pageViews.size();
                }

                @Override
                public int getItemViewType(int index) {
                    // Each position gets its own view type, matching createView, which returns one
                    // fixed view per position.
                    return index;
                }

                @Override
                public void bindView(View view, int viewType, int position) {
                    // onPageShown also runs from dispatchDraw on every frame a page is visible, so
                    // implementations must tolerate repeated calls.
                    if (view instanceof SheetPage) {
                        ((SheetPage) view).onPageShown();
                    }
                }
            });
        }

        super.show();

        if (startPosition != null) {
            // Reapplied after super.show() so the stored color is the one left on the navigation
            // bar.
            setNavigationBarColor(startPosition);
        }
    }

    private class PagedSheetContainer extends FrameLayout {

        /**
         * Eases the full-screen transition over 250 ms; its value sets the corner radius and how
         * far the top edge moves into the status bar.
         */
        private final AnimatedFloat animator = new AnimatedFloat(
                this,
                250,
                Interpolators.EASE_OUT
        );

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path clipPath = new Path();

        public PagedSheetContainer(Context context) {
            super(context);
            setWillNotDraw(false);

            paint.setColor(getThemedColor(Theme.key_dialogBackground));
        }

        private float pageTopInset(View pageView) {
            if (pageView instanceof SheetPage) {
                return ((SheetPage) pageView).getTopInset();
            } else {
                return 0;
            }
        }

        /**
         * Top of the painted sheet from the last dispatchDraw; dispatchTouchEvent uses it to find
         * presses outside the sheet.
         */
        private float sheetTop;

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Set again on every frame because setStartPosition can change the color after
            // construction.
            paint.setColor(
                    startPosition != null ?
                    startPosition :
                    getThemedColor(Theme.key_dialogBackground)
            );

            // The sheet top follows each page's inset, weighted by how much of that page is on screen
            View[] pageViews = PagedSheet.this.pager.getViewPages();
            sheetTop = 0;
            for (int i = 0; i < pageViews.length; i++) {
                View pageView = pageViews[i];
                if (pageView != null) {
                    // Fraction of the page on screen: a page shifted by half its width gives 1 -
                    // 0.5 = 0.5, and max(1, width) avoids dividing by zero before measuring. With
                    // insets 400 and 100 halfway through a swipe, sheetTop is 0.5*400 + 0.5*100 =
                    // 250.
                    final float partialPage = Utilities.clamp(
                            1 - Math.abs(pageView.getTranslationX() / Math.max(1, pageView.getMeasuredWidth())),
                            1,
                            0
                    );
                    sheetTop += pageTopInset(pageView) * partialPage;

                    if (pageView.getVisibility() == VISIBLE && pageView instanceof SheetPage) {
                        ((SheetPage) pageView).onPageShown();
                    }
                }
            }

            // Once the blended top reaches the status bar, progress animates to 1: with a 24 px
            // status bar and sheetTop 10 it ends at max(24, 10) - 24 = 0, while sheetTop 300 with
            // progress 0 stays 300.
            float animationProgress = animator.set(sheetTop <= AndroidUtilities.statusBarHeight ? 1 : 0);
            sheetTop = Math.max(AndroidUtilities.statusBarHeight, sheetTop) - AndroidUtilities.statusBarHeight * animationProgress;

            // The bottom edge extends dp(8) past the view, so only the top corners show as
            // rounded.
            AndroidUtilities.rectTmp.set(
                    backgroundPaddingLeft,
                    sheetTop,
                    getWidth() - backgroundPaddingLeft,
                    getHeight() + AndroidUtilities.dp(8)
            );
            // Corner radius shrinks from dp(14) to 0 as the sheet becomes full screen.
            final float r = AndroidUtilities.lerp(
                    AndroidUtilities.dp(14),
                    0,
                    animationProgress
            );
            canvas.drawRoundRect(
                    AndroidUtilities.rectTmp,
                    r,
                    r,
                    paint
            );
            if (PagedSheet.this.actionBar != null) {
                // Puts the action bar's bottom at the sheet top, but never higher than the status
                // bar plus dp(56) plus the bar's own height.
                float y_1 = containerView.getY() + sheetTop + backgroundPaddingTop;
                float minY = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56) + actionBar.getHeight();
                PagedSheet.this.actionBar.setTranslationY(
                        Math.max(y_1, minY) - actionBar.getBottom()
                );
            }

            canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(
                    AndroidUtilities.rectTmp,
                    r,
                    r,
                    Path.Direction.CW
            );
            // Clipping children to the same rounded rect keeps page content inside the painted
            // background.
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // A press above the sheet top dismisses the sheet and consumes the event, so no page
            // receives it.
            if (
                    ev.getAction() == MotionEvent.ACTION_DOWN &&
                    ev.getY() < sheetTop
            ) {
                PagedSheet.this.dismiss();
                return true;
            }

            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = MeasureSpec.getSize(heightMeasureSpec);

            int footerHeight = 0;
            if (PagedSheet.this.footer != null) {
                // The footer takes whatever height it needs; the pager gets the rest, floored at 0
                // when the footer is taller than the container.
                PagedSheet.this.footer.measure(
                        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                footerHeight = PagedSheet.this.footer.getMeasuredHeight();
            }

            PagedSheet.this.pager.measure(
                    MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, h - footerHeight),
                            MeasureSpec.EXACTLY
                    )
            );
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Page container whose content frame sits at the bottom and wraps its height, leaving the
     * space above it as the top inset.
     */
    public static class SheetPageFrame extends FrameLayout implements SheetPage {

        private final FrameLayout content;

        public SheetPageFrame(Context context) {
            super(context);
            setClipChildren(false);
            setClipToPadding(false);

            content = new FrameLayout(context);
            addView(content, LayoutHelper.createFrame(
                    -1, -2,
                    Gravity.BOTTOM
            ));
        }

        @Override
        public float getTopInset() {
            // Example: a 1000 px frame with 600 px of content reports 400, so the sheet background
            // starts where the content starts; content taller than the frame gives 0.
            return Math.max(
                    0,
                    getHeight() - content.getMeasuredHeight()
            );
        }

        @Override
        public void onPageShown() {
            PageViewHelper.notifyPageShown(this);
        }

        public FrameLayout getContent() {
            return content;
        }
    }

    /**
     * Optional contract for page views: getTopInset feeds the sheet-top blend in dispatchDraw, and
     * onPageShown runs on bind and on each draw while the page is visible; other views count as
     * inset 0.
     */
    public interface SheetPage {
        float getTopInset();
        void onPageShown();
    }
}
