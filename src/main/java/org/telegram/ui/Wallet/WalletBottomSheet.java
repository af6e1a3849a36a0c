/*
 * Shows a given view group as the only row of a bottom sheet list, styled with the theme's sheet
 * background. resolveThemeColor supplies the one color used for the sheet, header, bottom band and
 * navigation bar, so overriding it restyles all of them. As the sheet moves,
 * onContentOffsetChanged stores the offset that onDrawBackground uses for the bottom band and pins
 * the header.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BottomSheetBase;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;

public class WalletBottomSheet extends BottomSheetBase implements Theme.ColorKeysProvider {
    private final Paint dimPaint = new Paint();

    private ViewGroup anchorGroup;
    private CharSequence title;
    private float sheetOffset;

    private UniversalAdapter adapter;

    public WalletBottomSheet(Context context, ViewGroup anchorGroup, Theme.ResourcesProvider resourceProvider) {
        super(context, null,true, false, false, resourceProvider);
        topPadding = 0.1f;

        this.anchorGroup = anchorGroup;

        recyclerListView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);

        updateColors();

        // adapter is assigned in createAdapter, which must have run before this line.
        adapter.setAnimated(false);
        // The list counted its rows inside super(), before anchorGroup was set: fill them again.
        adapter.update(false);
    }

    private void addAnchorItem(ArrayList items, UniversalAdapter a) {
        items.add(UItem.asCustom(this.anchorGroup));
    }

    protected int resolveThemeColor() {
        return getThemedColor(Theme.key_sheetBackground);
    }

    @Override
    public void setNavBarColor(int color) {
        super.setNavBarColor(color);
        AndroidUtilities.updateNavigationBar(this, 0, false);
    }

    @Override
    protected void onDrawBackground(Canvas canvas) {
        // When the sheet is narrower than its container, the band stays within the sheet minus its
        // side padding; otherwise it spans the full width.
        boolean needMatchParent = containerView.getWidth() < container.getWidth();
        float listTop = container.getHeight();
        float visiblePinnedContentTop = containerView.getY() + sheetOffset + contentTopOffset;
        // The band covers the navigation bar strip, or starts lower when the content top sits
        // below it. With height 2000 and a bar of 100, a content top of 1500 gives fromY 1900, and
        // a content top of 2050 draws nothing.
        float fromY = Math.max(listTop - AndroidUtilities.navigationBarHeight, visiblePinnedContentTop);
        if (fromY >= listTop) {
            return;
        }
        float toY = listTop;

        canvas.drawRect(needMatchParent ? containerView.getX() + backgroundPaddingLeft : 0, fromY, needMatchParent ? containerView.getX() + containerView.getWidth() - backgroundPaddingLeft : container.getWidth(), toY, dimPaint);
    }

    @Override
    public void addColorKeys(HashSet colorKeys) {
        colorKeys.add(Theme.key_sheetBackground);
    }

    @Override
    protected GlassRecyclerView.SelectionAdapter createAdapter(GlassRecyclerView rv) {
        adapter = new UniversalAdapter(
                rv, this.getContext(), currentAccount, 0, true,
                (items, a) -> addAnchorItem((ArrayList) items, a),
                resourcesProvider
        );
        return adapter;
    }

    @Override
    protected CharSequence getTitle() {
        return title;
    }

    @Override
    public void onContentOffsetChanged(float offset) {
        super.onContentOffsetChanged(offset);
        sheetOffset = offset;
        if (headerView != null) {
            float listTop = containerView.getY() + offset + contentTopOffset;
            // The header's bottom follows the list top but never rises above the status bar plus
            // 56dp plus its own height; with a list top of 300 and a baseline of 400, it stays at
            // 400.
            float baseline = AndroidUtilities.statusBarHeight + AndroidUtilities.dp(56f) + headerView.getHeight();
            float pinnedHeaderY = Math.max(listTop, baseline);
            float translation = pinnedHeaderY - headerView.getBottom();
            headerView.setTranslationY(translation);
        }
    }

    @Override
    public void show() {
        if (getWindow() != null) {
            AndroidUtilities.prepareDialogWindow(getWindow());
        }
        super.show();

        int colorStatus = resolveThemeColor();
        setNavBarColor(colorStatus);
        // A background with perceived brightness above .721 requests a light status bar.
        boolean lightStatusBar = AndroidUtilities.computePerceivedBrightness(colorStatus) > .721f;
        AndroidUtilities.setLightStatusBar(this, lightStatusBar);

        Window window = getWindow();
        if (window != null) {
            window.getDecorView().requestApplyInsets();
        }
    }

    @Override
    public void updateColors() {
        // One theme color goes to the band paint, the sheet and the header, and anchorGroup is
        // then redrawn.
        final int c = resolveThemeColor();
        dimPaint.setColor(c);
        setSheetBackgroundColor(c);
        setHeaderBackgroundColor(c);
        if (anchorGroup != null)
            anchorGroup.invalidate();

    }
}
