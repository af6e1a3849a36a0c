/*
 * Builds one menu button that shows a tinted icon or, once rows are added, opens a dropdown popup
 * of those rows. The first addSubItem creates the popup layout and the first toggleSubMenu creates
 * the PopupWindow; both are then reused. A row tap closes the popup and passes the row's id to the
 * owning menu, which forwards it to the bar. Colours come from the parent menu's getters, and
 * updateColors reapplies them to the button, the icon and every row.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.telegram.messenger.AndroidUtilities;

/**
 * One item of an {@link ActionBarMenu}: an icon button, or a button that opens a popup of sub-items.
 */
public class ActionBarMenuItem extends FrameLayout {

    /**
     * Supplies colours and the resources provider, and receives row clicks.
     */
    private final ActionBarMenu parentMenu;
    /**
     * Reported to the bar on a plain click; rows carry their own ids instead.
     */
    private final int id;
    /**
     * Created by the first setIcon; stays null for items without an icon.
     */
    private ImageView iconView;
    /**
     * Holds the popup rows; null until the first addSubItem.
     */
    private LinearLayout popupLayout;
    /**
     * Created on first open around popupLayout, so rows added later still appear because they go
     * into the same layout.
     */
    private PopupWindow popupWindow;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int id) {
        super(context);
        this.parentMenu = menu;
        this.id = id;
        // Ripple in the bar's secondary colour; updateColors later reapplies that colour to this
        // background.
        setBackground(Theme.createSelectorDrawable(menu.getSelectorColor()));
    }

    public int getItemId() {
        return id;
    }

    public void setIcon(int resId) {
        // Later calls only swap the image and re-tint; the view is added once and fills the item,
        // so the icon stays centred.
        if (iconView == null) {
            iconView = new ImageView(getContext());
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        iconView.setImageResource(resId);
        // SRC_IN keeps the icon's shape and replaces its colours with the bar's icon colour.
        iconView.setColorFilter(new PorterDuffColorFilter(parentMenu.getIconColor(), PorterDuff.Mode.SRC_IN));
    }

    /** Adds a row to the item's popup; tapping it closes the popup and reports {@code id} to the bar. */
    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        // The popup gets 8 dp vertical padding, 10 dp rounded corners and a 4 dp shadow.
        if (popupLayout == null) {
            popupLayout = new LinearLayout(getContext());
            popupLayout.setOrientation(LinearLayout.VERTICAL);
            popupLayout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            popupLayout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_menuBackground, parentMenu.getResourcesProvider())));
            popupLayout.setElevation(AndroidUtilities.dp(4));
        }
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(getContext(), parentMenu.getResourcesProvider());
        item.setTextAndIcon(text, icon);
        item.setColors(parentMenu.getPopupIconColor(), parentMenu.getPopupSelectorColor());
        // The id here is the row's id parameter, not this item's id; the popup is closed before
        // the bar's handler runs.
        item.setOnClickListener(v -> {
            closeSubMenu();
            parentMenu.onSubItemClick(id);
        });
        // Each row is 48 dp high and spans the popup's width.
        popupLayout.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
        return item;
    }

    public boolean hasSubItems() {
        // True only once addSubItem has added at least one row.
        return popupLayout != null && popupLayout.getChildCount() > 0;
    }

    public boolean isSubMenuShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void toggleSubMenu() {
        if (isSubMenuShowing()) {
            closeSubMenu();
            return;
        }
        // Nothing opens for an item without rows, or while the view has no window token to anchor
        // the popup to.
        if (!hasSubItems() || getWindowToken() == null) {
            return;
        }
        if (popupWindow == null) {
            // 220 dp wide and focusable, so the popup takes touches and the back key; the
            // transparent background drawable lets outside touches dismiss it while the rounded
            // layout stays visible.
            popupWindow = new PopupWindow(popupLayout, AndroidUtilities.dp(220), LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
        }
        // A y offset of minus the item's height puts the popup's top at the item's top, over the
        // button; Gravity.RIGHT aligns their right edges.
        popupWindow.showAsDropDown(this, 0, -getHeight(), Gravity.RIGHT);
    }

    public void closeSubMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    void updateColors() {
        // Reapplies the bar's selector colour to the background set in the constructor.
        Theme.setDrawableColor(getBackground(), parentMenu.getSelectorColor(), true);
        if (iconView != null) {
            iconView.setColorFilter(new PorterDuffColorFilter(parentMenu.getIconColor(), PorterDuff.Mode.SRC_IN));
        }
        if (popupLayout != null) {
            for (int i = 0; i < popupLayout.getChildCount(); i++) {
                View child = popupLayout.getChildAt(i);
                if (child instanceof ActionBarMenuSubItem) {
                    ((ActionBarMenuSubItem) child).setColors(parentMenu.getPopupIconColor(), parentMenu.getPopupSelectorColor());
                }
            }
        }
    }
}
