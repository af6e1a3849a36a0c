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
import org.telegram.messenger.DrawableIds;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.RawIds;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.StringIds;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomActionBar;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.ActionBar.ThemedView;
import org.telegram.ui.Cells.ChatCheckCell;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.ChatFragment;
import org.telegram.ui.ChatSettingsFragment;
import org.telegram.ui.Components.AdapterState;
import org.telegram.ui.Components.AlertsCreator;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatPreviewView;
import org.telegram.ui.Components.ColorStyle;
import org.telegram.ui.Components.ContextMenu;
import org.telegram.ui.Components.GlassRecyclerView;
import org.telegram.ui.Components.Interpolators;
import org.telegram.ui.Components.ItemAdapter;
import org.telegram.ui.Components.JoinRequestSheet;
import org.telegram.ui.Components.KeyboardHelper;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ListItem;
import org.telegram.ui.Components.PagerView;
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
 * Bottom sheet for one community. Pager position 0 is MainPage, 1 is InvitePage and 2 is InfoPage.
 * When a chats list is passed in, only InfoPage exists and a tap hands the chat to selectCallback.
 */
public class CommunityDetailsSheet extends BottomSheet implements NotificationCenter.NotificationCenterDelegate, SpringAnimation.SpringListener, DialogCell.DialogCellDelegate {
    private final BaseFragment fragment;
    private final boolean pickingMode;
    private final AdapterState mainList;
    private final InfoPage infoPage;
    private final InvitePage invitePage;
    private final MainPage mainPage;
    private PagerView pager;
    private final SearchField firstSearchBar;
    private final SearchField secondSearchBar;
    /**
     * The ids 1 and 2 come back as the type argument of n(); that is the only way the two
     * transitions are told apart there.
     */
    private final TimingAnimation firstSearchTransition = new TimingAnimation(1, this, Interpolators.h, 350L);
    private final TimingAnimation secondSearchTransition = new TimingAnimation(2, this, Interpolators.h, 350L);
    private final TintedDrawable headerDrawable = new TintedDrawable(2);
    private final TintedDrawable footerDrawable = new TintedDrawable(8);
    private final Paint backgroundPaint = new Paint(1);
    private final SharedPrefsHolder previewView;
    private final View dividerView;
    private InviteHelper.PendingRequests pendingRequests;
    private final long communityId;
    private TLRPC.Chat chat;
    private TLRPC.ChatFull chatFull;
    private final Utilities.Callback selectCallback;
    private String lastSearchQuery;
    private ActionButton loadingView;
    private String filterText;
    private boolean collapsed;
    private ArrayList chats;
    private ActionButton addButton;
    private Insets navInsets = Insets.e;
    private Insets statusBarInsets = Insets.e;
    private final PreviewBackdrop topBackdrop;
    private final PreviewBackdrop bottomBackdrop;

    public CommunityDetailsSheet(BaseFragment fragment, long communityId) {
        this(fragment, communityId, null, null);
    }

    private void addAllChatRows(ArrayList list, ItemAdapter adapter) {
        appendChatRows(list, adapter, false);
    }

    // When filtered, only chats whose title contains the current filter text are listed.
    private void appendChatRows(ArrayList list, ItemAdapter adapter, boolean filtered) {
        // Only the unfiltered list gets the two leading spacers. The filtered overlay relies on
        // its own top padding instead.
        if (!filtered) {
            list.add(ListItem.l0(99, (int) (AndroidUtilities.r.y * 0.35f)));
            list.add(ListItem.l0(0, AndroidUtilities.H0(56f)));
        }

        // With no chats loaded, only the spacers remain.
        if (chats == null) {
            return;
        }

        // Matching is case-insensitive through toLowerCase in the default locale. A null or empty
        // filter lists every chat.
        String normalizedQuery = filtered && filterText != null
            ? filterText.toLowerCase()
            : null;

        for (Object o : chats) {
            TLRPC.Chat chat = (TLRPC.Chat) o;

            if (filtered && !TextUtils.isEmpty(normalizedQuery)) {
                // A chat with a null title never matches a non-empty filter.
                if (chat.title != null && chat.title.toLowerCase().contains(normalizedQuery)) {
                    list.add(ListItem.T(chat));
                }
            } else {
                list.add(ListItem.T(chat));
            }
        }
    }

    private void addFilteredChatRows(ArrayList list, ItemAdapter adapter) {
        appendChatRows(list, adapter, true);
    }

    private void addRequestRows(ArrayList list, ItemAdapter adapter) {
        // Type 99 rows are spacers that getTopOffset skips. This one takes the smaller of n +
        // H0(176) and a quarter of r.y; with r.y at 2000, it is at most 500.
        list.add(ListItem.l0(99, Math.min(AndroidUtilities.n + AndroidUtilities.H0(176f), (int) (AndroidUtilities.r.y * 0.25f))));
        list.add(ListItem.l0(0, AndroidUtilities.H0(56f)));
        list.add(ListItem.p0(101, LocaleController.b2(StringIds.EK)).F0(collapsed));
        list.add(ListItem.g0(2, LocaleController.b2(StringIds.FK)));

        if (pendingRequests.r()) {
            list.add(ListItem.N(3, LocaleController.b2(StringIds.MJ)));
            pendingRequests.n(list);
            list.add(ListItem.l0(5, AndroidUtilities.H0(14.33f)));
        } else if (pendingRequests.o() > 0) {
            int count = pendingRequests.o();
            int dialogCount = pendingRequests.p();
            // When the count equals dialogCount, a fixed string replaces the plural count. The
            // badge shows dialogCount only when it is positive.
            String countStr = count == dialogCount
                ? LocaleController.b2(StringIds.TJ)
                : LocaleController.v0("CommunityPendingRequestsRow", count);
            list.add(RowFactory.Builder.k(100, ColorStyle.BLUE_ALT, DrawableIds.a3, countStr, dialogCount > 0 ? Integer.toString(dialogCount) : null, true));
            list.add(ListItem.l0(5, AndroidUtilities.H0(14.33f)));
        }

        InviteHelper.i(currentAccount, list, this, communityId, true);
    }

    private void addSuggestedRows(ArrayList list, ItemAdapter adapter) {
        list.add(ListItem.l0(99, (int) (AndroidUtilities.r.y * 0.35f)));
        list.add(ListItem.l0(0, AndroidUtilities.H0(48f)));

        if (ChatObject.f(chat)) {
            list.add(ListItem.g0(1, AndroidUtilities.T4(AndroidUtilities.l5(LocaleController.b2(StringIds.UJ), () -> openCommunityFragment()), true)));
        } else {
            list.add(ListItem.g0(1, LocaleController.b2(StringIds.VJ)));
        }

        list.add(ListItem.y(2, dividerView));
        list.add(ListItem.N(3, LocaleController.v0("CommunityPendingRequestsSuggestedHeader", pendingRequests.o())));
        pendingRequests.n(list);
    }

