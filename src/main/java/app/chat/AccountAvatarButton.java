package app.chat;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLocation;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.AvatarImageView;

public final class AccountAvatarButton {
    public static final AccountAvatarButton instance = new AccountAvatarButton();

    private AccountAvatarButton() {
    }

    /**
     * Returns null when there is no holder or hasMultipleAccounts is false, so callers must handle
     * null. Otherwise adds a 56dp-wide button with the current user's avatar. Tap, long press, or
     * a drag below the button opens the account menu.
     */
    public static final ActionBarMenuItem createAccountButton(BaseFragment fragment, ActionBarMenu holder, int menuPosition, Utilities.Callback onAccountSelected) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(onAccountSelected, "onSelected");
        int currentAccount = fragment.getCurrentAccount();
        if (holder == null || !hasMultipleAccounts(currentAccount)) {
            return null;
        }
        ActionBarMenuItem kSubmenuButton = holder.addItemWithWidth(menuPosition, 0, AndroidUtilities.dp(56.0f));
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(AndroidUtilities.dp(12.0f));
        avatarDrawable.setInfo(currentAccount, user);
        AvatarImageView avatarImageView = new AvatarImageView(holder.getContext());
        avatarImageView.setRoundRadius(AndroidUtilities.dp(18.0f));
        avatarImageView.getImageReceiver().setCurrentAccount(currentAccount);
        // Uses the photo's stripped bitmap as the placeholder when there is one. With no user,
        // photo or bitmap, it falls back to the drawn initials avatar.
        avatarImageView.setImage(ImageLocation.getForUser(user, 1), "50_50", ImageLocation.getForUser(user, 2), "50_50", (user == null || user.photo == null || user.photo.strippedBitmap == null) ? avatarDrawable : user.photo.strippedBitmap, user);
        // 36x36 frame with gravity 17, which is Gravity.CENTER.
        kSubmenuButton.addView(avatarImageView, LayoutHelper.createFrame(36, 36, 17));
        final Ref.ObjectRef touchListenerHolder = new Ref.ObjectRef();
        // Restores the touch listener once the account menu is dismissed.
        Runnable runnable = () -> {
            // The reinstall is posted to the UI thread rather than run in place.
            AndroidUtilities.runOnUIThread(() -> {
                kSubmenuButton.setOnTouchListener((View.OnTouchListener) touchListenerHolder.element);
            });
        };
        // The listener is stored in the holder so the dismiss runnable can put it back later.
        // Action 2 is ACTION_MOVE. Moving below the bottom edge opens the menu once and consumes
        // the event. Cancelling the long press stops the long-click handler from opening a second
        // menu.
        kSubmenuButton.setOnTouchListener((View.OnTouchListener) (touchListenerHolder.element = (View.OnTouchListener) (view, motionEvent) -> {
            if (motionEvent.getActionMasked() == 2) {
                float y2 = motionEvent.getY();
                Intrinsics.checkNotNull(view);
                if (y2 > view.getHeight()) {
                    view.cancelLongPress();
                    view.setOnTouchListener(null);
                    instance.showAccountMenu(fragment, view, onAccountSelected, runnable);
                    return true;
                }
            }
            return false;
        }));
        kSubmenuButton.setOnClickListener((view) -> {
            instance.showAccountMenu(fragment, view, onAccountSelected, runnable);
        });
        kSubmenuButton.setOnLongClickListener((view) -> {
            instance.showAccountMenu(fragment, view, onAccountSelected, runnable);
            return true;
        });
        return kSubmenuButton;
    }

    /**
     * True only when collectAccounts returns at least one entry for this account.
     */
    public static final boolean hasMultipleAccounts(int currentAccount) {
        ArrayList arrayList = new ArrayList();
        AccountsHelper.collectAccounts(arrayList, currentAccount);
        return !arrayList.isEmpty();
    }

    /**
     * Every tap path shares onDismiss, so the touch listener is restored whichever way the menu
     * opened.
     */
    private final void showAccountMenu(BaseFragment fragment, View view, final Utilities.Callback onAccountSelected, Runnable onDismiss) {
        final int currentAccount = fragment.getCurrentAccount();
        ArrayList arrayList = new ArrayList();
        AccountsHelper.collectAccounts(arrayList, -1);
        // The current account is forced to the front when it is absent, so it is always listed and
        // marked selected.
        if (!arrayList.contains(currentAccount)) {
            arrayList.add(0, Integer.valueOf(currentAccount));
        }
        final ItemOptions menu = ItemOptions.makeOptions(fragment, view);
        menu.setWidth(230);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            final int intValue = ((Number) it.next()).intValue();
            // Picking the current account only closes the menu. Any other account is passed to the
            // callback.
            menu.addAccountItem(intValue, intValue == currentAccount, () -> {
                menu.dismiss();
                if (intValue != currentAccount) {
                    onAccountSelected.run(intValue);
                }
            });
        }
        // 48dp circle, scaled, in the menu colour, with a 6dp shadow blur offset 1dp down at 15%
        // of the shadow colour's alpha.
        ShapeDrawable background = Theme.createCircleDrawable((int) AndroidUtilities.scaleSize((float) AndroidUtilities.dp(48.0f)), fragment.getThemedColor(Theme.key_menuBackground));
        background.getPaint().setShadowLayer((float) AndroidUtilities.dp(6.0f), 0.0f, (float) AndroidUtilities.dp(1.0f), Theme.multAlpha(fragment.getThemedColor(Theme.key_menuShadow), 0.15f));
        // Pulls the background 4dp outward on every side, and the menu is then shifted 4dp up.
        menu.setBackgroundPadding(-AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f));
        menu.setMenuBackground(background);
        menu.translate(0.0f, -AndroidUtilities.dp(4.0f));
        // 5 is Gravity.RIGHT.
        menu.setGravity(5);
        if (onDismiss != null) {
            menu.setOnDismiss(onDismiss);
        }
        menu.show();
    }
}
