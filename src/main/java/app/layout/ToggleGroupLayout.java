/*
 * Arranges CallToggleButton children as a row along the bottom edge when the layout is wider than
 * tall, or as a horizontally centered column otherwise, and moves each child by animated
 * translation instead of by its layout position. addItem pairs a child with an AnimatedItem whose
 * animations write translation, scale, alpha and visibility back to the view and invalidate this
 * layout on each frame. onMeasure sizes children to a 76dp square and calls layoutItems, which
 * gives slots only to selected items and scales the others out. setItemSelected relayouts at once,
 * while setItemChecked only fades a button and enables or disables it.
 */
package app.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.voip.CallToggleButton;

import animation.SpringAnimation;
import animation.TimingAnimation;

public abstract class ToggleGroupLayout extends ViewGroup {
    /**
     * Maps each button to its AnimatedItem; insertion order is the slot order, so the first added
     * selected button takes position 0.
     */
    private final LinkedHashMap items = new LinkedHashMap(16);

    /**
     * Size from the previous onMeasure; a change makes the next layout jump to its targets instead
     * of animating.
     */
    private int lastWidth;
    private int lastHeight;

    /**
     * Gives every selected item a slot in map order and drives its translation springs there;
     * force sets values directly, otherwise a spring animates when animate is set or it is already
     * moving.
     */
    private void layoutItems(boolean animate, boolean force) {
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final boolean isLandscape = width > height;

        // Nothing is positioned before a real measure, so the springs keep their previous values.
        if (width <= 0 || height <= 0) {
            return;
        }

        int selectedCount = 0;
        for (Object item : items.values()) {
            if (AnimatedItem.isSelected((AnimatedItem) item)) {
                ++selectedCount;
            }
        }

        // With nothing selected, counting one keeps width / selectedCount and height /
        // selectedCount from dividing by zero; the loop below then places nothing.
        if (selectedCount == 0) {
            selectedCount = 1;
        }

        // Landscape places the items in a row along the bottom, otherwise in a column
        int itemWidth = width;
        int itemHeight;
        int gap;
        if (isLandscape) {
            // Example with dp(50) = 100px, width 1000 and 3 selected: spacing = (1000 - 300) /
            // 3.333 = 210, itemWidth = min(310, 333) = 310, gap = (1000 - 930) / 2 = 35, so the
            // row is centered.
            int betweenSpacing = Math.max((int) ((width - AndroidUtilities.dp(50) * selectedCount) / (selectedCount + 0.333f)), 0);
            itemWidth = Math.min(AndroidUtilities.dp(50) + betweenSpacing, width / selectedCount);
            itemHeight = AndroidUtilities.dp(76);
            gap = (width - selectedCount * itemWidth) / 2;
        } else {
            // Same sizing along the height; itemWidth stays the full width here.
            int betweenSpacing = Math.max((int) ((height - AndroidUtilities.dp(50) * selectedCount) / (selectedCount + 0.333f)), 0);
            itemHeight = Math.min(AndroidUtilities.dp(50) + betweenSpacing, height / selectedCount);
            gap = (height - selectedCount * itemHeight) / 2;
        }

        int position = 0;
        for (Object tempView : items.entrySet()) {
            AnimatedItem item = (AnimatedItem) ((Map.Entry) tempView).getValue();
            if (AnimatedItem.isSelected(item)) {
                int translationX;
                int translationY;
                if (isLandscape) {
                    // Centers the 76dp child in its slot: with itemWidth 310 and a 152px child,
                    // slot 0 gives 35 + 79 = 114.
                    translationX = position * itemWidth + gap + (itemWidth - item.view.getMeasuredWidth()) / 2;
                    // Every item sits flush with the bottom edge, matching the child height set in
                    // onMeasure.
                    translationY = getMeasuredHeight() - AndroidUtilities.dp(76);
                } else {
                    // Since itemWidth equals width here, this reduces to (width - child width) /
                    // 2, which centers the column.
                    translationX = getMeasuredWidth() - itemWidth + (itemWidth - item.view.getMeasuredWidth()) / 2;
                    // The child's top aligns with the slot's top; it is not centered inside a
                    // taller slot.
                    translationY = position * itemHeight + gap;
                }

                // The scale target is only updated at the end of this iteration, so an item that
                // was hidden jumps straight to its new slot and then scales in, rather than
                // sliding from a stale position.
                if (!force && (animate || item.translationXSpring.isRunning()) && item.scaleSpring.getTarget()) {
                    item.translationXSpring.animateTo(translationX);
                } else {
                    item.translationXSpring.setValue(translationX);
                }

                if (!force && (animate || item.translationYSpring.isRunning()) && item.scaleSpring.getTarget()) {
                    item.translationYSpring.animateTo(translationY);
                } else {
                    item.translationYSpring.setValue(translationY);
                }
                ++position;
            }
            // Unselected items keep their last translation and only get a false scale target, so
            // they shrink out in place.
            item.scaleSpring.set(AnimatedItem.isSelected(item), !force && (animate || item.scaleSpring.isRunning()));
        }
        invalidate();
    }

