/*
 * Shows a bottom sheet for one community chat (communityId), paged through a ViewPagerFixed. Page
 * 0 (MainPage) lists the collapse toggle, pending requests and linked peers. Page 1 (InvitePage)
 * lists pending requests with two bulk-action tabs. Page 2 (InfoPage) lists the chats held in the
 * chats field, and with a non-null chats list in the constructor it is the only page: a tap then
 * goes to selectCallback. Every page fills its rows through a callback reading shared fields
 * (chat, chats, collapsed, filterText, pendingRequests), so callers change a field and then call
 * adapter.update. Two TimingAnimation transitions switch pages 0 and 2 into search mode, and
 * SheetContainer draws the rounded background whose top follows the visible pages' first real row.
 */
package app.chats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import animation.SpringAnimation;
import animation.TimingAnimation;

import dialogs.ChatSelectorDialog;
import dialogs.LinkPreviewDialog;

import header.SearchHeader;

import java.util.ArrayList;

import navigation.ChatNavigator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.R;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatPreviewView;
import org.telegram.ui.Components.ColorStyle;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.JoinRequestSheet;
import org.telegram.ui.Components.KeyboardHelper;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.Components.SearchField;
import org.telegram.ui.SharedPrefsHolder;
import org.telegram.ui.Stories.StoryHelper;
import org.telegram.ui.Stories.recorder.ActionButton;

import rows.ProfileRowData;
import rows.RowFactory;

import utils.Easing;
import utils.TextWatcherAdapter;
import utils.TintedDrawable;

import views.FadeView;

/**
 * Receives chatInfoDidLoad and updateInterfaces while open, gets both search transitions' frames
 * through SpringListener, and serves as the DialogCell delegate for topic and avatar taps.
 */
public class CommunityDetailsSheet extends BottomSheet implements NotificationCenter.NotificationCenterDelegate, SpringAnimation.SpringListener, DialogCell.DialogCellDelegate {
    private final BaseFragment fragment;
    /**
     * True when the constructor got a non-null chats list. It then cuts the pager to one page of
     * type 2, keeps addButton hidden, swaps the back icon, and turns a chat tap into
     * selectCallback.run plus dismiss instead of opening ChatSelectorDialog.
     */
    private final boolean pickingMode;
    /**
     * Search-result list for page 2. InfoPage adds it to its container, it fills through
     * addFilteredChatRows using filterText, and it stays GONE until secondSearchTransition's value
     * rises above zero.
     */
    private final UniversalRecyclerView mainList;
    private final InfoPage infoPage;
    private final InvitePage invitePage;
    private final MainPage mainPage;
    /**
     * Assigned inside setupPager, a method rather than the constructor body, which Java does not
     * allow for a final field.
     */
    private ViewPagerFixed pager;
    private final SearchField firstSearchBar;
    private final SearchField secondSearchBar;
    /**
     * The ids 1 and 2 come back as the type argument of onAnimationUpdate(); that is the only way the two
     * transitions are told apart there.
     */
    private final TimingAnimation firstSearchTransition = new TimingAnimation(1, this, Interpolators.EASE_OUT_QUINT, 350L);
    private final TimingAnimation secondSearchTransition = new TimingAnimation(2, this, Interpolators.EASE_OUT_QUINT, 350L);
    private final TintedDrawable headerDrawable = new TintedDrawable(TintedDrawable.EDGE_TOP);
    private final TintedDrawable footerDrawable = new TintedDrawable(TintedDrawable.EDGE_BOTTOM);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds page 0's message search results. setSearchQuery feeds it, onApplyInsets sets its list
     * padding, and it fades in with firstSearchTransition's value.
     */
    private final SharedPrefsHolder previewView;
    /**
     * Plain view placed as custom row id 2 by addSuggestedRows between the footer and the requests
     * header.
     */
    private final View dividerView;
    /**
     * Created and loaded in the constructor. Its listener rebuilds pages 0 and 1 on updates, opens
     * chats and returns the pager to page 0.
     */
    private InviteHelper.PendingRequests pendingRequests;
    private final long communityId;
    private TLRPC.Chat chat;
    /**
     * Replaced whenever chatInfoDidLoad arrives for communityId, and that replacement also
     * rebuilds page 0.
     */
    private TLRPC.ChatFull chatFull;
    private final Utilities.Callback selectCallback;
    /**
     * Previous query sent to previewView. A null or empty value makes the next setSearchQuery
     * force a fresh load.
     */
    private String lastSearchQuery;
    /**
     * Bottom button of page 0, assigned inside MainPage's constructor. Its loading flag stops
     * loadJoinRequests from starting a second request while one is pending.
     */
    private ActionButton loadingView;
    /**
     * Filter for mainList. A null or empty value lists every chat.
     */
    private String filterText;
    /**
     * Starts from chat.collapsed_in_dialogs (false when chat is null) and is flipped by row 101,
     * which also saves it through setCommunityCollapsed.
     */
    private boolean collapsed;
    /**
     * Raw list of TLRPC.Chat objects, cast element by element in appendChatRows. It comes from the
     * constructor in picking mode, or from loadAdminedChats through onRequestsLoaded.
     */
    private ArrayList chats;
    private ActionButton addButton;
    /**
     * Both insets stay Insets.NONE until the first onApplyInsets call. navInsets also covers the
     * keyboard; statusBarInsets covers only the system bars and is read for both its top and its
     * bottom.
     */
    private Insets navInsets = Insets.NONE;
    private Insets statusBarInsets = Insets.NONE;
    /**
     * topBackdrop is layered over page 0's lists and bottomBackdrop over page 2's. Both tint the
     * header and footer bands.
     */
    private final PreviewBackdrop topBackdrop;
    private final PreviewBackdrop bottomBackdrop;

    /**
     * Normal mode: with chats null, pickingMode is false and there is no selection callback.
     */
    public CommunityDetailsSheet(BaseFragment fragment, long communityId) {
        this(fragment, communityId, null, null);
    }

    /**
     * Fill callback for page 2's main list: both leading spacers plus every chat, with no
     * filtering.
     */
    private void addAllChatRows(ArrayList list, UniversalAdapter adapter) {
        appendChatRows(list, adapter, false);
    }

    // When filtered, only chats whose title contains the current filter text are listed.
    private void appendChatRows(ArrayList list, UniversalAdapter adapter, boolean filtered) {
        // Only the unfiltered list gets the leading spacers. The first is a type-99 spacer of 35%
        // of displaySize.y (700 when displaySize.y is 2000), which getTopOffset skips. The second
        // is a dp(56) row under the action bar. The filtered list uses mainList's top padding
        // instead.
        if (!filtered) {
            list.add(UItem.asSpace(99, (int) (AndroidUtilities.displaySize.y * 0.35f)));
            list.add(UItem.asSpace(0, AndroidUtilities.dp(56f)));
        }

        // In normal mode chats stays null until loadAdminedChats answers. The list then holds only
        // the spacers, or nothing when filtered.
        if (chats == null) {
            return;
        }

        // Both the filter and each title are lower-cased, so matching ignores case. For example,
        // filterText "Dev" matches a chat titled "Android developers".
        String normalizedQuery = filtered && filterText != null
            ? filterText.toLowerCase()
            : null;

        for (Object o : chats) {
            TLRPC.Chat chat = (TLRPC.Chat) o;

            // An empty or null filter falls into the else branch and lists every chat. A chat with
            // a null title never matches a non-empty filter.
            if (filtered && !TextUtils.isEmpty(normalizedQuery)) {
                if (chat.title != null && chat.title.toLowerCase().contains(normalizedQuery)) {
                    list.add(UItem.asChat(chat));
                }
            } else {
                list.add(UItem.asChat(chat));
            }
        }
    }

    private void addFilteredChatRows(ArrayList list, UniversalAdapter adapter) {
        appendChatRows(list, adapter, true);
    }

