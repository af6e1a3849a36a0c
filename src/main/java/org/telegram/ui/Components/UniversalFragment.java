/*
 * Base for a screen whose whole content is one UniversalRecyclerView. createView sets up the
 * action bar with a back arrow and the subclass's title, then builds the list from the subclass's
 * fillItems, onClick and onLongClick.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;

/**
 * A screen made of one {@link UniversalRecyclerView}: the subclass gives the title, fills the rows
 * and handles their clicks; the back button closes the screen.
 */
public abstract class UniversalFragment extends BaseFragment {

    public UniversalRecyclerView listView;

    protected abstract CharSequence getTitle();

    /**
     * Appends the rows; the adapter calls it on its first query and on each update.
     */
    protected abstract void fillItems(ArrayList<UItem> items, UniversalAdapter adapter);

    protected abstract void onClick(UItem item, View view, int position, float x, float y);

    /**
     * Return true when the long press was handled.
     */
    protected abstract boolean onLongClick(UItem item, View view, int position, float x, float y);

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(getTitle());
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the action bar reports for its back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        // The grey window colour shows wherever rows don't paint their own background.
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray, getResourceProvider()));
        listView = new UniversalRecyclerView(this, this::fillItems, this::onClick, this::onLongClick);
        root.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = root;
        return root;
    }
}