    public ToggleGroupLayout(Context context) {
        super(context);
    }

    /**
     * The button starts selected, so it takes a slot on the next measure.
     */
    public void addItem(CallToggleButton view) {
        addView(view);
        items.put(view, new AnimatedItem(view, this::invalidate));
    }

    /**
     * Unknown buttons are ignored. Unchecking halves the button's alpha and disables it but keeps
     * its slot, since no relayout happens.
     */
    public void setItemChecked(CallToggleButton view, boolean checked, boolean animated) {
        AnimatedItem item = (AnimatedItem) items.get(view);
        if (item != null) {
            item.fadeSpring.set(checked, animated);
            view.setEnabled(checked);
        }
    }

    public void setItemSelected(CallToggleButton view, boolean selected, boolean animated) {
        AnimatedItem item = (AnimatedItem) items.get(view);
        // Unknown buttons and unchanged values are skipped, so repeated calls do not restart
        // animations.
        if (item != null && AnimatedItem.isSelected(item) != selected) {
            AnimatedItem.setSelected(item, selected);
            layoutItems(animated, false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Every child is placed at the origin; its visible position comes only from the
        // translations the springs set.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(0, 0,child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as they are, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int itemWidthSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(76), MeasureSpec.EXACTLY);
        int itemHeightSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(76), MeasureSpec.EXACTLY);

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.measure(itemWidthSpec, itemHeightSpec);
        }

        // A new size, including the first non-zero measure since both fields start at 0, snaps
        // items to their slots; an unchanged size animates toward them.
        if (lastWidth != width || lastHeight != height) {
            layoutItems(false, true);
            lastWidth = width;
            lastHeight = height;
        } else {
            layoutItems(true, false);
        }
    }

    /**
     * Holds one button and its four animations, told apart by id in callbacks: 0 scale, 1 x, 2 y,
     * 3 fade.
     */
    private static class AnimatedItem implements SpringAnimation.SpringListener {
        public final CallToggleButton view;
        private final Runnable onChanged;
        private boolean selected;

        public final SpringAnimation translationXSpring;
        public final SpringAnimation translationYSpring;
        public final TimingAnimation scaleSpring;
        public final TimingAnimation fadeSpring;

        static boolean isSelected(AnimatedItem item) {
            return item.selected;
        }

        static void setSelected(AnimatedItem item, boolean value) {
            item.selected = value;
        }

        @Override
        public void onAnimationUpdate(int id, float value, float velocity, SpringAnimation springAnimation) {
            if (id == 1) {
                view.setTranslationX(translationXSpring.getValue());
            }
            if (id == 2) {
                view.setTranslationY(translationYSpring.getValue());
            }
            // Alpha is scale progress times a factor from 0.5 when unchecked to 1 when checked;
            // size goes from 30% at value 0 to full at 1 (0.65 at 0.5), and the view becomes GONE
            // once value reaches 0.
            if (id == 0) {
                float fadeInset = AndroidUtilities.lerp(0.5f, 1.0f, fadeSpring.getProgress());
                view.setAlpha(scaleSpring.getProgress() * fadeInset);
                view.setScaleX(AndroidUtilities.lerp(0.3f, 1.0f, value));
                view.setScaleY(AndroidUtilities.lerp(0.3f, 1.0f, value));
                view.setVisibility(value > 0.0f ? VISIBLE : GONE);
            }
            // Fade frames recompute only alpha with the same formula, so checking never changes
            // scale.
            if (id == 3) {
                float fadeInset = AndroidUtilities.lerp(0.5f, 1.0f, fadeSpring.getProgress());
                view.setAlpha(scaleSpring.getProgress() * fadeInset);
            }
            if (onChanged != null) {
                onChanged.run();
            }
        }

        @Override
        public void onAnimationEvent(int i, float v, SpringAnimation springAnimation) {
            SpringAnimation.SpringListener.super.onAnimationEvent(i, v, springAnimation);
        }

        private AnimatedItem(CallToggleButton view, Runnable onChanged) {
            // All four animations share a 350 ms ease-out-quint curve and report to this listener.
            translationXSpring = new SpringAnimation(1, this, Interpolators.EASE_OUT_QUINT, 350L);
            translationYSpring = new SpringAnimation(2, this, Interpolators.EASE_OUT_QUINT, 350L);
            scaleSpring = new TimingAnimation(0, this, Interpolators.EASE_OUT_QUINT, 350L, true);
            fadeSpring = new TimingAnimation(3, this, Interpolators.EASE_OUT_QUINT, 350L, true);
            this.selected = true;

            this.view = view;
            this.onChanged = onChanged;
        }
    }
}
