/*
 * Builds a static screen with a Premium title, a line naming the feature and a line with the
 * account's Premium status. source only picks the feature text: "qr_emoji" gets its own string,
 * and any other value, including null, gets the generic one. The status is read once, when the
 * view is created, and is not updated while the screen stays open.
 */
package org.telegram.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Tells the user that the feature they tried (source, e.g. "qr_emoji") comes with Premium and
 * whether Premium is active on the current account.
 */
public class PremiumPreviewFragment extends BaseFragment {

    /**
     * Used only in createView to choose the feature text.
     */
    private final String source;

    public PremiumPreviewFragment(String source) {
        super();
        this.source = source;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.PremiumTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));

        TextView feature = new TextView(context);
        feature.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        feature.setTypeface(AndroidUtilities.bold());
        feature.setGravity(Gravity.CENTER);
        feature.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        // Calling equals on the literal keeps a null source from throwing.
        feature.setText(LocaleController.getString("qr_emoji".equals(source) ? R.string.PremiumFeatureQrEmoji : R.string.PremiumFeatureGeneric));
        content.addView(feature, LayoutHelper.createLinear(-1, -2, 24, 32, 24, 0));

        TextView status = new TextView(context);
        status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        // Reads isPremium from the account's config at view creation, so a status change while the
        // screen is open is not shown until the view is built again.
        status.setText(LocaleController.getString(getUserConfig().isPremium() ? R.string.PremiumActive : R.string.PremiumNotActive));
        content.addView(status, LayoutHelper.createLinear(-1, -2, 24, 12, 24, 24));

        fragmentView = content;
        return content;
    }
}