    /**
     * Fill callback for page 0. The row order sets the page layout: spacers, collapse toggle and
     * footer, the requests block, then linked peers.
     */
    private void addRequestRows(ArrayList list, UniversalAdapter adapter) {
        // Type 99 rows are spacers that getTopOffset skips. This one takes the smaller of
        // statusBarHeight + dp(176) and a quarter of displaySize.y; with displaySize.y at 2000,
        // it is at most 500.
        list.add(UItem.asSpace(99, Math.min(AndroidUtilities.statusBarHeight + AndroidUtilities.dp(176f), (int) (AndroidUtilities.displaySize.y * 0.25f))));
        list.add(UItem.asSpace(0, AndroidUtilities.dp(56f)));
        // Row id 101 is the toggle handled in onMemberItemClick. Each rebuild sets its checked
        // state from collapsed.
        list.add(UItem.asCheck(101, LocaleController.getString(R.string.EK)).setChecked(collapsed));
        list.add(UItem.asFooter(2, LocaleController.getString(R.string.FK)));

        // Requests are either listed inline under a header, or shrunk into one row id 100 that
        // opens page 1. With no inline display and a count of zero, neither block appears.
        if (pendingRequests.showInline()) {
            list.add(UItem.asHeader(3, LocaleController.getString(R.string.MJ)));
            pendingRequests.fillItems(list);
            list.add(UItem.asSpace(5, AndroidUtilities.dp(14.33f)));
        } else if (pendingRequests.getCount() > 0) {
            int count = pendingRequests.getCount();
            int dialogCount = pendingRequests.getNewCount();
            // When every request is new (count equals getNewCount) a fixed string is shown;
            // otherwise the plural for the total is shown. The badge carries the new count only
            // above zero. For example, count 5 with 2 new gives the plural for 5 and badge "2".
            String countStr = count == dialogCount
                ? LocaleController.getString(R.string.TJ)
                : LocaleController.formatPluralString("CommunityPendingRequestsRow", count);
            list.add(RowFactory.of(100, ColorStyle.BLUE_ALT, R.drawable.a3, countStr, dialogCount > 0 ? Integer.toString(dialogCount) : null, true));
            list.add(UItem.asSpace(5, AndroidUtilities.dp(14.33f)));
        }

        // Linked peers always come last, after any requests block.
        InviteHelper.fillLinkedPeers(currentAccount, list, this, communityId, true);
    }

    /**
     * Fill callback for page 1: spacers, a footer chosen by admin rights, the divider, a plural
     * header for the request count, and then the request rows.
     */
    private void addSuggestedRows(ArrayList list, UniversalAdapter adapter) {
        list.add(UItem.asSpace(99, (int) (AndroidUtilities.displaySize.y * 0.35f)));
        list.add(UItem.asSpace(0, AndroidUtilities.dp(48f)));

        // Admins get a footer whose single link opens CommunityFragment through
        // openCommunityFragment. Everyone else gets plain text.
        if (ChatObject.hasAdminRights(chat)) {
            list.add(UItem.asFooter(1, AndroidUtilities.replaceArrows(AndroidUtilities.replaceSingleLink(LocaleController.getString(R.string.UJ), () -> openCommunityFragment()), true)));
        } else {
            list.add(UItem.asFooter(1, LocaleController.getString(R.string.VJ)));
        }

        list.add(UItem.asCustom(2, dividerView));
        list.add(UItem.asHeader(3, LocaleController.formatPluralString("CommunityPendingRequestsSuggestedHeader", pendingRequests.getCount())));
        pendingRequests.fillItems(list);
    }

    /**
     * Called from the constructor before anything else touches containerView or pager.
     * pendingRequests and KeyboardHelper later cast containerView to FrameLayout, which works
     * because it is a SheetContainer.
     */
    private void setupPager(Context context) {
        // These two observers are removed in dismissInternal. The registrations must stay paired with those
        // removals, or the sheet keeps receiving notifications after it closes.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.chatInfoDidLoad);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.updateInterfaces);
        // backgroundPaint fills the rounded sheet in SheetContainer.dispatchDraw.
        // onThemeColorsChanged keeps it matched to the theme.
        backgroundPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        setNavigationBarColor(getThemedColor(Theme.key_windowBackgroundWhite));

        containerView = new SheetContainer(context);
        pager = new ViewPagerFixed(context) {
            @Override
            protected boolean canScroll(MotionEvent event) {
                // Touch paging is off while page 2 is showing. Leaving it takes the back press or
                // a button.
                return getCurrentPosition() != 2;
            }

            @Override
            protected boolean canScrollForward(MotionEvent event) {
                // A swipe never moves forward, so pages 1 and 2 are reached only through
                // scrollToPosition calls.
                return false;
            }

            @Override
            protected void onTabAnimationEnd() {
                super.onTabAnimationEnd();
                // Each time the pager settles on page 1, page 0's adapter is updated with false.
                if (getCurrentPosition() == 1) {
                    mainPage.recyclerView.adapter.update(false);
                }
            }

            @Override
            public void onTabAnimationUpdate(boolean zoom) {
                // Redraws every frame of a page switch, so SheetContainer blends the sheet top
                // between the two moving pages.
                CommunityDetailsSheet.this.containerView.invalidate();
            }
        };
        pager.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
        containerView.addView(pager, LayoutHelper.createFrame(-1, -1, Gravity.FILL));
    }

    /**
     * Confirm action of the LinkPreviewDialog in handleProfileTap. It opens a chat with the row's
     * user.
     */
    private void openMemberChat(ProfileRowData member) {
        fragment.presentFragment(ChatFragment.of(member.user.id));
    }

    /**
     * Shares its steps with menu id 2 on page 0: it opens CommunityFragment for communityId and
     * closes the sheet.
     */
    private void openCommunityFragment() {
        Bundle bundle = new Bundle();
        bundle.putLong("community_id", communityId);
        fragment.presentFragment(new CommunityFragment(bundle));
        dismiss();
    }

    /**
     * Result of addChatToCommunity. An error whose text is COMMUNITY_REQUEST_CREATED counts as an
     * outcome and shows toast mode 2; any other error shows a bulletin; success shows mode 1. Both
     * toast paths also return the pager to page 0.
     */
    private void onRequestSent(boolean channel, TLRPC.Bool result, TLRPC.TL_error error) {
        if (error != null) {
            if (TextUtils.equals("COMMUNITY_REQUEST_CREATED", error.text)) {
                showResultToast(2, channel);
            } else {
                BulletinFactory.of((FrameLayout) containerView, resourcesProvider).showForError(error);
            }
        } else {
            showResultToast(1, channel);
        }
    }

    /**
     * Callback of convertToMegaGroup. The progress dialog closes first on every path. A zero
     * userId ends the flow. Otherwise the chat with that id is looked up and handleChatRemoval
     * runs again with it, using the passed chatId as the community id.
     */
    private void onChatSelectedForBan(AlertDialog progressDialog, long chatId, boolean requiresApproval, long userId) {
        progressDialog.dismiss();
        if (userId == 0) {
            return;
        }
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(userId);
        handleChatRemoval(chat, chatId, requiresApproval);
    }

    /**
     * The loading flag is cleared first, so the button can be tapped again after any outcome. An
     * empty list only shows a bulletin and stays on page 0. A non-empty list is stored, page 2 is
     * rebuilt, and the pager moves there. With both arguments null, nothing else changes.
     */
    private void onRequestsLoaded(ArrayList chats, TLRPC.TL_error error) {
        loadingView.setLoading(false);
        if (error != null) {
            BulletinFactory.of((FrameLayout) containerView, resourcesProvider).showForError(error);
        } else if (chats != null) {
            this.chats = chats;
            if (chats.isEmpty()) {
                BulletinFactory.of((FrameLayout) containerView, resourcesProvider).createSimpleBulletin(R.raw.x1, LocaleController.getString(R.string.LJ)).show();
            } else {
                infoPage.recyclerView.adapter.update(false);
                pager.scrollToPosition(2);
            }
        }
    }

    /**
     * Scrolls page 0's list to adapter position 1, the dp(56) spacer after the type-99 spacer,
     * offset by the status bar inset. It then runs the transition back and restores touch-outside
     * dismissal, which opening search turned off.
     */
    private void closeFirstSearch() {
        mainPage.recyclerView.layoutManager.scrollToPositionWithOffset(1, statusBarInsets.top);
        firstSearchTransition.set(false, true);
        setCanDismissWithTouchOutside(true);
        AndroidUtilities.hideKeyboard(firstSearchBar.searchEditText);
        firstSearchBar.searchEditText.clearFocus();
    }

    /**
     * Mirror of closeFirstSearch for page 2. onBackPressed repeats these same steps inline, so a
     * change here needs the same change there.
     */
    private void closeSecondSearch() {
        infoPage.recyclerView.layoutManager.scrollToPositionWithOffset(1, statusBarInsets.top);
        secondSearchTransition.set(false, true);
        setCanDismissWithTouchOutside(true);
        AndroidUtilities.hideKeyboard(secondSearchBar.searchEditText);
        secondSearchBar.searchEditText.clearFocus();
    }

    /**
     * Callback of ChatSelectorDialog. The selected flag becomes handleChatRemoval's
     * requestJoinWithInvite argument, and the target community is always communityId.
     */
    private void applyChatResult(TLRPC.Chat selectedChat, Boolean success) {
        handleChatRemoval(selectedChat, communityId, success);
    }

