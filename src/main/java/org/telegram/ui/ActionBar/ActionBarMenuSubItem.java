/*
 * Lays out one popup row as a FrameLayout: an optional 24 dp icon on the left, single-line
 * ellipsized text and, only when built with needCheck, a 22 dp round check box on the right. The
 * text view spans the whole row and is kept clear of the icon and the check box by padding and
 * margin, not by placement between them. The checked state is stored whether or not a check box
 * exists, and is passed on to the box when there is one.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.RoundCheckBox;

/**
 * A row of a popup menu: an optional icon and the text; a row made with a check box shows it on
 * the right, following setChecked.
 */
public class ActionBarMenuSubItem extends FrameLayout {

    /**
     * Hidden (GONE) until setTextAndIcon gets a non-zero icon.
     */
    private final ImageView imageView;
    private final TextView textView;
    /** The row's check box, or null for a row made without one. */
    public final RoundCheckBox checkBox;
    /**
     * Kept even for rows without a check box, so isChecked reports what setChecked last set.
     */
    private boolean checked;

    public ActionBarMenuSubItem(Context context, Theme.ResourcesProvider resourcesProvider) {
        this(context, false, resourcesProvider);
    }

    public ActionBarMenuSubItem(Context context, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        // 18 dp side padding; the icon, text and check box all sit inside it.
        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setVisibility(GONE);
        addView(imageView, new LayoutParams(AndroidUtilities.dp(24), LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(Theme.getColor(Theme.key_menuItemText, resourcesProvider));
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (needCheck) {
            // Keeps the text clear of the 22 dp check box plus a 12 dp gap (22 + 12 = 34 dp).
            textParams.rightMargin = AndroidUtilities.dp(34);
        }
        addView(textView, textParams);

        if (needCheck) {
            checkBox = new RoundCheckBox(context, resourcesProvider);
            addView(checkBox, new LayoutParams(AndroidUtilities.dp(22), AndroidUtilities.dp(22), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        } else {
            checkBox = null;
        }
        // Theme defaults; ActionBarMenuItem replaces them with the bar's popup colours right after
        // construction.
        setColors(Theme.getColor(Theme.key_menuItemIcon, resourcesProvider), Theme.getColor(Theme.key_listSelector, resourcesProvider));
    }

    public void setTextAndIcon(CharSequence text, int icon) {
        setText(text);
        // An icon id of 0 hides the icon and clears the text padding, so a row reused without an
        // icon moves its text back to the left edge.
        if (icon != 0) {
            imageView.setImageResource(icon);
            imageView.setVisibility(VISIBLE);
            // 40 dp is the 24 dp icon plus a 16 dp gap.
            textView.setPadding(AndroidUtilities.dp(40), 0, 0, 0);
        } else {
            imageView.setVisibility(GONE);
            textView.setPadding(0, 0, 0, 0);
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setChecked(boolean value) {
        // Animates only on a real change while the row is attached; setting the same value, or any
        // value on a detached row, jumps straight to the state.
        boolean animated = checked != value && isAttachedToWindow();
        checked = value;
        if (checkBox != null) {
            checkBox.setChecked(value, animated);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    void setColors(int iconColor, int selectorColor) {
        imageView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        // Each call builds a new selector drawable in place of the old background.
        setBackground(Theme.createSelectorDrawable(selectorColor, 2));
    }
}
