package app.chats;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RequestDelegate;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Cells.GroupCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

import rows.ProfileRowData;

/**
 * Linking chats and users into communities: the link request and its result, the rows of a
 * community's linked peers, what the account may do with each, and the requests to join a
 * community waiting for its admins (PendingRequests).
 */
public final class InviteHelper {

    private InviteHelper() {
    }

    /**
     * Links the dialog -chatId (chats come positive, users negative) into the community, or
     * unlinks it when enabled is false. Chats go by their id; a user goes by the community's
     * public link.
     */
    public static void linkChat(BaseFragment fragment, int account, long chatId, long communityId, boolean enabled) {
        MessagesController controller = MessagesController.getInstance(account);
        long dialogId = -chatId;
        RequestDelegate done = (response, error) -> {
            if (error == null) {
                controller.loadFullChat(communityId, 0, true);
                showLinkResult(fragment, dialogId, 0);
            } else if ("COMMUNITY_REQUEST_CREATED".equals(error.text)) {
                showLinkResult(fragment, dialogId, 1);
            } else {
                BulletinFactory.of(fragment).showForError(error);
            }
        };
        if (dialogId < 0) {
            if (enabled) {
                controller.addChatToCommunity(dialogId, communityId, false, done);
            } else {
                controller.removeChatFromCommunity(dialogId, communityId, done);
            }
        } else {
            String username = ChatObject.getPublicUsername(controller.getChat(communityId));
            controller.linkChatByInvite(username == null ? "" : username, dialogId, enabled, done);
        }
    }

    /** result 0: the link of dialogId was saved; 1: a request went to the community's admins. */
    public static void showLinkResult(BaseFragment fragment, long dialogId, int result) {
        MessagesController controller = fragment.getMessagesController();
        TLObject peer = dialogId > 0 ? controller.getUser(dialogId) : controller.getChat(-dialogId);
        String text = result == 0
                ? LocaleController.formatString(R.string.CommunityLinkSaved, DialogObject.getDialogTitle(peer))
                : LocaleController.getString(R.string.CommunityLinkRequested);
        BulletinFactory.of(fragment).createSimpleBulletin(R.raw.info, text).show();
    }

    /** result 1: the chat was added to the community; 2: a request to add it was filed. */
    public static void showAddResult(BulletinFactory factory, int result, boolean channel) {
        int text = result == 1
                ? (channel ? R.string.CommunityChannelAdded : R.string.CommunityGroupAdded)
                : (channel ? R.string.CommunityChannelRequested : R.string.CommunityGroupRequested);
        factory.createSimpleBulletin(R.raw.info, LocaleController.getString(text)).show();
    }

    /** A user's chat always opens; a chat by membership and visibility. */
    public static ChatAccess getChatAccess(int account, long dialogId) {
        if (dialogId > 0) {
            return MessagesController.getInstance(account).getUser(dialogId) != null ? ChatAccess.YouAreIn : ChatAccess.HiddenUnavailable;
        }
        TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        if (ChatObject.isInChat(chat)) {
            return ChatAccess.YouAreIn;
        } else if (chat == null || chat.kicked || !ChatObject.isPublic(chat)) {
            return ChatAccess.HiddenUnavailable;
        }
        return ChatObject.isChannelAndNotMegaGroup(chat) ? ChatAccess.YouCanView : ChatAccess.YouCanSendJoinRequest;
    }

    /**
     * Adds a row per peer linked into the community (from its full info), after a header when
     * withHeader; the rows' avatar and topic taps go to delegate.
     */
    public static void fillLinkedPeers(int account, ArrayList<UItem> items, DialogCell.DialogCellDelegate delegate, long communityId, boolean withHeader) {
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.ChatFull full = controller.getChatFull(communityId);
        if (full == null || full.linked_peers.isEmpty()) {
            return;
        }
        if (withHeader) {
            items.add(UItem.asHeader(4, LocaleController.getString(R.string.CommunityChatsHeader)));
        }
        for (TLRPC.Peer peer : full.linked_peers) {
            long dialogId = DialogObject.getPeerDialogId(peer);
            TLObject object = dialogId > 0 ? controller.getUser(dialogId) : controller.getChat(-dialogId);
            if (object != null) {
                UItem item = UItem.ofFactory(LinkedPeerRow.class);
                item.id = Long.hashCode(dialogId);
                item.object = object;
                item.object2 = delegate;
                items.add(item);
            }
        }
    }

    /** A linked peer: a dialog row whose avatar and topic line go to the row's delegate. */
    public static class LinkedPeerRow extends UItem.ItemFactory<DialogCell> {
        static {
            UItem.ItemFactory.register(new LinkedPeerRow());
        }

        @Override
        public DialogCell createView(Context context, GlassRecyclerView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new DialogCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            DialogCell cell = (DialogCell) view;
            cell.setDelegate((DialogCell.DialogCellDelegate) item.object2);
            cell.setDialog(item.object instanceof TLRPC.User ? ((TLRPC.User) item.object).id : -((TLRPC.Chat) item.object).id, null, divider);
        }
    }

    /**
     * The chats suggested for a community that wait for its admins, loaded from the server a page
     * at a time. Requests newer than the last look at them count as new.
     */
    public static class PendingRequests {

        public interface Listener {
            /** Open the chat with dialogId (the user who suggested a chat). */
            void openChat(long dialogId);

            /** The requests changed: the lists showing them rebuild. */
            void onUpdated();

            /** No request is left to show. */
            void close();
        }

        private static final int PAGE = 20;

