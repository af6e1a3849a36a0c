/*
 * Builds a header row holding one 15dp ellipsized line in a theme colour, bold on request. The
 * row's height is a dp value kept in a field, 40 by default, and onMeasure forces it whatever the
 * parent asks. setHeight changes it and requests a new layout.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A section header row: one line of text in the given colour, inset from the sides, in a row of
 * fixed height.
 */
public class StarsCell extends FrameLayout {

    private final TextView textView;
    private int height = 40;

    public StarsCell(Context context, int colorKey, int sidePaddingDp, int topPaddingDp, boolean bold, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        textView.setTextColor(Theme.getColor(colorKey, resourcesProvider));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        if (bold) {
            textView.setTypeface(AndroidUtilities.bold());
        }
        // The text fills the row minus the side and top insets and is centred vertically in what
        // remains, so a top padding pushes it down by half that amount.
        addView(textView, LayoutHelper.createFrame(-1, -1, Gravity.FILL, sidePaddingDp, topPaddingDp, sidePaddingDp, 0));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * The row's height in dp.
     */
    public void setHeight(int heightDp) {
        height = heightDp;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY ignores the parent's height, so the row is always dp(height) tall: 40 gives 40dp
        // at any screen density.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(height), MeasureSpec.EXACTLY));
    }
}
