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
import org.telegram.messenger.d21;
import org.telegram.messenger.y11;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.r7_2;
import org.telegram.ui.Cells.x6_2;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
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

/**
 * Screen listing the chats linked to one dialog, under a header with that dialog's avatar. The
 * rows refresh when chat info arrives.
 */
public class LinkedChatsFragment extends BaseFragment implements NotificationCenterDelegate {

    private UniversalRecyclerView listView;

    private TLRPC.Chat chat;
    private TLRPC.User user;
    private long dialogId;

    private ArrayList chats;

    private FrameLayout container;
    private HeaderView headerView;

    private BackgroundColor colorBackground;
    private NotificationCenter.e_2 observerToken;

    public LinkedChatsFragment(Bundle args) {
        super(args);
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Dialog ids are signed. A chat is looked up by the negated id and a user by the id as is,
        // so for one dialog only the lookup matching its sign is expected to return something.
        dialogId = arguments.getLong("dialog_id", 0);

        chat = getMessagesController().Qb(-dialogId);
        user = getMessagesController().Gd(dialogId);

        // Cached chats are shown at once. The asynchronous load below replaces them through
        // onChatsLoaded, tied to this fragment by classGuid.
        chats = getMessagesController().Mc();
        getMessagesController().qb(this::onChatsLoaded, classGuid);

        // The token is kept so onFragmentDestroy can unregister. It is nulled there so the
        // unregister runs only once.
        observerToken = getNotificationCenter().r(this).add(NotificationCenter.V);

        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        if (observerToken != null) {
            observerToken.b();
            observerToken = null;
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        setHasOwnBackground(true);
        // The action bar is added by hand after the list, so it draws over the rows instead of
        // sitting above them.
        actionBar.setAddToContainer(false);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setAllowOverlayTitle(true);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void b(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        colorBackground = new BackgroundColor();
        colorBackground.setColor(getThemedColor(Theme.h6));

        var background = new ColoredDrawable(colorBackground);
        // The old background is cleared so only the drawable backed by colorBackground shows.
        // onThemeColorsChanged recolors it.
        actionBar.setBackground(null);
        actionBar.S0(background, ThemeResolver.resolve(resourceProvider));
        actionBar.F0();

        container = new FrameLayout(context);
        r7_2.t(container, Theme.e7);

        headerView = new HeaderView(context, resourceProvider);
        headerView.setTitle(LocaleController.b2(d21.GK));
        headerView.setSubtitle(LocaleController.b2(user != null ? d21.lJ : ChatObject.w0(chat) ? d21.mJ : d21.nJ));
        headerView.setTag(-33024);

        if (user != null) {
            headerView.avatar.j(user, new AvatarDrawable(user));
        } else if (chat != null) {
            headerView.avatar.j(chat, new AvatarDrawable(chat));
        }

        listView = new UniversalRecyclerView(this, LinkedChatsFragment.this::fillItems, this::onItemClick, this::onItemLongClick);
        listView.setClipToPadding(false);
        listView.h3.g0(false);
        listView.h3.h0(true);
        listView.h4();
        container.addView(listView, LayoutHelper.c(-1, -1));

        container.addView(actionBar, LayoutHelper.e(-1, -2, Gravity.TOP));

        fragmentView = container;
        return container;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        super.onInsets(left, top, right, bottom);

        // With clipToPadding off, the system bar insets become padding, so rows can scroll under
        // the bars and still rest clear of them.
        listView.setPadding(0, top, 0, bottom);
    }

    private void fillItems(ArrayList ims, UniversalAdapter itemAdapter) {
        // Ids 0 to 3 are fixed rows. onItemClick relies on id 1 being the link row.
        ims.add(UItem.B(0, headerView));
        ims.add(UItem.p(1, y11.Rg, LocaleController.b2(d21.iJ)).j());
        ims.add(UItem.l0(2, AndroidUtilities.H0(14)));

        if (chats != null && !chats.isEmpty()) {
            ims.add(UItem.N(3, LocaleController.b2(d21.OI)));
            for (Object obj : chats) {
                TLRPC.Chat chat = (TLRPC.Chat) obj;
                TLRPC.ChatFull chatFull = getMessagesController().Sb(chat.id);

                var listItem = UItem.T(chat);
                // the item id lets chat info updates find this row again
                listItem.id = Long.hashCode(chat.id);
                // Shows the linked peer count only when full chat info is cached, otherwise a
                // placeholder. A null linked_peers counts as 0.
                listItem.n = chatFull != null ? LocaleController.v0("Chats", chatFull.linked_peers != null ? chatFull.linked_peers.size() : 0) : LocaleController.b2(d21.Pw0);
                ims.add(listItem);
            }
        }
    }

    private void onItemClick(UItem item, View view, int pos, float x, float y) {
        if (item.id == 1) {
            // The text entered in this dialog is handed to showLinkDialog.
            AlertsCreator.p5(getContext(), this, LocaleController.b2(d21.KJ), null, LocaleController.b2(d21.JJ), null, Integer.MAX_VALUE, LocaleController.b2(d21.cM), resourceProvider, this::showLinkDialog);
        }

        Object obj = item.object;
        if (obj instanceof TLRPC.Chat) {
            TLRPC.Chat src = (TLRPC.Chat) obj;

            getMessagesController().Qb(-dialogId);
            // The selector's callback value is passed on as the enabled flag, not as a chat id.
            showDialog(new ChatSelectorDialog(getContext(), src, dialogId, chatId -> onChatConfirmed(src, (Boolean) chatId)));
        }
    }

    private void selectLinkedChat(long chatId, boolean enabled) {
        // Without a user, and with a chat that fails this check, a peer must be picked first. The
        // pick re-enters here, and a pick that still fails asks again.
        if (!ChatObject.u0(chat) && user == null) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            progressDialog.W1(250);
            getMessagesController().Ba(getParentActivity(), -dialogId, this, peerId -> onChatPicked(progressDialog, chatId, enabled, (long) peerId));
            return;
        }

        InviteHelper.linkChat(this, currentAccount, -dialogId, chatId, enabled);
    }

    private void onChatPicked(AlertDialog progressDialog, long chatId, boolean enabled, long peerId) {
        progressDialog.dismiss();
        // A peer id of 0 means nothing was picked, so the request is dropped.
        if (peerId == 0) {
            return;
        }
        // Negated to keep the sign rule. For example, a peerId of 123 gives a dialogId of -123,
        // and the chat lookup uses 123.
        dialogId = -peerId;
        chat = getMessagesController().Qb(-dialogId);

        selectLinkedChat(chatId, enabled);
    }

    private void onChatConfirmed(TLRPC.Chat src, Boolean enabled) {
        selectLinkedChat(src.id, enabled);
    }

    private void showLinkDialog(String text) {
        getMessagesController().Qb(-dialogId);
        showDialog(new ChatSelectorDialog(getContext(), null, dialogId, chatId -> onLinkConfirmed(text, (Boolean) chatId)));
    }

    private void onLinkConfirmed(String text, Boolean enabled) {
        sendInviteLink(text, enabled);
    }

    private void sendInviteLink(String text, boolean enabled) {
        if (!ChatObject.u0(chat) && user == null) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            progressDialog.W1(250);
            getMessagesController().Ba(getParentActivity(), -dialogId, this, peerId -> onLinkChatPicked(progressDialog, text, enabled, (long) peerId));
            return;
        }

        getMessagesController().Ea(text, dialogId,
                enabled,
                (params1, error1) -> onLinkSent((TLRPC.Bool) params1, (TLRPC.TL_error) error1));
    }

