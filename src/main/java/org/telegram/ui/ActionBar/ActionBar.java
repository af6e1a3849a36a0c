/*
 * Provides the top bar view, which lays out an optional back button at the left, a single-line
 * title and an optional right-aligned menu in a 56dp row. The row sits below the status bar inset
 * when occupyStatusBar is set. Other children added to the bar are placed by their gravity within
 * the same area. Colours come from Theme at construction and in updateColors, and setPrimaryColor
 * and setSecondaryColor push changes to the back button and the menu. The background is either the
 * view's plain background or a custom drawable painted in onDraw, chosen by hasCustomBackground. A
 * shadow line is drawn over the children while both castShadows and contentScrolled hold.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;

/**
 * The bar at the top of a screen: a back button, the title and a menu of items on the right.
 * Item clicks (and the back button, as id -1) go to the {@link ActionBarMenuOnItemClick}.
 */
public class ActionBar extends FrameLayout {

    /** Receives the id of the tapped item; -1 is the back button. */
    public interface ActionBarMenuOnItemClick {
        void onItemClick(int id);
    }

    /**
     * Passed to every Theme.getColor call in the constructor and in updateColors; the one-argument
     * constructor leaves it null.
     */
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Stays null until setBackButtonDrawable or setBackButtonImage calls ensureBackButton.
     * Measuring, layout and the colour setters each check for null before use.
     */
    private ImageView backButtonImageView;
    private final TextView titleTextView;
    /**
     * Stays null until createMenu is called. While it is null, onMeasure counts the menu width as
     * 0 and the title gets that space.
     */
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private boolean occupyStatusBar = true;
    private boolean addToContainer = true;
    private boolean allowOverlayTitle;
    private boolean castShadows = true;
    /**
     * Starts true, so the shadow shows whenever castShadows is set, until setAdaptiveBackground
     * ties this flag to a list's scroll position.
     */
    private boolean contentScrolled = true;
    private final Paint shadowPaint = new Paint();
    private Drawable customBackground;

