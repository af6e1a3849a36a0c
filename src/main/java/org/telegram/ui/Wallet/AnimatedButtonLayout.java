/*
 * Builds a compact button that shows a title beside a 16dp icon and, as progress goes from 0 to 1,
 * turns into an enlarged title beside a spinning loader. The setters store progress, expansion and
 * hidden state, then call updatePositions. updatePositions places every child by translation,
 * scale and alpha rather than by layout. onLayout puts all children at the origin and then calls
 * updatePositions, so positions are recomputed once the real size is known. onMeasure sizes the
 * view from the same progress-driven helpers, which is why setProgress also requests a layout.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

class AnimatedButtonLayout extends FrameLayout {

    final TextView titleView;

    private final ImageView iconView;
    private RotatingLoaderView loadingView;

    /**
     * Deformation factor that only affects the loader's scale; it does nothing while no loader
     * exists.
     */
    private float expansion;
    private float progress;
    /**
     * When true, the loader stays fully transparent whatever the progress.
     */
    private boolean hidden;

    AnimatedButtonLayout(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setIncludeFontPadding(false);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        titleView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        addView(titleView);

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(iconView, LayoutHelper.createFrame(16, 16));
    }

    RotatingLoaderView getLoadingView() {
        return loadingView;
    }

    void setContent(CharSequence text, Drawable icon) {
        titleView.setText(text);
        // Clears compound drawables so the icon appears only through iconView, which
        // updatePositions places.
        titleView.setCompoundDrawablesRelative(null, null, null, null);
        iconView.setImageDrawable(icon);
    }

    void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    void setHidden(boolean value) {
        hidden = value;
        updatePositions();
    }

    void setExpansion(float value) {
        expansion = value;
        updatePositions();
    }

    void setProgress(float value) {
        progress = value;

        // The loader is created on the first positive progress and torn down when progress returns
        // to exactly 0; values in between keep the same instance.
        if (progress > 0f && loadingView == null) {
            loadingView = new RotatingLoaderView(getContext(), 40, true);
            loadingView.setContinuousRotation(300f);
            addView(loadingView, LayoutHelper.createFrame(40, 40));
        }
        if (loadingView != null && progress == 0f) {
            // The loader is paused, removed and dropped, so a later positive progress builds a
            // fresh one.
            loadingView.setPaused(true);
            removeView(loadingView);
            loadingView = null;
        }

        updatePositions();
        // Needed because the measured width depends on progress through getScale, getCloseWidth
        // and getEndPadding.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        titleView.layout(0, 0, titleView.getMeasuredWidth(), titleView.getMeasuredHeight());
        iconView.layout(0, 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        if (loadingView != null) {
            loadingView.layout(0, 0, AndroidUtilities.dp(40), AndroidUtilities.dp(40));
        }
        updatePositions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The title gets what remains after the close slot and end padding: at progress 0 with
        // 200dp available, 16dp plus 2dp is reserved, leaving 182dp.
        int maxTextWidth = Math.max(0, availableWidth - Math.round(getCloseWidth() + getEndPadding()));

        // The limit is divided by the scale because the title is drawn scaled up; at progress 1 a
        // 182dp limit becomes about 127dp of unscaled text.
        titleView.measure(
            MeasureSpec.makeMeasureSpec((int) (maxTextWidth / getScale()), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY)
        );

        iconView.measure(
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(16), MeasureSpec.EXACTLY)
        );

        if (loadingView != null) {
            loadingView.measure(
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(40), MeasureSpec.EXACTLY)
            );
        }

        // The reported width is the scaled title plus padding and close slot, so the view widens
        // as progress grows.
        int contentWidth = (int) Math.ceil(titleView.getMeasuredWidth() * getScale() + getEndPadding() + getCloseWidth());
        setMeasuredDimension(
            View.resolveSize(contentWidth, widthMeasureSpec),
            View.resolveSize(AndroidUtilities.dp(40), heightMeasureSpec)
        );
    }

    private void updatePositions() {
        // The vertical center moves from 19dp at progress 0 to the view's middle at progress 1; in
        // a 40dp-high view that is 19dp to 20dp.
        float iconCenterY = AndroidUtilities.dp(19) + (getHeight() / 2f - AndroidUtilities.dp(19)) * progress;
        float rightPadding = getEndPadding();
        float closeWidth = getCloseWidth();

        // With the pivot at the right edge, the title's right edge stays fixed while it scales, so
        // the title grows leftward.
        titleView.setPivotX(titleView.getWidth());
        titleView.setPivotY(titleView.getHeight() / 2f);
        titleView.setScaleX(getScale());
        titleView.setScaleY(getScale());
        titleView.setTranslationX(getWidth() - closeWidth - rightPadding - titleView.getWidth());
        titleView.setTranslationY(iconCenterY - titleView.getHeight() / 2f);

        // Centers the 16dp icon in the close slot; the icon fades out as the loader fades in.
        iconView.setTranslationX(getWidth() - closeWidth / 2f - AndroidUtilities.dp(8));
        iconView.setTranslationY(iconCenterY - AndroidUtilities.dp(8));
        iconView.setAlpha(1f - progress);

        if (loadingView != null) {
            // The loader grows from 0.6 to 1.0 of its 40dp size. Expansion widens it by 12% and
            // flattens it by 18% per unit, so expansion 1 at progress 1 gives 1.12 by 0.82.
            float loaderScale = 0.6f + progress * 0.4f;
            loadingView.setTranslationX(getWidth() - closeWidth / 2f - AndroidUtilities.dp(20));
            loadingView.setTranslationY(iconCenterY - AndroidUtilities.dp(20));
            loadingView.setPivotX(AndroidUtilities.dp(20));
            loadingView.setPivotY(AndroidUtilities.dp(20));
            loadingView.setScaleX(loaderScale * (1f + expansion * 0.12f));
            loadingView.setScaleY(loaderScale * (1f - expansion * 0.18f));
            loadingView.setAlpha(hidden ? 0f : progress);
        }
    }

    private float getCloseWidth() {
        // The close slot widens linearly from 16dp to 23dp; at progress 0.5 it is 19.5dp.
        return AndroidUtilities.dp(16) + (AndroidUtilities.dp(23) - AndroidUtilities.dp(16)) * progress;
    }

    private float getEndPadding() {
        return AndroidUtilities.dp(2) + (AndroidUtilities.dp(7) - AndroidUtilities.dp(2)) * progress;
    }

    private float getScale() {
        // The title scale runs from 1 at progress 0 to about 1.43 at progress 1.
        return 1f + progress * 0.42857146f;
    }
}
