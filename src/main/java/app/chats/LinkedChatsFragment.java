/*
 * Shows the chats linked to one dialog, and links new ones by picking a listed chat or by entering
 * invite text. onFragmentCreate shows the cached linked-chat list at once and asks for a fresh
 * one; onChatsLoaded swaps it in and rebuilds the rows through fillItems, while chatInfoDidLoad
 * notifications refresh each row's count of linked peers. A chat click or entered text opens a
 * ChatSelectorDialog whose flag goes to selectLinkedChat or sendInviteLink. When the dialog is a
 * chat that is not a channel and there is no user, both paths first convert it to a megagroup,
 * then swap in the new id and chat and run again.
 */
package app.chats;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.NotificationCenter.NotificationCenterDelegate;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import background.BackgroundColor;
import drawables.ColoredDrawable;
import drawing.CanvasDrawer;
import themes.ThemeResolver;
import dialogs.ChatSelectorDialog;

public class LinkedChatsFragment extends BaseFragment implements NotificationCenterDelegate {

    private UniversalRecyclerView listView;

    private TLRPC.Chat chat;
    private TLRPC.User user;
    /**
     * Chats are looked up with the negated value and users with the value itself; after a
     * megagroup conversion it is replaced by the negated new peer id.
     */
    private long dialogId;

    /**
     * Elements are cast to TLRPC.Chat in fillItems; null or empty hides the whole chat section.
     */
    private ArrayList chats;

    private FrameLayout container;
    private HeaderView headerView;

    private BackgroundColor colorBackground;
    /**
     * Held so onFragmentDestroy can drop every subscription made here in one call.
     */
    private NotificationCenter.ObserverGroup observerToken;