        private final Context context;
        private final BulletinFactory bulletinFactory;
        private final int currentAccount;
        private final long communityId;
        private final ArrayList<TLRPC.TL_communityRequest> requests = new ArrayList<>();
        private Listener listener;
        private int count;
        private boolean loading;
        private boolean endReached;
        private int generation;

        public PendingRequests(Context context, Theme.ResourcesProvider resourcesProvider, BulletinFactory bulletinFactory, int currentAccount, long communityId) {
            this.context = context;
            this.bulletinFactory = bulletinFactory;
            this.currentAccount = currentAccount;
            this.communityId = communityId;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /** Loads the requests again from the first page. */
        public void load() {
            requests.clear();
            endReached = false;
            generation++;
            loading = false;
            loadNext();
        }

        private void loadNext() {
            if (loading || endReached) {
                return;
            }
            loading = true;
            MessagesController controller = MessagesController.getInstance(currentAccount);
            TLRPC.TL_channels_getCommunityRequests req = new TLRPC.TL_channels_getCommunityRequests();
            req.community = controller.getInputChannel(communityId);
            req.offset = requests.size();
            req.limit = PAGE;
            int gen = generation;
            ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
                if (gen != generation) {
                    return;
                }
                loading = false;
                if (res == null) {
                    endReached = true;
                    if (err != null) {
                        bulletinFactory.showForError(err);
                    }
                    return;
                }
                controller.putUsers(res.users, false);
                controller.putChats(res.chats, false);
                requests.addAll(res.requests);
                count = res.count;
                endReached = res.requests.isEmpty() || requests.size() >= count;
                if (listener != null) {
                    listener.onUpdated();
                }
            });
        }

        /** Loads the next page once the list is scrolled near its end. */
        public void checkLoadMore(RecyclerView listView) {
            if (listView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 5) {
                    loadNext();
                }
            }
        }

        public int getCount() {
            return count;
        }

        private SharedPreferences prefs() {
            return context.getSharedPreferences("community_requests" + currentAccount, Context.MODE_PRIVATE);
        }

        /** Requests filed after the requests were last looked at. */
        public int getNewCount() {
            int seen = prefs().getInt("seen_" + communityId, 0);
            int n = 0;
            for (TLRPC.TL_communityRequest request : requests) {
                if (request.date > seen) {
                    n++;
                }
            }
            return n;
        }

        public void markSeen() {
            int last = 0;
            for (TLRPC.TL_communityRequest request : requests) {
                last = Math.max(last, request.date);
            }
            prefs().edit().putInt("seen_" + communityId, last).apply();
            if (listener != null) {
                listener.onUpdated();
            }
        }

        /**
         * Requests are listed where the community's chats are for a member who only suggested
         * them; its admins get a row to the page where they approve or decline them.
         */
        public boolean showInline() {
            return count > 0 && !ChatObject.hasAdminRights(MessagesController.getInstance(currentAccount).getChat(communityId));
        }

        /** A row per loaded request: the suggested chat, and who suggested it. */
        public void fillItems(ArrayList<UItem> items) {
            MessagesController controller = MessagesController.getInstance(currentAccount);
            for (TLRPC.TL_communityRequest request : requests) {
                UItem item = UItem.ofFactory(RequestRow.class);
                item.id = Long.hashCode(request.chat_id);
                item.object = new ProfileRowData(-request.chat_id, controller.getUser(request.user_id));
                item.object2 = this;
                items.add(item);
            }
        }

        /** Approves (or declines) every pending request. */
        public void processAll(boolean approve) {
            MessagesController controller = MessagesController.getInstance(currentAccount);
            TLRPC.TL_channels_hideCommunityRequests req = new TLRPC.TL_channels_hideCommunityRequests();
            req.community = controller.getInputChannel(communityId);
            req.approved = approve;
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                if (error != null) {
                    bulletinFactory.showForError(error);
                    return;
                }
                int handled = Math.max(count, requests.size());
                requests.clear();
                count = 0;
                endReached = true;
                if (approve) {
                    controller.loadFullChat(communityId, 0, true);
                }
                bulletinFactory.createSimpleBulletin(R.raw.info, LocaleController.formatPluralString(approve ? "CommunityRequestsApproved" : "CommunityRequestsDeclined", handled)).show();
                if (listener != null) {
                    listener.onUpdated();
                    listener.close();
                }
            }));
        }

        /** A request row: the suggested chat, with "suggested by" its user; the avatar opens that user's chat. */
        public static class RequestRow extends UItem.ItemFactory<RequestRow.RequestCell> {
            static {
                UItem.ItemFactory.register(new RequestRow());
            }

            public static class RequestCell extends GroupCell {
                RequestCell(Context context, Theme.ResourcesProvider resourcesProvider) {
                    super(context, resourcesProvider);
                }

                void set(PendingRequests owner, ProfileRowData data, boolean divider) {
                    TLRPC.Chat chat = MessagesController.getInstance(owner.currentAccount).getChat(-data.dialogId);
                    String by = data.user == null ? "" : UserObject.getUserName(data.user);
                    setData(chat, null, null, LocaleController.formatString(R.string.CommunitySuggestedBy, by), false, divider);
                    avatarView.setOnClickListener(data.user == null ? null : v -> {
                        if (owner.listener != null) {
                            owner.listener.openChat(data.user.id);
                        }
                    });
                }
            }

            @Override
            public RequestCell createView(Context context, GlassRecyclerView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
                return new RequestCell(context, resourcesProvider);
            }

            @Override
            public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
                ((RequestCell) view).set((PendingRequests) item.object2, (ProfileRowData) item.object, divider);
            }
        }
    }
}
