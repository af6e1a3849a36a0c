/*
 * Builds an action-bar item showing the current account's avatar, and the popup that lists
 * accounts to switch to. createAccountButton adds the item only when hasMultipleAccounts collects
 * any entries, then wires a click, a long click and a downward drag to showAccountMenu. The drag
 * path detaches its own touch listener before opening, and the menu's dismiss callback reinstalls
 * it on the UI thread.
 */
package app.chat;

import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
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
     * Returns null, adding nothing, when holder is null or no accounts are collected; otherwise
     * returns the 56dp-wide item added at menuPosition. onAccountSelected receives the chosen
     * account index and is skipped when the active account is picked again.
     */
    public static final ActionBarMenuItem createAccountButton(BaseFragment fragment, ActionBarMenu holder, int menuPosition, Utilities.Callback onAccountSelected) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(onAccountSelected, "onSelected");
        int currentAccount = fragment.getCurrentAccount();
        if (holder == null || !hasMultipleAccounts(currentAccount)) {
            return null;
        }
        ActionBarMenuItem accountButton = holder.addItemWithWidth(menuPosition, 0, AndroidUtilities.dp(56.0f));
        TLRPC.User user = UserConfig.getInstance(currentAccount).getCurrentUser();
        AvatarDrawable avatarDrawable = new AvatarDrawable();
        avatarDrawable.setTextSize(AndroidUtilities.dp(12.0f));
        avatarDrawable.setInfo(currentAccount, user);
        AvatarImageView avatarImageView = new AvatarImageView(holder.getContext());
        avatarImageView.setRoundRadius(AndroidUtilities.dp(18.0f));
        avatarImageView.getImageReceiver().setCurrentAccount(currentAccount);
        // The stripped bitmap is passed as the thumb when the user, photo and bitmap are all
        // non-null; otherwise the initials drawable built above is used.
        avatarImageView.setImage(ImageLocation.getForUser(user, 1), "50_50", ImageLocation.getForUser(user, 2), "50_50", (user == null || user.photo == null || user.photo.strippedBitmap == null) ? avatarDrawable : user.photo.strippedBitmap, user);
        accountButton.addView(avatarImageView, LayoutHelper.createFrame(36, 36, Gravity.CENTER));
        // A holder object is needed because restoreTouchListener is created before the listener
        // exists, and lambdas can capture only effectively final locals.
        final Ref.ObjectRef touchListenerHolder = new Ref.ObjectRef();
        // Restores the touch listener once the account menu is dismissed.
        Runnable restoreTouchListener = () -> {
            // Going through runOnUIThread means the view is changed on the UI thread, whichever
            // thread runs the dismiss callback.
            AndroidUtilities.runOnUIThread(() -> {
                accountButton.setOnTouchListener((View.OnTouchListener) touchListenerHolder.element);
            });
        };
        // The listener is stored in the holder so the dismiss runnable can put it back later.
        // Moving below the bottom edge opens the menu once and consumes
        // the event. Cancelling the long press stops the long-click handler from opening a second
        // menu.
        accountButton.setOnTouchListener((View.OnTouchListener) (touchListenerHolder.element = (View.OnTouchListener) (view, motionEvent) -> {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float y = motionEvent.getY();
                Intrinsics.checkNotNull(view);
                // getY is relative to the view's top, so a view 100px tall opens the menu at y=101
                // but not at y=100.
                if (y > view.getHeight()) {
                    view.cancelLongPress();
                    // Until dismiss runs restoreTouchListener, the item has no touch listener, so
                    // further drags open nothing.
                    view.setOnTouchListener(null);
                    instance.showAccountMenu(fragment, view, onAccountSelected, restoreTouchListener);
                    return true;
                }
            }
            return false;
        }));
        accountButton.setOnClickListener((view) -> {
            instance.showAccountMenu(fragment, view, onAccountSelected, restoreTouchListener);
        });
        accountButton.setOnLongClickListener((view) -> {
            instance.showAccountMenu(fragment, view, onAccountSelected, restoreTouchListener);
            return true;
        });
        return accountButton;
    }

    /**
     * The list is built fresh on each call; true once collectAccounts adds at least one entry.
     */
    public static final boolean hasMultipleAccounts(int currentAccount) {
        ArrayList accounts = new ArrayList();
        AccountsHelper.collectAccounts(accounts, currentAccount);
        return !accounts.isEmpty();
    }

    private final void showAccountMenu(BaseFragment fragment, View view, final Utilities.Callback onAccountSelected, Runnable onDismiss) {
        final int currentAccount = fragment.getCurrentAccount();
        ArrayList accounts = new ArrayList();
        AccountsHelper.collectAccounts(accounts, -1);
        // If the result of collectAccounts with -1 lacks the fragment's account, it is inserted at
        // index 0 so the active account is listed.
        if (!accounts.contains(currentAccount)) {
            accounts.add(0, Integer.valueOf(currentAccount));
        }
        final ItemOptions menu = ItemOptions.makeOptions(fragment, view);
        menu.setWidth(230);
        Iterator it = accounts.iterator();
        while (it.hasNext()) {
            final int account = ((Number) it.next()).intValue();
            // Each item is marked when it is the active account; tapping any item dismisses the
            // menu, and only a different account reaches onAccountSelected.
            menu.addAccountItem(account, account == currentAccount, () -> {
                menu.dismiss();
                if (account != currentAccount) {
                    onAccountSelected.run(account);
                }
            });
        }
        ShapeDrawable background = Theme.createCircleDrawable((int) AndroidUtilities.scaleSize(AndroidUtilities.dp(48.0f)), fragment.getThemedColor(Theme.key_menuBackground));
        background.getPaint().setShadowLayer(AndroidUtilities.dp(6.0f), 0.0f, AndroidUtilities.dp(1.0f), Theme.multAlpha(fragment.getThemedColor(Theme.key_menuShadow), 0.15f));
        menu.setBackgroundPadding(-AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f), -AndroidUtilities.dp(4.0f));
        menu.setMenuBackground(background);
        menu.translate(0.0f, -AndroidUtilities.dp(4.0f));
        menu.setGravity(Gravity.RIGHT);
        // Without onDismiss, a menu opened by dragging would leave the item with no touch
        // listener.
        if (onDismiss != null) {
            menu.setOnDismiss(onDismiss);
        }
        menu.show();
    }
}
