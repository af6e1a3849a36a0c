/*
 * Keeps one entry per widget embed, keyed by a "tg-widget:" string, and drives the EmbedWidget
 * that renders it. createRichMessage and makePreviewKey register entries and return the key, and
 * the view layer passes that key back to getWebView, attachView, getWidth and getCacheStatus. Each
 * message entry first loads cached heights and local state from MessagesStorage on the storage
 * queue. A UI-thread queue then loads off-screen widgets, at most three at a time, to measure
 * their heights. One shared listener routes widget callbacks to their entry: bot queries go to the
 * network, local state goes to debounced storage writes, measured sizes go to HeightCache, and
 * public data is polled per widget id while the widget is visible.
 */
package org.telegram.utils.twidget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import links.LinkHelper;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.BuildFlags;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.ResourceIds;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_iv;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.PageEmbedBlockView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Wallet.WidgetDialogs;

public abstract class WidgetCache {
	/** A widget payload that inflates past this many bytes is dropped like a broken one. */
	private static final int MAX_PAYLOAD_SIZE = 4 * 1024 * 1024;
	/**
	 * Every entry, keyed by its "tg-widget:" key; message keys end with a hash of the payload.
	 * Entries are added by makePreviewKey and getOrCreateSlot and are not removed anywhere in this
	 * class.
	 */
	private static final ConcurrentHashMap<String, WidgetEntry> widgetsByKey = new ConcurrentHashMap<>();
	/**
	 * Keyed by the cache key "account/peer/message", not the widget key, so every entry for the
	 * same message shares one cache. It is also written from the storage queue in
	 * loadCachedHeights.
	 */
	private static final ConcurrentHashMap<String, HeightCache> heightCaches = new ConcurrentHashMap<>();
	/**
	 * For each cache key, a JSON object with one field per event name received in onNotify; its
	 * "local" field is what flushPending persists and onCachedHeightsLoaded restores.
	 */
	private static final HashMap<String, JSONObject> localDataByKey = new HashMap<>();
	/**
	 * Entries whose "local" state still has to be written; keyed by cache key, so repeated
	 * notifications collapse into one write.
	 */
	private static final HashMap<String, WidgetEntry> pendingSaves = new HashMap<>();
	/**
	 * A single Runnable instance, so cancelRunOnUIThread can drop an already scheduled flush
	 * before it is posted again.
	 */
	private static final Runnable flushTask = WidgetCache::flushPending;
	/**
	 * While true, loadNext starts nothing, syncPollers keeps no pollers, and newly shown widgets
	 * are paused.
	 */
	private static boolean paused;
	/**
	 * Entries waiting for a background load, appended by setSlotPriority; pickSlotToLoad chooses
	 * from them and loadNext removes them.
	 */
	private static final ArrayList<WidgetEntry> loadQueue = new ArrayList<>();
	/**
	 * Background loads in progress, capped at three by loadNext; finishSlot removes them on stop,
	 * on unload or after the 4 s refresh task.
	 */
	private static final ArrayList<WidgetEntry> activeLoads = new ArrayList<>();
	private static final ArrayList<Runnable> deferredTasks = new ArrayList<>();
	private static boolean dialogShowing;
	// per account: server rejected the current query method, use the older layer
	private static final boolean[] unsupportedQueryBots = new boolean[90];
	/**
	 * Keyed "accountId/widgetId"; PollState.dialogId holds the widget id, not a peer.
	 */
	private static final HashMap<String, PollState> pollStates = new HashMap<>();

	/**
	 * Shared by every widget this class creates. Each callback finds its entry through findSlot,
	 * which gives null when the widget's baseUrl is not a registered key.
	 */
	private static final EmbedWidget.WidgetListener webViewListener = new EmbedWidget.WidgetListener() {
		@Override
		public void onStateChanged(EmbedWidget web) {
			syncPollers();
		}

		@Override
		public void onResult(EmbedWidget web, long queryId, String locale, boolean generated) {
			WidgetEntry slot = findSlot(web);
			queryWithWallet(slot, web, queryId, locale, generated);
		}

		@Override
		public void onEvent(EmbedWidget web, long queryId, JSONObject eventData) {
			WidgetEntry slot = findSlot(web);
			handleBotQuery(slot, web, queryId, eventData);
		}

		@Override
		public void onNotify(EmbedWidget web, String event, JSONObject data) {
			WidgetEntry slot = findSlot(web);
			if (slot == null)
				return;
			// The value is stored under the event name and replaces the previous one, so the
			// context JSON always holds the latest value of each event.
			String key = slot.getCacheKey();
			JSONObject storedData = localDataByKey.get(key);
			if (storedData == null)
				localDataByKey.put(key, storedData = new JSONObject());
			try {
				storedData.put(event, data);
			} catch (Exception ignore) {
			}
			// Several entries can share one cache key when a message's payload changes, so every
			// one of them receives the same merged context.
			for (WidgetEntry other : widgetsByKey.values()) {
				if (other.widget != null && key.equals(other.getCacheKey())) {
					other.widget.setContextJson(storedData.toString());
				}
			}
			// Only "local" events are persisted, with a debounce: each one cancels the flush and
			// reposts it 1000 ms later, so a burst of updates gives a single write 1 s after the
			// last one.
			if ("local".equals(event)) {
				pendingSaves.put(key, slot);
				AndroidUtilities.cancelRunOnUIThread(flushTask);
				AndroidUtilities.runOnUIThread(flushTask, 1000);
			}
		}

		@Override
		public void onPayload(EmbedWidget web, JSONObject payload) {
			WidgetEntry slot = findSlot(web);
			String kind = payload.optString("kind");
			if ("openLink".equals(kind) || "openTelegramLink".equals(kind)) {
				// The confirmation dialog is skipped only for "openTelegramLink" URLs from which
				// LinkHelper extracts a slug; plain "openLink" always asks first.
				openLink(payload.optString("url"), "openTelegramLink".equals(kind) && LinkHelper.extractSlug(payload.optString("url")) != null);
			} else if ("haptic".equals(kind)) {
				// Haptics fire only from a visible entry with an active view. "selection" maps to
				// CLOCK_TICK, "notification" to CONFIRM and any other value to KEYBOARD_TAP.
				View anchor = slot != null && slot.visibleCount > 0 && slot.activeView != null
						? slot.activeView.getView() : null;
				if (anchor != null) {
					String type = payload.optString("haptic");
					anchor.performHapticFeedback("selection".equals(type) ? HapticFeedbackConstants.CLOCK_TICK
							: "notification".equals(type) ? HapticFeedbackConstants.CONFIRM
							: HapticFeedbackConstants.KEYBOARD_TAP);
				}
			}
		}

		@Override
		public void onData(EmbedWidget web, JSONObject data) {
			String stopText = data.optString("dead");
			if (TextUtils.isEmpty(stopText))
				return;
			WidgetEntry slot = findSlot(web);
			// lastStopCode remembers the widget's load count, so repeated "dead" reports from the
			// same load are counted once toward stopCount.
			if (slot == null || slot.lastStopCode == web.getLoadCount())
				return;
			slot.lastStopCode = web.getLoadCount();
			slot.stopCount++;
			slot.stopped = true;
			FileLog.d("widget " + web.baseUrl + " stopped (" + slot.stopCount + "): " + stopText);
			// A stopped entry frees its load slot, and it no longer blocks isAllLoaded, so
			// deferred tasks may now run.
			finishSlot(slot);
			runDeferredTasks();
		}

		@Override
		public void onError(EmbedWidget web, String messageText) {
			FileLog.w("widget " + web.baseUrl + ": " + messageText);
		}

		@Override
		public void onMessage(EmbedWidget web, String messageText) {
			showToast(messageText);
		}

		@Override
		public void onReady(EmbedWidget web) {
			WidgetEntry slot = findSlot(web);
			if (slot == null || web.getContentHeight() <= 0)
				return;
			// The width comes from the widget's last depth in dp; the height is clamped to 50–600
			// dp, so 2400 px at density 3 (800 dp) is stored as 600.
			int frameWidth = toFrameUnits(web.getLastDepth());
			int heightDp = clampWidth(toFrameUnits(web.getContentHeight()));
			boolean dark = web.isDark();
			// Sizes are recorded only for non-preview entries without a fixed height. addSize
			// returns false when the same record is already first, so an unchanged measurement
			// causes no storage write.
			if (frameWidth > 0 && slot.height == 0 && !slot.preview) {
				HeightCache frameCache = getHeightCacheFor(slot.getCacheKey());
				if (frameCache.addSize(frameWidth, heightDp, dark)) {
					MessagesStorage.getInstance(slot.accountId).saveWidgetFrame(slot.peerId,
							slot.messageId, frameWidth, heightDp, dark ? 1 : 0, 4);
				}
			}
			if (slot.previewView != null) {
				slot.previewView.onVisibilityChange("frame off screen");
			}
		}

		@Override
		public void onUnloaded(EmbedWidget web) {
			runDeferredTasks();
			WidgetEntry slot = findSlot(web);
			if (slot != null) {
				finishSlot(slot);
			}
		}
	};

