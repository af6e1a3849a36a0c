/*
 * Lists the account's connected wallet app sessions and opens a bottom sheet for each one, from
 * which the user can connect it. fillItems builds the rows from the sessions held by the account's
 * wallet controller and asks that controller to load sessions again. A connectedAppsUpdated
 * notification, observed between onFragmentCreate and onFragmentDestroy, makes the adapter rebuild
 * the rows. Tapping a session row calls showSessionDetails with a connect action. That action
 * hands the sheet's completion callback to connectSession, which forwards it to the controller's
 * session processing. SessionItemView and its factory draw one row per session.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.StaticMapRequest;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Stories.recorder.ActionButton;

public class ConnectedAppsFragment extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Delegates to the controller's tonConnect processSession. whenDone is the callback built in
     * showSessionDetails, which treats a null result as success and a String as an error message.
     */
    private void connectSession(TL_wallet.tonConnectSession session, Utilities.Callback whenDone) {
        WalletController walletController = WalletController.getInstance(currentAccount);
        walletController.tonConnect.processSession(session, whenDone);
    }

    /**
     * Builds and shows a bottom sheet with the app's icon, name, optional URL, an info line and a
     * connect button. The connect argument receives a callback from the button handler. Calling
     * that callback with null dismisses the sheet; calling it with a String shows the text as an
     * error bulletin inside the sheet and leaves it open. Being static, it needs only a context
     * and a theme provider, not a fragment.
     */
    public static void showSessionDetails(Context context, TL_wallet.tonConnectSession session, Theme.ResourcesProvider resourceProvider, Utilities.Callback connect) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // close btn
        FrameLayout closeLayout = new FrameLayout(context);
        ImageView closeImageView = new ImageView(context);
        closeImageView.setImageResource(R.drawable.closeIcon);
        closeImageView.setScaleType(ImageView.ScaleType.CENTER);
        ThemeColorHelper.setBackgroundDrawableSpecWith(closeImageView, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourceProvider)), null, ThemeColorHelper.colorSpec(Theme.key_listSelector), resourceProvider);
        ThemeColorHelper.setImageTintWith(closeImageView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider, PorterDuff.Mode.SRC_IN);
        ScaleStateListAnimator.apply(closeImageView);
        closeLayout.addView(closeImageView, LayoutHelper.createFrame(48, 48, Gravity.TOP | Gravity.LEFT, 4, 0, 0, 0));
        AvatarImageView avatarImageView = new AvatarImageView(context);
        avatarImageView.setRoundRadius(AndroidUtilities.dp(38f));

        // The avatar stays empty when the manifest or its icon is missing; the manifest is passed
        // as the image's parent object.
        if (session.manifest != null && session.manifest.icon != null) {
            avatarImageView.setImage(ImageLocation.getForWebFile(StaticMapRequest.fromWebDocument(session.manifest.icon)), "76_76", null, 0, session.manifest);
        }
        closeLayout.addView(avatarImageView, LayoutHelper.createFrame(76, 76, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 32, 0, 0));
        layout.addView(closeLayout, LayoutHelper.createLinear(-1, -2));

        TextView titleTextView = new TextView(context);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setGravity(Gravity.CENTER);
        // A session without a manifest gets the localized fallback name.
        titleTextView.setText(session.manifest != null
                ? session.manifest.name
                : LocaleController.getString(R.string.ConnectedAppFallbackName)
        );
        ThemeColorHelper.setTextColorWith(titleTextView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        layout.addView(titleTextView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 0));
        // formatUrl receives null when there is no manifest, and the URL row is added only when
        // the formatted result is non-empty.
        String formattedUrl = AndroidUtilities.formatUrl(session.manifest != null ? session.manifest.url : null);
        if (!TextUtils.isEmpty(formattedUrl)) {
            TextView urlTextView = new TextView(context);
            urlTextView.setTypeface(AndroidUtilities.bold());
            urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ThemeColorHelper.setTextColorWith(urlTextView, Theme.key_windowBackgroundWhiteLinkText, resourceProvider);
            SpannableStringBuilder urlSpannable = new SpannableStringBuilder();
            urlSpannable.append(formattedUrl);
            urlTextView.setText(urlSpannable);
            layout.addView(urlTextView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 6, 36, 0));
        }

        TextView infoTextView = new TextView(context);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setText(LocaleController.getString(R.string.ConnectedAppInfo));
        ThemeColorHelper.setTextColorWith(infoTextView, Theme.key_windowBackgroundWhiteBlackText, resourceProvider);
        layout.addView(infoTextView, LayoutHelper.createLinear(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 36, 16, 36, 28));

        ActionButton actionButton = new ActionButton(context, resourceProvider).rounded();
        actionButton.setText(LocaleController.getString(R.string.ConnectedAppButton));
        actionButton.setColor(Theme.getColor(Theme.key_buttonBackground, resourceProvider));
        // The background is bound to the theme key only when ActionButton has a background after
        // setColor.
        if (actionButton.getBackground() != null) {
            ThemeColorHelper.setBackgroundDrawableSpecOnlyWith(actionButton, actionButton.getBackground(), ThemeColorHelper.colorSpec(Theme.key_buttonBackground), resourceProvider);
        }

        layout.addView(actionButton, LayoutHelper.createLinear(-1, 44, Gravity.CENTER_HORIZONTAL, 16, 0, 16, 16));

        WalletBottomSheet sheet = new WalletBottomSheet(context, layout, resourceProvider);
        sheet.show();

        closeImageView.setOnClickListener(v -> sheet.dismiss());

        actionButton.setOnClickListener(v -> {
            // Ignores taps while a connect attempt is in flight, so each tap starts at most one
            // attempt until the callback clears the loading state.
            if (actionButton.isLoading())
                return;

            actionButton.setLoading(true);
            // The result is cast to String: null dismisses the sheet, and any other value is shown
            // as error text. Loading is cleared in both cases, so the button can be tapped again
            // after an error.
            connect.run((Utilities.Callback) result -> {
                actionButton.setLoading(false);
                String error = (String) result;
                if (error == null) { // success
                    sheet.dismiss();
                } else {
                    BulletinFactory.showError(error, sheet.container, resourceProvider);
                }
            });
        });
    }

    @Override
    public View createView(Context context) {
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);

        listView.useDefaultSelector();
        // With clipping off, rows can draw into the bottom padding set by onInsets.
        listView.setClipToPadding(false);

        return fragmentView;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public void onInsets(int l, int t, int r, int b) {
        // Only the bottom inset is applied, as list padding; the left, right and top values are
        // ignored.
        listView.setPadding(0, 0, 0, b);
        listView.setClipToPadding(false);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // The listView check covers a notification arriving before createView has built the list.
        if (id == NotificationCenter.connectedAppsUpdated && listView != null) {
            listView.adapter.update(true);
        }
    }

    @Override
    protected CharSequence getTitle() {
        return LocaleController.getString(R.string.ConnectedAppsTitle);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        WalletController walletController = WalletController.getInstance(currentAccount);
        // The header appears only when at least one session is held; the footer below is always
        // added.
        if (!walletController.tonConnect.sessions.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.ConnectedAppsHeader)));
        }

        for (TL_wallet.tonConnectSession session : walletController.tonConnect.sessions) {
            items.add(SessionItemView.SessionItemViewFactory.create(session));
        }

        // A reload is requested on every rebuild; the rows above come from the sessions already
        // held, not from this load.
        walletController.tonConnect.loadSessions();
        UItem newAppItem = UItem.asFooter(
                LocaleController.getString(R.string.ConnectedAppsFooter)
        );
        items.add(newAppItem);
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x0, float y0) {
        // Only rows carrying a session object respond to taps.
        if (item.object instanceof TL_wallet.tonConnectSession) {
            TL_wallet.tonConnectSession session = (TL_wallet.tonConnectSession) item.object;
            // The lambda forwards the callback from the sheet's button to connectSession, which
            // ties the sheet's loading and error display to processSession's result.
            showSessionDetails(getContext(), session, getResourceProvider(), r -> connectSession(session, (Utilities.Callback) r));
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long presses are not handled on any row.
        return false;
    }

    @Override
    public boolean onFragmentCreate() {
        // This registration is paired with the removal in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.connectedAppsUpdated);

        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.connectedAppsUpdated);

        super.onFragmentDestroy();
    }

    /**
     * One session row: a 28dp rounded icon on the left, with the name above the formatted URL,
     * indented 62dp.
     */
    private static class SessionItemView extends FrameLayout implements Theme.ColorKeysProvider {
        private final LinearLayout detailsLayout;
        private final AvatarImageView iconView;
        private final TextView urlView;
        private final TextView nameView;
        private final Theme.ResourcesProvider resourceProvider;

        public SessionItemView(Context context, Theme.ResourcesProvider resourceProvider) {
            super(context);
            this.resourceProvider = resourceProvider;

            iconView = new AvatarImageView(context);
            iconView.setRoundRadius(AndroidUtilities.dp(10));
            addView(iconView, LayoutHelper.createFrame(28, 28, Gravity.CENTER_VERTICAL | Gravity.LEFT, 18f, 0, 0, 0));

            detailsLayout = new LinearLayout(context);
            detailsLayout.setOrientation(LinearLayout.VERTICAL);
            addView(detailsLayout, LayoutHelper.createFrame(-1, -2, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 62, 0, 20, 0));

            nameView = new TextView(context);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            detailsLayout.addView(nameView, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 2));

            urlView = new TextView(context);
            urlView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            detailsLayout.addView(urlView, LayoutHelper.createLinear(-1, -2, 0, 0, 0, 0));

            updateColors();
        }

        public void bind(TL_wallet.tonConnectSession session) {
            // Without a manifest, the row shows the fallback name and no URL. The icon is cleared
            // when the manifest is missing or has no icon.
            if (session.manifest != null) {
                if (session.manifest.icon != null)
                    iconView.setImage(ImageLocation.getForWebFile(StaticMapRequest.fromWebDocument(session.manifest.icon)), "28_28", null, 0, session.manifest);
                else
                    iconView.setImageDrawable(null);

                this.nameView.setText(session.manifest.name);
                this.urlView.setText(AndroidUtilities.formatUrl(session.manifest.url));
            } else {
                iconView.setImageDrawable(null);
                this.nameView.setText(LocaleController.getString(R.string.ConnectedAppFallbackName));
                this.urlView.setText("");
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is forced to exactly the offered size and the height to a fixed 58dp, so
            // every row is the same height whatever its text.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(58), View.MeasureSpec.EXACTLY));
        }

        /**
         * Lists the same two keys that updateColors reads.
         */
        @Override
        public void addColorKeys(HashSet<Integer> out) {
            out.add(Theme.key_windowBackgroundWhiteBlackText);
            out.add(Theme.key_windowBackgroundWhiteGrayText);
        }

        @Override
        public void updateColors() {
            this.nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider));
            this.urlView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourceProvider));
        }

        public static class SessionItemViewFactory extends UItem.ItemFactory {
            static {
                // Registration runs when the class is first initialized; the static create call
                // triggers this before any item of this factory is built.
                UItem.ItemFactory.register(new SessionItemViewFactory());
            }

            /**
             * bindView casts item.object to a session, which holds for items made by create.
             */
            @Override
            public void bindView(View view, UItem item, boolean last, UniversalAdapter adapter, UniversalRecyclerView state) {
                ((SessionItemView) view).bind((TL_wallet.tonConnectSession) item.object);
            }

            @Override
            public SessionItemView createView(Context context, GlassRecyclerView parent, int viewType, int currentAccount, Theme.ResourcesProvider resourceProvider) {
                return new SessionItemView(context, resourceProvider);
            }

            /**
             * Wraps a session as a list item; the same object is later read by bindView and by the
             * fragment's onClick.
             */
            public static UItem create(TL_wallet.tonConnectSession session) {
                UItem item = UItem.ofFactory(SessionItemViewFactory.class);
                item.object = session;
                return item;
            }
        }
    }
}
