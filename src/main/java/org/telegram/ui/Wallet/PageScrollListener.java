/*
 * Scroll listener for one pager page. When a drag starts on any page, it hides the fragment's
 * scroll hint if one exists. Scroll updates go to the main-list handler for page 0 and, posted to
 * run later, to the NFT-list handler for other pages.
 */
package org.telegram.ui.Wallet;

import androidx.recyclerview.widget.RecyclerView;

class PageScrollListener extends RecyclerView.OnScrollListener {
    final WalletPagerAdapter adapter;
    final int position;

    PageScrollListener(WalletPagerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING && WalletFragment.getScrollHint(adapter.fragment) != null) {
            WalletFragment.getScrollHint(adapter.fragment).hide();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (position == 0) {
            WalletFragment.onMainListScrolled(adapter.fragment);
        } else {
            recyclerView.post(() -> WalletFragment.onNftListScrolled(adapter.fragment));
        }
    }
}