    /**
     * Reports only failures. A successful removal shows nothing here.
     */
    private void showErrorIfAny(TLRPC.Bool response, TLRPC.TL_error error) {
        if (error != null) {
            BulletinFactory.of((FrameLayout) containerView, resourcesProvider).showForError(error);
        }
    }

    /**
     * Confirmed action from showLeaveConfirm. The chat id keeps the sign it had in
     * onItemLongClick.
     */
    private void requestLeave(long chatId) {
        MessagesController.getInstance(currentAccount).removeChatFromCommunity(chatId, communityId, (response, error) -> showErrorIfAny((TLRPC.Bool) response, error));
    }

    /**
     * The message is chosen in order: groupChat first, then targetChat, then the fallback. From
     * onItemLongClick, a bot user gets the first message, a broadcast channel the second, and
     * every other chat or user the third.
     */
    private void showLeaveConfirm(boolean groupChat, boolean targetChat, long chatId) {
        String titleText = LocaleController.getString(R.string.BJ);
        int structureRes = groupChat ? R.string.zJ : targetChat ? R.string.AJ : R.string.CJ;
        AlertsCreator.showConfirmAlert(getContext(), resourcesProvider, titleText, LocaleController.getString(structureRes), LocaleController.getString(R.string.s91), true, () -> requestLeave(chatId));
    }

