/*
 * Shows a page block's row of buttons in a horizontal scroll strip, with a round more button at
 * the right edge, or a centered fallback label when the block has no buttons. setData stores the
 * item and listener, then rebuildButtons makes one ButtonView per button of a pageBlockButtonRow.
 * onMeasure then reserves room for the more button and sets each button's width, either spreading
 * spare width among them or shrinking them toward their minimum widths. Each ButtonView handles
 * its own press, click and long press and reports them through ButtonRowListener with the item and
 * the button's index, while the more button and the fallback label both report onExtraClick.
 * ButtonRowFactory registers itself as a UItem factory and gives each new cell a RoundBackground.
 */
package org.telegram.ui.instantview;

import static org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BlockHostCell;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.FontSizes;
import org.telegram.messenger.LocaleController;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;

public class ButtonRowView extends PageBlockCell implements Theme.ColorKeysProvider {
    /**
     * Receives taps from the row: onExtraClick comes from the more button or the fallback label,
     * onButtonClick comes on release of a press that did not become a long press, and
     * onButtonLongPress comes after the system long-press timeout with the pressed ButtonView as
     * anchor.
     */
    public interface ButtonRowListener {
        void onExtraClick(PageBlockItem item, View view);
        void onButtonClick(PageBlockItem item, int buttonIndex);
        void onButtonLongPress(PageBlockItem item, int buttonIndex, View anchor);
    }

    private final HorizontalScrollView scrollView;
    private final LinearLayout buttonsContainer;
    private final RoundButtons.RoundButton moreButton;
    private final TextView fallbackText;
    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Kept in the same order as the children of buttonsContainer, so position i is also the index
     * of the button in row.buttons.
     */
    private final ArrayList<ButtonView> buttonViews = new ArrayList<>();
    private ButtonRowListener listener;
    /**
     * Together with lastSecondaryColor, remembers the colors last applied so updateColors can skip
     * work when the theme colors have not changed.
     */
    private int lastPrimaryColor;
    private int lastSecondaryColor;

    /**
     * updateColors posts this with a delay after removing any pending copy, so several color
     * changes close together lead to a single rebuild.
     */
    private final Runnable rebuildRunnable = new Runnable() {
        @Override
        public void run() {
            rebuildButtons();
        }
    };

