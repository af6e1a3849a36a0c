/*
 * Shows a checkbox list of verifier users for the current account and saves each toggle.
 * createView builds the action bar and a UniversalRecyclerView whose fill, onClick and onLongClick
 * callbacks drive the list. It then asks VerifierSettingsStore for the items through a callback
 * into setItems, which replaces the shared items list and refreshes the adapter. fill turns that
 * list into check rows plus a footer, and onClick flips an item's enabled flag, saves it and
 * refreshes.
 */
package app.quadafen;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.AvatarSpan;

public class VerifierSettingsFragment extends BaseFragment {

    private final ArrayList<VerifierSettingsStore.VerifierItem> items = new ArrayList<>();
    /**
     * Caches row labels by item, so each avatar-and-name label is built once and reused on later
     * fills; setItems does not clear it.
     */
    private final HashMap<VerifierSettingsStore.VerifierItem, SpannableStringBuilder> buildCache = new HashMap<>();
    /**
     * Stays null until createView runs, so setItems and onClick check it before asking for a
     * refresh.
     */
    private UniversalRecyclerView listView;

    /**
     * Each row's id is its index in items, which lets onClick find the item again from the clicked
     * row.
     */
    private void fill(ArrayList<UItem> items, UniversalAdapter adapter) {
        for (int i = 0; i < this.items.size(); i++) {
            VerifierSettingsStore.VerifierItem item = this.items.get(i);
            SpannableStringBuilder b = buildCache.get(item);
            if (b == null) {
                b = new SpannableStringBuilder();
                // The first character only holds the place for the avatar span set below, and the
                // spaces after it separate the avatar from the name.
                b.append("a   ");
                // the first character is replaced by the user's avatar
                AvatarSpan span = new AvatarSpan(null, currentAccount, 24f);
                span.setUser(item.user);
                b.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                b.append(UserObject.getUserName(item.user));
                buildCache.put(item, b);
            }

            // A row shows as checked when its item is disabled. For example, an item with enabled
            // true renders unchecked.
            items.add(UItem.asCheck(i, b).setChecked(!item.enabled));
        }
        items.add(UItem.asFooter(LocaleController.getString(R.string.OZ0)));
    }

    /**
     * Copies the elements instead of keeping the caller's list. If the view does not exist yet, no
     * refresh is requested and the first fill picks up the items.
     */
    private void setItems(ArrayList<VerifierSettingsStore.VerifierItem> newItems) {
        items.clear();
        items.addAll(newItems);

        if (listView != null && listView.adapter != null) {
            listView.adapter.update(true);
        }
    }

    private void onClick(UItem item, View v, int position, float x, float y) {
        // Ignores rows that are not check rows and ids that fall outside items.
        if (item.viewType == UniversalAdapter.VIEW_TYPE_CHECK && item.id >= 0 && item.id < items.size()) {
            VerifierSettingsStore.VerifierItem verifierItem = items.get(item.id);
            // The flag is flipped in memory before it is saved under the account and user id, so
            // the stored value matches what the next fill renders.
            verifierItem.enabled = !verifierItem.enabled;

            VerifierSettingsStore.saveEnabled(getContext(), currentAccount, verifierItem.user.id, verifierItem.enabled);

            if (listView != null && listView.adapter != null) {
                listView.adapter.update(true);
            }
        }
    }

    private boolean onLongClick(UItem item, View v, int position, float x, float y) {
        return false;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.MZ0));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is treated as the back button and closes the fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        ThemeColorHelper.setBackgroundColorWith(root, Theme.key_windowBackgroundWhite, resourceProvider);

        listView = new UniversalRecyclerView(
            this,
            (ArrayList<UItem> items, UniversalAdapter adapter) -> fill(items, adapter),
            (UItem item, View v, Integer position, Float x, Float y) ->
                onClick(item, v, position, x, y),
            (UItem item, View v, Integer position, Float x, Float y) ->
                onLongClick(item, v, position, x, y)
        );
        root.addView(listView, LayoutHelper.createFrame(-1, -1, Gravity.FILL));

        // Until this callback delivers items, fill produces only the footer row.
        VerifierSettingsStore.loadItems(getContext(), currentAccount, items -> setItems(items));

        fragmentView = root;
        return root;
    }
}