    /**
     * Calls addChatToCommunity directly for channels. Any other chat is first run through
     * convertToMegaGroup behind a progress dialog, which shows only if the call takes longer than
     * 250 ms. The converted chat then comes back here through onChatSelectedForBan.
     */
    private void handleChatRemoval(TLRPC.Chat chat, long communityId, boolean requestJoinWithInvite) {
        // chatId follows the negative-id convention for chats. convertToMegaGroup below receives
        // -chatId, which is chat.id again.
        long chatId = -chat.id;
        boolean sourceChat = ChatObject.isChannelAndNotMegaGroup(chat);
        boolean requestJoin = ChatObject.isChannel(chat);
        // Without requestJoin, the choice goes through convertToMegaGroup behind a progress
        // dialog. With requestJoin, the request is sent straight away.
        if (!requestJoin) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            progressDialog.showDelayed(250L);
            MessagesController.getInstance(currentAccount).convertToMegaGroup(getContext(), -chatId, null, resultId -> onChatSelectedForBan(progressDialog, communityId, requestJoinWithInvite, resultId));
        } else {
            // sourceChat (broadcast channel, not megagroup) only picks the wording of the result
            // toast in onRequestSent.
            MessagesController.getInstance(currentAccount).addChatToCommunity(chatId, communityId, requestJoinWithInvite, (response, error) -> onRequestSent(sourceChat, (TLRPC.Bool) response, error));
        }
    }

    /**
     * Fetches the chats the account administers into the chats field. The isLoading guard drops
     * taps while a request is already pending.
     */
    private void loadJoinRequests() {
        if (loadingView.isLoading()) {
            return;
        }
        loadingView.setLoading(true);
        MessagesController.getInstance(currentAccount).loadAdminedChats((chats, error) -> onRequestsLoaded((ArrayList) chats, error));
    }

    /**
     * Click action of page 0's bottom button. Without add-user rights it only closes the sheet,
     * which fits the alternate label MainPage gives the button in that case.
     */
    private void dismissOrLoadRequests() {
        if (!ChatObject.canAddUsers(chat)) {
            dismiss();
        } else {
            loadJoinRequests();
        }
    }

    /**
     * Stores both inset sets and pads previewView's list under the dp(56) header and above the
     * larger of the bars and keyboard. Returning CONSUMED stops the insets from reaching child
     * views.
     */
    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        navInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        previewView.setListPadding(navInsets.top + AndroidUtilities.dp(56f), navInsets.bottom);
        topBackdrop.invalidate();
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * The filter is stored before the rebuild, because addFilteredChatRows reads it during update.
     * A null query clears the filter.
     */
    private void applyFilterText(String query) {
        filterText = query;
        mainList.adapter.update(true);
    }

    /**
     * Shared by page 2's list and mainList. Rows that do not hold a TLRPC.Chat, such as spacers,
     * are ignored.
     */
    private void onChatItemClick(UItem item, View view, int position, float x, float y) {
        Object data = item.object;
        if (data instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) data;
            if (pickingMode) {
                selectCallback.run(chat);
                dismiss();
            } else {
                // Passes the negated chat id, matching the negative-id convention the rest of the
                // class uses for chats.
                new ChatSelectorDialog(getContext(), this.chat, -chat.id, success -> applyChatResult(chat, success)).show();
            }
        }
    }

    /**
     * Click handler for page 0. ProfileRowData rows are handled first and end the call. Then the
     * special ids 101 and 100 are handled, and finally chat or user rows.
     */
    private void onMemberItemClick(UItem item, View view, int position, float x, float y) {
        if (handleProfileTap(item)) {
            return;
        }

        // Type 101 is the collapse toggle, and its new state is saved first. A CheckBoxCell is
        // updated in place; any other view makes the list rebuild.
        if (item.id == 101) {
            collapsed = !collapsed;
            MessagesController.getInstance(currentAccount).setCommunityCollapsed(communityId, collapsed);
            if (view instanceof CheckBoxCell) {
                ((CheckBoxCell) view).setChecked(collapsed, true);
            } else {
                mainPage.recyclerView.adapter.update(false);
            }
            return;
        }
        // Row 100 is the compact requests row. It opens page 1 and marks the requests as seen.
        if (item.id == 100) {
            pager.scrollToPosition(1);
            pendingRequests.markSeen();
            return;
        }

        Object data = item.object;
        long chatId;
        TLRPC.Chat chat;
        boolean isBroadcast = false;
        // Chats get a negative chatId and users a positive one. The sign chooses the bundle key
        // and the match against the host fragment below.
        if (data instanceof TLRPC.Chat) {
            chat = (TLRPC.Chat) data;
            isBroadcast = ChatObject.isChannelAndNotMegaGroup(chat);
            chatId = -chat.id;
        } else if (data instanceof TLRPC.User) {
            chatId = ((TLRPC.User) data).id;
            chat = null;
        } else {
            return;
        }

        // Only the four handled access values react. Any other value leaves the tap without
        // effect.
        ChatAccess access = InviteHelper.getChatAccess(currentAccount, chatId);
        if (access == ChatAccess.YouAreIn || access == ChatAccess.YouCanView) {
            // If the host fragment already shows this chat or user, the sheet only closes, so no
            // duplicate screen opens.
            if (fragment instanceof ChatFragment) {
                TLRPC.Chat targetChat = ((ChatFragment) fragment).getCurrentChat();
                TLRPC.User targetUser = ((ChatFragment) fragment).getCurrentUser();
                if ((targetChat != null && targetChat.id == -chatId) || (targetUser != null && targetUser.id == chatId)) {
                    dismiss();
                    return;
                }
            }

            Bundle bundle = new Bundle();
            if (chatId > 0) {
                bundle.putLong("user_id", chatId);
            } else {
                bundle.putLong("chat_id", -chatId);
            }

            // Forums shown as messages open a ChatFragment set to the latest topic; other forums
            // open ProfileActivity; everything else opens ChatFragment. Each case then closes the
            // sheet.
            if (ChatObject.isForum(chat)) {
                if (ChatObject.isForumViewAsMessages(chat)) {
                    ChatFragment chatFragment = new ChatFragment(bundle);
                    ChatNavigator.setTopic(chatFragment, MessagesStorage.TopicKey.of(chatId, MessagesController.getInstance(currentAccount).getLatestTopicId(chat.id)));
                    fragment.presentFragment(chatFragment);
                } else {
                    fragment.presentFragment(new ProfileActivity(bundle));
                }
            } else {
                fragment.presentFragment(new ChatFragment(bundle));
            }

            dismiss();
        } else if (access == ChatAccess.YouCanSendJoinRequest) {
            // The join-request sheet posts its bulletins into this sheet's container, so they
            // appear above this sheet.
            new JoinRequestSheet(getContext(), chat, null, fragment, resourcesProvider).setBulletinFactory(BulletinFactory.of((FrameLayout) containerView, resourcesProvider)).show();
        } else if (access == ChatAccess.HiddenUnavailable) {
            // isBroadcast, set only for broadcast channels, picks which unavailable message is
            // shown.
            BulletinFactory.of((FrameLayout) containerView, resourcesProvider).createSimpleBulletin(R.raw.q0, LocaleController.getString(isBroadcast ? R.string.oJ : R.string.pJ)).show();
        }
    }

    /**
     * Page 1's click handler. Only ProfileRowData rows react; the result of handleProfileTap is
     * not needed here.
     */
    private void onPreviewTap(UItem item, View view, int position, float x, float y) {
        handleProfileTap(item);
    }

    /**
     * Shows the add result through InviteHelper, then returns to page 0 so the user sees the
     * updated community.
     */
    private void showResultToast(int fromMe, boolean channel) {
        InviteHelper.showAddResult(BulletinFactory.of((FrameLayout) containerView, resourcesProvider), fromMe, channel);
        pager.scrollToPosition(0);
    }

    /**
     * Long-press handler for page 0. Returning false for rows that are not chats or users, or that
     * cannot be removed, leaves the press unhandled; returning true opens a one-item removal menu.
     */
    private boolean onItemLongClick(UItem item, View view, int position, float x, float y) {
        long chatId;
        boolean requiresJoin;
        boolean isBroadcast;
        boolean canViewChat;

        if (item.object instanceof TLRPC.Chat) {
            TLRPC.Chat itemChat = (TLRPC.Chat) item.object;
            chatId = -itemChat.id;
            requiresJoin = ChatObject.isChannelAndNotMegaGroup(itemChat);
            canViewChat = ChatObject.canRemoveFromCommunity(itemChat, chat);
            isBroadcast = false;
        } else if (item.object instanceof TLRPC.User) {
            TLRPC.User itemUser = (TLRPC.User) item.object;
            chatId = itemUser.id;
            isBroadcast = UserObject.isBot(itemUser);
            canViewChat = ChatObject.canRemoveFromCommunity(itemUser, chat);
            requiresJoin = false;
        } else {
            return false;
        }

        if (!canViewChat) {
            return false;
        }

        ItemOptions menu = ItemOptions.makeOptions(containerView, view);
        menu.add(R.drawable.ef, LocaleController.getString(R.string.BJ), true, () -> showLeaveConfirm(isBroadcast, requiresJoin, chatId));
        // The scrim background comes from page 0's list, which owns the long-pressed view.
        menu.setScrimViewBackground(mainPage.recyclerView.getClipBackground(view, true));
        menu.show();
        return true;
    }

    private void onSearchTextChanged(String query) {
        setSearchQuery(query, false);
    }

    // The first query after an empty one always forces a fresh search.
    private void setSearchQuery(String query, boolean clearExisting) {
        // forceLoad is computed from the previous query before lastSearchQuery is overwritten.
        // Swapping these two lines would compare against the new query.
        boolean forceLoad = TextUtils.isEmpty(lastSearchQuery) || clearExisting;
        lastSearchQuery = query;
        previewView.search(0L, communityId, 0L, 0L, null, false, query, forceLoad);
    }

    /**
     * Returns true for every ProfileRowData row, whatever it opens, so onMemberItemClick stops
     * there.
     */
    private boolean handleProfileTap(UItem item) {
        if (!(item.object instanceof ProfileRowData)) {
            return false;
        }

        ProfileRowData data = (ProfileRowData) item.object;
        // data.dialogId is probed both as a chat id (negated) and as a user id. A user match wins.
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-data.dialogId);
        TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(data.dialogId);

        if (user != null) {
            fragment.presentFragment(ChatFragment.of(user.id));
        } else if (ChatObject.isPublic(chat) || ChatObject.isInChat(chat)) {
            fragment.presentFragment(ChatFragment.of(-chat.id));
        } else {
            // When data.dialogId is neither a user nor a chat passing isPublic or isInChat, a link preview is shown,
            // and confirming it opens the member chat.
            new LinkPreviewDialog(getContext(), chat, data.user, () -> openMemberChat(data)).show();
        }

        return true;
    }

    public void B(DialogCell cell) {
    }

    @Override
    protected boolean canDismissWithSwipe() {
        // Returns false while either search transition's getTarget() holds. Otherwise it follows the
        // current page's atTop, which is refreshed only when scrolling settles.
        if (firstSearchTransition.getTarget() || secondSearchTransition.getTarget()) {
            return false;
        }

        View currentView = pager.getCurrentView();
        if (currentView instanceof BasePage) {
            return ((BasePage) currentView).atTop;
        }

        // Reached only when the current pager view is not a BasePage, or is null.
        return true;
    }

    @Override
    protected boolean canSwipeToBack(MotionEvent event) {
        // Back-swipe is off; onBackPressed handles going back between pages.
        return false;
    }

    /**
     * Removes the two observers added in setupPager before the base dismissal runs.
     */
    @Override
    public void dismissInternal() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.chatInfoDidLoad);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.updateInterfaces);
        super.dismissInternal();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.chatInfoDidLoad) {
            // args[0] is cast without a check. Only a ChatFull whose id equals communityId is
            // kept.
            TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
            if (chatFull.id == communityId) {
                this.chatFull = chatFull;
                mainPage.recyclerView.adapter.update(true);
            }
        } else if (id == NotificationCenter.updateInterfaces) {
            // Any of the chat, avatar, chat-avatar or chat-name bits causes a fresh lookup of the
            // community chat. That lookup refreshes the title and avatar on page 0.
            Integer mask = (Integer) args[0];
            if ((mask & MessagesController.UPDATE_MASK_CHAT) != 0
                    || (mask & MessagesController.UPDATE_MASK_AVATAR) != 0
                    || (mask & MessagesController.UPDATE_MASK_CHAT_AVATAR) != 0
                    || (mask & MessagesController.UPDATE_MASK_CHAT_NAME) != 0) {
                TLRPC.Chat updatedChat = MessagesController.getInstance(currentAccount).getChat(communityId);
                chat = updatedChat;
                mainPage.actionBar.setTitle(DialogObject.getDialogTitle(updatedChat));
                mainPage.avatarView.setForUserOrChat(chat, mainPage.avatarDrawable);
            }
        }
    }

    @Override
    public void onThemeColorsChanged() {
        // Failures during the recolor are logged instead of thrown.
        try {
            super.onThemeColorsChanged();

            int backgroundColor = Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider);
            // Only a real color change resets the sheet background and the paint, and then redraws
            // the container.
            if (backgroundPaint.getColor() != backgroundColor) {
                setBackgroundColor(backgroundColor);
                backgroundPaint.setColor(backgroundColor);
                if (containerView != null) {
                    containerView.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public void l(DialogCell cell) {
    }

    @Override
    public void onAnimationUpdate(int type, float value, float velocity, SpringAnimation animation) {
        // Type 1 is firstSearchTransition (page 0) and type 2 is secondSearchTransition (page 2).
        // In both, the search views use value for alpha and a 0.9 to 1 scale, and the normal views
        // use Easing.inverse(value). For example, value 0.5 gives the search bar a scale of 0.95.
        float alpha;
        if (type == 1) {
            alpha = Easing.inverse(value);
            float scale = AndroidUtilities.lerp(0.9f, 1.0f, alpha);
            mainPage.actionBar.setAlpha(alpha);
            mainPage.actionBar.setScaleX(scale);
            mainPage.actionBar.setScaleY(scale);
            // A view whose alpha reaches zero is set GONE, so it stops taking touches while
            // hidden.
            mainPage.actionBar.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            float searchScale = AndroidUtilities.lerp(0.9f, 1.0f, value);
            firstSearchBar.setAlpha(value);
            firstSearchBar.setScaleX(searchScale);
            firstSearchBar.setScaleY(searchScale);
            firstSearchBar.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            mainPage.recyclerView.setAlpha(alpha);
            mainPage.recyclerView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            loadingView.setAlpha(alpha);
            // The bottom button scales over the narrower range 0.95 to 1 instead of 0.9 to 1.
            loadingView.setScaleX(AndroidUtilities.lerp(0.95f, 1.0f, alpha));
            loadingView.setScaleY(AndroidUtilities.lerp(0.95f, 1.0f, alpha));
            loadingView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            previewView.setAlpha(value);
            previewView.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            containerView.invalidate();
            // The backdrop reads the transition progress in onDraw, so it must be redrawn on every
            // frame.
            topBackdrop.invalidate();
        }

        if (type == 2) {
            alpha = Easing.inverse(value);
            float scale = AndroidUtilities.lerp(0.9f, 1.0f, alpha);
            infoPage.actionBar.setAlpha(alpha);
            infoPage.actionBar.setScaleX(scale);
            infoPage.actionBar.setScaleY(scale);
            infoPage.actionBar.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            float searchScale = AndroidUtilities.lerp(0.9f, 1.0f, value);
            secondSearchBar.setAlpha(value);
            secondSearchBar.setScaleX(searchScale);
            secondSearchBar.setScaleY(searchScale);
            secondSearchBar.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            infoPage.recyclerView.setAlpha(alpha);
            infoPage.recyclerView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            // In picking mode addButton stays GONE, so it is left untouched here.
            if (!pickingMode) {
                addButton.setAlpha(alpha);
                addButton.setScaleX(AndroidUtilities.lerp(0.95f, 1.0f, alpha));
                addButton.setScaleY(AndroidUtilities.lerp(0.95f, 1.0f, alpha));
                addButton.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);
            }

            // mainList, the filtered list, appears as the search result over page 2.
            mainList.setAlpha(value);
            mainList.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            containerView.invalidate();
            bottomBackdrop.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // Only page 0 hands the back press to the base sheet. On page 2, this repeats
        // closeSecondSearch's steps when that transition's getTarget() holds; every other case returns to
        // page 0.
        if (pager.getCurrentPosition() > 0) {
            if (pager.getCurrentPosition() == 2 && secondSearchTransition.getTarget()) {
                infoPage.recyclerView.layoutManager.scrollToPositionWithOffset(1, statusBarInsets.top);
                secondSearchTransition.set(false, true);
                setCanDismissWithTouchOutside(true);
                AndroidUtilities.hideKeyboard(secondSearchBar.searchEditText);
                secondSearchBar.searchEditText.clearFocus();
            } else {
                pager.scrollToPosition(0);
            }
            return;
        }

        super.onBackPressed();
    }

    public boolean s() {
        return true;
    }

    public void v() {
    }

    /**
     * A cell with no message does nothing. Otherwise the topic is found from the message's topic
     * id in the chat with the negated dialog id, and it opens only if found.
     */
    @Override
    public void onTopicClick(DialogCell cell) {
        if (cell.getMessage() == null) {
            return;
        }

        MessageObject message = cell.getMessage();
        TLRPC.TL_forumTopic topic = MessagesController.getInstance(currentAccount).getTopicsController().findTopic(-cell.getDialogId(), MessageObject.getTopicId(currentAccount, message.messageOwner, true));
        if (topic != null) {
            ChatNavigator.openTopic(fragment, -cell.getDialogId(), topic, 0);
        }
    }

    @Override
    public void onAvatarClick(DialogCell cell, Runnable callback) {
        // Only dialogs with stories react. callback becomes the story viewer's close listener, so
        // it never runs when there are no stories. The cell's parent must be a GlassRecyclerView
        // for the cast.
        if (MessagesController.getInstance(currentAccount).getStoriesController().hasStories(cell.getDialogId())) {
            fragment.getOrCreateStoryViewer().setOnCloseListener(callback);
            fragment.getOrCreateStoryViewer().open(fragment.getContext(), cell.getDialogId(), StoryHelper.forList((GlassRecyclerView) cell.getParent()));
        }
    }

    /**
     * The order of construction matters. setupPager creates containerView and pager; search bars,
     * mainList, previewView and the backdrops are created before the pages that add them; and chat
     * is loaded before MainPage reads it for the title, avatar and menu.
     */
    public CommunityDetailsSheet(BaseFragment fragment, long communityId, ArrayList chats, Utilities.Callback selectCallback) {
        super(fragment.getContext(), true, true, fragment.getResourceProvider());
        AndroidUtilities.prepareDialogWindow(getWindow());

        this.fragment = fragment;
        this.pickingMode = chats != null;
        this.chats = chats;
        this.selectCallback = selectCallback;

        Context context = fragment.getContext();
        setupPager(context);

        topBackdrop = new PreviewBackdrop(context);
        bottomBackdrop = new PreviewBackdrop(context);

        firstSearchBar = new SearchField(context, resourcesProvider);
        firstSearchBar.setCloseButtonVisible(true);
        firstSearchBar.setRoundedBackground();
        firstSearchBar.searchEditText.setHint(LocaleController.getString(R.string.jh1));
        // Every edit sends the new text to previewView through onSearchTextChanged.
        firstSearchBar.searchEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onSearchTextChanged(editable.toString());
            }
        });
        firstSearchBar.setVisibility(View.GONE);

        secondSearchBar = new SearchField(context, resourcesProvider);
        secondSearchBar.setCloseButtonVisible(true);
        secondSearchBar.setRoundedBackground();
        secondSearchBar.searchEditText.setHint(LocaleController.getString(R.string.jh1));
        // Every edit refilters mainList through applyFilterText.
        secondSearchBar.searchEditText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                applyFilterText(editable.toString());
            }
        });
        secondSearchBar.setVisibility(View.GONE);

        mainList = new UniversalRecyclerView(context, currentAccount, 0, (itemList, adapter) -> addFilteredChatRows((ArrayList) itemList, adapter), (item, view, position, x, y) -> onChatItemClick(item, view, position, x, y), null, resourcesProvider);
        mainList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Only scrolls started by the user hide the keyboard; programmatic scrolls leave
                // it open.
                if (mainList.scrollingByUser) {
                    AndroidUtilities.hideKeyboard(secondSearchBar.searchEditText);
                }
            }
        });
        mainList.setClipToPadding(false);
        mainList.setVisibility(View.GONE);
        mainList.useDefaultSelector();
        mainList.adapter.setApplyBackground(false);
        // Top padding of statusBarHeight + dp(52) starts the results below the search bar, since
        // the filtered list has no spacer rows.
        mainList.setPadding(0, AndroidUtilities.statusBarHeight + AndroidUtilities.dp(52f), 0, AndroidUtilities.navigationBarHeight);

        previewView = new SharedPrefsHolder(fragment);
        previewView.setVisibility(View.GONE);
        previewView.setBackground(null);
        // Preview events from this view are ignored.
        previewView.setChatPreviewDelegate(new ChatPreviewView.PreviewDelegate() {
            @Override
            public void onPreviewProgress(float progress) {
            }

            @Override
            public void onOpenPreview(GlassRecyclerView listView, DialogCell cell) {
            }

            @Override
            public void finish() {
            }
        });
        previewView.setUiCallback(new SharedPrefsHolder.UiCallback() {
            @Override
            public boolean isSelected(SharedPrefsHolder.Item item) {
                return false;
            }

            // Opening a found message also closes the sheet.
            @Override
            public void onMessageClick(MessageObject messageObject) {
                fragment.presentFragment(ChatPreviewView.createChatFragment(currentAccount, messageObject));
                dismiss();
            }

            @Override
            public void onResultsLoaded() {
            }

            @Override
            public boolean canLongPress() {
                return false;
            }

            @Override
            public void onMessageLongClick(MessageObject messageObject, View view, int position) {
            }
        });
        previewView.listView.setClipToPadding(false);

        dividerView = new View(getContext());
        // Bulletins from pendingRequests go to containerView, which is already a SheetContainer at
        // this point.
        pendingRequests = new InviteHelper.PendingRequests(getContext(), resourcesProvider, BulletinFactory.of((FrameLayout) containerView, resourcesProvider), currentAccount, communityId);
        pendingRequests.setListener(new InviteHelper.PendingRequests.Listener() {
            @Override
            public void openChat(long chatId) {
                fragment.presentFragment(ChatFragment.of(chatId));
                dismiss();
            }

            // Both page 1 and page 0 list requests, so any change in the requests rebuilds both.
            @Override
            public void onUpdated() {
                invitePage.recyclerView.adapter.update(true);
                mainPage.recyclerView.adapter.update(true);
            }

            @Override
            public void close() {
                pager.scrollToPosition(0);
            }
        });

        this.communityId = communityId;
        chat = MessagesController.getInstance(currentAccount).getChat(communityId);
        chatFull = MessagesController.getInstance(currentAccount).getChatFull(communityId);
        // With no cached chat, the toggle starts unchecked.
        collapsed = chat != null && chat.collapsed_in_dialogs;

        // The page 0 search bar shows a filter chip for this community that cannot be removed.
        SearchHeader.Config searchConfig = new SearchHeader.Config(R.drawable.Gp, DialogObject.getDialogTitle(chat), null, 4);
        searchConfig.setChat(chat);
        searchConfig.removable = false;
        firstSearchBar.setSearchFilter(searchConfig);

        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
        // All three pages are created even in picking mode, because other code calls mainPage and
        // invitePage directly.
        invitePage = new InvitePage(context);
        mainPage = new MainPage(context);
        infoPage = new InfoPage(context);

        // Maps positions to the fixed page instances. In normal mode position 0 gives type 0
        // (mainPage), 1 gives type 1 (invitePage) and 2 gives type 2 (infoPage). In picking mode
        // the single position 0 gives type 2 (infoPage).
        pager.setAdapter(new ViewPagerFixed.Adapter() {
            @Override
            public void bindView(View view, int page, int type) {
                ((BasePage) view).setPosition(type);
            }

            @Override
            public View createView(int type) {
                if (type == 2) {
                    return infoPage;
                } else if (type == 0) {
                    return mainPage;
                } else {
                    return invitePage;
                }
            }

            @Override
            public int getItemCount() {
                return pickingMode ? 1 : 3;
            }

            @Override
            public int getItemViewType(int position) {
                if (pickingMode) {
                    return 2;
                } else if (position == 2) {
                    return 2;
                } else if (position == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        firstSearchBar.setCloseButtonOnClickListener(() -> closeFirstSearch());
        secondSearchBar.setCloseButtonOnClickListener(() -> closeSecondSearch());

        // Starts loading requests and asks for the full chat. Its answer comes back through
        // chatInfoDidLoad.
        pendingRequests.load();
        MessagesController.getInstance(currentAccount).loadFullChat(communityId, 0, true);

        KeyboardHelper.attach((FrameLayout) containerView, new KeyboardHelper.Delegate() {
            @Override
            public int getReplacedHeight(int replacement) {
                // Passes navigationBarHeight + dp(60) as the replaced height to KeyboardHelper.
                return AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(60f);
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(containerView, (view, insets) -> onApplyInsets(view, insets));
    }

    /**
     * Overlay that tints a header band and a footer band in the background color. Its progress is
     * the larger of the two search transitions.
     */
    private class PreviewBackdrop extends View {
        public PreviewBackdrop(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float progress = Math.max(firstSearchTransition.getProgress(), secondSearchTransition.getProgress());
            // The header is solid for dp(42) below the status bar inset, inside bounds of dp(56)
            // below it. Its alpha falls from 1 to 0.8 as search opens.
            headerDrawable.setSolidInsets(0, statusBarInsets.top + AndroidUtilities.dp(42f), 0, 0);
            headerDrawable.setBounds(0, 0, getWidth(), statusBarInsets.top + AndroidUtilities.dp(56f));
            headerDrawable.setColor(Theme.multAlpha(CommunityDetailsSheet.this.getThemedColor(Theme.key_windowBackgroundWhite), AndroidUtilities.lerp(1.0f, 0.8f, progress)));
            headerDrawable.draw(canvas);

            // Picking mode forces full progress for the footer only; the header above was already
            // drawn with the real progress.
            if (pickingMode) {
                progress = 1.0f;
            }

            // With a bottom inset of 0 and progress 0.5, the solid slice is dp(24) and the footer
            // is dp(36) tall. Its alpha is halfway between 0.8 and the navigation bar alpha.
            int sliceHeight = AndroidUtilities.lerp(statusBarInsets.bottom + AndroidUtilities.dp(48f), 0, progress);
            int footerSliceHeight = statusBarInsets.bottom + AndroidUtilities.lerp(AndroidUtilities.dp(72f), 0, progress);
            float footerAlpha = AndroidUtilities.lerp(0.8f, AndroidUtilities.getNavigationBarAlpha(statusBarInsets.bottom), progress);

            footerDrawable.setSolidInsets(0, 0, 0, sliceHeight);
            footerDrawable.setBounds(0, getHeight() - footerSliceHeight, getWidth(), getHeight());
            footerDrawable.setColor(Theme.multAlpha(CommunityDetailsSheet.this.getThemedColor(Theme.key_windowBackgroundWhite), footerAlpha));
            footerDrawable.draw(canvas);
        }
    }

    /**
     * Page 1: the request list plus a bottom row of two tabs that act on all requests at once.
     */
    private class InvitePage extends BasePage {
        public InvitePage(Context context) {
            super(context);

            recyclerView = new UniversalRecyclerView(context, currentAccount, 0, (itemList, adapter) -> addSuggestedRows((ArrayList) itemList, adapter), (item, view, position, x, y) -> onPreviewTap(item, view, position, x, y), null, resourcesProvider);
            recyclerView.useDefaultSelector();
            recyclerView.adapter.setApplyBackground(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(60f));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    // Every scroll lets pendingRequests decide whether to load more rows.
                    pendingRequests.checkLoadMore(InvitePage.this.recyclerView);
                }
            });

            // Index 0 keeps the list under the fade overlay that BasePage added first.
            container.addView(recyclerView, 0, LayoutHelper.createFrame(-1, -1f));

            actionBar = new ActionBar(context, resourcesProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.setTitleColorWith(actionBar, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeColorHelper.setPrimaryFlagColorWith(actionBar, Theme.key_actionBarDefaultIcon, resourcesProvider, false);
            actionBar.setBackButtonImage(R.drawable.S4);
            ThemeColorHelper.setSecondaryFlagColorWith(actionBar, Theme.key_actionBarDefaultSelector, resourcesProvider, false);
            actionBar.setTitle(LocaleController.getString(R.string.WJ));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.dp(18f));
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id -1 is the back button. Page 0 is rebuilt before the pager returns to it.
                    if (id == -1) {
                        mainPage.recyclerView.adapter.update(false);
                        pager.scrollToPosition(0);
                    }
                }
            });
            container.addView(actionBar, LayoutHelper.createFrame(-1, 56, Gravity.TOP));

            LinearLayout tabLayout = new LinearLayout(context);
            tabLayout.setOrientation(LinearLayout.HORIZONTAL);
            tabLayout.setPadding(AndroidUtilities.dp(7f), 0, AndroidUtilities.dp(7f), AndroidUtilities.dp(12f));

            ActionButton suggestTab = new ActionButton(context, resourcesProvider);
            suggestTab.secondary();
            // The first tab's color blends 12.5% of the text color into the action-bar color.
            suggestTab.setColor(ColorUtils.blendARGB(CommunityDetailsSheet.this.getThemedColor(Theme.key_actionBarDefault), CommunityDetailsSheet.this.getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.125f));
            suggestTab.setText(LocaleController.getString(R.string.OJ));
            suggestTab.rounded();
            // Registers the same blend as a theme spec so theme changes can recolor the
            // background. This runs only when a background exists.
            if (suggestTab.getBackground() != null) {
                ThemeColorHelper.setBackgroundDrawableSpecOnlyWith(suggestTab, suggestTab.getBackground(), ThemeColorHelper.blendSpec(Theme.key_actionBarDefault, Theme.key_windowBackgroundWhiteBlackText, 0.125f), resourcesProvider);
            }
            suggestTab.setOnClickListener(view -> onSuggestedTabClick(view));
            tabLayout.addView(suggestTab, LayoutHelper.createLinear(0, 48, 1.0f, 0, 4, 0, 4, 0));

            ActionButton requestTab = new ActionButton(context, resourcesProvider);
            requestTab.setText(LocaleController.getString(R.string.NJ));
            requestTab.rounded();
            requestTab.setOnClickListener(view -> onPendingTabClick(view));
            tabLayout.addView(requestTab, LayoutHelper.createLinear(0, 48, 1.0f, 0, 4, 0, 4, 0));

            // The tab row sits above the navigation bar through a bottom margin of
            // navigationBarHeight.
            container.addView(tabLayout, LayoutHelper.createFrameMarginsPx(-1, -2.0f, Gravity.BOTTOM, 0, 0, 0, AndroidUtilities.navigationBarHeight));
            setupList();
        }

        /**
         * The first tab calls processAll(false) and the second calls processAll(true) on all
         * pending requests.
         */
        private void onSuggestedTabClick(View view) {
            pendingRequests.processAll(false);
        }

        private void onPendingTabClick(View view) {
            pendingRequests.processAll(true);
        }
    }

    /**
     * Page 0: the community header with avatar, the request rows, the message search overlay, and
     * the bottom action button.
     */
    private class MainPage extends BasePage {
        private AvatarDrawable avatarDrawable;
        private AvatarImageView avatarView;

        public MainPage(Context context) {
            super(context);

            recyclerView = new UniversalRecyclerView(context, currentAccount, 0, (itemList, adapter) -> addRequestRows((ArrayList) itemList, adapter), (item, view, position, x, y) -> onMemberItemClick(item, view, position, x, y), (item, view, position, x, y) -> onItemLongClick(item, view, position, x, y), resourcesProvider);
            recyclerView.useDefaultSelector();
            recyclerView.adapter.setApplyBackground(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(60f));
            AndroidUtilities.raiseAboveSiblings(fadeView);

            // Layer order from bottom to top: search preview, request list, backdrop, then the
            // action bar and search bar added below.
            container.addView(previewView, LayoutHelper.createFrameMatchParent());
            container.addView(recyclerView, LayoutHelper.createFrameMatchParent());
            container.addView(topBackdrop, LayoutHelper.createFrameMatchParent());

            actionBar = new ActionBar(context, resourcesProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.setTitleColorWith(actionBar, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeColorHelper.setPrimaryFlagColorWith(actionBar, Theme.key_actionBarDefaultIcon, resourcesProvider, false);
            actionBar.setBackButtonImage(R.drawable.S4);
            ThemeColorHelper.setSecondaryFlagColorWith(actionBar, Theme.key_actionBarDefaultSelector, resourcesProvider, false);
            actionBar.setTitle(DialogObject.getDialogTitle(chat));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.dp(18f));
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Menu id 2 opens CommunityFragment and closes the sheet; id 3 opens search
                    // mode.
                    if (id == 2) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("community_id", communityId);
                        fragment.presentFragment(new CommunityFragment(bundle));
                        dismiss();
                    } else if (id == 3) {
                        firstSearchTransition.set(true, true);
                        setCanDismissWithTouchOutside(false);
                        // A fresh empty search runs before the field is cleared. If the field held
                        // text, clearing it fires afterTextChanged, which sends an empty query as
                        // well.
                        setSearchQuery(null, true);
                        firstSearchBar.searchEditText.getText().clear();
                        firstSearchBar.searchEditText.requestFocus();
                        AndroidUtilities.showKeyboard(firstSearchBar.searchEditText);
                    }
                }
            });

            avatarDrawable = new AvatarDrawable(chat);
            avatarView = new AvatarImageView(getContext());
            avatarView.setRoundRadius(AndroidUtilities.dp(9f));
            avatarView.setForUserOrChat(chat, avatarDrawable);
            actionBar.addView(avatarView, LayoutHelper.createFrame(27.33f, 27.33f, Gravity.BOTTOM | Gravity.LEFT, 14.33f, 0.0f, 0.0f, 14.33f));

            container.addView(actionBar, LayoutHelper.createFrame(-1, 56, Gravity.TOP));
            container.addView(firstSearchBar, LayoutHelper.createFrame(-1, 40f, Gravity.TOP, 11.0f, 0.0f, 11.0f, 0.0f));

            ActionBarMenu bottomActionBar = actionBar.createMenu();
            bottomActionBar.setGlassMode(true);
            bottomActionBar.setTranslationX(-AndroidUtilities.dp(7f));
            bottomActionBar.addItem(3, R.drawable.Cm);
            // Menu id 2 is only added when ChatObject.canChangeChatInfo(chat) holds, so the handler above never
            // sees it otherwise.
            if (ChatObject.canChangeChatInfo(chat)) {
                bottomActionBar.addItem(2, R.drawable.Hf);
            }

            ActionButton loadButton = new ActionButton(getContext(), resourcesProvider);
            loadButton.rounded();
            // With add-user rights the button reads "+ " and a label, with a QuoteSpan on the
            // plus; without them it gets a different label. dismissOrLoadRequests applies the same
            // rights check on click.
            if (ChatObject.canAddUsers(CommunityDetailsSheet.this.chat)) {
                QuoteSpan quoteSpan = new QuoteSpan(R.drawable.q1);
                SpannableStringBuilder sb = new SpannableStringBuilder("+ ");
                sb.append(LocaleController.getString(R.string.yI));
                // The span covers only the leading "+".
                sb.setSpan(quoteSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                loadButton.setText(sb);
            } else {
                loadButton.setText(LocaleController.getString(R.string.nL0));
            }
            loadingView = loadButton;
            loadingView.setOnClickListener(view -> onSearchClick(view));
            container.addView(loadButton, LayoutHelper.createFrameMarginsPx(-1, 48.0f, Gravity.BOTTOM, AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(12f), AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(12f)));

            setupList();
        }

        private void onSearchClick(View view) {
            dismissOrLoadRequests();
        }

        /**
         * The base top offset is scaled by Easing.inverse of the search progress. This makes
         * SheetContainer and the action bar follow the search transition.
         */
        @Override
        public float getTopOffset() {
            return super.getTopOffset() * Easing.inverse(firstSearchTransition.getProgress());
        }

        @Override
        public void updateActionBarPosition() {
            super.updateActionBarPosition();
            // The search bar never sits above statusBarHeight + dp(8). Otherwise it stays dp(4)
            // below the page's top offset.
            firstSearchBar.setTranslationY(Math.max(AndroidUtilities.statusBarHeight + AndroidUtilities.dp(8f), getTopOffset() + AndroidUtilities.dp(4f)));
        }
    }

    /**
     * Page 2: the chat list, its filtered search overlay mainList, and an add button hidden in
     * picking mode.
     */
    private class InfoPage extends BasePage {
        public InfoPage(Context context) {
            super(context);

            AndroidUtilities.raiseAboveSiblings(fadeView);
            recyclerView = new UniversalRecyclerView(context, currentAccount, 0, (itemList, adapter) -> addAllChatRows((ArrayList) itemList, adapter), (item, view, position, x, y) -> onChatItemClick(item, view, position, x, y), null, resourcesProvider);
            recyclerView.useDefaultSelector();
            recyclerView.adapter.setApplyBackground(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(60f));

            // Layer order from bottom to top: chat list (index 0), fade overlay, mainList,
            // backdrop, then the action bar and search bar.
            container.addView(mainList, LayoutHelper.createFrameMatchParent());
            container.addView(recyclerView, 0, LayoutHelper.createFrame(-1, -1f));
            container.addView(bottomBackdrop, LayoutHelper.createFrameMatchParent());

            actionBar = new ActionBar(context, resourcesProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.setTitleColorWith(actionBar, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeColorHelper.setPrimaryFlagColorWith(actionBar, Theme.key_actionBarDefaultIcon, resourcesProvider, false);
            actionBar.setBackButtonImage(pickingMode ? R.drawable.T4 : R.drawable.S4);
            ThemeColorHelper.setSecondaryFlagColorWith(actionBar, Theme.key_actionBarDefaultSelector, resourcesProvider, false);
            actionBar.setTitle(LocaleController.getString(R.string.zI));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.dp(18f));
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Back closes the whole sheet in picking mode, since there is no page 0 to
                    // return to.
                    if (id == -1) {
                        if (pickingMode) {
                            dismiss();
                        } else {
                            mainPage.recyclerView.adapter.update(false);
                            pager.scrollToPosition(0);
                        }
                    } else if (id == 3) {
                        secondSearchTransition.set(true, true);
                        setCanDismissWithTouchOutside(false);
                        // The filter is reset before the field is cleared, so mainList never shows
                        // a stale filter when search opens.
                        applyFilterText(null);
                        secondSearchBar.searchEditText.getText().clear();
                        secondSearchBar.searchEditText.requestFocus();
                        AndroidUtilities.showKeyboard(secondSearchBar.searchEditText);
                    }
                }
            });

            container.addView(actionBar, LayoutHelper.createFrame(-1, 56, Gravity.TOP));
            container.addView(secondSearchBar, LayoutHelper.createFrame(-1, 40f, Gravity.TOP, 11.0f, 0.0f, 11.0f, 0.0f));

            ActionBarMenu bottomActionBar = actionBar.createMenu();
            bottomActionBar.setGlassMode(true);
            bottomActionBar.setTranslationX(-AndroidUtilities.dp(7f));
            bottomActionBar.addItem(3, R.drawable.Cm);

            addButton = new ActionButton(getContext(), resourcesProvider);
            addButton.rounded();
            addButton.setText(LocaleController.getString(R.string.nL0));
            addButton.setOnClickListener(view -> onAddButtonClick(view));
            if (pickingMode) {
                addButton.setVisibility(View.GONE);
            }
            container.addView(addButton, LayoutHelper.createFrameMarginsPx(-1, 48.0f, Gravity.BOTTOM, AndroidUtilities.dp(12f), 0, AndroidUtilities.dp(12f), AndroidUtilities.navigationBarHeight + AndroidUtilities.dp(12f)));

            setupList();
        }

        /**
         * Returns the pager to page 0.
         */
        private void onAddButtonClick(View view) {
            pager.scrollToPosition(0);
        }

        @Override
        public float getTopOffset() {
            return super.getTopOffset() * Easing.inverse(secondSearchTransition.getProgress());
        }

        @Override
        public void updateActionBarPosition() {
            super.updateActionBarPosition();
            // Same placement rule as on the main page: no higher than statusBarHeight + dp(8),
            // else dp(4) below the top offset.
            secondSearchBar.setTranslationY(Math.max(AndroidUtilities.statusBarHeight + AndroidUtilities.dp(8f), getTopOffset() + AndroidUtilities.dp(4f)));
        }
    }

    /**
     * Shared base for the three pages: a clipped container with a fade overlay, plus the scroll
     * state read by canDismissWithSwipe and SheetContainer.
     */
    private abstract class BasePage extends FrameLayout {
        /**
         * Holds the view type set by the pager adapter's bindView, which is not always the pager
         * position.
         */
        public int position;
        protected ActionBar actionBar;
        protected UniversalRecyclerView recyclerView;
        private boolean scrolling;
        /**
         * atTop is read by canDismissWithSwipe. Both flags update only in the idle scroll
         * callback.
         */
        public boolean atTop;
        public boolean atBottom;
        protected final FrameLayout container;
        /**
         * Overlay that fades list content near the top and bottom edges in the window background
         * color.
         */
        protected FadeView fadeView;

        public BasePage(Context context) {
            super(context);

            container = new FrameLayout(context);
            container.setPadding(0, 0, 0, 0);
            container.setClipToPadding(true);
            addView(container, LayoutHelper.createFrame(-1, -1, Gravity.FILL));

            fadeView = new FadeView(getContext());
            fadeView.setupColorKey(Theme.key_windowBackgroundWhite);
            // The bottom fade zone covers the button area plus the navigation bar, and the top
            // zone covers the header plus the status bar.
            fadeView.setFadeZoneBottom(AndroidUtilities.dp(72f) + AndroidUtilities.navigationBarHeight);
            fadeView.setFadeHeightBottom(AndroidUtilities.dp(24f));
            fadeView.setFadeZoneTop(AndroidUtilities.dp(64f) + AndroidUtilities.statusBarHeight);
            fadeView.setFadeHeightTop(AndroidUtilities.dp(20f), false);
            container.addView(fadeView, LayoutHelper.createFrameMatchParent());
        }

        /**
         * Must run after recyclerView is assigned, which is why each page calls it at the end of
         * its constructor.
         */
        protected void setupList() {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    // atTop and atBottom are refreshed only when scrolling stops, so they keep their
                    // old values during a drag or fling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        atTop = isAtTop();
                        atBottom = isAtBottom();
                    }
                    scrolling = newState != 0;
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    // Every scroll step redraws the sheet so its top edge tracks the first real
                    // row.
                    CommunityDetailsSheet.this.containerView.invalidate();
                }
            });

            // Each item-animation frame redraws the sheet and page container, so the background
            // follows rows that are moving.
            app.ui.misc.DefaultItemAnimator animator = new app.ui.misc.DefaultItemAnimator() {
                @Override
                protected void onAddAnimationUpdate(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.containerView.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                protected void onChangeAnimationUpdate(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.containerView.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                protected void onMoveAnimationUpdate(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.containerView.invalidate();
                    BasePage.this.container.invalidate();
                    BasePage.this.recyclerView.invalidate();
                }

                @Override
                protected void onRemoveAnimationUpdate(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.containerView.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
                    return true;
                }
            };

            animator.setDurations(350L);
            animator.setInterpolator(Interpolators.EASE_OUT_QUINT);
            animator.setDelayAnimations(false);
            // Change animations are off; with canReuseUpdatedViewHolder returning true, updated
            // rows reuse their holders in place.
            animator.setSupportsChangeAnimations(false);
            recyclerView.setItemAnimator(animator);
        }

        /**
         * True when the list cannot scroll further down. isAtTop is the same check for scrolling
         * up.
         */
        public boolean isAtBottom() {
            return !recyclerView.canScrollVertically(1);
        }

        public boolean isAtTop() {
            return !recyclerView.canScrollVertically(-1);
        }

        public void setPosition(int pageType) {
            position = pageType;
        }

        // Top of the first real (non-spacer) row, i.e. where the page content visually starts.
        public float getTopOffset() {
            float pageHeight = AndroidUtilities.displaySize.y;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                if (holder == null) {
                    continue;
                }

                int childPos = holder.getAdapterPosition();
                UItem item = recyclerView.adapter.getItem(childPos);
                // Spacer rows of type 99 are skipped. If no other row is laid out, the result
                // stays at displaySize.y. A row at y 120 in a container with top padding 0 gives 120.
                if (item != null && item.id != 99) {
                    pageHeight = Math.min(container.getPaddingTop() + child.getY(), pageHeight);
                }
            }

            return pageHeight;
        }

        /**
         * Places the action bar at the page's top offset. Subclasses also place their search bar
         * here.
         */
        public void updateActionBarPosition() {
            float targetTranslation = getTopOffset();
            if (actionBar != null) {
                // The action bar never moves above AndroidUtilities.statusBarHeight, even when the content top
                // scrolls higher.
                actionBar.setTranslationY(Math.max(AndroidUtilities.statusBarHeight, targetTranslation));
            }
        }
    }

    /**
     * Sheet root view. It draws the rounded background, clips the pages to it, and closes the
     * sheet on a press above it.
     */
    private class SheetContainer extends FrameLayout {
        private float sheetTop;
        /**
         * Runs over 250 ms toward the fullscreen target that dispatchDraw sets on every frame.
         */
        private final AnimatedFloat fullscreenProgress = new AnimatedFloat(this, 250L, Interpolators.EASE_OUT_QUINT);
        private final Path clipPath = new Path();

        public SheetContainer(Context context) {
            super(context);
        }

        // Draws the rounded sheet background starting at the visible pages' blended top offset.
        @Override
        protected void dispatchDraw(Canvas canvas) {
            View[] pages = pager.getViewPages();
            // sheetTop is a weighted sum of each page's top offset. The weight comes from how far
            // the page is shifted sideways: a page moved a quarter of its width gives an
            // expression of 0.75 before Utilities.clamp is applied to it.
            sheetTop = 0;

            for (int i = 0; i < pages.length; i++) {
                View page = pages[i];
                if (page == null) {
                    continue;
                }

                BasePage basePage = (BasePage) page;
                // A page fully shifted by its own width contributes nothing, so when no page is
                // moving only the current page sets sheetTop.
                float percentage = Utilities.clamp(1.0f - Math.abs(basePage.getTranslationX() / basePage.getMeasuredWidth()), 1.0f, 0.0f);
                sheetTop += basePage.getTopOffset() * percentage;
                // Only visible pages get their action bar repositioned.
                if (basePage.getVisibility() == View.VISIBLE) {
                    basePage.updateActionBarPosition();
                }
            }

            // fullscreenProgress moves toward 1 once the blended top reaches AndroidUtilities.statusBarHeight,
            // and back toward 0 otherwise. The corner radius below is derived from it.
            float maximumProgress = fullscreenProgress.set(sheetTop <= AndroidUtilities.statusBarHeight ? 1.0f : 0.0f);
            float progress = Math.max(firstSearchTransition.getProgress(), secondSearchTransition.getProgress());
            // sheetTop is first raised to at least AndroidUtilities.statusBarHeight. It is then lifted by
            // statusBarHeight times the fullscreen progress and by dp(10) times the search progress. For
            // example, with statusBarHeight at 80, a blended value of 60 and both progresses at 0, the
            // result is 80.
            sheetTop = Math.max(AndroidUtilities.statusBarHeight, sheetTop) - AndroidUtilities.statusBarHeight * maximumProgress - AndroidUtilities.dp(10f) * progress;

            RectF rect = AndroidUtilities.rectTmp;
            // The rect runs dp(8) past the bottom edge, so only the top corners ever show as
            // rounded.
            rect.set(CommunityDetailsSheet.this.backgroundPaddingLeft, sheetTop, getWidth() - CommunityDetailsSheet.this.backgroundPaddingLeft, getHeight() + AndroidUtilities.dp(8f));
            // The corner radius shrinks from dp(14) to 0 as fullscreenProgress reaches 1, so a
            // full-height sheet has square corners.
            float radius = AndroidUtilities.lerp(AndroidUtilities.dp(14f), 0, maximumProgress);
            canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
            canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // Children are clipped to the same rounded rect, so list rows never draw above the
            // sheet top.
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A press (ACTION_DOWN) above the last drawn sheetTop dismisses the
            // sheet. sheetTop is only set in dispatchDraw, so it is 0 before the first draw and no
            // press can fall above it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < sheetTop) {
                dismiss();
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Both dimensions are forced to EXACTLY at the offered size, so the container always
            // fills the space it is given.
            int width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY);
            super.onMeasure(width, height);
        }
    }
}
