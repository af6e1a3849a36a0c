/*
 * Shows a bottom sheet saying an import replaced the account's wallet: a bold title, an
 * explanation, the previous wallet's address in a monospaced rounded box, and an OK button. The
 * static build method creates the whole layout before the superclass constructor runs, and the
 * private constructor then finds the OK button as the layout's last child and makes it dismiss the
 * sheet.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Stories.recorder.ActionButton;

/** Tells that an import replaced the account's wallet, showing the previous wallet's address to keep. */
public class ReplacedWalletSheet extends WalletBottomSheet {

    public ReplacedWalletSheet(Context context, int currentAccount, String previousAddress) {
        // The layout is built in a static helper because it has to exist before the super call.
        this(context, build(context, previousAddress));
    }

    private ReplacedWalletSheet(Context context, LinearLayout layout) {
        super(context, layout, null);
        // Relies on build adding the OK button last; adding any view after it would break this
        // cast.
        ActionButton ok = (ActionButton) layout.getChildAt(layout.getChildCount() - 1);
        ok.setOnClickListener(v -> dismiss());
    }

    private static LinearLayout build(Context context, String previousAddress) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = WalletUtils.createTextView(context, LocaleController.getString(R.string.WalletReplacedTitle), 20, null);
        title.setTypeface(AndroidUtilities.bold());
        layout.addView(title, LayoutHelper.createLinear(-1, -2, 24, 24, 24, 8));
        layout.addView(WalletUtils.createTextView(context, LocaleController.getString(R.string.WalletReplacedText), 14, null), LayoutHelper.createLinear(-1, -2, 24, 0, 24, 12));
        // The address goes through formatPhrase before display.
        TextView address = WalletUtils.createTextView(context, WalletImportFragment.formatPhrase(previousAddress), 14, null);
        // A monospaced font from the app's assets keeps the address characters evenly spaced.
        address.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        address.setGravity(Gravity.CENTER);
        address.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12));
        address.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.keyAddressBackground)));
        layout.addView(address, LayoutHelper.createLinear(-1, -2, 16, 0, 16, 16));
        // Must stay the final child, since the constructor finds it by position.
        ActionButton ok = new ActionButton(context, null).rounded();
        ok.setText(LocaleController.getString(R.string.ok));
        layout.addView(ok, LayoutHelper.createLinear(-1, 44, 16, 0, 16, 16));
        return layout;
    }
}