    public LinkedChatsFragment(Bundle args) {
        super(args);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public boolean onFragmentCreate() {
        dialogId = arguments.getLong("dialog_id", 0);

        // Both lookups run; later code treats a non-null user as the user case and otherwise works
        // with chat.
        chat = getMessagesController().getChat(-dialogId);
        user = getMessagesController().getUser(dialogId);

        // The cached list is shown at once; loadLinkedChats later delivers a fresh list to
        // onChatsLoaded, which may run before or after createView.
        chats = getMessagesController().getLinkedChats();
        getMessagesController().loadLinkedChats(this::onChatsLoaded, classGuid);

        // Chat info arriving later updates the linked-peer counts shown under each chat row.
        observerToken = getNotificationCenter().observe(this).add(NotificationCenter.chatInfoDidLoad);

        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        if (observerToken != null) {
            // Cleared after removal so a second destroy call does nothing.
            observerToken.removeAll();
            observerToken = null;
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        setHasOwnBackground(true);
        // The action bar is added to the container by hand below, on top of the list, instead of
        // by the base fragment.
        actionBar.setAddToContainer(false);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // Kept as a field so onThemeColorsChanged can recolor the same drawable the action bar
        // already uses.
        colorBackground = new BackgroundColor();
        colorBackground.setColor(getThemedColor(Theme.key_actionBarDefault));

        var background = new ColoredDrawable(colorBackground);
        actionBar.setBackground(null);
        actionBar.setCustomBackground(background, ThemeResolver.resolve(resourceProvider));
        actionBar.updateColors();

        container = new FrameLayout(context);
        ThemeColorHelper.setBackgroundColor(container, Theme.key_windowBackgroundWhite);

        headerView = new HeaderView(context, resourceProvider);
        headerView.setTitle(LocaleController.getString(R.string.GK));
        // Three subtitles: one for a user, one for a channel that is not a megagroup, and one for
        // every other chat.
        headerView.setSubtitle(LocaleController.getString(user != null ? R.string.lJ : ChatObject.isChannelAndNotMegaGroup(chat) ? R.string.mJ : R.string.nJ));
        headerView.setTag(-33024);

        if (user != null) {
            headerView.avatar.setForUserOrChat(user, new AvatarDrawable(user));
        } else if (chat != null) {
            headerView.avatar.setForUserOrChat(chat, new AvatarDrawable(chat));
        }

        // The adapter calls fillItems whenever it rebuilds, so changes to chats show after an
        // adapter update.
        listView = new UniversalRecyclerView(this, LinkedChatsFragment.this::fillItems, this::onItemClick, this::onItemLongClick);
        listView.setClipToPadding(false);
        listView.adapter.setApplyBackground(false);
        listView.adapter.setSections(true);
        listView.useDefaultSelector();
        container.addView(listView, LayoutHelper.createFrame(-1, -1));

        // Added after the list so the action bar draws over it.
        container.addView(actionBar, LayoutHelper.createFrame(-1, -2, Gravity.TOP));

        fragmentView = container;
        return container;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);

        // With clipToPadding off, the rows scroll under the system bars while the first and last
        // rows can still clear them.
        listView.setPadding(0, top, 0, bottom);
    }

    /**
     * Rows 0 to 3 have fixed ids: header, link button, spacer and section title; chat rows use the
     * hashed chat id so didReceivedNotification can find them.
     */
    private void fillItems(ArrayList items, UniversalAdapter itemAdapter) {
        items.add(UItem.asCustom(0, headerView));
        items.add(UItem.asButton(1, R.drawable.Rg, LocaleController.getString(R.string.iJ)).accent());
        items.add(UItem.asSpace(2, AndroidUtilities.dp(14)));

        if (chats != null && !chats.isEmpty()) {
            items.add(UItem.asHeader(3, LocaleController.getString(R.string.OI)));
            for (Object obj : chats) {
                TLRPC.Chat chat = (TLRPC.Chat) obj;
                TLRPC.ChatFull chatFull = getMessagesController().getChatFull(chat.id);

                var listItem = UItem.asChat(chat);
                // the item id lets chat info updates find this row again
                listItem.id = Long.hashCode(chat.id);
                // With cached full info holding 3 linked peers this is the plural "Chats" string
                // for 3; a null peer list counts as 0; with no full info a placeholder string is
                // shown.
                listItem.subtext = chatFull != null ? LocaleController.formatPluralString("Chats", chatFull.linked_peers != null ? chatFull.linked_peers.size() : 0) : LocaleController.getString(R.string.Pw0);
                items.add(listItem);
            }
        }
    }

    private void onItemClick(UItem item, View view, int pos, float x, float y) {
        // The entered text goes to showLinkDialog, which asks for the flag before sending.
        if (item.id == 1) {
            AlertsCreator.showTextInputDialog(getContext(), this, LocaleController.getString(R.string.KJ), null, LocaleController.getString(R.string.JJ), null, Integer.MAX_VALUE, LocaleController.getString(R.string.cM), resourceProvider, this::showLinkDialog);
        }

        Object obj = item.object;
        // Only chat rows carry a TLRPC.Chat, so the header, button and spacer fall through here.
        if (obj instanceof TLRPC.Chat) {
            TLRPC.Chat src = (TLRPC.Chat) obj;

            getMessagesController().getChat(-dialogId);
            // The selector's callback value is passed on as the enabled flag.
            showDialog(new ChatSelectorDialog(getContext(), src, dialogId, enabled -> onChatConfirmed(src, enabled)));
        }
    }

    /**
     * A chat that is not a channel, with no user, is converted to a megagroup first; onChatPicked
     * then reloads chat from the new id and calls back here, so the check runs again.
     */
    private void selectLinkedChat(long chatId, boolean enabled) {
        if (!ChatObject.isChannel(chat) && user == null) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            // The progress dialog appears only if the conversion is still running after 250 ms.
            progressDialog.showDelayed(250);
            getMessagesController().convertToMegaGroup(getParentActivity(), -dialogId, this, peerId -> onChatPicked(progressDialog, chatId, enabled, (long) peerId));
            return;
        }

        // The negated dialogId is passed as the chat to link from.
        InviteHelper.linkChat(this, currentAccount, -dialogId, chatId, enabled);
    }

    private void onChatPicked(AlertDialog progressDialog, long chatId, boolean enabled, long peerId) {
        progressDialog.dismiss();
        // A zero peer id ends the flow here, leaving dialogId and chat as they were.
        if (peerId == 0) {
            return;
        }
        // For example, peerId 123 makes dialogId -123, and getChat(123) fetches the converted
        // chat.
        dialogId = -peerId;
        chat = getMessagesController().getChat(-dialogId);

        selectLinkedChat(chatId, enabled);
    }

    private void onChatConfirmed(TLRPC.Chat src, Boolean enabled) {
        selectLinkedChat(src.id, enabled);
    }

    private void showLinkDialog(String text) {
        getMessagesController().getChat(-dialogId);
        // A null source chat tells the selector no listed chat was picked.
        showDialog(new ChatSelectorDialog(getContext(), null, dialogId, enabled -> onLinkConfirmed(text, enabled)));
    }

    private void onLinkConfirmed(String text, Boolean enabled) {
        sendInviteLink(text, enabled);
    }

