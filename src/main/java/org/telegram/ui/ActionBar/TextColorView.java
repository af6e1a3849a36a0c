package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;

/**
 * A view that paints its text itself and exposes the text colour, so ThemeColorHelper can bind a
 * theme key to it like to a TextView.
 */
public abstract class TextColorView extends View {

    public TextColorView(Context context) {
        super(context);
    }

    public abstract int getTextColor();

    public abstract void setTextColor(int color);
}
