/*
 * Draws a search control that sits as a round button at the top right and, when tapped, widens
 * into a full-width bar with a text field while the supplied content view fades out. One
 * ValueAnimator drives animationProgress from 0 to 1 or back. Each frame updates the content view,
 * the field and the hand-drawn button and icons, and reports the value to progressListener.
 * setExpanded owns the state change, keyboard and focus, and leaves final visibility to the
 * animator's end callback; onDetachedFromWindow snaps everything to the end state of the current
 * mode. onMeasure sizes and places the content view beside the button.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.LayoutHelper;

// 折りたたみ式の検索バー：通常時はボタン、タップで検索欄へ広がる
class ExpandableSearchView extends FrameLayout {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final View contentView;
    private final EditTextBoldCursor editField;
    private final View toggleButton;
    private final Theme.ResourcesProvider theme;
    private final Utilities.Callback expandListener;
    private final Utilities.Callback progressListener;
    /**
     * The running expand or collapse animation, or null; it is set to null before cancel so the
     * end callback can tell it is stale.
     */
    private ValueAnimator animator;
    private boolean expanded;
    /**
     * Set by cancelEditing so a still-running expand does not grab focus and open the keyboard at
     * its end; each setExpanded resets it.
     */
    private boolean suppressFocus;
    /**
     * 0 when collapsed, 1 when fully expanded; drives every animated property and the custom
     * drawing.
     */
    private float animationProgress;
    /**
     * Outer fade and scale of the button, set by setButtonProgress; starts fully shown.
     */
    private float buttonProgress = 1f;

    ExpandableSearchView(
            Context context,
            View contentView,
            Theme.ResourcesProvider theme,
            Utilities.Callback expandListener,
            Utilities.Callback textListener,
            Utilities.Callback progressListener
    ) {
        super(context);
        this.contentView = contentView;
        this.theme = theme;
        this.expandListener = expandListener;
        this.progressListener = progressListener;
        // Without this FrameLayout skips onDraw, so the button shape and icons would never paint.
        setWillNotDraw(false);

        // Shown while collapsed; onMeasure overwrites its width and left margin on every pass.
        addView(contentView, LayoutHelper.createFrame(
                LayoutParams.WRAP_CONTENT,
                40,
                Gravity.TOP | Gravity.LEFT
        ));

        editField = new EditTextBoldCursor(context);
        editField.setSingleLine(true);
        editField.setTextSize(15);
        ThemeColorHelper.setTextColorWith(editField, Theme.key_windowBackgroundWhiteBlackText, theme);
        ThemeColorHelper.setHintTextColorWith(editField, Theme.key_windowBackgroundWhiteHintText, theme);
        ThemeColorHelper.setCursorColorWith(editField, Theme.key_windowBackgroundWhiteBlackText, theme);
        editField.setHint(LocaleController.getString(R.string.SEARCH_HINT));
        editField.setBackground(null);
        editField.setPadding(0, 0, 0, 0);
        editField.setGravity(Gravity.CENTER_VERTICAL);
        editField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Starts hidden and disabled so it takes no focus or input until setExpanded(true).
        editField.setVisibility(View.INVISIBLE);
        editField.setEnabled(false);
        editField.setOnEditorActionListener(this::onEditorAction);
        editField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reports every change as a String, including the empty text set when collapsing.
                textListener.run(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The 40dp left and 44dp right insets leave room for the left magnifier and the right
        // toggle button.
        addView(editField, LayoutHelper.createFrame(
                LayoutParams.MATCH_PARENT,
                40f,
                Gravity.TOP,
                40f,
                0f,
                44f,
                0f
        ));

        toggleButton = new View(context);
        toggleButton.setContentDescription(LocaleController.getString(R.string.SEARCH));
        ThemeColorHelper.setBackgroundDrawableSpecWith(
                toggleButton,
                Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, theme), 1),
                null,
                ThemeColorHelper.colorSpec(Theme.key_listSelector),
                theme
        );
        toggleButton.setOnClickListener(this::onToggleClick);
        // Only the selector belongs to this view; the circle and icon beneath it are painted by
        // drawToggle.
        addView(toggleButton, LayoutHelper.createFrame(40, 40, Gravity.TOP | Gravity.RIGHT));
    }

    // ボタンと帯、ルーペから×へ変わるアイコン、左側のルーペを描画する
    private void drawToggle(Canvas canvas) {
        final float size = dp(40);
        final float right = getWidth();
        final float cx = right - size / 2f;
        final float cy = size / 2f;

        // 右端を基準にボタン形から帯へ広がる
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, theme));
        // The left edge moves from width-40dp at progress 0 to 0 at progress 1, so the round
        // button grows into a full-width pill; at 0.5 the left edge sits at (width-40dp)/2.
        rect.set((getWidth() - size) * (1f - animationProgress), 0, getWidth(), size);
        canvas.drawRoundRect(rect, size / 2f, size / 2f, fillPaint);

        fillPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, theme));
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dp(1.9f));
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        // t runs from 0 to 1 between progress 0.08 and 0.85 and morphs the magnifier into a cross.
        final float t = smoothStep(0.08f, 0.85f, animationProgress);
        // ルーペの円は半径が十分小さくなったら描かない
        final float d = dp(6) * (1f - t);
        if (d > 0.3f) {
            canvas.drawCircle(cx - dp(1.5f) * (1f - t), cy - dp(1.5f) * (1f - t), d, fillPaint);
        }
        // The handle stretches into one diagonal of the cross: at t = 1 it runs from (cx-5dp,
        // cy-5dp) to (cx+5dp, cy+5dp).
        canvas.drawLine(
                cx + dp(2.6f) * (1f - t) - dp(5) * t, cy + dp(2.6f) * (1f - t) - dp(5) * t,
                cx + dp(6.5f) * (1f - t) + dp(5) * t, cy + dp(6.5f) * (1f - t) + dp(5) * t,
                fillPaint
        );
        // The second diagonal grows from nothing to a half-extent of 5dp; very short lines are
        // skipped, as with the circle.
        final float x = dp(5) * t;
        if (x > 0.3f) {
            canvas.drawLine(cx + x, cy - x, cx - x, cy + x, fillPaint);
        }

        // 左側のルーペは後半でフェードインし、左端へ移動する
        final float closeAlpha = smoothStep(0.3f, 0.9f, animationProgress);
        fillPaint.setAlpha(Math.round(255 * closeAlpha));
        // Starts at 22dp + (width-80dp) and ends at 22dp, the same offset onAnimationUpdate
        // applies to the field, so the icon travels with the text.
        final float closeX = dp(22) + Math.max(0, getWidth() - dp(80)) * (1f - animationProgress);
        canvas.drawCircle(closeX - dp(1), cy - dp(1), dp(5), fillPaint);
        canvas.drawLine(closeX + dp(3), cy + dp(3), closeX + dp(7), cy + dp(7), fillPaint);
        // Restores full opacity on the shared paint.
        fillPaint.setAlpha(255);
    }

    /**
     * Consumes only the search action, hiding the keyboard; other actions return false and get the
     * field's default handling.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        AndroidUtilities.hideKeyboard(editField);
        return true;
    }

    private void onToggleClick(View view) {
        setExpanded(!expanded);
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        animationProgress = (float) animation.getAnimatedValue();
        // Listeners receive each intermediate value, not only the final one.
        progressListener.run(animationProgress);
        // The content fades out over progress 0.05 to 0.45 and shrinks horizontally to 0.94 at 1.
        contentView.setAlpha(1f - smoothStep(0.05f, 0.45f, animationProgress));
        contentView.setScaleX(1f - animationProgress * 0.06f);
        // 検索欄は後半で現れ、右から横方向に移動する
        editField.setAlpha(smoothStep(0.3f, 0.9f, animationProgress));
        editField.setTranslationX((1f - animationProgress) * Math.max(0, getWidth() - dp(80)));
        // Redraws the custom button and icons, which read animationProgress in onDraw.
        invalidate();
    }

    // inEnd..outStart の区間で smoothstep を計算する
    private static float smoothStep(float inEnd, float outStart, float p) {
        // Clamps the normalized position to 0..1, then applies 3x²-2x³; for smoothStep(0.3f, 0.9f,
        // 0.6f), x = 0.5 and the result is 0.25 * 2 = 0.5.
        final float x = Math.max(0f, Math.min(1f, (p - inEnd) / (outStart - inEnd)));
        return x * x * (3f - 2f * x);
    }

    /**
     * Acts only while expanded: the bar stays open and the text is kept, only focus and keyboard
     * go, and suppressFocus stops a running expand from reopening them.
     */
    void cancelEditing() {
        if (!expanded) {
            return;
        }
        suppressFocus = true;
        AndroidUtilities.hideKeyboard(editField);
        editField.clearFocus();
    }

    boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field is cleared before cancel because cancel fires onAnimationEnd, whose guard then
        // sees a stale animator and skips its visibility and focus work.
        if (animator != null) {
            final ValueAnimator current = animator;
            animator = null;
            current.cancel();
        }
        // 現在のモードの最終状態で静止させる
        animationProgress = expanded ? 1f : 0f;
        // Listeners get the snapped value too.
        progressListener.run(animationProgress);
        contentView.setAlpha(expanded ? 0f : 1f);
        contentView.setScaleX(expanded ? 0.94f : 1f);
        contentView.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
        editField.setAlpha(expanded ? 1f : 0f);
        // At progress 1 the translation is 0, and when collapsed the field is invisible, so 0 fits
        // both modes.
        editField.setTranslationX(0);
        editField.setVisibility(expanded ? View.VISIBLE : View.INVISIBLE);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ボタンの表示度と展開度の大きい方で、右上を中心に拡縮とフェードを行う
        final float visibility = Math.max(buttonProgress, animationProgress);
        // Once both values are 0 nothing is drawn.
        if (visibility <= 0f) {
            return;
        }
        if (visibility < 1f) {
            // For example, visibility 0.5 draws at alpha 128 and scale 0.9 around the button
            // center.
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), Math.round(255f * visibility));
            final float scale = 0.8f + 0.2f * visibility;
            final float size = dp(40);
            canvas.scale(scale, scale, getWidth() - size / 2f, size / 2f);
        }
        drawToggle(canvas);
        if (visibility < 1f) {
            // A single restore pops both the layer and the scale, since the scale was applied
            // after saveLayerAlpha.
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The two labels are measured in 14dp bold; their sum plus 62dp is the width the content
        // view asks for.
        textPaint.setTextSize(dp(14));
        textPaint.setTypeface(AndroidUtilities.bold());
        final int requiredWidth = dp(12 + 40 + 8 + 2) + (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.SEARCH_LABEL)))
                + (int) Math.ceil(textPaint.measureText(LocaleController.getString(R.string.SEARCH_LABEL_SHORT)));
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Capped so 48dp at the right stays free for the button.
        final int containerWidth = Math.min(requiredWidth, Math.max(0, width - dp(48)));
        final LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.width = containerWidth;
        // Centers the content view but keeps it out of the right 48dp; with density 1, width 300
        // and required 260, width becomes 252, centering gives 24, but the limit 300-48-252 = 0
        // wins.
        params.leftMargin = Math.max(0, Math.min((width - containerWidth) / 2, width - dp(48) - containerWidth));
        // The params must be set before super so the children are measured with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    void setButtonProgress(float progress) {
        // Repeated values are ignored; at 0 the button is GONE and takes no taps.
        if (buttonProgress == progress) {
            return;
        }
        buttonProgress = progress;
        toggleButton.setVisibility(progress > 0f ? View.VISIBLE : View.GONE);
        invalidate();
    }

    void setExpanded(boolean expanded) {
        // Same state: no animation restart and no listener call.
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        suppressFocus = false;
        // Cleared before cancel for the same reason as in onDetachedFromWindow.
        if (animator != null) {
            final ValueAnimator current = animator;
            animator = null;
            current.cancel();
        }
        editField.setEnabled(expanded);
        // The field and the content view are both made visible for the animation; onAnimationEnd
        // hides whichever the final mode does not need.
        editField.setVisibility(View.VISIBLE);
        toggleButton.setContentDescription(LocaleController.getString(expanded ? R.string.CLOSE : R.string.SEARCH));
        if (!expanded) {
            AndroidUtilities.hideKeyboard(editField);
            editField.clearFocus();
            // Collapsing clears the query, which also sends an empty string to the text listener.
            editField.setText("");
        }
        // Fires at once, before the first animation frame.
        expandListener.run(expanded);
        // Starts from the current progress, so reversing mid-animation continues from where the
        // bar is instead of jumping.
        animator = ValueAnimator.ofFloat(animationProgress, expanded ? 1f : 0f);
        animator.setDuration(expanded ? 380 : 300);
        animator.setInterpolator(Interpolators.EASE);
        contentView.setVisibility(View.VISIBLE);
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A replaced or cancelled animator still reaches here; only the current one may
                // finalize state.
                if (ExpandableSearchView.this.animator != animation) {
                    return;
                }
                ExpandableSearchView.this.animator = null;
                // Reads the current expanded value, not the one at the start.
                contentView.setVisibility(ExpandableSearchView.this.expanded ? View.INVISIBLE : View.VISIBLE);
                editField.setVisibility(ExpandableSearchView.this.expanded ? View.VISIBLE : View.INVISIBLE);
                // Focus and keyboard come only after a full expand that cancelEditing did not
                // follow.
                if (ExpandableSearchView.this.expanded && !suppressFocus) {
                    editField.requestFocus();
                    AndroidUtilities.showKeyboard(editField);
                }
            }
        });
        animator.start();
    }
}
