/*
 * Lists the server's message search results for one chat. search() cancels any pending request,
 * then either clears the list for a blank query or sends messages.search. When the reply arrives
 * on the UI thread it replaces items, but only if its query is still lastQuery. The RecyclerView
 * adapter binds each Item to a DialogCell and routes clicks and long presses through UiCallback.
 * Detaching from the window cancels the pending request and finishes the preview delegate.
 */
package org.telegram.ui;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.ChatPreviewView;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Message search results: search() asks the server (messages.search) for the messages of a chat
 * that match a query and lists them, one row per message with its chat.
 */
public class SharedPrefsHolder extends FrameLayout {

    /**
     * One search result.
     */
    public static class Item {
        /**
         * The message wrapped for the adapter; its dialog id chooses which chat the row shows.
         */
        public final MessageObject message;

        Item(MessageObject message) {
            this.message = message;
        }
    }

    /**
     * All calls come on the UI thread: cell listeners and adapter binds run there, and results are
     * posted there.
     */
    public interface UiCallback {
        /**
         * Whether the row of item is shown as selected.
         */
        boolean isSelected(Item item);

        void onMessageClick(MessageObject message);

        /**
         * A search's results were put into the list.
         */
        void onResultsLoaded();

        /**
         * Whether a long press on a result is reported.
         */
        boolean canLongPress();

        void onMessageLongClick(MessageObject message, android.view.View view, int position);
    }

    public final RecyclerView listView;
    private final BaseFragment fragment;
    /**
     * The adapter's backing list; it is changed only on the UI thread, with notifyDataSetChanged
     * called after each change.
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private UiCallback uiCallback;
    /**
     * Stored only so it can be finished when the view detaches.
     */
    private ChatPreviewView.PreviewDelegate previewDelegate;
    /**
     * Id of the pending messages.search request, or 0 when none is pending.
     */
    private int reqId;
    /**
     * The last query passed to search(). It suppresses repeat searches and lets late replies to
     * older queries be dropped.
     */
    private String lastQuery;

    public SharedPrefsHolder(BaseFragment fragment) {
        super(fragment.getContext());
        this.fragment = fragment;
        listView = new RecyclerView(getContext());
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // One DialogCell per row, built for the fragment's current account and theme.
                DialogCell cell = new DialogCell(parent.getContext(), fragment.getCurrentAccount(), fragment.getResourceProvider());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(cell) {
                };
                cell.setOnClickListener(v -> {
                    // The adapter position is -1 or past the end for a row that is being removed,
                    // so stale clicks are ignored.
                    int position = holder.getAdapterPosition();
                    if (uiCallback != null && position >= 0 && position < items.size()) {
                        uiCallback.onMessageClick(items.get(position).message);
                    }
                });
                cell.setOnLongClickListener(v -> {
                    int position = holder.getAdapterPosition();
                    if (uiCallback == null || position < 0 || position >= items.size() || !uiCallback.canLongPress()) {
                        return false;
                    }
                    uiCallback.onMessageLongClick(items.get(position).message, v, position);
                    return true;
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Item item = items.get(position);
                DialogCell cell = (DialogCell) holder.itemView;
                // The third argument is false only for the last row.
                cell.setDialog(item.message.getDialogId(), item.message, position < items.size() - 1);
                // Selection is read only when a row binds, so a change in isSelected shows only
                // after the row is rebound.
                cell.setActivated(uiCallback != null && uiCallback.isSelected(item));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        addView(listView, LayoutHelper.createFrame(-1, -1));
    }

    public void setUiCallback(UiCallback uiCallback) {
        this.uiCallback = uiCallback;
    }

    public void setChatPreviewDelegate(ChatPreviewView.PreviewDelegate delegate) {
        this.previewDelegate = delegate;
    }

    /**
     * Room kept free above and below the results (for bars drawn over the list).
     */
    public void setListPadding(int top, int bottom) {
        listView.setPadding(0, top, 0, bottom);
    }

    /**
     * Searches the messages of dialogId (or, when it is 0, of the chat chatId) sent between
     * minDate and maxDate (0: no limit) that match query and filter. An unchanged query is only
     * searched again when force is set; an empty query clears the list.
     */
    public void search(long dialogId, long chatId, long minDate, long maxDate, TLRPC.MessagesFilter filter, boolean fromMe, String query, boolean force) {
        // A null query never matches, so it always reaches the clearing branch below.
        if (!force && query != null && query.equals(lastQuery)) {
            return;
        }
        // Updated before anything else, so a reply still in flight for the previous query fails
        // the check in the callback.
        lastQuery = query;
        int account = fragment.getCurrentAccount();
        ConnectionsManager connections = ConnectionsManager.getInstance(account);
        // Only one search runs at a time; the previous request is cancelled before any new one
        // starts.
        if (reqId != 0) {
            connections.cancelRequest(reqId, true);
            reqId = 0;
        }
        // Blank or whitespace-only queries send nothing and empty the list; onResultsLoaded is not
        // called.
        if (query == null || query.trim().isEmpty()) {
            items.clear();
            listView.getAdapter().notifyDataSetChanged();
            return;
        }
        MessagesController controller = MessagesController.getInstance(account);
        TLRPC.TL_messages_search req = new TLRPC.TL_messages_search();
        // With dialogId 0 the peer comes from the negated chatId, so chatId 123 gives peer id
        // -123.
        req.peer = controller.getInputPeer(dialogId != 0 ? dialogId : -chatId);
        req.q = query;
        req.filter = filter != null ? filter : new TLRPC.TL_inputMessagesFilterEmpty();
        // The dates are narrowed to int for the request; 0 leaves a bound open.
        req.min_date = (int) minDate;
        req.max_date = (int) maxDate;
        if (fromMe) {
            req.from_id = new TLRPC.TL_inputPeerSelf();
        }
        // A single page of at most 50 results; no further pages are requested.
        req.limit = 50;
        // The reply arrives off the UI thread; all state below is touched only after the hop to
        // the UI thread.
        reqId = connections.sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            // Drops replies whose query has since been replaced; reqId then belongs to the newer
            // request and is left alone.
            if (!query.equals(lastQuery)) {
                return;
            }
            reqId = 0;
            // On an error or any other response type the old results stay in place.
            if (response instanceof TLRPC.messages_Messages) {
                TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
                // Users and chats are stored first so the cells can find the senders and chats
                // they show.
                controller.putUsers(res.users, false);
                controller.putChats(res.chats, false);
                items.clear();
                for (TLRPC.Message message : res.messages) {
                    items.add(new Item(new MessageObject(account, message)));
                }
                listView.getAdapter().notifyDataSetChanged();
                if (uiCallback != null) {
                    uiCallback.onResultsLoaded();
                }
            }
        }));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a search still in flight once the view leaves the window.
        if (reqId != 0) {
            ConnectionsManager.getInstance(fragment.getCurrentAccount()).cancelRequest(reqId, true);
            reqId = 0;
        }
        if (previewDelegate != null) {
            previewDelegate.finish();
        }
    }
}