    private void setupPager(Context context) {
        // These two observers are removed in V0. The registrations must stay paired with those
        // removals, or the sheet keeps receiving notifications after it closes.
        NotificationCenter.w(currentAccount).n(this, NotificationCenter.V);
        NotificationCenter.w(currentAccount).n(this, NotificationCenter.t);
        backgroundPaint.setColor(Theme.a2(Theme.e7, resourceProvider));
        Z0(Theme.e7);

        container = new SheetContainer(context);
        pager = new PagerView(context) {
            @Override
            protected boolean A(MotionEvent event) {
                return getCurrentPosition() != 2;
            }

            @Override
            protected boolean B(MotionEvent event) {
                return false;
            }

            @Override
            protected void X() {
                super.X();
                if (getCurrentPosition() == 1) {
                    mainPage.recyclerView.h3.k0(false);
                }
            }

            @Override
            public void Z(boolean zoom) {
                CommunityDetailsSheet.this.container.invalidate();
            }
        };
        pager.setPadding(l0, 0, l0, 0);
        container.addView(pager, LayoutHelper.e(-1, -1, 119));
    }

    private void openMemberChat(ProfileRowData member) {
        fragment.presentFragment(ChatFragment.jF(member.b.id));
    }

    private void openCommunityFragment() {
        Bundle bundle = new Bundle();
        bundle.putLong("community_id", communityId);
        fragment.presentFragment(new CommunityFragment(bundle));
        dismiss();
    }

    private void onRequestSent(boolean channel, TLRPC.Bool result, TLRPC.TL_error error) {
        if (error != null) {
            // This error text is treated as an outcome, not a failure: it shows result toast 2
            // instead of the generic error bulletin.
            if (TextUtils.equals("COMMUNITY_REQUEST_CREATED", error.text)) {
                showResultToast(2, channel);
            } else {
                BulletinFactory.V0((FrameLayout) container, resourceProvider).c1(error);
            }
        } else {
            showResultToast(1, channel);
        }
    }

    /**
     * chatId receives the communityId that handleChatRemoval passes in. The progress dialog is
     * closed on every result.
     */
    private void onChatSelectedForBan(AlertDialog progressDialog, long chatId, boolean requiresApproval, long userId) {
        progressDialog.dismiss();
        // A userId of 0 ends the flow with nothing else done.
        if (userId == 0) {
            return;
        }
        // The returned id is looked up as a chat and fed back into handleChatRemoval, which may
        // branch again on that new chat.
        TLRPC.Chat chat = MessagesController.Lc(currentAccount).Qb(userId);
        handleChatRemoval(chat, chatId, requiresApproval);
    }

    private void onRequestsLoaded(ArrayList chats, TLRPC.TL_error error) {
        // Loading is switched off first, so every outcome leaves the button out of its loading
        // state. That includes a null list with no error, which does nothing else.
        loadingView.setLoading(false);
        if (error != null) {
            BulletinFactory.V0((FrameLayout) container, resourceProvider).c1(error);
        } else if (chats != null) {
            this.chats = chats;
            // An empty result keeps the current page and only shows a bulletin. A non-empty one
            // refreshes page 2 before switching to it.
            if (chats.isEmpty()) {
                BulletinFactory.V0((FrameLayout) container, resourceProvider).l0(RawIds.x1, LocaleController.b2(StringIds.LJ)).e0();
            } else {
                infoPage.recyclerView.h3.k0(false);
                pager.i0(2);
            }
        }
    }

    private void closeFirstSearch() {
        mainPage.recyclerView.g3.L2(1, statusBarInsets.b);
        firstSearchTransition.g(false, true);
        l2(true);
        AndroidUtilities.d3(firstSearchBar.m);
        firstSearchBar.m.clearFocus();
    }

    private void closeSecondSearch() {
        infoPage.recyclerView.g3.L2(1, statusBarInsets.b);
        secondSearchTransition.g(false, true);
        l2(true);
        AndroidUtilities.d3(secondSearchBar.m);
        secondSearchBar.m.clearFocus();
    }

    /**
     * success is unboxed into a boolean parameter, so a null value would throw a
     * NullPointerException.
     */
    private void applyChatResult(TLRPC.Chat selectedChat, Boolean success) {
        handleChatRemoval(selectedChat, communityId, success);
    }

    private void showErrorIfAny(TLRPC.Bool response, TLRPC.TL_error error) {
        if (error != null) {
            BulletinFactory.V0((FrameLayout) container, resourceProvider).c1(error);
        }
    }

    /**
     * Only errors are shown; a successful response changes nothing in this sheet directly.
     */
    private void requestLeave(long chatId) {
        MessagesController.Lc(currentAccount).xr(chatId, communityId, (response, error) -> showErrorIfAny((TLRPC.Bool) response, (TLRPC.TL_error) error));
    }

    private void showLeaveConfirm(boolean groupChat, boolean targetChat, long chatId) {
        String titleText = LocaleController.b2(StringIds.BJ);
        // The message is chosen by groupChat first, then by targetChat, and falls back to the
        // third string.
        int structureRes = groupChat ? StringIds.zJ : targetChat ? StringIds.AJ : StringIds.CJ;
        AlertsCreator.y6(getContext(), resourceProvider, titleText, LocaleController.b2(structureRes), LocaleController.b2(StringIds.s91), true, () -> requestLeave(chatId));
    }

    private void handleChatRemoval(TLRPC.Chat chat, long communityId, boolean requestJoinWithInvite) {
        // chatId follows the negative-id convention for chats. Ba below receives -chatId, which is
        // chat.id again.
        long chatId = -chat.id;
        boolean sourceChat = ChatObject.w0(chat);
        boolean requestJoin = ChatObject.u0(chat);
        // Without u0, the choice goes through Ba behind a progress dialog. With u0, the request is
        // sent straight away.
        if (!requestJoin) {
            AlertDialog progressDialog = new AlertDialog(getContext(), 3);
            progressDialog.W1(250L);
            MessagesController.Lc(currentAccount).Ba(getContext(), -chatId, null, resultId -> onChatSelectedForBan(progressDialog, communityId, requestJoinWithInvite, resultId));
        } else {
            MessagesController.Lc(currentAccount).Fn(chatId, communityId, requestJoinWithInvite, (response, error) -> onRequestSent(sourceChat, (TLRPC.Bool) response, (TLRPC.TL_error) error));
        }
    }

