/*
 * Recycler page for the wallet pager that behaves like UniversalRecyclerView, except that pinned
 * PinnableWalletView children cannot take the selector.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.view.View;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UniversalRecyclerView;

class WalletPageView extends UniversalRecyclerView {

    /**
     * Passes every argument to UniversalRecyclerView unchanged.
     */
    WalletPageView(WalletPagerAdapter adapter, Context context, int currentAccount, int classGuid, boolean recyclerViewParenting, Utilities.Callback2 onItemsFilled, Utilities.Callback5 onClickRecyclerItem, Utilities.Callback5Return onLongClickRecyclerItem, Theme.ResourcesProvider resourcesProvider, int tabContextId, int columnCount) {
        super(context, currentAccount, classGuid, recyclerViewParenting, onItemsFilled, onClickRecyclerItem, onLongClickRecyclerItem, resourcesProvider, tabContextId, columnCount);
    }

    @Override
    protected boolean allowSelectChildAtPosition(View view) {
        // Views that are not pinnable, and pinnable views that are not pinned, may be selected; a
        // pinned one is refused, which leaves it without a selector highlight.
        return !(view instanceof PinnableWalletView) || !((PinnableWalletView) view).isPinned();
    }

}
