/*
 * Shows a community's linked chats and users, read from its full chat info, as rows between a
 * header and a footer; tapping a row asks for confirmation and then unlinks that peer through
 * InviteHelper.linkChat. onFragmentCreate reads the community id, subscribes to chatInfoDidLoad
 * and asks for the full info. When info for this community arrives, the adapter rebuilds its rows
 * through fillItems. onFragmentDestroy removes the observer.
 */
package app.chats;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

/**
 * Managing a community ("community_id"): the chats and users linked into it; tapping one offers
 * to remove it.
 */
public class CommunityFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The community's chat id, positive, as the controller's getChat and getChatFull take it.
     */
    private long communityId;
    private UniversalRecyclerView listView;

    public CommunityFragment(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        communityId = arguments.getLong("community_id");
        // The observer is registered before the load is requested, so a quick answer is not
        // missed.
        getNotificationCenter().addObserver(this, NotificationCenter.chatInfoDidLoad);
        getMessagesController().loadFullChat(communityId, classGuid, true);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.chatInfoDidLoad);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(DialogObject.getDialogTitle(getMessagesController().getChat(communityId)));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the action bar's back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        // The adapter calls fillItems every time it updates, so the rows always come from the
        // cached full info.
        listView = new UniversalRecyclerView(this, this::fillItems, this::onClick, null);
        fragmentView = listView;
        return listView;
    }

    private void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Before the full info loads this is null, and only the header and footer are shown.
        TLRPC.ChatFull full = getMessagesController().getChatFull(communityId);
        items.add(UItem.asHeader(LocaleController.getString(R.string.CommunityChatsHeader)));
        if (full != null) {
            for (TLRPC.Peer peer : full.linked_peers) {
                // Dialog ids are positive for users and negative for chats; a peer that is cached
                // neither as a user nor as a chat is skipped.
                long dialogId = DialogObject.getPeerDialogId(peer);
                TLRPC.User user = dialogId > 0 ? getMessagesController().getUser(dialogId) : null;
                TLRPC.Chat chat = dialogId < 0 ? getMessagesController().getChat(-dialogId) : null;
                if (user != null) {
                    items.add(UItem.asUser(user));
                } else if (chat != null) {
                    items.add(UItem.asChat(chat));
                }
            }
        }
        items.add(UItem.asFooter(LocaleController.getString(R.string.CommunityManageInfo)));
    }

    private void onClick(UItem item, View view, int position, float x, float y) {
        long dialogId;
        if (item.object instanceof TLRPC.User) {
            dialogId = ((TLRPC.User) item.object).id;
        } else if (item.object instanceof TLRPC.Chat) {
            dialogId = -((TLRPC.Chat) item.object).id;
        } else {
            return;
        }
        // linkChat expects the dialog id negated: chat 123 gives dialogId -123, linkChat receives
        // 123 and removes the chat from the community by id; user 55 gives 55, linkChat receives
        // -55 and unlinks through the community's public link.
        AlertsCreator.showConfirmAlert(getContext(), resourceProvider, LocaleController.getString(R.string.CommunityRemoveTitle),
                LocaleController.formatString(R.string.CommunityRemoveText, DialogObject.getDialogTitle((org.telegram.tgnet.TLObject) item.object)),
                LocaleController.getString(R.string.CommunityRemoveButton), true,
                () -> InviteHelper.linkChat(this, currentAccount, -dialogId, communityId, false));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // listView is null until createView has run; notifications for other chats are ignored.
        if (id == NotificationCenter.chatInfoDidLoad && ((TLRPC.ChatFull) args[0]).id == communityId && listView != null) {
            listView.adapter.update(true);
        }
    }
}
