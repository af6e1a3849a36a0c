/*
 * Shows the profile of either a user or a chat, chosen by which bundle id is non-zero; a user id
 * wins when both are set because every branch tests userId first. onFragmentCreate reads the ids,
 * refuses to create the fragment when the peer is not in the MessagesController cache, starts
 * loading the full info and subscribes to notifications. createView builds a scrolling column of
 * views and fills it through updateInfo. updateInfo refreshes name and status and then calls
 * updateAbout, the only method that reads the full info, so a full-info arrival refreshes just the
 * about text and card chip while updateInterfaces refreshes everything. Both update methods do
 * nothing until createView has made the views.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.CardEjectView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Wallet.CardPreviewDialog;

/**
 * The profile of a user (argument user_id) or a chat (chat_id): avatar, name, username or
 * member count, the about text from the full info, and a button that opens the chat.
 */
public class ProfileActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * A pill-shaped button container: as wide as its content plus padding, never narrower than
     * it is high, clickable.
     */
    public static class ButtonFrame extends FrameLayout {

        public ButtonFrame(Context context) {
            super(context);
            setClickable(true);
            setFocusable(true);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The content is measured again only when the parent left the width open and the
            // result is narrower than it is high; the width is then forced to the height. For
            // example, a 30-wide by 44-high measure becomes 44 by 44, so the rounded background
            // never gets narrower than a circle.
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && getMeasuredWidth() < getMeasuredHeight()) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
    }

    /**
     * At most one of userId and chatId is used; both stay 0 when the arguments are missing, which
     * makes onFragmentCreate refuse.
     */
    private long userId;
    private long chatId;
    private TextView nameView;
    private TextView statusView;
    private TextView aboutView;
    private CardEjectView cardChip;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    /**
     * The profile of a dialog id: users positive, chats negative.
     */
    public static ProfileActivity of(long dialogId) {
        Bundle args = new Bundle();
        // Dialog ids use the sign to tell the kind: -123 becomes chat_id 123. A dialog id of 0
        // lands in the chat branch with chat_id 0, which onFragmentCreate rejects.
        if (dialogId > 0) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ProfileActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            userId = arguments.getLong("user_id", 0);
            chatId = arguments.getLong("chat_id", 0);
        }
        // Returning false from any branch stops the fragment before it is shown, so later code can
        // assume the peer was cached at creation time.
        if (userId != 0) {
            TLRPC.User user = getMessagesController().getUser(userId);
            if (user == null) {
                return false;
            }
            // The full-user callback hands over to the UI thread before touching any view, and
            // only the about text and card depend on the full info.
            getMessagesController().loadFullUser(user, classGuid, true, full -> AndroidUtilities.runOnUIThread(this::updateAbout));
        } else if (chatId != 0) {
            if (getMessagesController().getChat(chatId) == null) {
                return false;
            }
            // The observer is added before the load starts so the chatInfoDidLoad posted for this
            // load is not missed.
            getNotificationCenter().addObserver(this, NotificationCenter.chatInfoDidLoad);
            getMessagesController().loadFullChat(chatId, classGuid, true);
        } else {
            return false;
        }
        // Reached only when one branch accepted the peer, so a refused fragment registers no
        // updateInterfaces observer.
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        // Both observers are removed whatever the profile kind, keeping this method independent of
        // which branch registered what.
        getNotificationCenter().removeObserver(this, NotificationCenter.chatInfoDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        // The title and, further down, the button label are picked by userId, matching the
        // precedence used in onFragmentCreate.
        actionBar.setTitle(LocaleController.getString(userId != 0 ? R.string.ProfileInfoTitle : R.string.ChatInfoTitle));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the item id the action bar reports for its back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);

        View avatarView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The peer is looked up on every draw, so the avatar reflects whatever the cache
                // holds at that moment, and nothing is drawn if neither peer is cached.
                TLRPC.User user = userId != 0 ? getMessagesController().getUser(userId) : null;
                TLRPC.Chat chat = chatId != 0 ? getMessagesController().getChat(chatId) : null;
                AvatarDrawable drawable = user != null ? new AvatarDrawable(user) : chat != null ? new AvatarDrawable(chat) : null;
                if (drawable != null) {
                    drawable.setBounds(0, 0, getWidth(), getHeight());
                    drawable.draw(canvas);
                }
            }
        };
        // A fixed 90 by 90 dp avatar, centred, 24 dp below the top.
        content.addView(avatarView, LayoutHelper.createLinear(90, 90, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        nameView = createText(context, 22, Theme.key_windowBackgroundWhiteBlackText);
        nameView.setTypeface(AndroidUtilities.bold());
        // -1 and -2 are match-parent width and wrap-content height; the text itself is centred by
        // createText.
        content.addView(nameView, LayoutHelper.createLinear(-1, -2, 24, 16, 24, 0));

        statusView = createText(context, 15, Theme.key_windowBackgroundWhiteGrayText);
        content.addView(statusView, LayoutHelper.createLinear(-1, -2, 24, 4, 24, 0));

        aboutView = createText(context, 15, Theme.key_windowBackgroundWhiteBlackText);
        content.addView(aboutView, LayoutHelper.createLinear(-1, -2, 24, 16, 24, 0));

        // The user's wallet card (from the full info) peeks out here; a tap opens its preview.
        cardChip = new CardEjectView(context);
        // Stays gone until updateAbout finds a wallet card in the user's full info; for chats
        // nothing ever shows it.
        cardChip.setVisibility(View.GONE);
        cardChip.setOnClickListener(v -> {
            // The full info is read again at tap time rather than captured when the chip was
            // shown, so the dialog gets the latest card and a vanished card does nothing.
            TLRPC.UserFull full = getMessagesController().getUserFull(userId);
            if (full != null && full.wallet_card != null) {
                new CardPreviewDialog(this, cardChip, getMessagesController().getUser(userId), full.wallet_card).show();
            }
        });
        content.addView(cardChip, LayoutHelper.createLinear(120, 64, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));

        ButtonFrame messageButton = new ButtonFrame(context);
        // A 22 dp corner radius on a 44 dp tall button gives fully rounded ends.
        messageButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), Theme.getColor(Theme.key_buttonBackground, getResourceProvider())));
        messageButton.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        TextView buttonText = new TextView(context);
        buttonText.setText(LocaleController.getString(userId != 0 ? R.string.ProfileSendMessage : R.string.ProfileOpenChat));
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        buttonText.setTypeface(AndroidUtilities.bold());
        buttonText.setTextColor(0xffffffff);
        messageButton.addView(buttonText, LayoutHelper.createFrame(-2, -2, Gravity.CENTER));
        // Turns the ids back into a dialog id, positive for users and negative for chats, the same
        // convention that of() decodes.
        messageButton.setOnClickListener(v -> presentFragment(ChatFragment.of(userId != 0 ? userId : -chatId)));
        // The wrap-content width reaches ButtonFrame as a non-exact spec, which lets its
        // minimum-width rule apply.
        content.addView(messageButton, LayoutHelper.createLinear(-2, 44, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 24));

        // The views were just created, so they are filled here; notifications received earlier
        // were dropped by the null checks.
        updateInfo();
        fragmentView = scrollView;
        return scrollView;
    }

    /**
     * Makes a centred TextView with a dp text size and a theme colour resolved once through the
     * fragment's resource provider.
     */
    private TextView createText(Context context, int sizeDp, int colorKey) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(Theme.getColor(colorKey, getResourceProvider()));
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        return view;
    }

    private void updateInfo() {
        // nameView is set in createView, so calls from notifications that arrive before the view
        // exists are ignored.
        if (nameView == null) {
            return;
        }
        if (userId != 0) {
            TLRPC.User user = getMessagesController().getUser(userId);
            nameView.setText(user == null ? "" : UserObject.getUserName(user));
            String username = user == null ? null : UserObject.getPublicUsername(user);
            // Status preference: "@username" when a public username exists, else "+" followed by
            // the phone digits, else an empty line.
            statusView.setText(!TextUtils.isEmpty(username) ? "@" + username : user != null && !TextUtils.isEmpty(user.phone) ? "+" + user.phone : "");
        } else {
            TLRPC.Chat chat = getMessagesController().getChat(chatId);
            nameView.setText(chat == null ? "" : chat.title);
            // Chats show "@username" when set, otherwise the pluralised member count; a missing
            // chat clears both lines.
            statusView.setText(chat == null ? "" : !TextUtils.isEmpty(chat.username) ? "@" + chat.username : LocaleController.formatPluralString("MembersCount", chat.participants_count));
        }
        // The about text is refreshed last so a single updateInterfaces notification updates every
        // field.
        updateAbout();
    }

    private void updateAbout() {
        // aboutView is created together with cardChip, so this check also guards the cardChip call
        // below.
        if (aboutView == null) {
            return;
        }
        String about = null;
        if (userId != 0) {
            TLRPC.UserFull full = getMessagesController().getUserFull(userId);
            about = full == null ? null : full.about;
            // The card chip depends only on the user full info; its visibility is decided here on
            // every refresh.
            cardChip.setVisibility(full != null && full.wallet_card != null ? View.VISIBLE : View.GONE);
        } else {
            TLRPC.ChatFull full = getMessagesController().getChatFull(chatId);
            about = full == null ? null : full.about;
        }
        aboutView.setText(about);
        // A null or empty about hides the view, so no empty gap is left in the column.
        aboutView.setVisibility(TextUtils.isEmpty(about) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.chatInfoDidLoad) {
            TLRPC.ChatFull full = (TLRPC.ChatFull) args[0];
            // chatInfoDidLoad is posted for any chat loaded anywhere, so only the full info of
            // this profile's chat is taken.
            if (full != null && full.id == chatId) {
                updateAbout();
            }
        } else if (id == NotificationCenter.updateInterfaces) {
            updateInfo();
        }
    }
}
