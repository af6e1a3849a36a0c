/*
 * Builds the account's dialog list, filtered by dialogsType and checkCanWrite, and either opens a
 * tapped chat or, in select mode, passes it to the delegate. onFragmentCreate reads the arguments,
 * subscribes to two NotificationCenter events and fills the dialogs array. createView then builds
 * a RecyclerView over that same array. Every observed notification rebuilds the array and
 * refreshes the adapter and the empty text. The observers added in onFragmentCreate are removed in
 * onFragmentDestroy, so those two must stay paired.
 */
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.MessagesStorage;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BackDrawable;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The account's chat list, taken from MessagesController. Opened with "onlySelect" it is a
 * picker: a tapped dialog is handed to the delegate instead of being opened.
 * Arguments: onlySelect, checkCanWrite (leave out chats one cannot post to), dialogsType
 * (DIALOGS_TYPE_ALL or DIALOGS_TYPE_USERS).
 */
public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Values of the dialogsType argument; any other value filters like DIALOGS_TYPE_ALL, because
     * reloadDialogs only tests for DIALOGS_TYPE_USERS.
     */
    public static final int DIALOGS_TYPE_ALL = 0;
    public static final int DIALOGS_TYPE_USERS = 4;

    /**
     * Receives the dialogs picked in select mode.
     */
    public interface Delegate {
        /**
         * Whether picks are taken at all now.
         */
        default boolean isEnabled() {
            return true;
        }

        /**
         * Whether picks are taken from this picker.
         */
        default boolean isEnabledFor(DialogsActivity fragment) {
            return true;
        }

        /**
         * dialogs holds one MessagesStorage.TopicKey per picked dialog. Returns whether the
         * pick was taken.
         */
        boolean onDialogsSelected(DialogsActivity fragment, ArrayList<MessagesStorage.TopicKey> dialogs, CharSequence message,
                                  boolean param, boolean notify, int scheduleDate, int id, DialogSelection topic);
    }

    /**
     * While null, taps in select mode have no effect; onDialogClick checks it on each tap.
     */
    private Delegate delegate;
    private boolean onlySelect;
    private boolean checkCanWrite;
    private int dialogsType;
    /**
     * Cleared and refilled in place by reloadDialogs and read directly by the adapter, so each
     * change must be followed by notifyDataSetChanged, as reloadDialogs does.
     */
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private RecyclerView listView;
    private TextView emptyView;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            // A bundle without the checkCanWrite key turns the filter on, but a null bundle
            // (LaunchActivity passes null) leaves every field at its default: open mode, no write
            // filter, DIALOGS_TYPE_ALL.
            onlySelect = arguments.getBoolean("onlySelect", false);
            checkCanWrite = arguments.getBoolean("checkCanWrite", true);
            dialogsType = arguments.getInt("dialogsType", DIALOGS_TYPE_ALL);
        }
        // Both events lead to reloadDialogs in didReceivedNotification; the matching removals are
        // in onFragmentDestroy.
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.updateInterfaces);
        // Runs before createView, while listView and emptyView are still null, so here it only
        // fills the array; the null checks in reloadDialogs and updateEmptyView allow this.
        reloadDialogs();
        // A load is requested only when MessagesController holds no dialogs at all; until a later
        // observed notification triggers reloadDialogs, the list stays empty and the empty text
        // shows.
        if (getMessagesController().getAllDialogs().isEmpty()) {
            getMessagesController().loadDialogs(0, 100);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.updateInterfaces);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // Title and back arrow depend on onlySelect, so createView must run after onFragmentCreate
        // has read the arguments.
        actionBar.setTitle(LocaleController.getString(onlySelect ? R.string.SelectChatTitle : R.string.ChatsTitle));
        if (onlySelect) {
            actionBar.setBackButtonDrawable(new BackDrawable(false));
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only item id -1 is handled, and it closes the fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));

        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                DialogCell cell = new DialogCell(parent.getContext(), currentAccount, getResourceProvider());
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The id is read back from the cell at click time, so a recycled cell reports the
                // dialog it shows now, not the one it was first bound to.
                cell.setOnClickListener(v -> onDialogClick(((DialogCell) v).getDialogId()));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            // Binds by position into dialogs; the last setDialog argument is false only for the
            // final row, e.g. with 3 dialogs position 2 gives 2 < 2, false.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((DialogCell) holder.itemView).setDialog(dialogs.get(position).id, null, position < dialogs.size() - 1);
            }

            @Override
            public int getItemCount() {
                return dialogs.size();
            }
        });
        root.addView(listView, LayoutHelper.createFrame(-1, -1));

        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.NoChatsYet));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, getResourceProvider()));
        emptyView.setGravity(Gravity.CENTER);
        // Added after the list, so it draws over it; updateEmptyView shows it only while dialogs
        // is empty.
        root.addView(emptyView, LayoutHelper.createFrame(-1, -1));
        updateEmptyView();

        fragmentView = root;
        return root;
    }

    /**
     * The dialogs shown: the account's dialogs, only users for DIALOGS_TYPE_USERS, and without
     * channels one cannot post to when checkCanWrite is set.
     */
    private void reloadDialogs() {
        dialogs.clear();
        ArrayList<TLRPC.Dialog> all = getMessagesController().getAllDialogs();
        if (all != null) {
            for (TLRPC.Dialog dialog : all) {
                // Null entries are skipped; with DIALOGS_TYPE_USERS every id of zero or below is
                // left out too, e.g. a dialog with id -42.
                if (dialog == null || dialogsType == DIALOGS_TYPE_USERS && dialog.id <= 0) {
                    continue;
                }
                if (checkCanWrite && dialog.id < 0) {
                    // A negative dialog id is looked up as chat id -id, e.g. -1234 as 1234. A chat
                    // MessagesController does not know (null) is kept; only a broadcast the user
                    // did not create is dropped.
                    TLRPC.Chat chat = getMessagesController().getChat(-dialog.id);
                    if (chat != null && chat.broadcast && !chat.creator) {
                        continue;
                    }
                }
                dialogs.add(dialog);
            }
        }
        // Guarded because the first call comes from onFragmentCreate, before createView has built
        // the list.
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(dialogs.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * In select mode the dialog goes to the delegate; otherwise its chat is opened.
     */
    private void onDialogClick(long dialogId) {
        if (!onlySelect) {
            presentFragment(ChatFragment.of(dialogId));
            return;
        }
        // Taps are dropped without feedback while there is no delegate or either of its checks
        // returns false.
        if (delegate == null || !delegate.isEnabled() || !delegate.isEnabledFor(this)) {
            return;
        }
        ArrayList<MessagesStorage.TopicKey> picked = new ArrayList<>();
        // Always a one-element list holding the tapped dialog with topic 0; the other arguments
        // are fixed (no message, param false, notify true, schedule date 0, id 0), and the boolean
        // result is not used.
        picked.add(MessagesStorage.TopicKey.of(dialogId, 0));
        delegate.onDialogsSelected(this, picked, null, false, true, 0, 0, new DialogSelection(dialogsType));
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Either observed event rebuilds the whole list; the account argument is not checked.
        if (id == NotificationCenter.dialogsNeedReload || id == NotificationCenter.updateInterfaces) {
            reloadDialogs();
        }
    }
}
