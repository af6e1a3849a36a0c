/*
 * Shows a payment recipient in a rounded pill centred in the frame: the avatar and display name
 * when a user is known, otherwise a generic label with the avatar hidden, and in both cases a
 * shortened address line below. setRecipient stores the user, and the pill's one click listener
 * reads that stored user at tap time to choose between the two callbacks given to the constructor,
 * so taps always follow the latest setRecipient call. getContentBottom lets the screen place
 * content under the pill.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The pill at the top of the send screen: the recipient's avatar and name (tapping opens the
 * profile) or, for a bare address, its short form (tapping tells about sending to addresses).
 */
public class RecipientHeaderView extends FrameLayout {
    private final Theme.ResourcesProvider resourcesProvider;
    private final AvatarImageView avatarView;
    private final TextView nameView;
    private final TextView addressView;
    private final LinearLayout pill;
    /**
     * The user from the latest setRecipient call, null for a bare address; the click handler and
     * getUser both read it.
     */
    private TLRPC.User user;

    public RecipientHeaderView(Context context, Theme.ResourcesProvider resourcesProvider, Runnable onProfileClick, Runnable onAddressClick) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        pill = new LinearLayout(context);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        // Only 4dp on the left so the 32dp avatar sits close to the rounded end; with 4dp above
        // and below, a pill no taller than the avatar is 40dp high, which the 20dp corner radius
        // turns into fully round ends.
        pill.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(14), AndroidUtilities.dp(4));
        // The tint is the theme's main text colour at 6% alpha, so the pill stays faint in both
        // light and dark themes.
        pill.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(20), Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider), 0.06f)));
        addView(pill, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));

        avatarView = new AvatarImageView(context);
        // A 16dp radius on a 32dp view makes the avatar a circle.
        avatarView.setRoundRadius(AndroidUtilities.dp(16));
        pill.addView(avatarView, LayoutHelper.createLinear(32, 32));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        pill.addView(texts, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_VERTICAL, 8, 0, 0, 0));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        nameView.setTypeface(AndroidUtilities.bold());
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        texts.addView(nameView);
        addressView = new TextView(context);
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        addressView.setSingleLine();
        addressView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        texts.addView(addressView);

        // The choice is made at tap time from the current user field, so one listener serves both
        // modes.
        pill.setOnClickListener(v -> {
            if (user != null) {
                onProfileClick.run();
            } else {
                onAddressClick.run();
            }
        });
    }

    /** Shows the user (when known) and the address (short); a missing address shows as loading. */
    public void setRecipient(TLRPC.User user, String address) {
        this.user = user;
        // A known user shows avatar and name; otherwise the avatar is GONE, which lets the text
        // column move left to the pill's edge.
        if (user != null) {
            AvatarDrawable drawable = new AvatarDrawable();
            drawable.setInfo(user);
            avatarView.setForUser(user, drawable);
            avatarView.setVisibility(VISIBLE);
            nameView.setText(UserObject.getUserName(user));
        } else {
            avatarView.setVisibility(GONE);
            nameView.setText(LocaleController.getString(R.string.WalletRecipientAddress));
        }
        // A null address shows the loading string instead of a short form, so the line is never
        // empty.
        addressView.setText(address != null ? WalletUtils.shortAddress(address) : LocaleController.getString(R.string.WalletAddressLoading));
    }

    public TLRPC.User getUser() {
        return user;
    }

    /** Where the pill's content ends, in this view's coordinates. */
    public float getContentBottom() {
        // This is in this view's coordinates and stays 0 until the pill has been laid out.
        return pill.getBottom();
    }
}
