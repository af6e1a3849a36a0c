/*
 * Pager adapter supplying the wallet's assets page and, when the fragment has an NFT tab, a
 * collectibles page. Each page is built once in createView and cached in the fragment's pages
 * array for reuse. Item filling, clicks and long clicks are routed back to the fragment, with
 * dispatchResult choosing the main or the NFT fill by position. The view type equals the position,
 * so the two pages never share a view type.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.ViewPagerFixed;

class WalletPagerAdapter extends ViewPagerFixed.Adapter {
    final WalletFragment fragment;
    final Context context;

    WalletPagerAdapter(WalletFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return WalletFragment.hasNftTab(fragment) ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type keeps the assets and collectibles pages from being
        // recycled into each other.
        return position;
    }

    @Override
    public void bindView(View view, int position, int viewType) {
        WalletFragment.bindPage(fragment, (UniversalRecyclerView) view, false);
    }

    @Override
    public CharSequence getItemTitle(int position) {
        return LocaleController.getString(position == 0 ? R.string.WalletAssets : R.string.WalletCollectibles);
    }

    @Override
    public View createView(int position) {
        // A cached page is returned as is, so each position keeps a single recycler instance.
        if (WalletFragment.getPages(fragment)[position] != null) {
            return WalletFragment.getPages(fragment)[position];
        }
        // Page 1 passes 3 as tabContextId and page 0 passes -1; both pages use a column count of
        // 1.
        UniversalRecyclerView container = new WalletPageView(this,
            context,
            fragment.currentAccount,
            fragment.classGuid,
            false,
            (items, adapter) -> WalletPagerAdapter.this.dispatchResult(position, (ArrayList) items, (UniversalAdapter) adapter),
            (item, view, num, x, y) -> fragment.onItemClick((UItem) item, (View) view, (Integer) num, (Float) x, (Float) y),
            (item, view, num, x, y) -> fragment.onItemLongClick((UItem) item, (View) view, (Integer) num, (Float) x, (Float) y),
            fragment.getResourceProvider(),
            position == 1 ? 3 : -1,
            1
        );
        if (position == 1) {
            // The collectibles grid gets side and vertical padding; with clipToPadding turned off
            // below, items still draw into that padding while scrolling.
            container.setPadding(AndroidUtilities.dp(9), AndroidUtilities.dp(4), AndroidUtilities.dp(9), AndroidUtilities.dp(12));
        }

        container.setFocusableInTouchMode(false);
        container.setClipChildren(false);
        container.setClipToPadding(false);

        if (position == 0) {
            container.useDefaultSelector();
        } else {
            // The NFT page pairs its selector type with a fully transparent colour, so no selector
            // highlight shows there.
            container.setSelectorType(9);
            container.setSelectorDrawableColor(0x00000000);
        }

        container.adapter.setApplyBackground(false);
        // The listener stores this position so it can pick the matching fragment scroll handler.
        container.addOnScrollListener(new PageScrollListener(this, position));

        WalletFragment.getPages(fragment)[position] = container;

        return container;
    }

    private void dispatchResult(int position, ArrayList items, UniversalAdapter adapter) {
        if (position == 0) {
            WalletFragment.fillMainItems(fragment, items, adapter);
        } else {
            WalletFragment.fillNftItems(fragment, items, adapter);
        }
    }
}