	/**
	 * One poller per account and widget id. The hash is sent so the server can report no change,
	 * periodSeconds follows the server's period, and pendingRequest keeps the request id so
	 * syncPollers can cancel it.
	 */
	private static final class PollState {
		final int accountId;
		final long dialogId;
		long hash;
		int periodSeconds = 30;
		int pendingRequest;
		final Runnable pollTask = PollState.this::onPollTick;

		private void onPollTick() {
			requestPublicData(this);
		}

		PollState(int account, long dialog) {
			this.accountId = account;
			this.dialogId = dialog;
		}
	}

	/**
	 * Per-key state: final fields are fixed from the media when the entry is created; the rest
	 * tracks views, loading and the latest chat and public data.
	 */
	static final class WidgetEntry {
		final String key;
		final int accountId;
		final long peerId;
		final int messageId;
		final long userId;
		final int width;
		final int height;
		final byte[] payload;
		final boolean preview;
		final boolean copy;
		final boolean canQuery;
		final boolean backgroundQuery;
		final long widgetId;
		final String chatType;
		TLRPC.TL_messageMediaWidget media;
		String chatData;
		String publicData;
		long publicDataHash;
		final ArrayList<PageEmbedBlockView> views = new ArrayList<>();
		EmbedWidget widget;
		PageEmbedBlockView activeView;
		PageEmbedBlockView previewView;
		String decodedPayload;
		int priority;
		boolean urgent;
		int visibleCount;
		long lastVisibleTime;
		boolean heightsLoaded;
		boolean needsReload;
		boolean stopped;
		int stopCount;
		int lastStopCode;
		/**
		 * Posted 4000 ms after loadNext starts a background load, so the load slot is freed even
		 * if the widget never reports a stop or an unload.
		 */
		final Runnable refreshTask = WidgetEntry.this::onRefresh;

		WidgetEntry(String key, int accountId, long peerId, int messageId, long userId,
				TLRPC.TL_messageMediaWidget source, boolean preview) {
			this.key = key;
			this.accountId = accountId;
			this.peerId = peerId;
			this.messageId = messageId;
			this.userId = userId;
			// Negative sizes become 0. A height of 0 means the height must be measured, and a
			// width of 0 disables the cap in limitHeight.
			this.width = Math.max(0, source.width);
			this.height = Math.max(0, source.height);
			this.payload = source.payload;
			this.preview = preview;
			// Previews never count as copies and never query; query flags also need a positive
			// message id, because requests are addressed by msg_id.
			this.copy = !preview && source.is_copy;
			this.canQuery = !preview && source.can_query && messageId > 0;
			this.backgroundQuery = !preview && source.background_query && messageId > 0;
			this.widgetId = source.widget_id;
			// Chat type is exposed only for real, non-copied messages; otherwise it stays null and
			// buildSlotJson omits it.
			this.chatType = preview || copy ? null : getChatTypeOf(accountId, peerId);
			this.media = source;
			// Empty strings become null, so updateData's TextUtils.equals treats "" and null
			// alike.
			this.chatData = nonEmptyOrNull(source.chat_data);
			this.publicData = nonEmptyOrNull(source.public_data);
			this.publicDataHash = source.public_data_hash;
		}

		private void onRefresh() {
			finishLoading(this);
		}

		/**
		 * Omits the payload hash, so cached heights and local state carry over when the same
		 * message gets a new payload and therefore a new widget key.
		 */
		String getCacheKey() {
			return makeKey(accountId, peerId, messageId);
		}
	}

	/**
	 * Holds up to four [widthDp, heightDp, dark] records, the most recently changed first.
	 */
	static final class HeightCache {
		private final ArrayList<int[]> sizes = new ArrayList<>();

		/**
		 * A strict less-than keeps the earlier, more recent record on a tie: with widths 360 and
		 * 400 and a target of 380, the 360 record wins. Returns null when the cache is empty.
		 */
		synchronized int[] nearestSize(int targetWidth) {
			int[] best = null;
			for (int[] entry : sizes) {
				if (best == null || Math.abs(entry[0] - targetWidth) < Math.abs(best[0] - targetWidth)) {
					best = entry;
				}
			}
			return best;
		}

		/**
		 * Same nearest-width choice as nearestSize but returns only the height, or 0 when the
		 * cache is empty.
		 */
		synchronized int heightFor(int targetWidth) {
			int height = 0;
			int bestDiff = Integer.MAX_VALUE;
			for (int[] entry : sizes) {
				int diff = Math.abs(entry[0] - targetWidth);
				if (diff < bestDiff) {
					height = entry[1];
					bestDiff = diff;
				}
			}
			return height;
		}

		/**
		 * Looks only at the first record's dark flag; records may have fewer than three ints,
		 * hence the length check.
		 */
		synchronized boolean hasFrame() {
			return !sizes.isEmpty() && sizes.get(0).length > 2 && sizes.get(0)[2] != 0;
		}

		/**
		 * Fills only an empty cache, so a size measured while the storage read was in flight is
		 * not overwritten; at most four stored records are taken.
		 */
		synchronized void setSizes(ArrayList<int[]> stored) {
			if (!sizes.isEmpty())
				return;
			for (int i = 0; i < stored.size() && i < 4; i++) {
				sizes.add(stored.get(i));
			}
		}

		/**
		 * A record with the same width is removed and reinserted at the front. Example: with
		 * [400,180,0],[360,200,0], adding (360,200,dark=false) finds a match at index 1, which is
		 * not the front, so it moves to the front and returns true. Returns false only when an
		 * identical record is already first.
		 */
		synchronized boolean addSize(int widthDp, int heightDp, boolean dark) {
			for (int i = 0; i < sizes.size(); i++) {
				int[] entry = sizes.get(i);
				if (entry[0] != widthDp)
					continue;
				if (entry[1] == heightDp && entry[2] == (dark ? 1 : 0) && i == 0)
					return false;
				sizes.remove(i);
				break;
			}
			sizes.add(0, new int[]{ widthDp, heightDp, dark ? 1 : 0 });
			while (sizes.size() > 4)
				sizes.remove(sizes.size() - 1);
			return true;
		}
	}