    /** Item (icon) colour, and the colour of the menu popups' items. */
    public int primaryColor, primaryAltColor;
    /** Item selector (ripple) colour, and the popups' selector colour. */
    public int secondaryColor, secondaryAltColor;
    /** Set while the bar paints a custom background drawable in {@link #getBackgroundColor()}. */
    public boolean hasCustomBackground;
    /**
     * Read by getBackgroundColor only while hasCustomBackground is set; otherwise the colour comes
     * from the view's own ColorDrawable.
     */
    private int backgroundColor;
    private int titleColor;
    private int subtitleColor;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        // FrameLayout skips onDraw by default, and onDraw is where the custom background is
        // painted.
        setWillNotDraw(false);
        primaryColor = Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider);
        primaryAltColor = Theme.getColor(Theme.key_menuItemIcon, resourcesProvider);
        secondaryColor = Theme.getColor(Theme.key_actionBarDefaultSelector, resourcesProvider);
        secondaryAltColor = Theme.getColor(Theme.key_listSelector, resourcesProvider);
        titleColor = Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider);
        subtitleColor = Theme.getColor(Theme.key_actionBarDefaultSubtitle, resourcesProvider);
        shadowPaint.setColor(Theme.getColor(Theme.key_actionBarShadow, resourcesProvider));
        // Bound, so a theme refresh recolours it unless the screen set or bound another colour.
        ThemeColorHelper.setBackgroundColorWith(this, Theme.key_actionBarDefault, resourcesProvider);

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        titleTextView.setTextColor(titleColor);
        // The title is added first, so the back button and menu, added later, draw above it where
        // they overlap. This can happen under setAllowOverlayTitle.
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
    }

    public static int getCurrentActionBarHeight() {
        // This is the height of the bar row alone; onMeasure adds the status bar height when
        // occupyStatusBar is set.
        return AndroidUtilities.dp(56);
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    // === BACK BUTTON, TITLE ===

    public void setBackButtonDrawable(Drawable drawable) {
        ensureBackButton();
        // A BackDrawable is recoloured through its own setColor. Any other drawable gets an SRC_IN
        // filter, which keeps its alpha and paints every visible pixel primaryColor. A null
        // drawable hides the button (GONE), which moves the title start from 72dp back to 20dp.
        if (drawable instanceof BackDrawable) {
            ((BackDrawable) drawable).setColor(primaryColor);
        } else if (drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
        }
        backButtonImageView.setImageDrawable(drawable);
        backButtonImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setBackButtonImage(int resId) {
        ensureBackButton();
        backButtonImageView.setImageResource(resId);
        // The filter goes on the ImageView rather than the drawable, the same route
        // setPrimaryColor takes for a non-BackDrawable image.
        backButtonImageView.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
        backButtonImageView.setVisibility(VISIBLE);
    }

    private void ensureBackButton() {
        // Creates the button only once; later calls just change its image.
        if (backButtonImageView != null) {
            return;
        }
        backButtonImageView = new ImageView(getContext());
        backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
        // The selector takes secondaryColor as it is now; setSecondaryColor later recolours this
        // same background.
        backButtonImageView.setBackground(Theme.createSelectorDrawable(secondaryColor));
        // The listener is read at tap time, so a listener set after the button exists still
        // receives -1.
        backButtonImageView.setOnClickListener(v -> {
            if (actionBarMenuOnItemClick != null) {
                actionBarMenuOnItemClick.onItemClick(-1);
            }
        });
        addView(backButtonImageView, new LayoutParams(AndroidUtilities.dp(54), getCurrentActionBarHeight(), Gravity.LEFT | Gravity.TOP));
    }

    public View getBackButton() {
        // Returns null until one of the back button setters has run.
        return backButtonImageView;
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
        // Only null hides the title; an empty string leaves the view VISIBLE with no text.
        titleTextView.setVisibility(title == null ? GONE : VISIBLE);
    }

    public CharSequence getTitle() {
        return titleTextView.getText();
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /** Lets the title run over the menu area when it is longer than the space left of the menu. */
    public void setAllowOverlayTitle(boolean allow) {
        allowOverlayTitle = allow;
        requestLayout();
    }

    // === MENU ===

    public ActionBarMenu createMenu() {
        // Creates and adds the menu once, right-aligned and one row tall; later calls return the
        // same instance.
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, new LayoutParams(LayoutParams.WRAP_CONTENT, getCurrentActionBarHeight(), Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    /**
     * Package-private path for forwarding an item id; nothing happens while no listener is set.
     */
    void onMenuItemClick(int id) {
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    // === PLACEMENT ===

    /** The bar reserves the status bar height above its content (the default). */
    public void setOccupyStatusBar(boolean value) {
        occupyStatusBar = value;
        requestLayout();
    }

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }

    /** When false the fragment's screen adds the bar itself instead of the fragment stack. */
    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }

    /** Draws the thin shadow line under the bar. */
    public void setCastShadows(boolean value) {
        castShadows = value;
        invalidate();
    }

    /**
     * The bar shows its shadow only once {@code listView} is scrolled off its top, and hides it
     * while the list rests at the top.
     */
    public void setAdaptiveBackground(RecyclerView listView) {
        // canScrollVertically(-1) is true while the list can still scroll up, meaning it is off
        // its top. Reading it before adding the listener makes an already scrolled list show the
        // shadow at once.
        contentScrolled = listView.canScrollVertically(-1);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean scrolled = recyclerView.canScrollVertically(-1);
                // Invalidates only when the state flips, so ongoing scrolling does not redraw the
                // bar on every frame.
                if (scrolled != contentScrolled) {
                    contentScrolled = scrolled;
                    invalidate();
                }
            }
        });
        invalidate();
    }

    // === COLOURS (bound by ThemeColorHelper) ===

    public void setTitleColor(int color) {
        // Stored so that getTitleColorToSet can report it.
        titleColor = color;
        titleTextView.setTextColor(color);
    }

    public int getTitleColorToSet() {
        return titleColor;
    }

    public void setSubtitleColor(int color) {
        // Only stored; it is read back through getSubtitleColorInternal.
        subtitleColor = color;
    }

    public int getSubtitleColorInternal() {
        return subtitleColor;
    }

    /** The item colour; {@code popup} sets the colour of the menu popups' items instead. */
    public void setPrimaryColor(int color, boolean popup) {
        // Both branches end in menu.updateItemColors, so a popup-only change still reaches the
        // menu. Example: setPrimaryColor(c, true) leaves the back button untouched and changes
        // only primaryAltColor.
        if (popup) {
            primaryAltColor = color;
        } else {
            primaryColor = color;
            if (backButtonImageView != null) {
                Drawable drawable = backButtonImageView.getDrawable();
                // Follows the same route the back button setters used to tint the image, so the
                // new colour replaces the old one.
                if (drawable instanceof BackDrawable) {
                    ((BackDrawable) drawable).setColor(color);
                } else {
                    backButtonImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
                }
            }
        }
        if (menu != null) {
            menu.updateItemColors();
        }
    }

    /** The item selector colour; {@code popup} sets the menu popups' selector colour instead. */
    public void setSecondaryColor(int color, boolean popup) {
        if (popup) {
            secondaryAltColor = color;
        } else {
            secondaryColor = color;
            if (backButtonImageView != null) {
                // Recolours the selector that ensureBackButton built from secondaryColor instead
                // of creating a new one.
                Theme.setDrawableColor(backButtonImageView.getBackground(), color, true);
            }
        }
        if (menu != null) {
            menu.updateItemColors();
        }
    }

    // === BACKGROUND ===

    /**
     * Paints {@code drawable} as the bar's own background, recoloured by setBackgroundColor; the
     * menu shows it through (see {@link #isBackgroundFor}).
     */
    public void setCustomBackground(Drawable drawable, Theme.ResourcesProvider resourcesProvider) {
        // Passing null turns the custom path off, so setBackgroundColor goes back to the plain
        // view background.
        customBackground = drawable;
        hasCustomBackground = drawable != null;
        // Resets the stored colour from key_actionBarDefault using the provider passed here, which
        // can differ from the bar's own provider.
        backgroundColor = Theme.getColor(Theme.key_actionBarDefault, resourcesProvider);
        if (drawable != null) {
            // The callback routes the drawable's invalidations to this view, and verifyDrawable
            // accepts them for this drawable.
            drawable.setCallback(this);
        }
        invalidate();
    }

    /** Re-reads the bar's colours from its theme and repaints it. */
    public void updateColors() {
        // Each setter also updates its own view. Both colour setters call menu.updateItemColors,
        // so the menu refreshes twice. Popup colours and the background are left unchanged.
        setTitleColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        setSubtitleColor(Theme.getColor(Theme.key_actionBarDefaultSubtitle, resourcesProvider));
        setPrimaryColor(Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider), false);
        setSecondaryColor(Theme.getColor(Theme.key_actionBarDefaultSelector, resourcesProvider), false);
        shadowPaint.setColor(Theme.getColor(Theme.key_actionBarShadow, resourcesProvider));
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        // While a custom background is set, the colour only tints that drawable. Any plain view
        // background stays unchanged and is still drawn beneath it by View.draw.
        if (hasCustomBackground) {
            backgroundColor = color;
            Theme.setDrawableColor(customBackground, color);
            invalidate();
        } else {
            super.setBackgroundColor(color);
        }
    }

    public int getBackgroundColor() {
        if (hasCustomBackground) {
            return backgroundColor;
        }
        Drawable background = getBackground();
        // Example: after setBackgroundColor(0xFF2196F3) without a custom background, the view
        // holds a ColorDrawable and that colour is returned. With no background, or any other
        // drawable, the result is 0.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    /** True when the bar's background is what shows behind {@code view} (its menu without a background of its own). */
    public boolean isBackgroundFor(View view) {
        // True only for the menu itself and only while the menu has no background of its own; null
        // and every other view give false.
        return view != null && view == menu && menu.getBackground() == null;
    }

    public int getBackgroundColorFor(View view) {
        // Returns 0 for "not the bar's colour", which cannot be told apart from a fully
        // transparent bar colour.
        return isBackgroundFor(view) ? getBackgroundColor() : 0;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == customBackground || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (customBackground != null) {
            // Bounds are set on every draw so the drawable follows size changes. It is painted
            // before super.onDraw and before the children.
            customBackground.setBounds(0, 0, getWidth(), getHeight());
            customBackground.draw(canvas);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (castShadows && contentScrolled) {
            // Drawn after the children so it lies over them along the bottom edge. max(1,
            // dp(0.5f)) keeps the line at least one pixel high.
            canvas.drawRect(0, getHeight() - Math.max(1, AndroidUtilities.dp(0.5f)), getWidth(), getHeight(), shadowPaint);
        }
    }

    // === LAYOUT ===

    private int topInset() {
        // Read at each measure and layout, so a changed statusBarHeight takes effect on the next
        // layout pass.
        return occupyStatusBar ? AndroidUtilities.statusBarHeight : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barHeight = getCurrentActionBarHeight();
        // Example: with a 24dp status bar the bar measures 56 + 24 = 80dp, unless the parent gives
        // an EXACTLY height, which wins.
        int height = barHeight + topInset();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // Must agree with the left edge onLayout picks, or the title would be measured for one
        // width and placed at another x.
        int left = backButtonImageView != null && backButtonImageView.getVisibility() != GONE ? AndroidUtilities.dp(72) : AndroidUtilities.dp(20);
        int menuWidth = 0;
        if (menu != null) {
            // The menu is measured before the title because the title's width depends on the
            // menu's width.
            menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
            menuWidth = menu.getMeasuredWidth();
        }
        if (backButtonImageView != null) {
            backButtonImageView.measure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(54), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
        }
        // Example: width 360dp, a visible back button (left 72dp) and a 96dp menu give the title
        // at most 360 - 72 - (96 + 20) = 172dp. With allowOverlayTitle it gets 360 - 72 - 20 =
        // 268dp and may run under the menu. Clamping at 0 keeps a narrow bar from producing a
        // negative spec.
        int titleWidth = Math.max(0, width - left - (allowOverlayTitle ? AndroidUtilities.dp(20) : menuWidth + AndroidUtilities.dp(20)));
        titleTextView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.AT_MOST));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != titleTextView && child != menu && child != backButtonImageView && child.getVisibility() != GONE) {
                // Extra children are measured against the full height, inset included, as an exact
                // parent size, with their own layout params and margins applied.
                measureChildWithMargins(child, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The back button, menu and title all sit in the row below the inset; the inset itself
        // stays empty of them.
        int top = topInset();
        int barHeight = getCurrentActionBarHeight();
        int width = r - l;
        int left = AndroidUtilities.dp(20);
        if (backButtonImageView != null && backButtonImageView.getVisibility() != GONE) {
            backButtonImageView.layout(0, top, backButtonImageView.getMeasuredWidth(), top + barHeight);
            left = AndroidUtilities.dp(72);
        }
        if (menu != null && menu.getVisibility() != GONE) {
            menu.layout(width - menu.getMeasuredWidth(), top, width, top + barHeight);
        }
        // Centres the title vertically within the row, below the inset.
        int titleTop = top + (barHeight - titleTextView.getMeasuredHeight()) / 2;
        titleTextView.layout(left, titleTop, left + titleTextView.getMeasuredWidth(), titleTop + titleTextView.getMeasuredHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == titleTextView || child == menu || child == backButtonImageView || child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // -1 is FrameLayout's unspecified gravity, treated here as left and top.
            int gravity = lp.gravity == -1 ? Gravity.LEFT | Gravity.TOP : lp.gravity;
            // RIGHT aligns against rightMargin, CENTER_HORIZONTAL centres across the full width
            // ignoring margins, and anything else uses leftMargin.
            int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT ? width - w - lp.rightMargin
                    : (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? (width - w) / 2 : lp.leftMargin;
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // BOTTOM measures from the full height, so the child lands on the bar's bottom edge.
            // CENTER_VERTICAL centres in the row below the inset; for example, a 24dp inset, a
            // 56dp row and a 40dp child give y = 24 + 8 = 32dp. Otherwise the child starts
            // topMargin below the inset.
            int y = vertical == Gravity.BOTTOM ? (b - t) - h - lp.bottomMargin
                    : vertical == Gravity.CENTER_VERTICAL ? top + (barHeight - h) / 2 : top + lp.topMargin;
            child.layout(x, y, x + w, y + h);
        }
    }
}
