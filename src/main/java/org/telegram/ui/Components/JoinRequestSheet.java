package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;

/**
 * The sheet for a chat that admits members by request: the chat's avatar and title, a note that
 * an admin approves, and a button that sends the join request (by invite link when there is one).
 */
public class JoinRequestSheet extends BottomSheet {

    private final TLRPC.Chat chat;
    private final String inviteHash;
    private final BaseFragment fragment;
    private BulletinFactory bulletinFactory;
    private final TextView button;
    private boolean sending;

    public JoinRequestSheet(Context context, TLRPC.Chat chat, String inviteHash, BaseFragment fragment, Theme.ResourcesProvider resourcesProvider) {
        super(context, false, resourcesProvider);
        this.chat = chat;
        this.inviteHash = inviteHash;
        this.fragment = fragment;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(24), AndroidUtilities.dp(16), AndroidUtilities.dp(16) + AndroidUtilities.navigationBarHeight);

        AvatarImageView avatar = new AvatarImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(40));
        avatar.setForUserOrChat(chat, new AvatarDrawable(chat));
        layout.addView(avatar, LayoutHelper.createLinear(80, 80, Gravity.CENTER_HORIZONTAL));

        TextView title = new TextView(context);
        title.setText(chat != null ? chat.title : null);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        layout.addView(title, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0));

        TextView info = new TextView(context);
        info.setText(LocaleController.getString(R.string.ComponentsRequestToJoinInfo));
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        info.setGravity(Gravity.CENTER);
        info.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        layout.addView(info, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        button = new TextView(context);
        button.setText(LocaleController.getString(R.string.ComponentsRequestToJoin));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(AndroidUtilities.bold());
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xffffffff);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(10));
        background.setColor(Theme.getColor(Theme.key_accent, resourcesProvider));
        button.setBackground(background);
        button.setOnClickListener(v -> sendRequest());
        ScaleStateListAnimator.apply(button);
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 20, 0, 0));

        setCustomView(layout, LayoutHelper.WRAP_CONTENT);
    }

    /** Where the "request sent" notice is shown (the opener's container); the screen otherwise. */
    public JoinRequestSheet setBulletinFactory(BulletinFactory factory) {
        bulletinFactory = factory;
        return this;
    }

    private void sendRequest() {
        if (sending || chat == null) {
            return;
        }
        sending = true;
        button.setAlpha(0.6f);
        TLObject request;
        if (inviteHash != null) {
            TLRPC.TL_messages_importChatInvite req = new TLRPC.TL_messages_importChatInvite();
            req.hash = inviteHash;
            request = req;
        } else {
            TLRPC.TL_channels_joinChannel req = new TLRPC.TL_channels_joinChannel();
            req.channel = MessagesController.getInstance(currentAccount).getInputChannel(chat.id);
            request = req;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(request, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            sending = false;
            button.setAlpha(1f);
            BulletinFactory factory = bulletinFactory != null ? bulletinFactory : BulletinFactory.of(fragment);
            if (error == null) {
                if (response instanceof TLRPC.Updates) {
                    MessagesController.getInstance(currentAccount).processUpdates((TLRPC.Updates) response, false);
                }
                dismiss();
            } else if ("INVITE_REQUEST_SENT".equals(error.text)) {
                dismiss();
                factory.createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.ComponentsRequestSent)).show();
            } else {
                factory.showForError(error);
            }
        }));
    }
}