	static void openLink(String url, boolean skipConfirm) {
		showOpenLinkConfirm(url, skipConfirm);
	}

	static void sendQuery(WidgetEntry slot, EmbedWidget web, long queryId, TLRPC.WidgetQueryType queryType, byte[] queryData) {
		requestQueryAnswer(slot, web, queryId, queryType, queryData);
	}

	static void queryWithWallet(WidgetEntry slot, EmbedWidget web, long queryId, String json, boolean generated) {
		queryInternal(slot, web, queryId, json, generated);
	}

	static String getChatTypeOf(int accountId, long peerId) {
		return getChatType(accountId, peerId);
	}

	static void finishLoading(WidgetEntry slot) {
		finishSlot(slot);
	}

	static int toFrameUnits(int px) {
		return toDp(px);
	}

	static String makeKey(int accountId, long peerId, int messageId) {
		return makeKeyString(accountId, peerId, messageId);
	}

	/**
	 * Null fields are written as JSON null so both keys are always present; any JSON failure
	 * yields "{}".
	 */
	private static String buildDataJson(String chatData, String publicData) {
		try {
			JSONObject json = new JSONObject();
			json.put("chatData", chatData == null ? JSONObject.NULL : chatData);
			json.put("publicData", publicData == null ? JSONObject.NULL : publicData);
			return json.toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	/**
	 * Ignored for an empty URL or while a dialog is already showing, and when there is no fragment
	 * with an activity. The flag is cleared on dismiss or immediately if showDialog returns null,
	 * so the next link is not blocked.
	 */
	private static void showOpenLinkConfirm(String url, boolean force) {
		if (TextUtils.isEmpty(url) || dialogShowing)
			return;
		BaseFragment fragment = LaunchActivity.getSafeLastFragment();
		if (fragment == null || fragment.getParentActivity() == null)
			return;
		Context context = fragment.getParentActivity();
		if (force) {
			LinkHelper.openUrl(context, url);
			return;
		}
		dialogShowing = true;
		Dialog dialog = new AlertDialog.Builder(context, fragment.getResourceProvider())
				.setTitle(LocaleController.getString(R.string.OPEN_LINK_TITLE))
				.setMessage(LocaleController.formatString(R.string.OPEN_LINK_MESSAGE, url))
				.setPositiveButton(LocaleController.getString(R.string.OPEN_BUTTON),
						(dlg, which) -> LinkHelper.openUrlConfirmed(context, url, true, false))
				.setNegativeButton(LocaleController.getString(R.string.CANCEL), null)
				.create();
		dialog.setOnDismissListener(dlg -> dialogShowing = false);
		if (fragment.showDialog(dialog) == null) {
			dialogShowing = false;
		}
	}

	private static void queryInternal(WidgetEntry slot, EmbedWidget web, long queryId, String json, boolean generated) {
		// Answers with code 3 when there is no entry, querying is not allowed, or a wallet query
		// arrives while the wallet is off; otherwise it sends a data query with the JSON as UTF-8
		// bytes.
		if (slot == null || !slot.canQuery || (generated && !isWalletEnabled(slot))) {
			web.sendMessage(queryId, 3, null);
			return;
		}
		TLRPC.TL_widgetQueryTypeData widgetQuery = new TLRPC.TL_widgetQueryTypeData();
		widgetQuery.with_wallet = generated;
		requestQueryAnswer(slot, web, queryId, widgetQuery, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Requires query permission, a non-preview entry and the account's wallet feature in app
	 * config.
	 */
	private static boolean isWalletEnabled(WidgetEntry slot) {
		return slot.canQuery && !slot.preview
				&& MessagesController.getInstance(slot.accountId).appConfig.walletFeature.isEnabled();
	}

	/**
	 * Only an entry whose resolved sender is a known bot may make these calls; anything else is
	 * answered with code 5.
	 */
	private static void handleBotQuery(WidgetEntry slot, EmbedWidget web, long queryId, JSONObject payload) {
		TLRPC.User requestingUser = null;
		if (slot != null && slot.userId != 0) {
			requestingUser = MessagesController.getInstance(slot.accountId).getUser(slot.userId);
		}
		BaseFragment fragment = LaunchActivity.getSafeLastFragment();
		if (slot == null || !isWalletEnabled(slot) || requestingUser == null || !requestingUser.bot) {
			web.sendMessage(queryId, 5, null);
			return;
		}
		if (fragment != null && fragment.getContext() != null) {
			byte[] queryData = payload.optString("data").getBytes(StandardCharsets.UTF_8);
			// The dialog's outcome decides the reply: a result sends the query with the returned
			// type and the payload's "data" string, cancel gives 4, failure 5 and dismiss 3;
			// without a fragment context the reply is 3.
			WidgetDialogs.handleWidgetCall(fragment.getContext(), slot.accountId, requestingUser, payload,
					fragment.getResourceProvider(), new WidgetDialogs.WidgetCallback() {
						@Override
						public void onResult(TLRPC.WidgetQueryType payloadType) {
							sendQuery(slot, web, queryId, payloadType, queryData);
						}

						@Override
						public void onCancel() {
							web.sendMessage(queryId, 4, null);
						}

						@Override
						public void onFailure() {
							web.sendMessage(queryId, 5, null);
						}

						@Override
						public void onDismiss() {
							web.sendMessage(queryId, 3, null);
						}
					});
		} else {
			web.sendMessage(queryId, 3, null);
		}
	}

	private static void requestQueryAnswerInternal(WidgetEntry slot, TLRPC.WidgetQueryType queryType, byte[] queryData,
			int[] requestHolder, Utilities.Callback2<TLRPC.TL_messages_botWidgetQueryAnswer, TLRPC.TL_error> callback) {
		// Only a data query without the wallet still works on the older layer, so only that kind
		// goes on once the account is flagged.
		boolean isWebQuery = queryType instanceof TLRPC.TL_widgetQueryTypeData
				&& !((TLRPC.TL_widgetQueryTypeData) queryType).with_wallet;
		boolean unsupported = unsupportedQueryBots[slot.accountId];
		if (unsupported && !isWebQuery) {
			// The local 400 error is delivered through runOnUIThread, like network replies, so
			// callers always receive it on the UI thread.
			TLRPC.TL_error error = new TLRPC.TL_error();
			error.code = 400;
			error.text = "WIDGET_QUERY_TYPE_UNSUPPORTED";
			AndroidUtilities.runOnUIThread(() -> callback.run(null, error));
			return;
		}
		TLRPC.TL_messages_getBotWidgetQueryAnswer req = unsupported
				? new TLRPC.TL_messages_getBotWidgetQueryAnswer_layer233()
				: new TLRPC.TL_messages_getBotWidgetQueryAnswer();
		req.peer = MessagesController.getInstance(slot.accountId).getInputPeer(slot.peerId);
		req.msg_id = slot.messageId;
		req.query_type = queryType;
		req.data = queryData;
		requestHolder[0] = ConnectionsManager.getInstance(slot.accountId).sendRequestTyped(req,
				AndroidUtilities::runOnUIThread, (response, error) -> {
					// On the first invalid-method or invalid-constructor error, the account is
					// flagged and the request is retried once. The retry runs with unsupported
					// true, so it cannot loop, and it overwrites requestHolder so the timeout
					// cancels the live request.
					if (!unsupported && error != null && error.text != null && (error.text.startsWith("INPUT_METHOD_INVALID")
							|| error.text.startsWith("INPUT_CONSTRUCTOR_INVALID"))) {
						unsupportedQueryBots[slot.accountId] = true;
						requestQueryAnswerInternal(slot, queryType, queryData, requestHolder, callback);
						return;
					}
					callback.run(response, error);
				});
	}

	/**
	 * Does nothing when both values are unchanged; otherwise it mirrors them into the media object
	 * and pushes the new data JSON to the widget if one exists.
	 */
	private static void updateData(WidgetEntry slot, @Nullable String chatData, @Nullable String publicData) {
		if (TextUtils.equals(slot.chatData, chatData)
				&& TextUtils.equals(slot.publicData, publicData)) {
			return;
		}
		slot.chatData = chatData;
		slot.publicData = publicData;
		if (slot.media != null) {
			slot.media.chat_data = chatData;
			slot.media.public_data = publicData;
			slot.media.public_data_hash = slot.publicDataHash;
		}
		if (slot.widget != null) {
			slot.widget.setDataJson(buildDataJson(chatData, publicData));
		}
	}

	/**
	 * Rebuilds the set of widget ids that need polling: a non-zero widget id, not a preview,
	 * visible, the widget has a result, and not paused. Pollers outside that set lose their
	 * scheduled tick and network request. New ones start one period (30 s) later with the entry's
	 * hash, and existing ones are left running, so several messages showing one widget share a
	 * single poller.
	 */
	private static void syncPollers() {
		HashMap<String, WidgetEntry> needed = new HashMap<>();
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.widgetId == 0 || slot.preview || slot.visibleCount == 0 || paused)
				continue;
			if (slot.widget == null || !slot.widget.hasResult())
				continue;
			needed.put(slot.accountId + "/" + slot.widgetId, slot);
		}
		Iterator<Map.Entry<String, PollState>> it = pollStates.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, PollState> entry = it.next();
			if (needed.containsKey(entry.getKey()))
				continue;
			PollState state = entry.getValue();
			AndroidUtilities.cancelRunOnUIThread(state.pollTask);
			if (state.pendingRequest != 0) {
				ConnectionsManager.getInstance(state.accountId).cancelRequest(state.pendingRequest, true);
			}
			it.remove();
		}
		for (Map.Entry<String, WidgetEntry> entry : needed.entrySet()) {
			if (pollStates.containsKey(entry.getKey()))
				continue;
			WidgetEntry slot = entry.getValue();
			PollState state = new PollState(slot.accountId, slot.widgetId);
			state.hash = slot.publicDataHash;
			pollStates.put(entry.getKey(), state);
			AndroidUtilities.runOnUIThread(state.pollTask, state.periodSeconds * 1000L);
		}
	}

	/**
	 * Polls through the first visible, non-preview entry with a real message id; if there is none,
	 * syncPollers removes this poller and no tick is rescheduled.
	 */
	private static void requestPublicData(PollState state) {
		WidgetEntry slot = null;
		for (WidgetEntry entry : widgetsByKey.values()) {
			if (entry.accountId != state.accountId || entry.widgetId != state.dialogId)
				continue;
			if (!entry.preview && entry.visibleCount > 0 && entry.messageId > 0) {
				slot = entry;
				break;
			}
		}
		if (slot == null) {
			syncPollers();
			return;
		}
		TLRPC.TL_messages_getWidgetPublicData req = new TLRPC.TL_messages_getWidgetPublicData();
		req.peer = MessagesController.getInstance(slot.accountId).getInputPeer(slot.peerId);
		req.msg_id = slot.messageId;
		req.hash = state.hash;
		state.pendingRequest = ConnectionsManager.getInstance(state.accountId).sendRequestTyped(req,
				AndroidUtilities::runOnUIThread, (response, error) -> {
					state.pendingRequest = 0;
					// A poller that was removed or replaced while its request was in flight
					// ignores the reply and does not reschedule.
					if (pollStates.get(state.accountId + "/" + state.dialogId) != state)
						return;
					if (response != null) {
						// The server period is clamped to 5–3600 s: 2 becomes 5, 7200 becomes
						// 3600, and 0 or less falls back to 30. An error leaves the period
						// unchanged and polling continues.
						state.periodSeconds = response.period > 0 ? Math.max(5, Math.min(3600, response.period)) : 30;
						if (response instanceof TLRPC.TL_messages_widgetPublicData) {
							TLRPC.TL_messages_widgetPublicData full = (TLRPC.TL_messages_widgetPublicData) response;
							state.hash = full.hash;
							updatePublicData(state.accountId, state.dialogId, full.data, full.hash);
						}
					}
					AndroidUtilities.runOnUIThread(state.pollTask, state.periodSeconds * 1000L);
				});
	}

	/**
	 * Applies to every non-preview entry showing this widget id, across messages. The hash is set
	 * before updateData so the media object gets the new hash, and storage receives "" for null
	 * data.
	 */
	private static void updatePublicData(int accountId, long dialogId, String data, long hash) {
		String normalized = nonEmptyOrNull(data);
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.accountId != accountId || slot.widgetId != dialogId || slot.preview)
				continue;
			if (TextUtils.equals(slot.publicData, normalized) && slot.publicDataHash == hash)
				continue;
			slot.publicDataHash = hash;
			updateData(slot, slot.chatData, normalized);
			if (slot.media != null) {
				slot.media.public_data_hash = hash;
			}
			MessagesStorage.getInstance(accountId).updatePublicData(slot.peerId, slot.messageId,
					data == null ? "" : data, hash, null);
		}
	}

	@Nullable
	private static String nonEmptyOrNull(@Nullable String value) {
		return value != null && !value.isEmpty() ? value : null;
	}

	@Nullable
	private static WidgetEntry findSlot(EmbedWidget web) {
		if (web == null)
			return null;
		return widgetsByKey.get(web.baseUrl);
	}

	/**
	 * Runs only once nothing is loading. Each task is posted, and its wrapper removes itself from
	 * deferredTasks, so a task that is also reached by its timeout still runs once.
	 */
	private static void runDeferredTasks() {
		if (deferredTasks.isEmpty() || !isAllLoaded())
			return;
		ArrayList<Runnable> pending = new ArrayList<>(deferredTasks);
		for (Runnable task : pending) {
			AndroidUtilities.runOnUIThread(task);
		}
	}

	/**
	 * If nothing is loading, the task runs now. Otherwise a wrapper is queued and also scheduled
	 * after timeoutMs; whichever fires first removes the wrapper and runs the task, and the other
	 * finds it gone and returns.
	 */
	public static void runWhenLoaded(Runnable task, long timeoutMs) {
		if (isAllLoaded()) {
			task.run();
			return;
		}
		Runnable entry = new Runnable() {
			@Override
			public void run() {
				if (!deferredTasks.remove(this))
					return;
				AndroidUtilities.cancelRunOnUIThread(this);
				task.run();
			}
		};
		deferredTasks.add(entry);
		AndroidUtilities.runOnUIThread(entry, timeoutMs);
	}

	/**
	 * Only visible, unstopped, not-yet-loaded widgets with an active view are checked, and they
	 * block only while their size is a placeholder or comes from a cache of another width. With no
	 * entries this returns true.
	 */
	private static boolean isAllLoaded() {
		for (WidgetEntry slot : widgetsByKey.values()) {
			EmbedWidget web = slot.widget;
			PageEmbedBlockView view = slot.activeView;
			if (slot.visibleCount == 0 || web == null || view == null || slot.stopped
					|| web.isLoaded())
				continue;
			String state = getCacheStatus(slot.key, web, view.getFullWidth());
			if (state.equals("placeholder") || state.startsWith("cache of width"))
				return false;
		}
		return true;
	}

	/**
	 * Checks in this order: unknown key gives "none", a fixed height "anchor N", a live
	 * measurement within 1 px of the target width "frame", a cached record "cache" or "cache of
	 * width W", and otherwise "placeholder". Example: a target of 1080 px at density 3 is 360 dp,
	 * so a cache holding only width 400 gives "cache of width 400".
	 */
	public static String getCacheStatus(String key, EmbedWidget web, int targetWidth) {
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		if (slot == null)
			return "none";
		if (slot.height > 0)
			return "anchor " + slot.height;
		if (web != null && Math.abs(web.getLastDepth() - targetWidth) <= 1 && web.getContentHeight() > 0) {
			return "frame";
		}
		HeightCache cache = heightCaches.get(slot.getCacheKey());
		int[] nearest = cache != null ? cache.nearestSize(toDp(targetWidth)) : null;
		if (nearest != null && nearest[1] > 0) {
			return nearest[0] == toDp(targetWidth) ? "cache" : "cache of width " + nearest[0];
		}
		return "placeholder";
	}

	/**
	 * Returns the live widget's dark flag once it has a content height; otherwise it returns the
	 * dark flag of the first cached record.
	 */
	public static boolean isFrameReady(String key, EmbedWidget web) {
		if (web != null && web.getContentHeight() > 0)
			return web.isDark();
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		HeightCache cache = slot != null ? heightCaches.get(slot.getCacheKey()) : null;
		return cache != null && cache.hasFrame();
	}

	public static boolean isWidgetMedia(TLRPC.MessageMedia media) {
		return media instanceof TLRPC.TL_messageMediaWidget;
	}

	public static boolean isWidgetKey(String key) {
		return key != null && key.startsWith("tg-widget:");
	}

	/**
	 * Cache keys start with "account/", so account 1 matches "1/..." but not "11/...". Widget
	 * state is cleared only for entries that have no attached views.
	 */
	public static void clearAccount(int accountId) {
		AndroidUtilities.runOnUIThread(() -> {
			removeKeysWithPrefix(heightCaches.keySet(), accountId + "/");
			for (WidgetEntry slot : widgetsByKey.values()) {
				if (slot.accountId != accountId || !slot.views.isEmpty() || slot.widget == null)
					continue;
				slot.widget.clearState();
			}
		});
	}

	/**
	 * Pending local-state writes for the account are dropped without being saved.
	 */
	public static void removeEntriesFor(int accountId) {
		AndroidUtilities.runOnUIThread(() -> {
			String prefix = accountId + "/";
			removeKeysWithPrefix(heightCaches.keySet(), prefix);
			removeKeysWithPrefix(localDataByKey.keySet(), prefix);
			removeKeysWithPrefix(pendingSaves.keySet(), prefix);
		});
	}

	/**
	 * Moves the cached state for a message from message id oldId to newId. Pending local state is
	 * flushed first, so it reaches storage under the old id before updateWidgetId rewrites the
	 * rows. Existing data under the new key is never overwritten, and any live measurement is
	 * recorded again under the new key.
	 */
	public static void onWidgetIdChanged(int accountId, long peerId, int oldId, int newId) {
		if (oldId == newId)
			return;
		flushPending();
		String oldKey = makeKeyString(accountId, peerId, oldId);
		String newKey = makeKeyString(accountId, peerId, newId);
		HeightCache oldCache = heightCaches.remove(oldKey);
		if (oldCache != null) {
			heightCaches.putIfAbsent(newKey, oldCache);
		}
		JSONObject oldLocal = localDataByKey.remove(oldKey);
		if (oldLocal != null && !localDataByKey.containsKey(newKey)) {
			localDataByKey.put(newKey, oldLocal);
		}
		MessagesStorage.getInstance(accountId).updateWidgetId(peerId, oldId, newId);
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.accountId != accountId || slot.peerId != peerId || slot.messageId != oldId)
				continue;
			if (slot.widget != null && slot.height == 0) {
				int frameWidth = toFrameUnits(slot.widget.getLastDepth());
				int heightDp = clampWidth(toDp(slot.widget.getContentHeight()));
				boolean dark = slot.widget.isDark();
				if (frameWidth > 0 && slot.widget.getContentHeight() > 0) {
					HeightCache frameCache = getHeightCacheFor(newKey);
					if (frameCache.addSize(frameWidth, heightDp, dark)) {
						MessagesStorage.getInstance(accountId).saveWidgetFrame(peerId, newId, frameWidth, heightDp,
								dark ? 1 : 0, 4);
					}
				}
			}
		}
	}

	/**
	 * A null argument leaves that value unchanged, and an empty string clears it to null. The hash
	 * is applied only when publicData is given.
	 */
	public static void onPublicDataUpdated(int accountId, long dialogId, int messageId, @Nullable String publicData,
			long publicDataHash, @Nullable String chatData) {
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.preview || slot.accountId != accountId || slot.peerId != dialogId
					|| slot.messageId != messageId)
				continue;
			if (publicData != null) {
				slot.publicDataHash = publicDataHash;
				if (slot.media != null) {
					slot.media.public_data_hash = publicDataHash;
				}
			}
			updateData(slot,
					chatData != null ? nonEmptyOrNull(chatData) : slot.chatData,
					publicData != null ? nonEmptyOrNull(publicData) : slot.publicData);
		}
	}

	public static void onViewShown(EmbedWidget web) {
		WidgetEntry slot = findSlot(web);
		if (slot == null)
			return;
		// visibleCount counts views currently showing the widget. If cached heights are still
		// loading, the load waits for onCachedHeightsLoaded through needsReload.
		slot.visibleCount++;
		slot.lastVisibleTime = System.currentTimeMillis();
		web.setPaused(paused);
		if (slot.heightsLoaded) {
			loadSlot(slot);
		} else {
			slot.needsReload = true;
		}
		sortAndLoadSlots();
		syncPollers();
	}

	public static void onViewHidden(EmbedWidget web) {
		WidgetEntry slot = findSlot(web);
		if (slot == null)
			return;
		// Never drops below 0. Hiding writes pending local state right away instead of waiting for
		// the debounce.
		slot.visibleCount = Math.max(0, slot.visibleCount - 1);
		slot.lastVisibleTime = System.currentTimeMillis();
		sortAndLoadSlots();
		flushPending();
		syncPollers();
	}

	/**
	 * Needs slot.widget to be set. After the first stop the widget restarts with a fresh web view;
	 * after two stops the entry stays stopped and load is not called.
	 */
	private static void loadSlot(WidgetEntry slot) {
		EmbedWidget web = slot.widget;
		if (slot.stopped) {
			if (slot.stopCount >= 2)
				return;
			slot.stopped = false;
			web.destroyWebView();
		}
		web.load();
	}

	/**
	 * Among queued entries with loaded heights, picks the one whose message id is closest to a
	 * visible message in the same chat. Example: with message 100 visible, queued 98 beats 120.
	 * Entries with no visible neighbour get MAX-1, so they remain eligible but rank last. Because
	 * the loop runs backwards with a strict less-than, ties go to the most recently queued entry.
	 */
	private static WidgetEntry pickSlotToLoad() {
		WidgetEntry best = null;
		long bestDistance = Long.MAX_VALUE;
		for (int i = loadQueue.size() - 1; i >= 0; i--) {
			WidgetEntry slot = loadQueue.get(i);
			if (!slot.heightsLoaded)
				continue;
			long distance = Long.MAX_VALUE - 1;
			for (WidgetEntry other : widgetsByKey.values()) {
				if (other.visibleCount == 0 || other.accountId != slot.accountId
						|| other.peerId != slot.peerId) {
					continue;
				}
				distance = Math.min(distance, Math.abs((long) other.messageId - slot.messageId));
			}
			if (distance < bestDistance) {
				best = slot;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * px serves as the target width of a background load, passed to setZoomLevel and
	 * getCacheStatus. A loading entry only updates its target; any other entry moves to the end of
	 * the queue.
	 */
	public static void setSlotPriority(String key, int px, boolean sharedTheme) {
		AndroidUtilities.runOnUIThread(() -> {
			WidgetEntry slot = widgetsByKey.get(key);
			if (slot == null || slot.widget == null)
				return;
			if (activeLoads.contains(slot)) {
				slot.priority = px;
				slot.widget.setZoomLevel(px);
				return;
			}
			slot.priority = px;
			slot.urgent = sharedTheme;
			loadQueue.remove(slot);
			loadQueue.add(slot);
			loadNext();
		});
	}

	/**
	 * Idle widgets are those not visible and not loading, ordered most recently visible first. The
	 * first four keep their web views, the rest lose them, and from the thirteenth on the widget
	 * is also released. Example: with 15 idle, indices 4–14 are destroyed and 12–14 also released.
	 */
	private static void sortAndLoadSlots() {
		ArrayList<WidgetEntry> idle = new ArrayList<>();
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.widget != null && slot.visibleCount == 0 && !activeLoads.contains(slot)) {
				idle.add(slot);
			}
		}
		Collections.sort(idle, (a, b) -> Long.compare(b.lastVisibleTime, a.lastVisibleTime));
		for (int i = 0; i < idle.size(); i++) {
			EmbedWidget web = idle.get(i).widget;
			if (i >= 4) {
				web.destroyWebView();
			}
			if (i >= 12) {
				web.release();
			}
		}
	}

	private static void loadNext() {
		// The entry is removed from the queue even when skipped, so the loop always ends. It is
		// skipped when visible (onViewShown loads those), stopped, already sized at the target
		// width, or already running.
		while (activeLoads.size() < 3 && !paused) {
			WidgetEntry slot = pickSlotToLoad();
			if (slot == null)
				break;
			loadQueue.remove(slot);
			EmbedWidget web = slot.widget;
			if (web == null || slot.stopped || slot.visibleCount > 0)
				continue;
			String state = getCacheStatus(slot.key, web, slot.priority);
			if (!state.equals("placeholder") && !state.startsWith("cache of width"))
				continue;
			web.setZoomLevel(slot.priority);
			if (!web.hasTheme()) {
				web.setThemeJson(ThemeParamsJson.buildThemeParams(null, slot.urgent));
			}
			if (web.isRunning())
				continue;
			activeLoads.add(slot);
			loadSlot(slot);
			AndroidUtilities.runOnUIThread(slot.refreshTask, 4000);
		}
	}

	/**
	 * The timer is always cancelled, but only an entry still in activeLoads advances the queue, so
	 * a stop followed by an unload moves it once.
	 */
	private static void finishSlot(WidgetEntry slot) {
		AndroidUtilities.cancelRunOnUIThread(slot.refreshTask);
		if (!activeLoads.remove(slot))
			return;
		sortAndLoadSlots();
		loadNext();
	}

	/**
	 * Pausing writes pending local state and resuming restarts the queue; syncPollers then drops
	 * or recreates pollers to match.
	 */
	public static void setPaused(boolean value) {
		if (paused == value)
			return;
		paused = value;
		for (WidgetEntry slot : widgetsByKey.values()) {
			if (slot.widget != null) {
				slot.widget.setPaused(value);
			}
		}
		if (value) {
			flushPending();
		} else {
			loadNext();
		}
		syncPollers();
	}

	/**
	 * Acts only while WidgetHost reports it is disabled; activeLoads is left as it is.
	 */
	public static void resetQueue() {
		AndroidUtilities.runOnUIThread(() -> {
			if (!WidgetHost.isDisabledByAccounts())
				return;
			loadQueue.clear();
			for (WidgetEntry slot : widgetsByKey.values()) {
				if (slot.widget != null && slot.widget.isWebReady()) {
					slot.widget.destroyWebView();
				}
			}
		});
	}

	public static PageEmbedBlockView getWidgetView(String key) {
		WidgetEntry slot = widgetsByKey.get(key);
		return slot == null ? null : slot.previewView;
	}

	public static void setWidgetView(String key, PageEmbedBlockView view) {
		WidgetEntry slot = widgetsByKey.get(key);
		if (slot != null)
			slot.previewView = view;
	}

	/**
	 * An unknown key returns true. Only the view with the highest instanceId becomes active; an
	 * older view gets false, and a previously active view is paused.
	 */
	public static boolean attachView(String key, PageEmbedBlockView view) {
		WidgetEntry slot = widgetsByKey.get(key);
		if (slot == null)
			return true;
		if (!slot.views.contains(view))
			slot.views.add(view);
		PageEmbedBlockView top = pickTopView(slot.views);
		if (top != view)
			return false;
		PageEmbedBlockView previous = slot.activeView;
		slot.activeView = view;
		if (previous != null && previous != view)
			previous.pauseWidget();
		return true;
	}

	/**
	 * When the active view leaves, the newest remaining view takes over and resumes, or activeView
	 * becomes null.
	 */
	public static void detachView(String key, PageEmbedBlockView view) {
		WidgetEntry slot = widgetsByKey.get(key);
		if (slot == null)
			return;
		slot.views.remove(view);
		if (slot.activeView != view)
			return;
		PageEmbedBlockView replacement = pickTopView(slot.views);
		slot.activeView = replacement;
		if (replacement != null) {
			replacement.resumeWidget();
		}
	}

	/**
	 * Assumes send_message is a widget message. The key combines account, query id, result id and
	 * payload hash. The entry is a preview, so it cannot query and has no chat type, and it is
	 * marked as having heights loaded because nothing is read from storage.
	 */
	public static String makePreviewKey(int accountId, TLRPC.BotInlineResult inline) {
		TLRPC.TL_botInlineMessageWidget widget = (TLRPC.TL_botInlineMessageWidget) inline.send_message;
		String key = "tg-widget:preview/" + accountId + "/" + inline.query_id + "/" + inline.id + "/" + Arrays.hashCode(widget.payload);
		if (!widgetsByKey.containsKey(key)) {
			TLRPC.TL_messageMediaWidget media = new TLRPC.TL_messageMediaWidget();
			media.width = widget.width;
			media.height = widget.height;
			media.payload = widget.payload;
			media.public_data = widget.public_data;
			media.public_data_hash = widget.public_data_hash;
			media.chat_data = widget.chat_data;
			media.widget_id = widget.widget_id;
			WidgetEntry slot = new WidgetEntry(key, accountId, 0, 0, 0, media, true);
			slot.heightsLoaded = true;
			widgetsByKey.putIfAbsent(key, slot);
		}
		return key;
	}

	private static void showToast(@Nullable String text) {
		if (TextUtils.isEmpty(text))
			return;
		AndroidUtilities.vibrate(text);
		BaseFragment fragment = AndroidUtilities.isAppInForeground()
				? LaunchActivity.getSafeLastFragment() : null;
		if (fragment == null)
			return;
		// Long texts are cut to 80 characters plus an ellipsis, so a 100-character error shows its
		// first 80.
		String message = text.length() > 80 ? text.substring(0, 80) + "\u2026" : text;
		BulletinFactory.of(fragment).createSimpleBulletin(ResourceIds.bulletinIcon,
				LocaleController.formatString(R.string.WIDGET_ERROR_MESSAGE, message)).show();
	}

	public static TL_iv.RichMessage createRichMessage(MessageObject messageObject, TLRPC.TL_messageMediaWidget media) {
		// The payload hash in the key gives a changed payload its own entry, while getCacheKey
		// still shares heights and local state.
		String key = "tg-widget:" + messageObject.currentAccount + "/" + messageObject.getDialogId() + "/" + messageObject.messageOwner.id + "/" + Arrays.hashCode(media.payload);
		getOrCreateSlot(messageObject, key, media);
		return buildPreviewMessage(messageObject, key);
	}

	private static String makeKeyString(int accountId, long peerId, int messageId) {
		return accountId + "/" + peerId + "/" + messageId;
	}

	private static WidgetEntry getOrCreateSlot(MessageObject messageObject, String key, TLRPC.TL_messageMediaWidget media) {
		WidgetEntry slot = widgetsByKey.get(key);
		if (slot == null) {
			WidgetEntry created = new WidgetEntry(key, messageObject.currentAccount, messageObject.getDialogId(),
					messageObject.messageOwner.id, getSenderId(messageObject), media, false);
			// putIfAbsent settles concurrent creation; only the entry that was stored starts the
			// storage read.
			WidgetEntry existing = widgetsByKey.putIfAbsent(key, created);
			if (existing != null) {
				return existing;
			}
			loadCachedHeights(created);
			return created;
		}
		// A new media object for the same key replaces the data on the UI thread.
		if (slot.media != media) {
			AndroidUtilities.runOnUIThread(() -> {
				slot.media = media;
				slot.publicDataHash = media.public_data_hash;
				updateData(slot, nonEmptyOrNull(media.chat_data), nonEmptyOrNull(media.public_data));
			});
		}
		return slot;
	}

	/**
	 * The user checked in handleBotQuery: the via-bot id first, then the original sender of a
	 * forward if that sender is a user (else 0), then the message sender if positive.
	 */
	private static long getSenderId(MessageObject messageObject) {
		TLRPC.Message message = messageObject.messageOwner;
		if (message.via_bot_id != 0) {
			return message.via_bot_id;
		}
		if (message.fwd_from != null) {
			return message.fwd_from.from_id instanceof TLRPC.TL_peerUser
					? message.fwd_from.from_id.user_id : 0;
		}
		long peerSenderId = messageObject.getSenderId();
		return peerSenderId > 0 ? peerSenderId : 0;
	}

	/**
	 * A single embed block whose url carries the widget key, with empty html and caption.
	 */
	private static TL_iv.RichMessage buildPreviewMessage(MessageObject messageObject, String key) {
		TL_iv.pageBlockEmbed embed = new TL_iv.pageBlockEmbed();
		embed.url = key;
		embed.html = "";
		embed.caption = new TL_iv.PageCaption();
		embed.caption.text = new TL_iv.textEmpty();
		embed.caption.credit = new TL_iv.textEmpty();
		TL_iv.RichMessage richMessage = new TL_iv.RichMessage();
		richMessage.blocks.add(embed);
		return richMessage;
	}

	private static void loadCachedHeights(WidgetEntry slot) {
		MessagesStorage helper = MessagesStorage.getInstance(slot.accountId);
		// Stored[0] is the saved local state JSON and stored[1] the size records. Sizes go
		// straight into the concurrent cache, and the rest is handled on the UI thread.
		helper.getStorageQueue().postRunnable(() -> {
			Object[] stored = helper.loadWidgetState(slot.peerId, slot.messageId);
			ArrayList<int[]> sizes = (ArrayList<int[]>) stored[1];
			if (!sizes.isEmpty()) {
				getHeightCacheFor(slot.getCacheKey()).setSizes(sizes);
			}
			AndroidUtilities.runOnUIThread(() -> onCachedHeightsLoaded(slot, (String) stored[0]));
		});
	}

	private static void onCachedHeightsLoaded(WidgetEntry slot, @Nullable String stateData) {
		slot.heightsLoaded = true;
		String key = slot.getCacheKey();
		// Stored state is wrapped under "local" to match the layout onNotify builds; data that
		// onNotify already created in memory takes precedence.
		if (stateData != null && !localDataByKey.containsKey(key)) {
			try {
				JSONObject wrapper = new JSONObject();
				wrapper.put("local", new JSONObject(stateData));
				localDataByKey.put(key, wrapper);
			} catch (Exception e) {
				FileLog.e(e);
			}
		}
		if (slot.widget != null) {
			JSONObject localObject = localDataByKey.get(key);
			slot.widget.setContextJson(localObject == null ? null : localObject.toString());
		}
		if (slot.previewView != null && (slot.widget == null || slot.widget.getContentHeight() <= 0)) {
			slot.previewView.onVisibilityChange("cached heights read");
		}
		// Finishes a load that onViewShown deferred, and loadNext may now pick this entry because
		// its heights are loaded.
		if (slot.needsReload) {
			slot.needsReload = false;
			if (slot.visibleCount > 0 && slot.widget != null) {
				loadSlot(slot);
			}
		}
		loadNext();
	}

	private static HeightCache getHeightCacheFor(String key) {
		HeightCache cache = heightCaches.get(key);
		if (cache == null) {
			HeightCache fresh = new HeightCache();
			// putIfAbsent makes callers racing from the storage queue and the UI thread share one
			// cache.
			cache = heightCaches.putIfAbsent(key, fresh);
			if (cache == null) cache = fresh;
		}
		return cache;
	}

	private static String currentLanguage() {
		try {
			return LocaleController.getInstance().getCurrentLocale().toLanguageTag();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rounds to the nearest dp: 1080 px at density 3.0 gives 360.
	 */
	private static int toDp(int px) {
		return Math.round(px / AndroidUtilities.density);
	}

	/**
	 * Keeps values between 50 and 600 dp, so 20 becomes 50 and 800 becomes 600.
	 */
	private static int clampWidth(int widthDp) {
		return Math.max(50, Math.min(600, widthDp));
	}

	/**
	 * Returns pixels, in this order: the fixed height clamped to 50–600 dp; a live measurement
	 * taken within 1 px of depth, clamped the same way; the cached height for the nearest width;
	 * and otherwise 160 dp. Example: depth 1080 px at density 3 looks up 360 dp, and with no cache
	 * it returns dp(160), which is 480 px.
	 */
	public static int getWidth(String key, EmbedWidget web, int depth) {
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		if (slot == null)
			return 0;
		if (slot.height > 0)
			return AndroidUtilities.dp(clampWidth(slot.height));
		int liveWidth = web == null || Math.abs(web.getLastDepth() - depth) > 1 ? 0 : web.getContentHeight();
		if (liveWidth > 0) {
			return Math.min(AndroidUtilities.dp(600), Math.max(AndroidUtilities.dp(50), liveWidth));
		}
		HeightCache cache = heightCaches.get(slot.getCacheKey());
		int heightDp = cache != null ? cache.heightFor(toDp(depth)) : 0;
		if (heightDp <= 0)
			heightDp = 160;
		return AndroidUtilities.dp(clampWidth(heightDp));
	}

	/**
	 * Caps at the entry's width in dp but never below 200 dp: width 150 gives a 200 dp cap. A
	 * width of 0 means no cap.
	 */
	public static int limitHeight(String key, int height) {
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		if (slot == null || slot.width == 0)
			return height;
		return Math.min(height, AndroidUtilities.dp(Math.max(200, slot.width)));
	}

	public static boolean isPreview(String key) {
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		return slot != null && slot.preview;
	}

	/**
	 * Created lazily on first request under the entry's lock, so each entry gets at most one
	 * widget. The decoded payload is kept after a successful decode; a failed decode returns null
	 * and is tried again on the next call.
	 */
	public static EmbedWidget getWebView(String key) {
		WidgetEntry slot = isWidgetKey(key) ? widgetsByKey.get(key) : null;
		if (slot == null)
			return null;
		if (WidgetHost.isDisabledByAccounts())
			return null;
		synchronized (slot) {
			if (slot.widget == null) {
				if (slot.decodedPayload == null) {
					slot.decodedPayload = decompressPayload(slot.payload);
				}
				if (slot.decodedPayload == null)
					return null;
				EmbedWidget web = new EmbedWidget(AppContext.applicationContext, slot.messageId, slot.key, "", slot.decodedPayload, false, 1);
				web.setHostInfo(currentLanguage(), null);
				web.setThemeJson(buildSlotJson(slot));
				web.setDataJson(buildDataJson(slot.chatData, slot.publicData));
				web.setListener(webViewListener);
				slot.widget = web;
			}
			return slot.widget;
		}
	}

	/**
	 * Viewer details are included only for entries that may query.
	 */
	private static String buildSlotJson(WidgetEntry slot) {
		try {
			JSONObject json = new JSONObject();
			json.put("isCopy", slot.copy);
			json.put("canQuery", slot.canQuery);
			json.put("backgroundQuery", slot.backgroundQuery);
			json.put("preview", slot.preview);
			json.put("wallet", isWalletEnabled(slot));
			if (slot.chatType != null)
				json.put("chatType", slot.chatType);
			TLRPC.User self =
					slot.canQuery ? UserConfig.getInstance(slot.accountId).getCurrentUser() : null;
			if (self != null) {
				JSONObject viewer = new JSONObject();
				viewer.put("id", self.id);
				if (!TextUtils.isEmpty(self.first_name))
					viewer.put("firstName", self.first_name);
				if (!TextUtils.isEmpty(self.last_name))
					viewer.put("lastName", self.last_name);
				String username = UserObject.getPublicUsername(self);
				if (!TextUtils.isEmpty(username))
					viewer.put("username", username);
				viewer.put("isPremium", self.premium);
				json.put("viewer", viewer);
			}
			return json.toString();
		} catch (Exception ignore) {
			return "{}";
		}
	}

	@Nullable
	private static String decompressPayload(@Nullable byte[] data) {
		try {
			if (data == null)
				return null;
			// A gzip header (0x1F 0x8B) selects GZIP; anything else is read as zlib. Output past
			// MAX_PAYLOAD_SIZE aborts, and every failure is logged and returns null.
			boolean gzip = data.length >= 2 && (data[0] & 0xFF) == 0x1F && (data[1] & 0xFF) == 0x8B;
			try (InputStream stream = gzip ? new GZIPInputStream(new ByteArrayInputStream(data))
					: new InflaterInputStream(new ByteArrayInputStream(data));
					ByteArrayOutputStream output = new ByteArrayOutputStream(data.length * 4)) {
				byte[] chunk = new byte[8192];
				int read;
				while ((read = stream.read(chunk)) != -1) {
					output.write(chunk, 0, read);
					if (output.size() > MAX_PAYLOAD_SIZE) {
						throw new IOException("widget payload expands past " + MAX_PAYLOAD_SIZE + " bytes");
					}
				}
				if (BuildFlags.logEnabled) {
					FileLog.d("widget payload: " + (gzip ? "gzip" : "zlib") + ", "
							+ data.length + " -> " + output.size() + " bytes");
				}
				return new String(output.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			FileLog.e(e);
			return null;
		}
	}

	/**
	 * Highest instanceId wins; an empty list gives null.
	 */
	private static PageEmbedBlockView pickTopView(ArrayList<PageEmbedBlockView> views) {
		PageEmbedBlockView best = null;
		for (PageEmbedBlockView view : views) {
			if (best == null || view.instanceId > best.instanceId) {
				best = view;
			}
		}
		return best;
	}

	private static void removeKeysWithPrefix(Set<String> keys, String prefix) {
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			if (it.next().startsWith(prefix)) {
				it.remove();
			}
		}
	}

	private static void flushPending() {
		AndroidUtilities.cancelRunOnUIThread(flushTask);
		if (pendingSaves.isEmpty())
			return;
		for (WidgetEntry slot : pendingSaves.values()) {
			JSONObject localObject = localDataByKey.get(slot.getCacheKey());
			JSONObject stateObject = localObject != null ? localObject.optJSONObject("local") : null;
			// A missing or empty "local" object is written as "".
			String json = stateObject == null || stateObject.length() == 0 ? "" : stateObject.toString();
			MessagesStorage.getInstance(slot.accountId).saveLocalData(slot.peerId, slot.messageId, json);
		}
		pendingSaves.clear();
	}

	private static void requestQueryAnswer(WidgetEntry slot, EmbedWidget web, long queryId,
			TLRPC.WidgetQueryType queryType, byte[] queryData) {
		// The answered flag guarantees exactly one reply, either the server's answer or the 30 s
		// timeout; the timeout cancels the request through requestHolder.
		boolean[] answered = { false };
		ConnectionsManager cm = ConnectionsManager.getInstance(slot.accountId);
		int[] requestHolder = { 0 };
		Runnable timeout = () -> {
			if (answered[0])
				return;
			answered[0] = true;
			cm.cancelRequest(requestHolder[0], true);
			web.sendMessage(queryId, 3, null);
		};
		requestQueryAnswerInternal(slot, queryType, queryData, requestHolder, (response, error) -> {
			if (answered[0])
				return;
			answered[0] = true;
			AndroidUtilities.cancelRunOnUIThread(timeout);
			if (response != null) {
				web.sendMessage(queryId, 0, nonEmptyOrNull(response.result));
				return;
			}
			String errText = error != null ? error.text : "";
			// A response gives code 0 with its result; "WIDGET_RESPONSE_TIMEOUT" gives 1,
			// FLOOD_WAIT errors 2, and anything else 3.
			int code = "WIDGET_RESPONSE_TIMEOUT".equals(errText) ? 1 : errText != null && errText.startsWith("FLOOD_WAIT") ? 2 : 3;
			web.sendMessage(queryId, code, null);
		});
		AndroidUtilities.runOnUIThread(timeout, 30000);
	}

	@Nullable
	private static String getChatType(int accountId, long peerId) {
		if (DialogObject.isUserDialog(peerId)) {
			return "private";
		}
		// Chat dialogs use negative peer ids, so the chat is found by -peerId; an unknown chat
		// gives null.
		TLRPC.Chat chat = MessagesController.getInstance(accountId).getChat(-peerId);
		if (chat == null) {
			return null;
		}
		if (!ChatObject.isChannel(chat)) {
			return "group";
		}
		return chat.megagroup ? "supergroup" : "channel";
	}
}
