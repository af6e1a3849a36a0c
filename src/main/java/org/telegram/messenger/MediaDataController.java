/*
 * Keeps, per account, a list of top correspondents and a cache of sticker sets fetched by short
 * name. Both are changed only inside UI-thread callbacks of server requests. loadTopPeers
 * refreshes the list at most hourly unless forced and announces it with contactsDidLoad.
 * setPlaceholderImage reads a cached set; on a miss it goes through loadStickerSet, which merges
 * concurrent requests for one name into a single request and then calls setPlaceholderImage again
 * once the set is cached.
 */
package org.telegram.messenger;

import android.text.TextUtils;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AvatarImageView;

import java.util.ArrayList;
import java.util.HashMap;

/** The account's sticker sets and its top peers (the people it talks to most). */
public class MediaDataController extends BaseController {

    /**
     * One lazily created controller per account index; getInstance fills a slot under the class
     * lock and checks it again inside the lock, so two racing callers get the same object.
     */
    private static final MediaDataController[] instances = new MediaDataController[UserConfig.MAX_ACCOUNT_COUNT];

    /** The top correspondents, best first, as last loaded. */
    public final ArrayList<TLRPC.TL_topPeer> topPeers = new ArrayList<>();
    /**
     * True while a top-peers request is in flight; further calls return early, even forced ones.
     */
    private boolean loadingTopPeers;
    /**
     * Time in milliseconds of the last successful load; 0 until then, so the first unforced call
     * always goes through.
     */
    private long topPeersLoadTime;
    /**
     * Sticker sets by short name; only successful responses are stored.
     */
    private final HashMap<String, TLRPC.TL_messages_stickerSet> stickerSets = new HashMap<>();
    /**
     * Short names with a request in flight, each mapped to the callbacks waiting for it; the key
     * is removed once the answer arrives.
     */
    private final HashMap<String, ArrayList<Runnable>> loadingStickerSets = new HashMap<>();

    public static MediaDataController getInstance(int num) {
        MediaDataController local = instances[num];
        if (local == null) {
            synchronized (MediaDataController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new MediaDataController(num);
                }
            }
        }
        return local;
    }

    public MediaDataController(int num) {
        super(num);
    }

    /**
     * Loads the top correspondents (again when force, else at most once an hour) and keeps their
     * users; the lists built from contacts are told with contactsDidLoad.
     */
    public void loadTopPeers(boolean force) {
        // Without force, a load within the last hour is reused: loaded at 10:00, an unforced call
        // at 10:30 returns, one at 11:01 sends.
        if (loadingTopPeers || !force && System.currentTimeMillis() - topPeersLoadTime < 60 * 60 * 1000L) {
            return;
        }
        loadingTopPeers = true;
        TLRPC.TL_contacts_getTopPeers req = new TLRPC.TL_contacts_getTopPeers();
        req.correspondents = true;
        req.limit = 20;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingTopPeers = false;
            if (response instanceof TLRPC.TL_contacts_topPeers) {
                TLRPC.TL_contacts_topPeers res = (TLRPC.TL_contacts_topPeers) response;
                getMessagesController().putUsers(res.users, false);
                getMessagesController().putChats(res.chats, false);
                // The old list is cleared only on success, and only peers of the correspondents
                // category are added back; other categories in the answer are ignored.
                topPeers.clear();
                for (TLRPC.TL_topPeerCategoryPeers category : res.categories) {
                    if (category.category instanceof TLRPC.TL_topPeerCategoryCorrespondents) {
                        topPeers.addAll(category.peers);
                    }
                }
                // The time is stamped only on success, so after a failure the next unforced call
                // retries at once.
                topPeersLoadTime = System.currentTimeMillis();
                getNotificationCenter().postNotificationName(NotificationCenter.contactsDidLoad);
            }
        }));
    }

    /**
     * Shows the sticker of a set (by its short name) that stands for the given emoji in the view,
     * loading the set first when needed.
     */
    public void setPlaceholderImage(AvatarImageView imageView, String setName, String emoji, String filter) {
        TLRPC.TL_messages_stickerSet set = stickerSets.get(setName);
        if (set == null) {
            // The callback recurses only if the set was cached; after a failed load it stops, so a
            // missing set cannot loop into endless requests.
            loadStickerSet(setName, () -> {
                if (stickerSets.containsKey(setName)) {
                    setPlaceholderImage(imageView, setName, emoji, filter);
                }
            });
            return;
        }
        TLRPC.Document found = null;
        for (TLRPC.Document document : set.documents) {
            for (TLRPC.DocumentAttribute attribute : document.attributes) {
                // The first sticker whose alt text equals the emoji wins; TextUtils.equals also
                // matches a null emoji against a null alt.
                if (attribute instanceof TLRPC.TL_documentAttributeSticker && TextUtils.equals(emoji, ((TLRPC.TL_documentAttributeSticker) attribute).alt)) {
                    found = document;
                    break;
                }
            }
            if (found != null) {
                break;
            }
        }
        // With no match the set's first sticker is used; an empty set leaves the view untouched.
        if (found == null && !set.documents.isEmpty()) {
            found = set.documents.get(0);
        }
        if (found != null) {
            // The chosen document goes to the view's image receiver with the given filter and the
            // set, and invalidate makes the view redraw.
            imageView.getImageReceiver().setImage(ImageLocation.getForDocument(found), filter, null, null, set, 1);
            imageView.invalidate();
        }
    }

    private void loadStickerSet(String shortName, Runnable onLoaded) {
        // A request for this name is already pending, so the callback just waits for that answer
        // instead of sending a second one.
        ArrayList<Runnable> waiting = loadingStickerSets.get(shortName);
        if (waiting != null) {
            waiting.add(onLoaded);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(onLoaded);
        // Registered before sending, so callers that arrive while the request runs join this list.
        loadingStickerSets.put(shortName, waiting);
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        TLRPC.TL_inputStickerSetShortName input = new TLRPC.TL_inputStickerSetShortName();
        input.short_name = shortName;
        req.stickerset = input;
        getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.TL_messages_stickerSet) {
                stickerSets.put(shortName, (TLRPC.TL_messages_stickerSet) response);
            }
            // The list is removed before the callbacks run, so a callback that calls
            // loadStickerSet again starts a fresh request; callbacks also run when the load
            // failed.
            ArrayList<Runnable> callbacks = loadingStickerSets.remove(shortName);
            if (callbacks != null) {
                for (Runnable callback : callbacks) {
                    callback.run();
                }
            }
        }));
    }
}