    private void onLinkSent(TLRPC.Bool b, TLRPC.TL_error error1) {
        if (error1 != null) {
            BulletinFactory.W0(this).c1(error1);
            return;
        }
        InviteHelper.showLinkResult(this, dialogId, 0);
    }

    private void onLinkChatPicked(AlertDialog progressDialog, String text, boolean enabled, long peerId) {
        progressDialog.dismiss();
        if (peerId == 0) {
            return;
        }
        // Same sign rule as in onChatPicked: the picked peer becomes the current dialog before
        // retrying.
        dialogId = -peerId;
        chat = getMessagesController().Qb(-dialogId);

        sendInviteLink(text, enabled);
    }

    private boolean onItemLongClick(UItem item, View view, int pos, float x, float y) {
        return false;
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            // A theme change can arrive before createView has built these.
            if (colorBackground != null) {
                colorBackground.setColor(getThemedColor(Theme.h6));
            }
            if (actionBar != null) {
                actionBar.invalidate();
            }
        } catch (Exception e) {
            FileLog.t(e);
        }
    }

    private void onChatsLoaded(ArrayList ims) {
        // Read before chats is replaced, because afterwards it would describe the new list.
        boolean el = chats == null || chats.isEmpty();
        chats = ims;
        // Before createView there is no list. fillItems picks up chats when it first runs.
        if (listView != null) {
            listView.h3.k0(el);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.V) {
            TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
            // Uses the same id as fillItems, Long.hashCode(chat.id). If the row is not bound as a
            // chat cell, the whole list is rebuilt instead.
            View listViewItem = listView.J4(Long.hashCode(chatFull.id));
            if (listViewItem instanceof x6_2) {
                x6_2 chatCell = (x6_2) listViewItem;
                chatCell.setSubLabel(LocaleController.v0("Chats", chatFull.linked_peers != null ? chatFull.linked_peers.size() : 0));
            } else {
                listView.h3.k0(false);
            }
        }
    }

    /**
     * Fixed-height header: a 72dp avatar at 36dp from the top, the title at 123dp and the subtitle
     * at 157dp.
     */
    public static class HeaderView extends FrameLayout implements Theme.q_2 {
        private final Theme.ResourcesProvider resourceProvider;
        public final BackupImageView avatar;
        private final TextView titleView;
        private final TextView subtitleView;

        public HeaderView(Context context, Theme.ResourcesProvider resourceProvider) {
            super(context);

            this.resourceProvider = resourceProvider;

            avatar = new BackupImageView(context);
            avatar.setRoundRadius(AndroidUtilities.H0(20));
            addView(avatar, LayoutHelper.d(72, 72, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 36, 0, 0));

            titleView = new TextView(context);
            titleView.setTypeface(AndroidUtilities.X());
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView, LayoutHelper.d(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 24, 123, 24, 0));

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleView.setGravity(Gravity.CENTER);
            subtitleView.setLineSpacing(AndroidUtilities.H0(2), 1);
            addView(subtitleView, LayoutHelper.d(-1, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 32, 157, 32, 0));

            updateColors();
        }

        @Override
        protected void onMeasure(int width, int height) {
            // The height is always exactly 218dp, whatever the parent asks, because the child
            // offsets above assume it.
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(AndroidUtilities.H0(218), MeasureSpec.EXACTLY));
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
            // Drawn after the children so it lies over the avatar. It is centered on the avatar
            // and sized by its height.
            CanvasDrawer.draw(canvas, Theme.U0, avatar.getLeft() + avatar.getWidth() / 2.0f, avatar.getTop() + avatar.getHeight() / 2.0f, avatar.getHeight());
        }

        @Override
        public void updateColors() {
            titleView.setTextColor(Theme.a2(Theme.K6, resourceProvider));
            subtitleView.setTextColor(Theme.a2(Theme.D6, resourceProvider));
        }

        @Override
        public void addColorKeys(HashSet colorKeys) {
            // Must list the same keys that updateColors reads.
            colorKeys.add(Theme.K6);
            colorKeys.add(Theme.D6);
        }
    }
}
