/*
 * Drives the QR share screen for one account and one target peer, moving data between the server,
 * the local caches and the QrCodeView. attach() runs first: it shows any locally pending or cached
 * theme and registers for notifications, and for the user's own profile it also starts a
 * one-second polling loop. That loop refreshes expiring no-paid-message tokens and temporary
 * contact tokens. Theme edits go through buildAndSendTheme(), which writes the new theme to a
 * per-account static cache and to the stored full info, then sends it after a short delay. Server
 * updates are reconciled against that cache in onThemeChanged(). destroy() stops the timers and
 * flushes any theme still waiting to be sent.
 */
package org.telegram.ui.QrShare;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;

final class QrShareController implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Immutable description of what is being shared. peerId is positive for users and negative for
     * chats, and temporary marks a link built from an expiring contact token.
     */
    static final class ShareTarget {
        final String link;
        final String title;
        final boolean hasUsername;
        final boolean temporary;
        final boolean isSelf;
        final long peerId;
        final boolean themeEditable;

        ShareTarget(String link, String title, boolean hasUsername, boolean temporary, boolean isSelf, long peerId, boolean themeEditable) {
            this.link = link;
            this.title = title;
            this.hasUsername = hasUsername;
            this.temporary = temporary;
            this.isSelf = isSelf;
            this.peerId = peerId;
            this.themeEditable = themeEditable;
        }
    }

    /**
     * A theme chosen locally. sentAt stays 0 until the server accepts the request and then holds
     * the elapsedRealtime of that acceptance.
     */
    private static final class PendingTheme {
        TLRPC.ShareTheme theme;
        long sentAt;
    }

    // per-account themes set locally, keyed by peer id, until the server state catches up
    @SuppressWarnings("unchecked")
    private static final LongSparseArray<PendingTheme>[] themeCaches = new LongSparseArray[90];

    private final int accountId;
    private final QrCodeView screen;
    private final ShareTarget target;

    /**
     * 0 = off, 1 = temporary token (requested with temporary=true), 2 = permanent token persisted
     * in prefs under "qrNoPaidPermanent".
     */
    private int noPaidMode = 0;
    private TLRPC.TL_exportedNoPaidMessagesToken noPaidToken;
    /**
     * elapsedRealtime when the current no-paid token arrived; used for the 30 second refresh rule.
     */
    private long noPaidTokenTime;
    /**
     * Non-zero while an export request is in flight; responses whose id no longer matches are
     * ignored.
     */
    private int noPaidRequestId;
    private TLRPC.TL_exportedContactToken contactToken;
    /**
     * elapsedRealtime of the last contact-token request, reset to 0 on arrival; throttles retries
     * to one per 5 seconds.
     */
    private long contactTokenTime;
    private TLRPC.ShareTheme currentTheme;
    /**
     * Set once the user edits the theme in this session; from then on server theme updates no
     * longer repaint the screen.
     */
    private boolean themeRequested;
    /**
     * Set when a backdrop was picked before the backdrop id table had loaded; onResume() retries
     * the send.
     */
    private boolean themeRetry;
    /**
     * Makes the permanent-mode restore in onStarsChanged() run at most once.
     */
    private boolean starsApplied;
    private boolean destroyed;
    private int themeRequestId;
    /**
     * Theme waiting for the debounced send; it is consumed, meaning set to null, by
     * sendPendingTheme().
     */
    private TLRPC.ShareTheme pendingTheme;

    QrShareController(int accountId, QrCodeView screen, ShareTarget target) {
        this.accountId = accountId;
        this.screen = screen;
        this.target = target;
    }

    private SharedPreferences getPrefs() {
        return MessagesController.getMainSettings(accountId);
    }

    private long getFeeStars() {
        return getNoncontactPaidStars();
    }

    /**
     * A token is refreshed when none exists, when it is 30 s old, or when it carries an expiry and
     * server time is within 5 s of it. For example, with expires = 1000 and server time 995 a new
     * one is needed. While a request is in flight the answer is always false.
     */
    private boolean needsNewNoPaidToken() {
        if (noPaidRequestId != 0) return false;
        return noPaidToken == null
                || SystemClock.elapsedRealtime() - noPaidTokenTime >= 30000L
                || (hasExpiry(noPaidToken)
                    && ConnectionsManager.getInstance(accountId).getCurrentTime() >= noPaidToken.expires - 5);
    }

    /**
     * Rebuilds only a permanent token from prefs (token and url); expires stays 0, so hasExpiry()
     * treats it as permanent.
     */
    private TLRPC.TL_exportedNoPaidMessagesToken loadNoPaidToken() {
        String value = getPrefs().getString("qrNoPaidToken", null);
        if (TextUtils.isEmpty(value)) return null;
        TLRPC.TL_exportedNoPaidMessagesToken tok = new TLRPC.TL_exportedNoPaidMessagesToken();
        tok.token = value;
        tok.url = getPrefs().getString("qrNoPaidUrl", null);
        return tok;
    }

    /**
     * Without a server url, a permanent target link gets the token appended, e.g. link ".../name"
     * with token "abc" gives ".../name?free=abc". Otherwise the url is returned, or null when it
     * is empty.
     */
    private String buildFreeLink(TLRPC.TL_exportedNoPaidMessagesToken tok) {
        if (TextUtils.isEmpty(tok.url) && target.link != null && !target.temporary) {
            return target.link + "?free=" + tok.token;
        }
        return TextUtils.isEmpty(tok.url) ? null : tok.url;
    }

    /**
     * Returns null and logs if serialization throws.
     */
    private static byte[] serialize(TLObject object) {
        try {
            SerializedData buffer = new SerializedData(object.getObjectSize());
            object.serializeToStream(buffer);
            byte[] bytes = buffer.toByteArray();
            buffer.cleanup();
            return bytes;
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Compares by serialized bytes. Two nulls are equal, a single null is not, and a failed
     * serialization of the first object counts as different.
     */
    private static boolean isSameSerialized(TLObject a, TLObject b) {
        if (a == null || b == null) return a == b;
        byte[] x = serialize(a), y = serialize(b);
        return x != null && Arrays.equals(x, y);
    }

    /**
     * Returns null when the peer resolves to an empty input peer, and callers then skip the
     * request.
     */
    private TLRPC.InputPeer getSharePeer() {
        if (target.isSelf) return new TLRPC.TL_inputPeerSelf();
        TLRPC.InputPeer peer = MessagesController.getInstance(accountId).getInputPeer(target.peerId);
        return peer instanceof TLRPC.TL_inputPeerEmpty ? null : peer;
    }

    /**
     * For the user's own profile the gift is addressed by slug. For other peers it needs both the
     * saved id chosen on screen and a resolvable peer. Any missing piece yields null, which aborts
     * the theme send.
     */
    private TL_stars.InputSavedStarGift buildGiftInput(TL_stars.TL_starGiftUnique gift) {
        if (target.isSelf) {
            if (TextUtils.isEmpty(gift.slug)) return null;
            TL_stars.TL_inputSavedStarGiftSlug in = new TL_stars.TL_inputSavedStarGiftSlug();
            in.slug = gift.slug;
            return in;
        }
        long savedId = screen.getThemeGiftSavedId();
        TLRPC.InputPeer peer = getSharePeer();
        if (savedId != 0 && peer != null) {
            TL_stars.TL_inputSavedStarGiftChat in = new TL_stars.TL_inputSavedStarGiftChat();
            in.peer = peer;
            in.saved_id = savedId;
            return in;
        }
        return null;
    }

    /**
     * Reports 0 while the global privacy settings are not yet loaded, and starts loading them as a
     * side effect.
     */
    private long getNoncontactPaidStars() {
        TLRPC.GlobalPrivacySettings settings = UserConfig.getInstance(accountId).getGlobalPrivacySettings();
        if (settings == null) {
            UserConfig.getInstance(accountId).loadGlobalPrivacySettings();
            return 0;
        }
        return settings.noncontact_peers_paid_stars;
    }

    /**
     * Walks the first rule list until it meets the first allow-all, disallow-all or allow-contacts
     * rule. If none is decisive, or disallow-all is hit, the second list decides. A null or empty
     * second list means open, allow-all means open, and disallow-all or contacts means closed. A
     * second list with no decisive rule falls through to false. A null first list returns false at
     * once.
     */
    private static boolean isMessagingOpen(int accountId) {
        ArrayList<TLRPC.PrivacyRule> rules = UserConfig.getInstance(accountId).getPrivacyRules(6);
        if (rules == null) return false;
        // 0 = open to all, 1 = contacts only, 2 = restricted/unknown
        int everyone = 2;
        for (TLRPC.PrivacyRule rule : rules) {
            if (rule instanceof TLRPC.TL_privacyValueAllowAll) {
                everyone = 0;
                break;
            }
            if (rule instanceof TLRPC.TL_privacyValueDisallowAll) {
                break;
            }
            if (rule instanceof TLRPC.TL_privacyValueAllowContacts) {
                everyone = 1;
                break;
            }
        }
        if (everyone == 2) {
            ArrayList<TLRPC.PrivacyRule> invite = UserConfig.getInstance(accountId).getPrivacyRules(7);
            if (invite == null || invite.isEmpty()) return true;
            for (TLRPC.PrivacyRule rule : invite) {
                if (rule instanceof TLRPC.TL_privacyValueAllowAll) return true;
                if (rule instanceof TLRPC.TL_privacyValueDisallowAll || rule instanceof TLRPC.TL_privacyValueAllowContacts)
                    return false;
            }
        }
        return everyone == 0 || everyone == 1;
    }

    /**
     * expires == 0 marks a permanent token; temporary tokens carry an expiry time.
     */
    private static boolean hasExpiry(TLRPC.TL_exportedNoPaidMessagesToken tok) {
        return tok != null && tok.expires != 0;
    }

    /**
     * Returns null when the user or chat full info is not cached yet, and a default theme when the
     * full info has no theme. Chats are looked up by the negated peer id.
     */
    private TLRPC.ShareTheme getCurrentTheme() {
        MessagesController controller = MessagesController.getInstance(accountId);
        if (target.peerId > 0) {
            TLRPC.UserFull full = controller.getUserFull(target.peerId);
            return full != null ? orDefaultTheme(full.share_theme) : null;
        }
        TLRPC.ChatFull full = controller.getChatFull(-target.peerId);
        return full != null ? orDefaultTheme(full.share_theme) : null;
    }

    /**
     * Only unique gifts are shown as gift themes; any other gift theme falls to clearTheme(). For
     * backdrop themes, flag bit 1 gates the backdrop id and bit 2 gates the emoji list.
     */
    private void applyTheme(TLRPC.ShareTheme theme) {
        currentTheme = theme;
        if (theme instanceof TLRPC.TL_shareThemeGift) {
            TL_stars.StarGift stargift = ((TLRPC.TL_shareThemeGift) theme).stargift;
            if (stargift instanceof TL_stars.TL_starGiftUnique) {
                screen.setGiftTheme((TL_stars.TL_starGiftUnique) stargift);
                return;
            }
        }
        if (theme instanceof TLRPC.TL_shareThemeEmojiBackdrop) {
            TLRPC.TL_shareThemeEmojiBackdrop backdrop = (TLRPC.TL_shareThemeEmojiBackdrop) theme;
            screen.setBackdropTheme((backdrop.flags & 1) != 0, backdrop.backdrop_id, (backdrop.flags & 2) != 0 ? backdrop.emojis : null);
        } else {
            screen.clearTheme();
        }
    }

    private static TLRPC.ShareTheme orDefaultTheme(TLRPC.ShareTheme theme) {
        return theme != null ? theme : new TLRPC.TL_shareThemeDefault();
    }

    /**
     * Drops an unsent theme and its delayed send. A cache entry is removed only if it was never
     * accepted (sentAt == 0); accepted entries stay so onThemeChanged() can still reconcile them.
     */
    private void clearPendingTheme() {
        pendingTheme = null;
        AndroidUtilities.cancelRunOnUIThread(applyThemeTask);
        PendingTheme pending = getThemeCache(accountId).get(target.peerId);
        if (pending != null && pending.sentAt == 0) {
            getThemeCache(accountId).remove(target.peerId);
        }
    }

    /**
     * pendingTheme is cleared before the peer check, so an unresolvable peer drops the theme
     * instead of retrying it. An older in-flight request is cancelled. The cache entry, account
     * and peer id are captured now, so the callback updates the entry that was current at send
     * time even if a newer one replaces it. r carries this request's id into the callback.
     */
    private void sendPendingTheme() {
        if (pendingTheme == null) return;
        TLRPC.TL_messages_setShareTheme req = new TLRPC.TL_messages_setShareTheme();
        req.peer = getSharePeer();
        req.theme = pendingTheme;
        pendingTheme = null;
        if (req.peer == null) return;
        if (themeRequestId != 0) {
            ConnectionsManager.getInstance(accountId).cancelRequest(themeRequestId, true);
        }
        int[] r = new int[1];
        PendingTheme pending = getThemeCache(accountId).get(target.peerId);
        int account = accountId;
        long peerId = target.peerId;
        r[0] = themeRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> onShareThemeResult(r, pending, account, peerId, response, error));
    }

    /**
     * Cancels any earlier export so only the newest response is accepted, since onNoPaidToken()
     * checks the id in r.
     */
    private void requestNoPaidToken(boolean revoke, boolean temporary) {
        if (noPaidRequestId != 0) {
            ConnectionsManager.getInstance(accountId).cancelRequest(noPaidRequestId, true);
        }
        TLRPC.TL_contacts_exportNoPaidMessagesToken req = new TLRPC.TL_contacts_exportNoPaidMessagesToken();
        req.revoke = revoke;
        req.temporary = temporary;
        int[] r = new int[1];
        r[0] = noPaidRequestId = ConnectionsManager.getInstance(accountId).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> onNoPaidToken(r, temporary, response, error));
    }

    private void requestContactToken() {
        // Stamped before the request so periodicUpdate() waits at least 5 s before asking again.
        contactTokenTime = SystemClock.elapsedRealtime();
        MessagesController.getInstance(accountId).loadContactToken(tok -> onContactToken((TLRPC.TL_exportedContactToken) tok));
    }

    /**
     * Writes the theme into the cached full info and persists it, so later reads and other screens
     * see it. It does nothing when that full info is not loaded.
     */
    private void saveShareTheme(TLRPC.ShareTheme theme) {
        MessagesController controller = MessagesController.getInstance(accountId);
        if (target.peerId > 0) {
            TLRPC.UserFull full = controller.getUserFull(target.peerId);
            if (full != null) {
                full.share_theme = theme;
                MessagesStorage.getInstance(accountId).updateUserInfo(full, false);
            }
        } else {
            TLRPC.ChatFull full = controller.getChatFull(-target.peerId);
            if (full != null) {
                full.share_theme = theme;
                MessagesStorage.getInstance(accountId).updateChatInfo(full, false);
            }
        }
    }

    /**
     * Created lazily per account index; the array is static, so pending themes outlive a single
     * controller.
     */
    private static LongSparseArray<PendingTheme> getThemeCache(int account) {
        if (themeCaches[account] == null) {
            themeCaches[account] = new LongSparseArray<>();
        }
        return themeCaches[account];
    }

    /**
     * The observer is registered before the load starts, so the resulting notification cannot be
     * missed. Nothing happens when the user or chat is unknown locally.
     */
    private void requestFullInfo() {
        MessagesController controller = MessagesController.getInstance(accountId);
        if (target.peerId > 0) {
            TLRPC.User user = controller.getUser(target.peerId);
            if (user == null) return;
            NotificationCenter.getInstance(accountId).addObserver(this, NotificationCenter.userInfoDidLoad);
            controller.loadFullUser(user, 0, true);
        } else {
            TLRPC.Chat chat = controller.getChat(-target.peerId);
            if (chat == null) return;
            NotificationCenter.getInstance(accountId).addObserver(this, NotificationCenter.chatInfoDidLoad);
            MessagesStorage.getInstance(accountId).loadChatInfo(chat.id, ChatObject.isChannel(chat), null, true, false);
        }
    }

    /**
     * A local pending theme wins over the server value until one of three things happens: the
     * server reports the same theme; the theme was accepted more than 10 s ago; or the entry was
     * removed. Until then the pending theme is written back into the full info and the server
     * value is ignored. After reconciliation, a first theme is applied without animation. Later
     * themes repaint only if they differ and the user has not started editing.
     */
    private void onThemeChanged(TLRPC.ShareTheme theme) {
        if (destroyed) return;
        theme = orDefaultTheme(theme);
        PendingTheme pending = getThemeCache(accountId).get(target.peerId);
        if (pending != null) {
            if (isSameSerialized(theme, pending.theme)) {
                getThemeCache(accountId).remove(target.peerId);
            } else if (pending.sentAt != 0 && SystemClock.elapsedRealtime() - pending.sentAt >= 10000) {
                getThemeCache(accountId).remove(target.peerId);
            } else {
                saveShareTheme(pending.theme);
                return;
            }
        }
        if (!themeRequested) {
            if (currentTheme == null) {
                screen.setInstantTheme(true);
                applyTheme(theme);
                screen.setInstantTheme(false);
            } else if (!isSameSerialized(theme, currentTheme)) {
                applyTheme(theme);
            }
        }
    }

    private void onContactToken(TLRPC.TL_exportedContactToken token) {
        if (destroyed || token == null) return;
        contactToken = token;
        // Reset so the 5 s throttle no longer applies to this token.
        contactTokenTime = 0;
        screen.setContactLink(token.url, target.title, false);
        screen.setLinkExpires(token.expires);
    }

    private void onShareThemeResult(int[] r, PendingTheme pending, int account, long peerId, TLRPC.Bool response, TLRPC.TL_error error) {
        // Cleared only if no newer request has replaced this one.
        if (themeRequestId == r[0]) themeRequestId = 0;
        // Touches the cache only if the entry is still the one sent. Success starts the 10 s
        // window used by onThemeChanged(), and failure discards the local override.
        if (pending != null && getThemeCache(account).get(peerId) == pending) {
            if (error == null) {
                pending.sentAt = SystemClock.elapsedRealtime();
            } else {
                getThemeCache(account).remove(peerId);
            }
        }
        if (error != null) {
            FileLog.e("QrShare: setShareTheme " + error.text);
            // The failure is always logged, but the toast is shown only while the screen is alive.
            if (!destroyed) screen.showToast(error.text);
        }
    }

    private void onNoPaidToken(int[] r, boolean temporary, TLRPC.TL_exportedNoPaidMessagesToken tok, TLRPC.TL_error error) {
        // Stale responses, from cancelled or superseded requests, and late responses after
        // destroy() are dropped.
        if (noPaidRequestId != r[0] || destroyed) return;
        noPaidRequestId = 0;
        if (tok == null) {
            String errorText = error != null ? error.text : null;
            FileLog.e("QrShare: exportNoPaidMessagesToken " + errorText);
            // Failure is fatal only when no usable token of the requested kind exists. The kind
            // check is temporary versus hasExpiry(). In that case the mode is switched off and the
            // permanent flag is cleared. Otherwise the current token stays and the error is only
            // toasted.
            if (noPaidToken == null || hasExpiry(noPaidToken) != temporary) {
                noPaidMode = 0;
                getPrefs().edit().putBoolean("qrNoPaidPermanent", false).apply();
                screen.showNoPaidError(errorText);
                return;
            }
            if (errorText != null) screen.showToast(errorText);
            return;
        }
        // The response is ignored if the mode was turned off or switched kind meanwhile; e.g. a
        // permanent token arriving in mode 1 is dropped.
        if (noPaidMode == 0 || temporary != (noPaidMode == 1)) return;
        // Only permanent tokens are persisted, for restoring in loadNoPaidToken().
        if (!hasExpiry(tok)) {
            getPrefs().edit().putString("qrNoPaidToken", tok.token).putString("qrNoPaidUrl", tok.url).apply();
        }
        noPaidToken = tok;
        noPaidTokenTime = SystemClock.elapsedRealtime();
        screen.setFreeLink(buildFreeLink(tok));
    }

    private void periodicUpdate() {
        // Removes any queued run first, so repeated calls never stack more than one pending tick.
        AndroidUtilities.cancelRunOnUIThread(periodicTask);
        if (destroyed) return;
        if (noPaidMode == 1 && needsNewNoPaidToken()) {
            requestNoPaidToken(false, true);
        }
        // Temporary links get a new contact token when there is none or the wall-clock seconds
        // reach its expiry. A new request needs 5 s since the last one.
        if (target.temporary && (contactToken == null || System.currentTimeMillis() / 1000 >= contactToken.expires) && SystemClock.elapsedRealtime() - contactTokenTime >= 5000) {
            requestContactToken();
        }
        AndroidUtilities.runOnUIThread(periodicTask, 1000L);
    }

    private final Runnable periodicTask = () -> periodicUpdate();

    /**
     * A non-zero chatId with peerId 0 selects a chat, stored with peerId -chatId. A public
     * username gives a name link; a chat's theme is editable only when the chat allows it. Own
     * profile without username uses a "+"-prefixed phone link when messaging is open (e.g. "123"
     * becomes "+123"). Otherwise it uses a temporary contact-token link whose url may still be
     * null. Other users without a username get the bare host link and no theme editing.
     */
    static ShareTarget createShareTarget(int account, long peerId, long chatId) {
        MessagesController controller = MessagesController.getInstance(account);
        String base = "https://" + controller.linkHost + "/";
        if (peerId == 0 && chatId != 0) {
            TLRPC.Chat chat = controller.getChat(chatId);
            String username = ChatObject.getPublicUsername(chat);
            return username != null
                    ? new ShareTarget(base + username, username, true, false, false, -chatId, ChatObject.canEditTheme(chat))
                    : new ShareTarget(base, chat != null ? chat.title : "", false, false, false, -chatId, false);
        }
        boolean self = peerId == UserConfig.getInstance(account).getClientUserId();
        TLRPC.User user = controller.getUser(peerId);
        String username = user != null ? UserObject.getPublicUsername(user) : null;
        if (username != null) {
            return new ShareTarget(base + username, username, true, false, self, peerId, self);
        }
        if (self) {
            if (user != null && user.phone != null && isMessagingOpen(account)) {
                String phone = user.phone.startsWith("+") ? user.phone : "+" + user.phone;
                return new ShareTarget(base + phone, phone, false, false, true, peerId, true);
            }
            TLRPC.TL_exportedContactToken cached = controller.getCachedContactToken();
            return new ShareTarget(cached != null ? cached.url : null, user != null ? UserObject.getUserName(user) : "", false, true, true, peerId, true);
        }
        return new ShareTarget(base, user != null ? UserObject.getUserName(user) : "", false, false, false, peerId, false);
    }

    /**
     * The fee is always pushed to the screen. The first time it is positive, a persisted permanent
     * mode is restored: the stored token's link is shown at once while a fresh token is requested.
     * Temporary targets skip the restore.
     */
    private void onStarsChanged() {
        long feeStars = getFeeStars();
        screen.setFeeStars(feeStars);
        if (feeStars <= 0 || starsApplied) return;
        starsApplied = true;
        if (!target.temporary && noPaidMode == 0 && getPrefs().getBoolean("qrNoPaidPermanent", false)) {
            noPaidMode = 2;
            screen.setPaidVisible(false);
            noPaidToken = loadNoPaidToken();
            if (noPaidToken != null) screen.setFreeLink(buildFreeLink(noPaidToken));
            requestNoPaidToken(false, false);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.starsBalanceChanged) {
            onStarsChanged();
        } else if (id == NotificationCenter.userInfoDidLoad) {
            // Both notifications are filtered to this target; chat full info carries a positive
            // id, hence the negation.
            if ((Long) args[0] == target.peerId) {
                onThemeChanged(((TLRPC.UserFull) args[1]).share_theme);
            }
        } else if (id == NotificationCenter.chatInfoDidLoad) {
            TLRPC.ChatFull full = (TLRPC.ChatFull) args[0];
            if (full != null && -full.id == target.peerId) {
                onThemeChanged(full.share_theme);
            }
        }
    }

    /**
     * A locally pending theme is preferred over cached full info, so a theme just picked survives
     * reopening the screen. Other peers only get full info and a fee of 0; the stars observer,
     * contact tokens and polling are for the user's own profile only. onStarsChanged() runs after
     * the observer is registered, and periodicUpdate() starts the one-second loop.
     */
    void attach() {
        screen.setTimerOnly(target.temporary);
        screen.setTemporaryLink(target.temporary);
        PendingTheme pending = getThemeCache(accountId).get(target.peerId);
        TLRPC.ShareTheme theme = pending != null ? pending.theme : getCurrentTheme();
        if (theme != null) {
            screen.setInstantTheme(true);
            applyTheme(theme);
            screen.setInstantTheme(false);
        }
        screen.setThemeEditable(target.themeEditable);
        if (target.themeEditable) {
            screen.setGiftsOwner(target.peerId);
        }
        if (!target.isSelf) {
            screen.setFeeStars(0);
            requestFullInfo();
            return;
        }
        NotificationCenter.getInstance(accountId).addObserver(this, NotificationCenter.starsBalanceChanged);
        if (target.temporary) {
            contactToken = MessagesController.getInstance(accountId).getCachedContactToken();
            if (contactToken == null) {
                requestContactToken();
            } else {
                screen.setLinkExpires(contactToken.expires);
            }
        }
        onStarsChanged();
        requestFullInfo();
        periodicUpdate();
    }

    /**
     * Temporary targets cannot hold permanent tokens, so mode 2 becomes 1. Only mode 2 is
     * remembered in prefs. Entering mode 2 first shows a stored token's link, then requests a
     * fresh token of the matching kind. Turning the mode off cancels a pending request but keeps
     * the last token object.
     */
    void setNoPaidMode(int mode) {
        if (noPaidMode == mode) return;
        noPaidMode = target.temporary && mode == 2 ? 1 : mode;
        getPrefs().edit().putBoolean("qrNoPaidPermanent", noPaidMode == 2).apply();
        if (noPaidMode != 0) {
            if (noPaidMode == 2) {
                TLRPC.TL_exportedNoPaidMessagesToken tok = loadNoPaidToken();
                if (tok != null) {
                    noPaidToken = tok;
                    screen.setFreeLink(buildFreeLink(tok));
                }
            }
            requestNoPaidToken(false, noPaidMode == 1);
        } else if (noPaidRequestId != 0) {
            ConnectionsManager.getInstance(accountId).cancelRequest(noPaidRequestId, true);
            noPaidRequestId = 0;
        }
    }

    void revokeNoPaidToken() {
        // Replaces the token of the kind for the current mode: temporary when the mode is 1,
        // permanent otherwise.
        requestNoPaidToken(true, noPaidMode == 1);
    }

    /**
     * The send form and the cached form can differ. Gifts are sent as input references, while the
     * cache keeps the full gift for display. When a backdrop is picked before the id table is
     * loaded, the attempt is abandoned and marked for retry. Picking nothing sends the default
     * theme. The pending entry starts with sentAt 0. The send is debounced by 700 ms, so rapid
     * edits send only the last one.
     */
    void buildAndSendTheme() {
        themeRequested = true;
        themeRetry = false;
        if (!target.themeEditable) return;
        TL_stars.TL_starGiftUnique gift = screen.getThemeGift();
        ArrayList<TLRPC.Reaction> emojis = screen.getPickedEmoji();
        TLRPC.ShareTheme sendTheme;
        TLRPC.ShareTheme cacheTheme;
        if (gift != null) {
            TL_stars.InputSavedStarGift input = buildGiftInput(gift);
            if (input == null) {
                clearPendingTheme();
                return;
            }
            TLRPC.TL_inputShareThemeGift giftSend = new TLRPC.TL_inputShareThemeGift();
            giftSend.stargift = input;
            sendTheme = giftSend;
            TLRPC.TL_shareThemeGift giftCache = new TLRPC.TL_shareThemeGift();
            giftCache.stargift = gift;
            cacheTheme = giftCache;
        } else {
            int backdropIndex = screen.getThemeBackdropIndex();
            boolean hasBackdrop = backdropIndex >= 0 && screen.isBackdropAvailable(backdropIndex);
            if (hasBackdrop && QrBackdropPalette.backdropIds == null) {
                clearPendingTheme();
                themeRetry = true;
                return;
            }
            cacheTheme = null;
            if (!hasBackdrop && emojis.isEmpty()) {
                sendTheme = new TLRPC.TL_shareThemeDefault();
            } else {
                TLRPC.TL_shareThemeEmojiBackdrop custom = new TLRPC.TL_shareThemeEmojiBackdrop();
                if (hasBackdrop) {
                    custom.flags |= 1;
                    custom.backdrop_id = QrBackdropPalette.backdropIds[backdropIndex];
                }
                if (!emojis.isEmpty()) {
                    custom.flags |= 2;
                    custom.emojis = emojis;
                }
                sendTheme = custom;
            }
        }
        currentTheme = cacheTheme != null ? cacheTheme : sendTheme;
        PendingTheme pending = new PendingTheme();
        pending.theme = currentTheme;
        getThemeCache(accountId).put(target.peerId, pending);
        saveShareTheme(currentTheme);
        pendingTheme = sendTheme;
        AndroidUtilities.cancelRunOnUIThread(applyThemeTask);
        AndroidUtilities.runOnUIThread(applyThemeTask, 700L);
    }

    /**
     * A backdrop retry rebuilds the whole theme. Otherwise a stored theme with a backdrop is
     * re-applied while the user has not edited in this session.
     */
    void onResume() {
        if (destroyed) return;
        if (themeRetry) {
            buildAndSendTheme();
            return;
        }
        if (!themeRequested && currentTheme instanceof TLRPC.TL_shareThemeEmojiBackdrop
                && (((TLRPC.TL_shareThemeEmojiBackdrop) currentTheme).flags & 1) != 0) {
            applyTheme(currentTheme);
        }
    }

    private final Runnable applyThemeTask = () -> sendPendingTheme();

    /**
     * The pending theme is sent at once instead of after the 700 ms delay. Because destroyed is
     * already set, a failure is only logged, not toasted.
     */
    void destroy() {
        destroyed = true;
        NotificationCenter.getInstance(accountId).removeObserver(this, NotificationCenter.starsBalanceChanged);
        NotificationCenter.getInstance(accountId).removeObserver(this, NotificationCenter.userInfoDidLoad);
        NotificationCenter.getInstance(accountId).removeObserver(this, NotificationCenter.chatInfoDidLoad);
        AndroidUtilities.cancelRunOnUIThread(periodicTask);
        AndroidUtilities.cancelRunOnUIThread(applyThemeTask);
        sendPendingTheme();
        if (noPaidRequestId != 0) {
            ConnectionsManager.getInstance(accountId).cancelRequest(noPaidRequestId, true);
            noPaidRequestId = 0;
        }
    }
}