    /**
     * Mirrors selectLinkedChat, but links through the entered invite text instead of a chosen chat
     * id.
     */
    private void sendInviteLink(String text, boolean enabled) {
        if (!ChatObject.isChannel(chat) && user == null) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            progressDialog.showDelayed(250);
            getMessagesController().convertToMegaGroup(getParentActivity(), -dialogId, this, peerId -> onLinkChatPicked(progressDialog, text, enabled, (long) peerId));
            return;
        }

        // Unlike InviteHelper.linkChat, this call gets dialogId itself, not its negation.
        getMessagesController().linkChatByInvite(text, dialogId,
                enabled,
                (response, error) -> onLinkSent((TLRPC.Bool) response, error));
    }

    private void onLinkSent(TLRPC.Bool response, TLRPC.TL_error error) {
        // Errors show as a bulletin; on success the response value is not read, and only the
        // result is shown.
        if (error != null) {
            BulletinFactory.of(this).showForError(error);
            return;
        }
        InviteHelper.showLinkResult(this, dialogId, 0);
    }

    private void onLinkChatPicked(AlertDialog progressDialog, String text, boolean enabled, long peerId) {
        progressDialog.dismiss();
        if (peerId == 0) {
            return;
        }
        dialogId = -peerId;
        chat = getMessagesController().getChat(-dialogId);

        sendInviteLink(text, enabled);
    }

    private boolean onItemLongClick(UItem item, View view, int pos, float x, float y) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        // Failures while recoloring are logged rather than thrown out of the theme change.
        try {
            if (colorBackground != null) {
                colorBackground.setColor(getThemedColor(Theme.key_actionBarDefault));
            }
            if (actionBar != null) {
                actionBar.invalidate();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void onChatsLoaded(ArrayList loadedChats) {
        // Computed before chats is replaced, because update gets whether the list was empty
        // before.
        boolean wasEmpty = chats == null || chats.isEmpty();
        chats = loadedChats;
        if (listView != null) {
            listView.adapter.update(wasEmpty);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.chatInfoDidLoad) {
            TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
            // Before createView there is no list. fillItems reads the cached chat info when it first runs.
            if (listView == null) {
                return;
            }
            // A visible GroupCell only has its sub-label changed; any other case falls back to
            // rebuilding the rows, which reads the now cached full info.
            View listViewItem = listView.findViewByItemId(Long.hashCode(chatFull.id));
            if (listViewItem instanceof GroupCell) {
                GroupCell chatCell = (GroupCell) listViewItem;
                chatCell.setSubLabel(LocaleController.formatPluralString("Chats", chatFull.linked_peers != null ? chatFull.linked_peers.size() : 0));
            } else {
                listView.adapter.update(false);
            }
        }
    }

    /**
     * Fixed-height header: a 72dp avatar 36dp from the top, the title at 123dp and the subtitle at
     * 157dp, centered across the width.
     */
    public static class HeaderView extends FrameLayout implements Theme.ColorKeysProvider {
        private final Theme.ResourcesProvider resourceProvider;
        public final AvatarImageView avatar;
        private final TextView titleView;
        private final TextView subtitleView;

        public HeaderView(Context context, Theme.ResourcesProvider resourceProvider) {
            super(context);

            this.resourceProvider = resourceProvider;

            avatar = new AvatarImageView(context);
            avatar.setRoundRadius(AndroidUtilities.dp(20));
            addView(avatar, LayoutHelper.createFrame(72, 72, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 36, 0, 0));

            titleView = new TextView(context);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 24, 123, 24, 0));

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setLineSpacing(AndroidUtilities.dp(2), 1);
            addView(subtitleView, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 32, 157, 32, 0));

            updateColors();
        }

        @Override
        protected void onMeasure(int width, int height) {
            // Height is forced to exactly 218dp whatever the parent asks for; only the width spec
            // passes through.
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(218), MeasureSpec.EXACTLY));
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        public void setSubtitle(CharSequence subtitle) {
            subtitleView.setText(subtitle);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Drawn after the children so it sits on the avatar, centered on the avatar's middle
            // and sized by its height.
            CanvasDrawer.draw(canvas, Theme.U0, avatar.getLeft() + avatar.getWidth() / 2.0f, avatar.getTop() + avatar.getHeight() / 2.0f, avatar.getHeight());
        }

        @Override
        public void updateColors() {
            // Colors come from the fragment's resources provider; the constructor calls this once,
            // and addColorKeys lists the same two keys.
            titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourceProvider));
            subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourceProvider));
        }

        @Override
        public void addColorKeys(HashSet colorKeys) {
            colorKeys.add(Theme.key_windowBackgroundWhiteBlackText);
            colorKeys.add(Theme.key_windowBackgroundWhiteGrayText);
        }
    }
}