    public ButtonRowView(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;

        // onMeasure subtracts this horizontal padding before sizing buttons and adds the vertical
        // padding around the content height.
        setPaddingDp(16, 4, 16, 4);

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The container wraps its content width, so when the buttons cannot shrink enough to fit,
        // the row grows wider than the viewport and scrolls.
        scrollView.addView(buttonsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(scrollView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL));

        // The button is 38 dp wide; onMeasure reserves 45 dp on the right for it, which is 38 dp
        // plus the 7 dp gap used between buttons.
        moreButton = new RoundButtons.RoundButton(context, R.drawable.ICON_MORE, resourcesProvider)
            .setIconSize(19);
        moreButton.setSelected(true);
        moreButton.setContentDescription(LocaleController.getString(R.string.KEY_MORE));
        moreButton.setOnClickListener(this::onMoreClicked);
        addView(moreButton, LayoutHelper.createFrame(38, 38, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        fallbackText = new TextView(context);
        fallbackText.setText(LocaleController.getString(R.string.KEY_FALLBACK_TEXT));
        fallbackText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        fallbackText.setTypeface(AndroidUtilities.getDefaultTypeface());
        fallbackText.setGravity(Gravity.CENTER);
        fallbackText.setCompoundDrawablePadding(dp(7));
        fallbackText.setPadding(dp(15), 0, dp(15), 0);
        fallbackText.setOnClickListener(this::onFallbackClicked);
        // Centered in the cell; rebuildButtons shows it only when there are no buttons.
        addView(fallbackText, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, 38, Gravity.CENTER));

        // The style is built once here; updateColors later recolors the same background drawable
        // in place rather than building a new one.
        applyFallbackStyle();
    }

    /**
     * Clicks before setData has supplied both a listener and an item are dropped.
     */
    private void onMoreClicked(View view) {
        if (listener != null && item != null) {
            listener.onExtraClick(item, view);
        }
    }

    /**
     * Reports the same extra-click event as the more button, with the label as the view.
     */
    private void onFallbackClicked(View view) {
        if (listener != null && item != null) {
            listener.onExtraClick(item, view);
        }
    }

    /**
     * Reports only the window background key, the color used for the cell's RoundBackground.
     */
    @Override
    public void addColorKeys(HashSet<Integer> out) {
        out.add(Theme.key_windowBackgroundWhite);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int buttonsCount = buttonViews.size();

        // Determine if the more button is visible
        int rightMargin = 0;
        // Same rule rebuildButtons uses for the more button's visibility: with 3 buttons the
        // margin is 45 dp, with 8 or more the more button is gone and no space is reserved.
        if (buttonsCount > 0 && buttonsCount < 8) {
            rightMargin = dp(45);
        }

        // Update scroll view margins
        FrameLayout.LayoutParams scrollLp = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        // The layout params are only reassigned when the margin actually changes, which avoids a
        // new layout request on every measure pass.
        if (scrollLp.rightMargin != rightMargin) {
            scrollLp.rightMargin = rightMargin;
            scrollView.setLayoutParams(scrollLp);
        }

        // Distribute width and resize buttons
        if (buttonsCount > 0) {
            // Example at density 1 with a 400 px wide cell: 400 - 16 - 16 - 45 leaves 323 px for
            // the buttons and their gaps.
            int totalWidth = width - getPaddingLeft() - getPaddingRight() - rightMargin;
            totalWidth = Math.max(0, totalWidth);
            // Each ButtonView's layout width is set before super.onMeasure runs, so the children
            // are measured at the new widths in this same pass.
            layoutButtons(totalWidth);
        }

        // The height follows the first button; with no buttons it comes from the font size, plus
        // the same 8 dp that ButtonView adds to its content height.
        int contentHeight = buttonsCount > 0
            ? buttonViews.get(0).getContentHeight()
            : dp(18 + FontSizes.fontSize) + dp(8);
        int height = getPaddingTop() + contentHeight + getPaddingBottom();
        // The children are measured at the exact size computed above, and the same size is then
        // recorded as this cell's own measurement.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        setMeasuredDimension(width, height);
    }

    /**
     * Splits totalWidth among the buttons after taking out the gaps, then writes each result back
     * through setWidth.
     */
    private void layoutButtons(int totalWidth) {
        final int gap = dp(7);

        int count = buttonViews.size();
        if (count == 0) return;

        // The 7 dp gap matches the left margin rebuildButtons gives every button after the first;
        // for example, 323 px and 3 buttons at density 1 leave 309 px.
        int containerWidth = totalWidth - gap * (count - 1);
        if (containerWidth < 0) containerWidth = 0;

        int[] widths = new int[count];
        int totalNeeded = 0;
        for (int i = 0; i < count; i++) {
            ButtonView v = buttonViews.get(i);
            widths[i] = v.getPreferredWidth();
            totalNeeded += widths[i];
        }

        // If the preferred widths fit, the spare space is spread out; otherwise the buttons shrink
        // toward their minimum widths.
        if (totalNeeded <= containerWidth) {
            distributeWidths(widths, containerWidth);
        } else {
            shrinkWidths(widths, containerWidth, totalNeeded);
        }

        for (int i = 0; i < count; i++) {
            buttonViews.get(i).setWidth(widths[i]);
        }
    }

    /**
     * Takes the overflow from each button in proportion to how far it can shrink, never going
     * below its minimum width. Example: with an overflow of 30 and shrink ranges of 40 and 20, the
     * first button gives 30*40/60 = 20 and the last gives the remaining 10.
     */
    private void shrinkWidths(int[] widths, int containerWidth, int totalNeeded) {
        int totalCanShrink = 0;
        for (int i = 0; i < widths.length; i++) {
            totalCanShrink += widths[i] - buttonViews.get(i).getMinWidth();
        }

        if (totalCanShrink > 0) {
            int needToShrink = totalNeeded - containerWidth;
            // If the overflow is larger than the total shrink range, every button ends at its
            // minimum width and the row scrolls.
            int actualShrink = Math.min(needToShrink, totalCanShrink);
            int shrunk = 0;
            for (int i = 0; i < widths.length; i++) {
                int minW = buttonViews.get(i).getMinWidth();
                int shrinkRange = widths[i] - minW;
                // The last button takes whatever rounding left over, so the total shrink adds up
                // to actualShrink; the long cast keeps the product from overflowing int.
                int share = (i == widths.length - 1)
                    ? actualShrink - shrunk
                    : (int) ((long) actualShrink * shrinkRange / totalCanShrink);
                share = Math.min(share, shrinkRange);
                widths[i] -= share;
                shrunk += share;
            }
        } else {
            // With nothing left to shrink, every button is set to its minimum width.
            for (int i = 0; i < widths.length; i++) {
                widths[i] = buttonViews.get(i).getMinWidth();
            }
        }
    }

    /**
     * Buttons wider than an even share keep their preferred width and drop out, repeating until
     * none drops out, and the rest share what remains equally. Example: 309 px with widths 200,
     * 50, 40 gives an average of 103, so 200 keeps its width; the remaining 109 px over 2 buttons
     * gives 54 each, and no more drop out.
     */
    private void distributeWidths(int[] widths, int containerWidth) {
        boolean[] frozen = new boolean[widths.length];
        int frozenCount = widths.length;
        boolean changed = true;
        while (changed && frozenCount > 0) {
            changed = false;
            // Every unfrozen button in one pass is compared against the same average, which is
            // computed before the loop.
            int avg = containerWidth / frozenCount;
            for (int i = 0; i < widths.length; i++) {
                if (!frozen[i] && widths[i] > avg) {
                    frozen[i] = true;
                    containerWidth -= widths[i];
                    frozenCount--;
                    changed = true;
                }
            }
        }
        if (frozenCount > 0) {
            int avg = containerWidth / frozenCount;
            // Leftover pixels from the integer division go one each to the first unfrozen buttons:
            // in the example above 109 - 108 = 1, so the widths become 55 and 54 and the total is
            // exactly 309.
            int remainder = containerWidth - avg * frozenCount;
            for (int i = 0; i < widths.length; i++) {
                if (!frozen[i]) {
                    widths[i] = avg + (remainder > 0 ? 1 : 0);
                    remainder--;
                }
            }
        }
    }

    /**
     * Called from ButtonRowFactory.bindView on every bind; bindBlock runs before the buttons are
     * rebuilt for the new item.
     */
    public void setData(PageBlockItem item, ButtonRowListener listener) {
        this.item = item;
        this.listener = listener;
        bindBlock(item);
        rebuildButtons();
    }

    /**
     * Converts the point from this cell's local coordinates to screen coordinates, then tests it
     * against the more button, the fallback label and every button view.
     */
    public boolean hitsAnyButton(float x, float y) {
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        float screenX = loc[0] + x;
        float screenY = loc[1] + y;

        if (isPointInView(moreButton, screenX, screenY)) return true;
        if (isPointInView(fallbackText, screenX, screenY)) return true;
        for (ButtonView bv : buttonViews) {
            if (isPointInView(bv, screenX, screenY)) return true;
        }
        return false;
    }

    /**
     * Views that are not VISIBLE never match, so the more button or fallback label hidden by
     * rebuildButtons is skipped; the right and bottom edges count as inside.
     */
    private static boolean isPointInView(View v, float screenX, float screenY) {
        if (v.getVisibility() != View.VISIBLE) return false;
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return screenX >= loc[0] && screenX <= loc[0] + v.getWidth()
            && screenY >= loc[1] && screenY <= loc[1] + v.getHeight();
    }

    /**
     * The container and buttonViews are cleared together so list positions keep matching button
     * indices.
     */
    private void rebuildButtons() {
        buttonsContainer.removeAllViews();
        buttonViews.clear();

        // A null item or any other block type is treated as zero buttons, which shows the fallback
        // label.
        TL_iv.pageBlockButtonRow row = (item != null && item.block instanceof TL_iv.pageBlockButtonRow) ? (TL_iv.pageBlockButtonRow) item.block : null;
        int count = (row != null && row.buttons != null) ? row.buttons.size() : 0;
        for (int i = 0; i < count; i++) {
            ButtonView bv = new ButtonView(getContext(), row.buttons.get(i), i);
            buttonViews.add(bv);
            // The 7 dp margin must stay equal to the gap that layoutButtons subtracts.
            int leftMargin = i == 0 ? 0 : 7;
            buttonsContainer.addView(bv, LayoutHelper.createLinear(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_VERTICAL, leftMargin, 0, 0, 0));
        }

        // The 8-button threshold must match the right-margin rule in onMeasure, or space would be
        // reserved for a hidden button or the button would cover the row.
        boolean lessThanEight = count < 8;
        scrollView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        fallbackText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(count > 0 && lessThanEight ? View.VISIBLE : View.GONE);

        // A new layout pass lets onMeasure size the new buttons and apply the margin.
        requestLayout();
    }

    // Fallback text style
    private void applyFallbackStyle() {
        int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        int bgColor = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
        // The background is the window color with the text color at 10% alpha blended over it, and
        // a 16% pressed tint; the 19 dp radius is half of the 38 dp height, giving a pill shape.
        int combinedBg = Theme.blendOver(bgColor, Theme.multAlpha(textColor, 0.1f));
        ThemeColorHelper.setTextColorWith(fallbackText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        fallbackText.setBackground(Theme.createSimpleSelectorRoundRectDrawable(combinedBg,
            Theme.multAlpha(textColor, 0.16f), dp(19), dp(19)));

        // mutate gives this drawable its own state, so tinting it does not change other uses of
        // the same icon resource.
        Drawable ellipsis = getContext().getResources().getDrawable(R.drawable.ICON_MORE).mutate();
        ThemeColorHelper.setDrawableTintWith(this, ellipsis, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        // The tinted ellipsis icon sits at the start side of the label, 7 dp from the text.
        fallbackText.setCompoundDrawablesRelativeWithIntrinsicBounds(ellipsis, null, null, null);
    }

    @Override
    public void updateColors() {
        // The more button is refreshed on every call, even when the early return below skips the
        // rest.
        moreButton.updateColors();
        int primary = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        int secondary = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
        if (primary == lastPrimaryColor && secondary == lastSecondaryColor) return;
        lastPrimaryColor = primary;
        lastSecondaryColor = secondary;
        Drawable bg = fallbackText.getBackground();
        // Recolors the two layers built in applyFallbackStyle, the 10% blend and the 16% pressed
        // tint, using the same formulas.
        Theme.setDrawableColor(bg, Theme.blendOver(secondary, Theme.multAlpha(primary, 0.1f)), false);
        Theme.setDrawableColor(bg, Theme.multAlpha(primary, 0.16f), true);
        fallbackText.invalidate();

        // Rebuilding creates new ButtonViews, whose button drawers are created with the current
        // resourcesProvider.
        removeCallbacks(rebuildRunnable);
        postDelayed(rebuildRunnable, 100);
        applyBackgroundColor();
    }

    /**
     * Only recolors a RoundBackground like the one ButtonRowFactory.createView installs; any other
     * background is left alone, and exceptions are logged instead of thrown.
     */
    private void applyBackgroundColor() {
        try {
            if (getBackground() instanceof RoundButtons.RoundBackground) {
                ((RoundButtons.RoundBackground) getBackground())
                    .setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Draws one button through a BlockHostCell.Host; its measured width is buttonDrawer.width,
     * which setWidth updates on each layout pass of the row.
     */
    private class ButtonView extends View {
        private final BlockHostCell.Host buttonDrawer;
        private final int index;
        private boolean pressed;
        private boolean longPressTriggered;

        private final Runnable longPressRunnable;

        ButtonView(Context context, TL_keyboard.PageButton button, int index) {
            super(context);
            this.index = index;

            int winW = AndroidUtilities.displaySize.x;
            // Screen width minus 32 dp, but at least 240 dp: a 360 dp screen gives 328 dp, and a
            // 250 dp screen gives 240 dp.
            int usableW = Math.max(AndroidUtilities.dp(240), winW - AndroidUtilities.dp(32));

            buttonDrawer = BlockHostCell.createButton(currentAccount, usableW, resourcesProvider,
                button, this::invalidate);
            longPressRunnable = () -> handleLongPress(index);
            // Starts at the preferred width so the button has a size before the row's first
            // layoutButtons call.
            buttonDrawer.width = buttonDrawer.getPreferredWidth();

            setContentDescription(RichTextUtils.toPlainString(button.text));
            setClickable(true);
            setLongClickable(true);
        }

        /**
         * Does nothing if the press was already ended by a move outside, a release or a cancel;
         * otherwise it sets longPressTriggered so that the later release does not also send a
         * click.
         */
        private void handleLongPress(int buttonIndex) {
            if (pressed && listener != null && item != null) {
                longPressTriggered = true;
                buttonDrawer.setPressed(false);
                try {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                } catch (Exception ignore) {}
                listener.onButtonLongPress(item, buttonIndex, this);
            }
        }

        /**
         * Both the preferred and the minimum width are floored at 34 dp, so shrinking never goes
         * below 34 dp.
         */
        int getPreferredWidth() {
            return Math.max(dp(34), buttonDrawer.getPreferredWidth());
        }

        int getMinWidth() {
            return Math.max(dp(34), buttonDrawer.getMinWidth());
        }

        int getContentHeight() {
            // Adds 8 dp to the drawer's height; onDraw centers the drawer vertically inside it.
            return buttonDrawer.getContentHeight() + dp(8);
        }

        /**
         * The layout params are updated only when the width changes, and are skipped while the
         * view has none.
         */
        void setWidth(int width) {
            buttonDrawer.width = Math.max(dp(34), width);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
            if (lp != null && lp.width != buttonDrawer.width) {
                lp.width = buttonDrawer.width;
                setLayoutParams(lp);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            buttonDrawer.attach(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancels any pending long press so it cannot fire after the view has left the window.
            cancelRunOnUIThread(longPressRunnable);
            buttonDrawer.detach(this);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Centers the drawn content: a 48 px tall view with 40 px of content is shifted down 4
            // px.
            canvas.translate(0, (getHeight() - buttonDrawer.getContentHeight()) / 2f);
            buttonDrawer.draw(canvas);
            canvas.restore();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The incoming measure specs are ignored; the width comes from setWidth and the height
            // from getContentHeight.
            setMeasuredDimension(buttonDrawer.width, getContentHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    longPressTriggered = false;
                    buttonDrawer.setPressed(true);
                    // Returning true on down keeps the rest of the gesture coming to this view;
                    // the long press is scheduled after the system timeout.
                    AndroidUtilities.runOnUIThread(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_UP:
                    // A click fires only if the press is still active and no long press has fired.
                    boolean fireClick = pressed && !longPressTriggered;
                    pressed = false;
                    buttonDrawer.setPressed(false);
                    cancelRunOnUIThread(longPressRunnable);
                    if (fireClick && listener != null && item != null) {
                        listener.onButtonClick(item, index);
                    }
                    return true;
                // A cancel clears the press without any click.
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    buttonDrawer.setPressed(false);
                    cancelRunOnUIThread(longPressRunnable);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moving outside the view's bounds ends the press, so a later release sends no
                    // click and the pending long press is dropped.
                    if (event.getX() < 0 || event.getY() < 0
                        || event.getX() > getWidth() || event.getY() > getHeight()) {
                        pressed = false;
                        buttonDrawer.setPressed(false);
                        cancelRunOnUIThread(longPressRunnable);
                    }
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

    public static final class ButtonRowFactory extends UItem.ItemFactory {
        static { register(new ButtonRowFactory()); }

        /**
         * The block item goes in object and the listener in object2, which bindView casts back and
         * passes to setData.
         */
        public static UItem create(PageBlockItem blockItem, ButtonRowListener listener) {
            UItem item = UItem.ofFactory(ButtonRowFactory.class);
            item.object = blockItem;
            item.object2 = listener;
            return item;
        }

        @Override
        public void bindView(View view, UItem item, boolean payload, UniversalAdapter historyAdapter, UniversalRecyclerView state) {
            ((ButtonRowView) view).setData(
                (PageBlockItem) item.object, (ButtonRowListener) item.object2);
        }

        @Override
        public boolean isClickable() {
            // The list item as a whole is not clickable; taps are handled by the buttons, the more
            // button and the fallback label.
            return false;
        }

        @Override
        public ButtonRowView createView(Context context, GlassRecyclerView list, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            ButtonRowView view = new ButtonRowView(context, currentAccount, resourcesProvider);
            int bgColor = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
            // applyBackgroundColor later recolors this RoundBackground when the theme changes.
            view.setBackground(new RoundButtons.RoundBackground(bgColor));
            return view;
        }
    }

}
