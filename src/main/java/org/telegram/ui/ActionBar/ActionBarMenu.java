/*
 * Lays out an action bar's menu buttons in a horizontal row and routes their taps. A tap on a
 * button with sub-items toggles its popup; any other button tap, and any popup row tap, goes to
 * the owning bar as an item id. The colour getters return the bar's primary and secondary colours,
 * or theme defaults when there is no bar. Items read these getters when built and again in
 * updateItemColors.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;

/**
 * The row of items on the right of an {@link ActionBar}. Without a background of its own it shows
 * the bar's background through (see {@link ActionBar#isBackgroundFor}).
 */
public class ActionBarMenu extends LinearLayout {

    /** The bar this menu belongs to. */
    public final ActionBar themedParent;
    /**
     * Read by onDraw to decide whether to paint the plate behind the items.
     */
    private boolean glassMode;
    /**
     * Reused for every plate draw; its colour is set again on each onDraw, so it follows theme
     * changes.
     */
    private final Paint glassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ActionBarMenu(Context context, ActionBar parent) {
        super(context);
        themedParent = parent;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // LinearLayout skips onDraw when it has no background; without this the glass plate would
        // never be drawn.
        setWillNotDraw(false);
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        // 48 dp gives each icon a square touch target in a standard-height bar.
        return addItemWithWidth(id, icon, AndroidUtilities.dp(48));
    }

    /**
     * Items are appended left to right, fill the menu's height and take the given width in pixels;
     * an icon id of 0 leaves the item with no icon view.
     */
    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, id);
        if (icon != 0) {
            item.setIcon(icon);
        }
        // The choice between opening the popup and notifying the bar is made at tap time, so
        // sub-items added after this call still turn the button into a popup opener.
        item.setOnClickListener(v -> onItemClick(item));
        addView(item, new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return item;
    }

    /**
     * Without a bar, a plain item's click is dropped.
     */
    void onItemClick(ActionBarMenuItem item) {
        if (item.hasSubItems()) {
            item.toggleSubMenu();
        } else if (themedParent != null) {
            themedParent.onMenuItemClick(item.getItemId());
        }
    }

    void onSubItemClick(int id) {
        if (themedParent != null) {
            themedParent.onMenuItemClick(id);
        }
    }

    /**
     * Scans direct children only, so popup rows are never found; with duplicate ids the leftmost
     * item wins, and null means no match.
     */
    public ActionBarMenuItem getItem(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarMenuItem && ((ActionBarMenuItem) child).getItemId() == id) {
                return (ActionBarMenuItem) child;
            }
        }
        return null;
    }

    /** Draws the items over a translucent rounded plate, for bars laid over content. */
    public void setGlassMode(boolean value) {
        glassMode = value;
        invalidate();
    }

    /**
     * Call after the bar's colours change; each item re-reads them through the getters below.
     */
    void updateItemColors() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarMenuItem) {
                ((ActionBarMenuItem) child).updateColors();
            }
        }
        invalidate();
    }

    int getIconColor() {
        return themedParent != null ? themedParent.primaryColor : Theme.getColor(Theme.key_actionBarDefaultIcon);
    }

    int getSelectorColor() {
        return themedParent != null ? themedParent.secondaryColor : Theme.getColor(Theme.key_actionBarDefaultSelector);
    }

    int getPopupIconColor() {
        return themedParent != null ? themedParent.primaryAltColor : Theme.getColor(Theme.key_menuItemIcon);
    }

    int getPopupSelectorColor() {
        return themedParent != null ? themedParent.secondaryAltColor : Theme.getColor(Theme.key_listSelector);
    }

    /**
     * Null when the menu has no bar.
     */
    Theme.ResourcesProvider getResourcesProvider() {
        return themedParent != null ? themedParent.getResourcesProvider() : null;
    }

    /** A background colour bound to the menu goes to the bar while the bar paints behind it. */
    @Override
    public void setBackgroundColor(int color) {
        // When the bar paints a custom background that shows through this menu, the colour goes to
        // the bar, so the menu never lays an opaque colour of its own over it.
        if (themedParent != null && themedParent.hasCustomBackground && themedParent.isBackgroundFor(this)) {
            themedParent.setBackgroundColor(color);
        } else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn for an empty menu. Example: a 48 dp high menu gets a plate inset 4 dp
        // on each side, 40 dp high with radius 20 dp, so both ends are full semicircles.
        if (glassMode && getChildCount() > 0) {
            glassPaint.setColor(Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhite, getResourcesProvider()), 0.72f));
            float inset = AndroidUtilities.dp(4);
            AndroidUtilities.rectTmp.set(inset, inset, getWidth() - inset, getHeight() - inset);
            float radius = AndroidUtilities.rectTmp.height() / 2f;
            canvas.drawRoundRect(AndroidUtilities.rectTmp, radius, radius, glassPaint);
        }
        // The plate is drawn first; children draw after onDraw, so the icons sit above it.
        super.onDraw(canvas);
    }
}