    private void loadJoinRequests() {
        if (loadingView.c()) {
            return;
        }
        loadingView.setLoading(true);
        MessagesController.Lc(currentAccount).mb((chats, error) -> onRequestsLoaded((ArrayList) chats, (TLRPC.TL_error) error));
    }

    private void dismissOrLoadRequests() {
        if (!ChatObject.d(chat)) {
            dismiss();
        } else {
            loadJoinRequests();
        }
    }

    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        navInsets = insets.f(WindowInsetsCompat.Type.f() | WindowInsetsCompat.Type.b());
        statusBarInsets = insets.f(WindowInsetsCompat.Type.f());
        previewView.U(navInsets.b + AndroidUtilities.H0(56f), navInsets.d);
        topBackdrop.invalidate();
        return WindowInsetsCompat.b;
    }

    /**
     * The filtered overlay rebuilds from filterText on every change. A null value lists every
     * chat.
     */
    private void applyFilterText(String query) {
        filterText = query;
        mainList.h3.k0(true);
    }

    private void onChatItemClick(ListItem item, View view, int position, float x, float y) {
        Object data = item.J;
        if (data instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) data;
            // In picking mode, a tap only reports the chat and closes the sheet. Otherwise a
            // selector dialog decides what happens to the chat.
            if (pickingMode) {
                selectCallback.a(chat);
                dismiss();
            } else {
                new ChatSelectorDialog(getContext(), this.chat, -chat.id, success -> applyChatResult(chat, success)).show();
            }
        }
    }

    private void onMemberItemClick(ListItem item, View view, int position, float x, float y) {
        if (handleProfileTap(item)) {
            return;
        }

        // Type 101 is the collapse toggle, and its new state is saved first. A ChatCheckCell is
        // updated in place; any other view makes the list rebuild.
        if (item.d == 101) {
            collapsed = !collapsed;
            MessagesController.Lc(currentAccount).rr(communityId, collapsed);
            if (view instanceof ChatCheckCell) {
                ((ChatCheckCell) view).getCheckBox().k(collapsed, true);
            } else {
                mainPage.recyclerView.h3.k0(false);
            }
            return;
        }
        // Type 100 opens page 1.
        if (item.d == 100) {
            pager.i0(1);
            pendingRequests.A();
            return;
        }

        Object data = item.J;
        long chatId;
        TLRPC.Chat chat;
        boolean isBroadcast = false;
        // Chats carry negative ids and users positive ones. The bundle keys below rely on this
        // sign split.
        if (data instanceof TLRPC.Chat) {
            chat = (TLRPC.Chat) data;
            isBroadcast = ChatObject.w0(chat);
            chatId = -chat.id;
        } else if (data instanceof TLRPC.User) {
            chatId = ((TLRPC.User) data).id;
            chat = null;
        } else {
            return;
        }

        ChatAccess access = InviteHelper.k(currentAccount, chatId);
        if (access == ChatAccess.YouAreIn || access == ChatAccess.YouCanView) {
            // If the host fragment already shows this chat or user, closing the sheet is enough,
            // and no second copy is pushed.
            if (fragment instanceof ChatFragment) {
                TLRPC.Chat targetChat = ((ChatFragment) fragment).f();
                TLRPC.User targetUser = ((ChatFragment) fragment).h();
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

            if (ChatObject.I0(chat)) {
                if (ChatObject.a(chat)) {
                    ChatFragment chatFragment = new ChatFragment(bundle);
                    ChatNavigator.c(chatFragment, SendMessagesHelper.ThreadKey.a(chatId, MessagesController.Lc(currentAccount).rc(chat.id)));
                    fragment.presentFragment(chatFragment);
                } else {
                    fragment.presentFragment(new ChatSettingsFragment(bundle));
                }
            } else {
                fragment.presentFragment(new ChatFragment(bundle));
            }

            dismiss();
        } else if (access == ChatAccess.YouCanSendJoinRequest) {
            new JoinRequestSheet(getContext(), chat, null, fragment, resourceProvider).w3(BulletinFactory.V0((FrameLayout) container, resourceProvider)).show();
        } else if (access == ChatAccess.HiddenUnavailable) {
            BulletinFactory.V0((FrameLayout) container, resourceProvider).l0(RawIds.q0, LocaleController.b2(isBroadcast ? StringIds.oJ : StringIds.pJ)).e0();
        }
    }

    private void onPreviewTap(ListItem item, View view, int position, float x, float y) {
        handleProfileTap(item);
    }

    private void showResultToast(int fromMe, boolean channel) {
        InviteHelper.r(BulletinFactory.V0((FrameLayout) container, resourceProvider), fromMe, channel);
        // Every result toast also returns the pager to page 0.
        pager.i0(0);
    }

    private boolean onItemLongClick(ListItem item, View view, int position, float x, float y) {
        long chatId;
        boolean requiresJoin;
        boolean isBroadcast;
        boolean canViewChat;

        if (item.J instanceof TLRPC.Chat) {
            TLRPC.Chat itemChat = (TLRPC.Chat) item.J;
            // Chat ids are negated into dialog ids while user ids stay positive. The menu appears
            // only when the item's view check passes.
            chatId = -itemChat.id;
            requiresJoin = ChatObject.w0(itemChat);
            canViewChat = ChatObject.v(itemChat, chat);
            isBroadcast = false;
        } else if (item.J instanceof TLRPC.User) {
            TLRPC.User itemUser = (TLRPC.User) item.J;
            chatId = itemUser.id;
            isBroadcast = UserObject.y(itemUser);
            canViewChat = ChatObject.u(itemUser, chat);
            requiresJoin = false;
        } else {
            return false;
        }

        if (!canViewChat) {
            return false;
        }

        ContextMenu menu = ContextMenu.G1(containerView, view);
        menu.d0(DrawableIds.ef, LocaleController.b2(StringIds.BJ), true, () -> showLeaveConfirm(isBroadcast, requiresJoin, chatId));
        menu.s2(mainPage.recyclerView.p3(view, true));
        menu.y2();
        return true;
    }

    private void onSearchTextChanged(String query) {
        setSearchQuery(query, false);
    }

    // The first query after an empty one always forces a fresh search.
    private void setSearchQuery(String query, boolean clearExisting) {
        boolean forceLoad = TextUtils.isEmpty(lastSearchQuery) || clearExisting;
        // The query is stored after forceLoad is computed, so the check compares against the
        // previous query.
        lastSearchQuery = query;
        previewView.R(0L, communityId, 0L, 0L, null, false, query, forceLoad);
    }

    private boolean handleProfileTap(ListItem item) {
        if (!(item.J instanceof ProfileRowData)) {
            return false;
        }

        ProfileRowData data = (ProfileRowData) item.J;
        // data.a is probed both as a chat id (negated) and as a user id. A user match wins.
        TLRPC.Chat chat = MessagesController.Lc(currentAccount).Qb(-data.a);
        TLRPC.User user = MessagesController.Lc(currentAccount).Gd(data.a);

        if (user != null) {
            fragment.presentFragment(ChatFragment.jF(user.id));
        } else if (ChatObject.c1(chat) || ChatObject.P0(chat)) {
            fragment.presentFragment(ChatFragment.jF(-chat.id));
        } else {
            // When data.a is neither a user nor a chat passing c1 or P0, a link preview is shown,
            // and confirming it opens the member chat.
            new LinkPreviewDialog(getContext(), chat, data.b, () -> openMemberChat(data)).show();
        }

        return true;
    }

    @Override
    public void B(DialogCell cell) {
    }

    @Override
    protected boolean R0() {
        // Returns false while either search transition's d() holds. Otherwise it follows the
        // current page's atTop, which is refreshed only when scrolling settles.
        if (firstSearchTransition.d() || secondSearchTransition.d()) {
            return false;
        }

        View currentView = pager.getCurrentView();
        if (currentView instanceof BasePage) {
            return ((BasePage) currentView).atTop;
        }

        return true;
    }

    @Override
    protected boolean T0(MotionEvent event) {
        return false;
    }

    @Override
    public void V0() {
        // Removes the two observers added in setupPager before the base class runs its own
        // teardown.
        NotificationCenter.w(currentAccount).N(this, NotificationCenter.V);
        NotificationCenter.w(currentAccount).N(this, NotificationCenter.t);
        super.V0();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.V) {
            TLRPC.ChatFull chatFull = (TLRPC.ChatFull) args[0];
            // Full info for any other chat is ignored.
            if (chatFull.id == communityId) {
                this.chatFull = chatFull;
                mainPage.recyclerView.h3.k0(true);
            }
        } else if (id == NotificationCenter.t) {
            Integer mask = (Integer) args[0];
            // Any of these four update bits reloads the chat and refreshes the title and avatar.
            // All other updates are ignored.
            if ((mask & MessagesController.L8) != 0
                    || (mask & MessagesController.z8) != 0
                    || (mask & MessagesController.B8) != 0
                    || (mask & MessagesController.C8) != 0) {
                TLRPC.Chat updatedChat = MessagesController.Lc(currentAccount).Qb(communityId);
                chat = updatedChat;
                mainPage.actionBar.setTitle(DialogObject.t(updatedChat));
                mainPage.avatarView.j(chat, mainPage.avatarDrawable);
            }
        }
    }

    @Override
    public void j2() {
        try {
            super.j2();

            int backgroundColor = Theme.a2(Theme.e7, resourceProvider);
            // Colors are reapplied only when the theme value actually changed, so repeated calls
            // do not invalidate the container.
            if (backgroundPaint.getColor() != backgroundColor) {
                o2(backgroundColor);
                backgroundPaint.setColor(backgroundColor);
                if (container != null) {
                    container.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.t(e);
        }
    }

    @Override
    public void l(DialogCell cell) {
    }

    @Override
    public void n(int type, float value, float velocity, SpringAnimation animation) {
        float alpha;
        // type is the id the TimingAnimation was built with: 1 drives the main page search, 2 the
        // chat list search.
        if (type == 1) {
            alpha = Easing.c(value);
            float scale = AndroidUtilities.V3(0.9f, 1.0f, alpha);
            mainPage.actionBar.setAlpha(alpha);
            mainPage.actionBar.setScaleX(scale);
            mainPage.actionBar.setScaleY(scale);
            // Views are set GONE only at exactly 0, so fully faded ones take no layout space and
            // no touches.
            mainPage.actionBar.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            float searchScale = AndroidUtilities.V3(0.9f, 1.0f, value);
            firstSearchBar.setAlpha(value);
            firstSearchBar.setScaleX(searchScale);
            firstSearchBar.setScaleY(searchScale);
            firstSearchBar.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            mainPage.recyclerView.setAlpha(alpha);
            mainPage.recyclerView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            loadingView.setAlpha(alpha);
            loadingView.setScaleX(AndroidUtilities.V3(0.95f, 1.0f, alpha));
            loadingView.setScaleY(AndroidUtilities.V3(0.95f, 1.0f, alpha));
            loadingView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            previewView.setAlpha(value);
            previewView.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            container.invalidate();
            topBackdrop.invalidate();
        }

        if (type == 2) {
            alpha = Easing.c(value);
            float scale = AndroidUtilities.V3(0.9f, 1.0f, alpha);
            infoPage.actionBar.setAlpha(alpha);
            infoPage.actionBar.setScaleX(scale);
            infoPage.actionBar.setScaleY(scale);
            infoPage.actionBar.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            float searchScale = AndroidUtilities.V3(0.9f, 1.0f, value);
            secondSearchBar.setAlpha(value);
            secondSearchBar.setScaleX(searchScale);
            secondSearchBar.setScaleY(searchScale);
            secondSearchBar.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            infoPage.recyclerView.setAlpha(alpha);
            infoPage.recyclerView.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);

            // In picking mode addButton is kept GONE, so this transition must not bring it back.
            if (!pickingMode) {
                addButton.setAlpha(alpha);
                addButton.setScaleX(AndroidUtilities.V3(0.95f, 1.0f, alpha));
                addButton.setScaleY(AndroidUtilities.V3(0.95f, 1.0f, alpha));
                addButton.setVisibility(alpha > 0.0f ? View.VISIBLE : View.GONE);
            }

            mainList.setAlpha(value);
            mainList.setVisibility(value > 0.0f ? View.VISIBLE : View.GONE);

            container.invalidate();
            bottomBackdrop.invalidate();
        }
    }

    @Override
    public void onBackPressed() {
        // Only page 0 hands the back press to the base sheet. On page 2, this repeats
        // closeSecondSearch's steps when that transition's d() holds; every other case returns to
        // page 0.
        if (pager.getCurrentPosition() > 0) {
            if (pager.getCurrentPosition() == 2 && secondSearchTransition.d()) {
                infoPage.recyclerView.g3.L2(1, statusBarInsets.b);
                secondSearchTransition.g(false, true);
                l2(true);
                AndroidUtilities.d3(secondSearchBar.m);
                secondSearchBar.m.clearFocus();
            } else {
                pager.i0(0);
            }
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean s() {
        return true;
    }

    @Override
    public void v() {
    }

    @Override
    public void x(DialogCell cell) {
        if (cell.getMessage() == null) {
            return;
        }

        MessageObject message = cell.getMessage();
        // Topic lookups use the positive chat id, hence the negated dialog id. Nothing opens when
        // the cell has no message or no topic is found.
        TLRPC.TL_forumTopic topic = MessagesController.Lc(currentAccount).vd().Q(-cell.getDialogId(), MessageObject.x3(currentAccount, message.k, true));
        if (topic != null) {
            ChatNavigator.u(fragment, -cell.getDialogId(), topic, 0);
        }
    }

    @Override
    public void z(DialogCell cell, Runnable callback) {
        if (MessagesController.Lc(currentAccount).sd().k1(cell.getDialogId())) {
            fragment.getOrCreateStoryViewer().Y0(callback);
            fragment.getOrCreateStoryViewer().G1(fragment.getContext(), cell.getDialogId(), StoryHelper.h((GlassRecyclerView) cell.getParent()));
        }
    }

    public CommunityDetailsSheet(BaseFragment fragment, long communityId, ArrayList chats, Utilities.Callback selectCallback) {
        super(fragment.getContext(), true, true, fragment.getResourceProvider());
        AndroidUtilities.U0(getWindow());

        this.fragment = fragment;
        // A non-null chats list switches on picking mode for the whole life of the sheet; it
        // cannot change later.
        this.pickingMode = chats != null;
        this.chats = chats;
        this.selectCallback = selectCallback;

        Context context = fragment.getContext();
        // setupPager must run first. It creates container, and the later steps add views and
        // bulletins to it.
        setupPager(context);

        topBackdrop = new PreviewBackdrop(context);
        bottomBackdrop = new PreviewBackdrop(context);

        firstSearchBar = new SearchField(context, resourceProvider);
        firstSearchBar.setCloseButtonVisible(true);
        firstSearchBar.B();
        firstSearchBar.m.setHint(LocaleController.b2(StringIds.jh1));
        firstSearchBar.m.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                onSearchTextChanged(editable.toString());
            }
        });
        firstSearchBar.setVisibility(View.GONE);

        secondSearchBar = new SearchField(context, resourceProvider);
        secondSearchBar.setCloseButtonVisible(true);
        secondSearchBar.B();
        secondSearchBar.m.setHint(LocaleController.b2(StringIds.jh1));
        secondSearchBar.m.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                applyFilterText(editable.toString());
            }
        });
        secondSearchBar.setVisibility(View.GONE);

        // mainList is the filtered overlay for page 2. It is built from filterText rather than
        // from the full list.
        mainList = new AdapterState(context, currentAccount, 0, (itemList, adapter) -> addFilteredChatRows((ArrayList) itemList, (ItemAdapter) adapter), (item, view, position, x, y) -> onChatItemClick((ListItem) item, (View) view, (Integer) position, (Float) x, (Float) y), null, resourceProvider);
        mainList.o(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (mainList.G1) {
                    AndroidUtilities.d3(secondSearchBar.m);
                }
            }
        });
        mainList.setClipToPadding(false);
        mainList.setVisibility(View.GONE);
        mainList.h4();
        mainList.h3.g0(false);
        mainList.setPadding(0, AndroidUtilities.n + AndroidUtilities.H0(52f), 0, AndroidUtilities.o);

        previewView = new SharedPrefsHolder(fragment);
        previewView.setVisibility(View.GONE);
        previewView.setBackground(null);
        previewView.setChatPreviewDelegate(new ChatPreviewView.PreviewDelegate() {
            @Override
            public void a(float progress) {
            }

            @Override
            public void b(GlassRecyclerView listView, DialogCell cell) {
            }

            @Override
            public void finish() {
            }
        });
        previewView.setUiCallback(new SharedPrefsHolder.UiCallback() {
            @Override
            public boolean c(SharedPrefsHolder.Item item) {
                return false;
            }

            @Override
            public void d(MessageObject messageObject) {
                fragment.presentFragment(ChatPreviewView.O0(currentAccount, messageObject));
                dismiss();
            }

            @Override
            public void a() {
            }

            @Override
            public boolean g() {
                return false;
            }

            @Override
            public void e(MessageObject messageObject, View view, int position) {
            }
        });
        previewView.d.setClipToPadding(false);

        dividerView = new View(getContext());
        // This is built after setupPager so its bulletin factory receives the real container.
        pendingRequests = new InviteHelper.PendingRequests(getContext(), resourceProvider, BulletinFactory.V0((FrameLayout) container, resourceProvider), currentAccount, communityId);
        pendingRequests.E(new InviteHelper.PendingRequests.Listener() {
            @Override
            public void a(long chatId) {
                fragment.presentFragment(ChatFragment.jF(chatId));
                dismiss();
            }

            @Override
            public void b() {
                invitePage.recyclerView.h3.k0(true);
                mainPage.recyclerView.h3.k0(true);
            }

            @Override
            public void close() {
                pager.i0(0);
            }
        });

        this.communityId = communityId;
        chat = MessagesController.Lc(currentAccount).Qb(communityId);
        chatFull = MessagesController.Lc(currentAccount).Sb(communityId);
        // If the chat is not cached, the sheet starts with collapsed set to false.
        collapsed = chat != null && chat.collapsed_in_dialogs;

        SearchHeader.Config searchConfig = new SearchHeader.Config(DrawableIds.Gp, DialogObject.B(chat), null, 4);
        searchConfig.f(chat);
        searchConfig.i = false;
        firstSearchBar.m(searchConfig);

        o2(Theme.a2(Theme.e7, resourceProvider));
        invitePage = new InvitePage(context);
        mainPage = new MainPage(context);
        infoPage = new InfoPage(context);

        // Positions 0, 1 and 2 map to types 0, 1 and 2 for the main, invite and chat list pages.
        // In picking mode the single position is always type 2.
        pager.setAdapter(new PagerView.PagerAdapter() {
            @Override
            public void b(View view, int page, int type) {
                ((BasePage) view).setPosition(type);
            }

            @Override
            public View e(int type) {
                if (type == 2) {
                    return infoPage;
                } else if (type == 0) {
                    return mainPage;
                } else {
                    return invitePage;
                }
            }

            @Override
            public int f() {
                return pickingMode ? 1 : 3;
            }

            @Override
            public int i(int position) {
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

        pendingRequests.z();
        MessagesController.Lc(currentAccount).Qn(communityId, 0, true);

        KeyboardHelper.u((FrameLayout) container, new KeyboardHelper.Delegate() {
            @Override
            public int f(int replacement) {
                return AndroidUtilities.o + AndroidUtilities.H0(60f);
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(container, (view, insets) -> onApplyInsets(view, insets));
    }

    /**
     * Draws the header and footer shades. Their size and tint follow whichever search transition
     * has progressed further.
     */
    private class PreviewBackdrop extends View {
        public PreviewBackdrop(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float progress = Math.max(firstSearchTransition.c(), secondSearchTransition.c());
            headerDrawable.c(0, statusBarInsets.b + AndroidUtilities.H0(42f), 0, 0);
            headerDrawable.setBounds(0, 0, getWidth(), statusBarInsets.b + AndroidUtilities.H0(56f));
            headerDrawable.b(Theme.E3(CommunityDetailsSheet.this.u1(Theme.e7), AndroidUtilities.V3(1.0f, 0.8f, progress)));
            headerDrawable.draw(canvas);

            // Picking mode pins the footer at full progress, while the header drawn above keeps
            // the real progress.
            if (pickingMode) {
                progress = 1.0f;
            }

            int sliceHeight = AndroidUtilities.Z3(statusBarInsets.d + AndroidUtilities.H0(48f), 0, progress);
            int footerSliceHeight = statusBarInsets.d + AndroidUtilities.Z3(AndroidUtilities.H0(72f), 0, progress);
            float footerAlpha = AndroidUtilities.V3(0.8f, AndroidUtilities.r2(statusBarInsets.d), progress);

            footerDrawable.c(0, 0, 0, sliceHeight);
            footerDrawable.setBounds(0, getHeight() - footerSliceHeight, getWidth(), getHeight());
            footerDrawable.b(Theme.E3(CommunityDetailsSheet.this.u1(Theme.e7), footerAlpha));
            footerDrawable.draw(canvas);
        }
    }

    private class InvitePage extends BasePage {
        public InvitePage(Context context) {
            super(context);

            recyclerView = new AdapterState(context, currentAccount, 0, (itemList, adapter) -> addSuggestedRows((ArrayList) itemList, (ItemAdapter) adapter), (item, view, position, x, y) -> onPreviewTap((ListItem) item, (View) view, (Integer) position, (Float) x, (Float) y), null, resourceProvider);
            recyclerView.h4();
            recyclerView.h3.g0(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.o + AndroidUtilities.H0(60f));
            recyclerView.o(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    pendingRequests.l(InvitePage.this.recyclerView);
                }
            });

            container.addView(recyclerView, 0, LayoutHelper.c(-1, -1f));

            actionBar = new ThemedView(context, resourceProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.l(actionBar, Theme.K6, resourceProvider);
            ThemeColorHelper.e(actionBar, Theme.D8, resourceProvider, false);
            actionBar.setBackButtonImage(DrawableIds.S4);
            ThemeColorHelper.g(actionBar, Theme.C8, resourceProvider, false);
            actionBar.setTitle(LocaleController.b2(StringIds.WJ));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.H0(18f));
            actionBar.setActionBarMenuOnItemClick(new ThemedView.ActionBarMenuListener() {
                @Override
                public void b(int id) {
                    // id -1 refreshes the main list before returning to page 0.
                    if (id == -1) {
                        mainPage.recyclerView.h3.k0(false);
                        pager.i0(0);
                    }
                }
            });
            container.addView(actionBar, LayoutHelper.e(-1, 56, 48));

            LinearLayout tabLayout = new LinearLayout(context);
            tabLayout.setOrientation(LinearLayout.HORIZONTAL);
            tabLayout.setPadding(AndroidUtilities.H0(7f), 0, AndroidUtilities.H0(7f), AndroidUtilities.H0(12f));

            ActionButton suggestTab = new ActionButton(context, resourceProvider);
            suggestTab.z();
            suggestTab.setColor(ColorUtils.blendARGB(CommunityDetailsSheet.this.u1(Theme.h6), CommunityDetailsSheet.this.u1(Theme.K6), 0.125f));
            suggestTab.setText(LocaleController.b2(StringIds.OJ));
            suggestTab.A();
            if (suggestTab.getBackground() != null) {
                ThemeColorHelper.c0(suggestTab, suggestTab.getBackground(), ThemeColorHelper.F(Theme.h6, Theme.K6, 0.125f), resourceProvider);
            }
            suggestTab.setOnClickListener(view -> onSuggestedTabClick(view));
            tabLayout.addView(suggestTab, LayoutHelper.s(0, 48, 1.0f, 0, 4, 0, 4, 0));

            ActionButton requestTab = new ActionButton(context, resourceProvider);
            requestTab.setText(LocaleController.b2(StringIds.NJ));
            requestTab.A();
            requestTab.setOnClickListener(view -> onPendingTabClick(view));
            tabLayout.addView(requestTab, LayoutHelper.s(0, 48, 1.0f, 0, 4, 0, 4, 0));

            container.addView(tabLayout, LayoutHelper.f(-1, -2.0f, 80, 0, 0, 0, AndroidUtilities.o));
            setupList();
        }

        private void onSuggestedTabClick(View view) {
            pendingRequests.B(false);
        }

        private void onPendingTabClick(View view) {
            pendingRequests.B(true);
        }
    }

    private class MainPage extends BasePage {
        private AvatarDrawable avatarDrawable;
        private AvatarImageView avatarView;

        public MainPage(Context context) {
            super(context);

            recyclerView = new AdapterState(context, currentAccount, 0, (itemList, adapter) -> addRequestRows((ArrayList) itemList, (ItemAdapter) adapter), (item, view, position, x, y) -> onMemberItemClick((ListItem) item, (View) view, (Integer) position, (Float) x, (Float) y), (item, view, position, x, y) -> onItemLongClick((ListItem) item, (View) view, (Integer) position, (Float) x, (Float) y), resourceProvider);
            recyclerView.h4();
            recyclerView.h3.g0(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.o + AndroidUtilities.H0(60f));
            AndroidUtilities.Q4(fadeView);

            container.addView(previewView, LayoutHelper.g());
            container.addView(recyclerView, LayoutHelper.g());
            container.addView(topBackdrop, LayoutHelper.g());

            actionBar = new ThemedView(context, resourceProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.l(actionBar, Theme.K6, resourceProvider);
            ThemeColorHelper.e(actionBar, Theme.D8, resourceProvider, false);
            actionBar.setBackButtonImage(DrawableIds.S4);
            ThemeColorHelper.g(actionBar, Theme.C8, resourceProvider, false);
            actionBar.setTitle(DialogObject.t(chat));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.H0(18f));
            actionBar.setActionBarMenuOnItemClick(new ThemedView.ActionBarMenuListener() {
                @Override
                public void b(int id) {
                    if (id == 2) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("community_id", communityId);
                        fragment.presentFragment(new CommunityFragment(bundle));
                        dismiss();
                    } else if (id == 3) {
                        // Opening search calls setSearchQuery with null and clearExisting set, so
                        // the first typed query forces a fresh load. Clearing the field afterward
                        // runs the text watcher if the field held text.
                        firstSearchTransition.g(true, true);
                        l2(false);
                        setSearchQuery(null, true);
                        firstSearchBar.m.getText().clear();
                        firstSearchBar.m.requestFocus();
                        AndroidUtilities.p6(firstSearchBar.m);
                    }
                }
            });

            avatarDrawable = new AvatarDrawable(chat);
            avatarView = new AvatarImageView(getContext());
            avatarView.setRoundRadius(AndroidUtilities.H0(9f));
            avatarView.j(chat, avatarDrawable);
            actionBar.addView(avatarView, LayoutHelper.b(27.33f, 27.33f, 83, 14.33f, 0.0f, 0.0f, 14.33f));

            container.addView(actionBar, LayoutHelper.e(-1, 56, 48));
            container.addView(firstSearchBar, LayoutHelper.d(-1, 40f, 48, 11.0f, 0.0f, 11.0f, 0.0f));

            BottomActionBar bottomActionBar = actionBar.Y();
            bottomActionBar.setGlassMode(true);
            bottomActionBar.setTranslationX(-AndroidUtilities.H0(7f));
            bottomActionBar.c(3, DrawableIds.Cm);
            // Menu id 2 is only added when ChatObject.i0(chat) holds, so the handler above never
            // sees it otherwise.
            if (ChatObject.i0(chat)) {
                bottomActionBar.c(2, DrawableIds.Hf);
            }

            ActionButton loadButton = new ActionButton(getContext(), resourceProvider);
            loadButton.A();
            if (ChatObject.d(CommunityDetailsSheet.this.chat)) {
                QuoteSpan quoteSpan = new QuoteSpan(DrawableIds.q1);
                SpannableStringBuilder sb = new SpannableStringBuilder("+ ");
                sb.append(LocaleController.b2(StringIds.yI));
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, and the span covers only the leading "+".
                sb.setSpan(quoteSpan, 0, 1, 33);
                loadButton.setText(sb);
            } else {
                loadButton.setText(LocaleController.b2(StringIds.nL0));
            }
            loadingView = loadButton;
            loadingView.setOnClickListener(view -> onSearchClick(view));
            container.addView(loadButton, LayoutHelper.f(-1, 48.0f, 80, AndroidUtilities.H0(12f), 0, AndroidUtilities.H0(12f), AndroidUtilities.o + AndroidUtilities.H0(12f)));

            setupList();
        }

        private void onSearchClick(View view) {
            dismissOrLoadRequests();
        }

        @Override
        public float getTopOffset() {
            return super.getTopOffset() * Easing.c(firstSearchTransition.c());
        }

        @Override
        public void updateActionBarPosition() {
            super.updateActionBarPosition();
            // The search bar never sits above n + H0(8). Otherwise it stays H0(4) below the page's
            // top offset.
            firstSearchBar.setTranslationY(Math.max(AndroidUtilities.n + AndroidUtilities.H0(8f), getTopOffset() + AndroidUtilities.H0(4f)));
        }
    }

    private class InfoPage extends BasePage {
        public InfoPage(Context context) {
            super(context);

            AndroidUtilities.Q4(fadeView);
            recyclerView = new AdapterState(context, currentAccount, 0, (itemList, adapter) -> addAllChatRows((ArrayList) itemList, (ItemAdapter) adapter), (item, view, position, x, y) -> onChatItemClick((ListItem) item, (View) view, (Integer) position, (Float) x, (Float) y), null, resourceProvider);
            recyclerView.h4();
            recyclerView.h3.g0(false);
            recyclerView.setClipToPadding(false);
            recyclerView.setPadding(0, 0, 0, AndroidUtilities.o + AndroidUtilities.H0(60f));

            // mainList is added first and recyclerView is inserted at index 0, so the filtered
            // overlay draws above the full list.
            container.addView(mainList, LayoutHelper.g());
            container.addView(recyclerView, 0, LayoutHelper.c(-1, -1f));
            container.addView(bottomBackdrop, LayoutHelper.g());

            actionBar = new ThemedView(context, resourceProvider);
            actionBar.setOccupyStatusBar(false);
            ThemeColorHelper.l(actionBar, Theme.K6, resourceProvider);
            ThemeColorHelper.e(actionBar, Theme.D8, resourceProvider, false);
            actionBar.setBackButtonImage(pickingMode ? DrawableIds.T4 : DrawableIds.S4);
            ThemeColorHelper.g(actionBar, Theme.C8, resourceProvider, false);
            actionBar.setTitle(LocaleController.b2(StringIds.zI));
            actionBar.getTitleTextView().setTranslationX(-AndroidUtilities.H0(18f));
            actionBar.setActionBarMenuOnItemClick(new ThemedView.ActionBarMenuListener() {
                @Override
                public void b(int id) {
                    if (id == -1) {
                        // In picking mode there is no page 0, so back closes the sheet instead.
                        if (pickingMode) {
                            dismiss();
                        } else {
                            mainPage.recyclerView.h3.k0(false);
                            pager.i0(0);
                        }
                    } else if (id == 3) {
                        secondSearchTransition.g(true, true);
                        l2(false);
                        applyFilterText(null);
                        secondSearchBar.m.getText().clear();
                        secondSearchBar.m.requestFocus();
                        AndroidUtilities.p6(secondSearchBar.m);
                    }
                }
            });

            container.addView(actionBar, LayoutHelper.e(-1, 56, 48));
            container.addView(secondSearchBar, LayoutHelper.d(-1, 40f, 48, 11.0f, 0.0f, 11.0f, 0.0f));

            BottomActionBar bottomActionBar = actionBar.Y();
            bottomActionBar.setGlassMode(true);
            bottomActionBar.setTranslationX(-AndroidUtilities.H0(7f));
            bottomActionBar.c(3, DrawableIds.Cm);

            addButton = new ActionButton(getContext(), resourceProvider);
            addButton.A();
            addButton.setText(LocaleController.b2(StringIds.nL0));
            addButton.setOnClickListener(view -> onAddButtonClick(view));
            if (pickingMode) {
                addButton.setVisibility(View.GONE);
            }
            container.addView(addButton, LayoutHelper.f(-1, 48.0f, 80, AndroidUtilities.H0(12f), 0, AndroidUtilities.H0(12f), AndroidUtilities.o + AndroidUtilities.H0(12f)));

            setupList();
        }

        private void onAddButtonClick(View view) {
            pager.i0(0);
        }

        @Override
        public float getTopOffset() {
            return super.getTopOffset() * Easing.c(secondSearchTransition.c());
        }

        @Override
        public void updateActionBarPosition() {
            super.updateActionBarPosition();
            // Same placement rule as on the main page: no higher than n + H0(8), else H0(4) below
            // the top offset.
            secondSearchBar.setTranslationY(Math.max(AndroidUtilities.n + AndroidUtilities.H0(8f), getTopOffset() + AndroidUtilities.H0(4f)));
        }
    }

    /**
     * Shared base for the three pages: a clipped container with a fade overlay, plus the scroll
     * state read by R0 and SheetContainer.
     */
    private abstract class BasePage extends FrameLayout {
        public int position;
        protected ThemedView actionBar;
        protected AdapterState recyclerView;
        private boolean scrolling;
        public boolean atTop;
        public boolean atBottom;
        protected final FrameLayout container;
        protected FadeView fadeView;

        public BasePage(Context context) {
            super(context);

            container = new FrameLayout(context);
            container.setPadding(0, 0, 0, 0);
            container.setClipToPadding(true);
            addView(container, LayoutHelper.e(-1, -1, 119));

            fadeView = new FadeView(getContext());
            fadeView.setupColorKey(Theme.e7);
            fadeView.setFadeZoneBottom(AndroidUtilities.H0(72f) + AndroidUtilities.o);
            fadeView.setFadeHeightBottom(AndroidUtilities.H0(24f));
            fadeView.setFadeZoneTop(AndroidUtilities.H0(64f) + AndroidUtilities.n);
            fadeView.e(AndroidUtilities.H0(20f), false);
            container.addView(fadeView, LayoutHelper.g());
        }

        protected void setupList() {
            recyclerView.o(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    // State 0 is SCROLL_STATE_IDLE. atTop and atBottom are refreshed only when
                    // scrolling stops, so they keep their old values during a drag or fling.
                    if (newState == 0) {
                        atTop = isAtTop();
                        atBottom = isAtBottom();
                    }
                    scrolling = newState != 0;
                }

                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    // The sheet background is placed from getTopOffset, which depends on row
                    // positions. Every scroll step must therefore redraw the outer container, or
                    // the background lags behind the list.
                    CommunityDetailsSheet.this.container.invalidate();
                }
            });

            androidx.recyclerview.widget.j_2 animator = new androidx.recyclerview.widget.j_2() {
                @Override
                protected void T0(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.container.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                protected void V0(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.container.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                protected void W0(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.container.invalidate();
                    BasePage.this.container.invalidate();
                    BasePage.this.recyclerView.invalidate();
                }

                @Override
                protected void X0(RecyclerView.ViewHolder holder) {
                    CommunityDetailsSheet.this.container.invalidate();
                    BasePage.this.container.invalidate();
                }

                @Override
                public boolean f(RecyclerView.ViewHolder holder) {
                    return true;
                }
            };

            animator.J(350L);
            animator.K(Interpolators.h);
            animator.Z0(false);
            animator.m0(false);
            recyclerView.setItemAnimator(animator);
        }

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
            float pageHeight = AndroidUtilities.r.y;
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder holder = recyclerView.q0(child);
                if (holder == null) {
                    continue;
                }

                int childPos = holder.j();
                ListItem item = recyclerView.h3.U(childPos);
                // Spacer rows of type 99 are skipped. If no other row is laid out, the result
                // stays at r.y. A row at y 120 in a container with top padding 0 gives 120.
                if (item != null && item.d != 99) {
                    pageHeight = Math.min(container.getPaddingTop() + child.getY(), pageHeight);
                }
            }

            return pageHeight;
        }

        public void updateActionBarPosition() {
            float targetTranslation = getTopOffset();
            if (actionBar != null) {
                // The action bar never moves above AndroidUtilities.n, even when the content top
                // scrolls higher.
                actionBar.setTranslationY(Math.max(AndroidUtilities.n, targetTranslation));
            }
        }
    }

    /**
     * Root view of the sheet. It draws the shared rounded background and treats presses above it
     * as a dismissal.
     */
    private class SheetContainer extends FrameLayout {
        private float sheetTop;
        private final AnimatedFloat fullscreenProgress = new AnimatedFloat(this, 250L, Interpolators.h);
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
            // expression of 0.75 before Utilities.l is applied to it.
            sheetTop = 0;

            for (int i = 0; i < pages.length; i++) {
                View page = pages[i];
                if (page == null) {
                    continue;
                }

                BasePage basePage = (BasePage) page;
                float percentage = Utilities.l(1.0f - Math.abs(basePage.getTranslationX() / basePage.getMeasuredWidth()), 1.0f, 0.0f);
                sheetTop += basePage.getTopOffset() * percentage;
                if (basePage.getVisibility() == View.VISIBLE) {
                    basePage.updateActionBarPosition();
                }
            }

            // fullscreenProgress moves toward 1 once the blended top reaches AndroidUtilities.n,
            // and back toward 0 otherwise. The corner radius below is derived from it.
            float maximumProgress = fullscreenProgress.i(sheetTop <= AndroidUtilities.n ? 1.0f : 0.0f);
            float progress = Math.max(firstSearchTransition.c(), secondSearchTransition.c());
            // sheetTop is first raised to at least AndroidUtilities.n. It is then lifted by n
            // times the fullscreen progress and by H0(10) times the search progress. For example,
            // with n at 80, a blended value of 60 and both progresses at 0, the result is 80.
            sheetTop = Math.max(AndroidUtilities.n, sheetTop) - AndroidUtilities.n * maximumProgress - AndroidUtilities.H0(10f) * progress;

            RectF rect = AndroidUtilities.Q;
            // The rect runs H0(8) past the bottom edge, so only the top corners ever show as
            // rounded.
            rect.set(CommunityDetailsSheet.this.l0, sheetTop, getWidth() - CommunityDetailsSheet.this.l0, getHeight() + AndroidUtilities.H0(8f));
            float radius = AndroidUtilities.Z3(AndroidUtilities.H0(14f), 0, maximumProgress);
            canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
            canvas.save();
            clipPath.rewind();
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            // Children are clipped to the same rounded rect as the background, so page content
            // never draws outside it.
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Action 0 is ACTION_DOWN, and a press above the last drawn sheetTop dismisses the
            // sheet. sheetTop is only set in dispatchDraw, so it is 0 before the first draw and no
            // press can fall above it.
            if (event.getAction() == 0 && event.getY() < sheetTop) {
                dismiss();
                return true;
            }
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Both specs are forced to EXACTLY at the offered size, so the container always fills
            // what its parent gives it.
            int width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY);
            super.onMeasure(width, height);
        }
    }
}
