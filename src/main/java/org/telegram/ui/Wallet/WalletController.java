/*
 * Keeps one wallet per account: keys stored in per-account preferences, network state cached in a
 * root WalletEntry, and transaction and NFT lists. refresh() derives the address from the stored
 * public key and loads its state, then its transactions and NFTs, posting notifications as each
 * arrives. Every network answer comes back on the UI thread and is dropped if root was replaced in
 * the meantime. A transfer first asks for the phrase, then turns it into a seed and messages, and
 * loads the current seqno. It then signs and sends the request and registers a poller on the
 * message hash that fires the confirmation action. Fiat and TON formatting helpers share the
 * selected currency from Rates.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.BaseController;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.PhotoCache;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_toncenter;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.Components.QuoteSpan;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.PasscodeActivity;
import org.ton.java.mnemonic.Mnemonic;

/**
 * The account's TON wallet: its keys (keyStore), its state on the network (balance, seqno,
 * transactions), transfers (fee estimate, signing, sending, confirmation through
 * TransactionPoller), the user wallets it sends to, TON Connect sessions and fiat rates.
 * Network state comes from the API server: TL_wallet requests and toncenter.performApiRequest.
 */
public class WalletController extends BaseController {

    /**
     * One controller per account index, created on first use by getInstance.
     */
    private static final WalletController[] instances = new WalletController[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * 50,000,000 nanotons, which is 0.05 TON, attached to every NFT transfer and shown as its
     * outgoing amount.
     */
    static final long NFT_TRANSFER_AMOUNT = 50_000_000L;

    /** A wallet of the account as last loaded from the network. */
    public static class WalletEntry {
        public String address;
        public byte[] publicKey;
        public long balance;
        public int seqno;
        public boolean gasless;
        /**
         * Starts true and is cleared once the first state answer for this entry arrives, whether
         * or not it succeeded.
         */
        public boolean loading = true;
    }

    /** The network's view of a wallet: balance, seqno and whether it can send without gas. */
    static final class WalletState {
        long balance;
        int seqno;
        boolean gasless;
    }

    /**
     * Summed network fee in nanotons, and whether the estimate says the message would execute.
     */
    static final class FeeEstimate {
        long fee;
        boolean success;
    }

    /** The NFTs a wallet holds. */
    public static class NftList {
        public final ArrayList<TL_wallet.nftItem> items = new ArrayList<>();

        /** True when no item has that address. */
        public boolean isMissing(String address) {
            // Addresses are compared parsed, so different textual forms of the same address count
            // as a match.
            for (TL_wallet.nftItem item : items) {
                if (isSameAddress(item.address, address)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Told what became of a transfer: the transaction once it is sent, then the result (null or an error). */
    public interface TransferDelegate {
        void onTransaction(TL_wallet.walletTransaction transaction);

        void onResult(String error);
    }

    public static WalletController getInstance(int num) {
        // Double-checked creation: the lock is taken only when the slot is empty, and the slot is
        // read again inside it. num must lie in 0..MAX_ACCOUNT_COUNT-1, or the array access
        // throws.
        WalletController local = instances[num];
        if (local == null) {
            synchronized (WalletController.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new WalletController(num);
                }
            }
        }
        return local;
    }

    public final Rates rates = new Rates();
    public final TonConnect tonConnect = new TonConnect();
    public final KeyStore keyStore = new KeyStore();

    private WalletEntry root;
    private final ArrayList<WalletEntry> entries = new ArrayList<>();
    /**
     * Newest list from toncenter for the root wallet, replaced as a whole on each successful load.
     */
    public final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>();
    public final NftList nfts = new NftList();
    /**
     * Pollers for sent transfers not yet seen on chain; each removes itself once its transaction
     * appears.
     */
    private final ArrayList<TransactionPoller> pollers = new ArrayList<>();

    public WalletController(int num) {
        super(num);
    }

    static WalletEntry getRoot(WalletController controller) {
        return controller.root;
    }

    static List<WalletEntry> getEntries(WalletController controller) {
        return controller.entries;
    }

    /**
     * Server-adjusted unix time in seconds, used for transfer validity and transaction dates.
     */
    int now() {
        return getConnectionsManager().getCurrentTime();
    }

    // ---- state -------------------------------------------------------------------------------

    /** True once the account's wallet (or its absence) is known. */
    public boolean isLoaded() {
        // Asking triggers a load when nothing is known yet.
        if (root == null && !loadedEmpty) {
            refresh();
        }
        // After a reload of the same address, root keeps loading false, so this stays true while
        // newer data is fetched.
        return root != null ? !root.loading : loadedEmpty;
    }

    /**
     * Set when the account has no stored public key; it means "loaded, no wallet".
     */
    private boolean loadedEmpty;

    /** Runs the action once every wallet entry has loaded. */
    public void addOnLoadedListener(Runnable action) {
        // The waiter is registered before refresh(), so a synchronous walletEntriesUpdated from
        // the no-keys path is not missed.
        WaitForLoadRunnable waiter = new WaitForLoadRunnable(getNotificationCenter(), action, this);
        getNotificationCenter().addObserver(waiter, NotificationCenter.walletEntriesUpdated);
        refresh();
    }

    public String getAddress() {
        return root != null ? root.address : null;
    }

    public byte[] getPublicKey() {
        return root != null ? root.publicKey : null;
    }

    public long getBalance() {
        return root != null ? root.balance : 0;
    }

    public boolean isGasless() {
        return root != null && root.gasless;
    }

    public WalletEngine2 getEngine() {
        // A new engine object on each call, bound to the current root address and key, or null
        // without a wallet.
        return root != null ? new WalletEngine2(currentAccount, root.address, root.publicKey) : null;
    }

    /** Reads the stored keys and loads the wallet's balance, seqno, transactions and NFTs. */
    public void refresh() {
        long userId = getUserConfig().getClientUserId();
        byte[] publicKey = keyStore.getPublicKey(userId);
        // Without a stored key, every cached list is emptied and both notifications still fire, so
        // observers learn there is no wallet.
        if (publicKey == null) {
            root = null;
            entries.clear();
            transactions.clear();
            nfts.items.clear();
            loadedEmpty = true;
            getNotificationCenter().postNotificationName(NotificationCenter.walletEntriesUpdated);
            getNotificationCenter().postNotificationName(NotificationCenter.walletUpdated);
            return;
        }
        String address = WalletEngine2.addressOf(publicKey).toFriendly(false);
        // A new root is made only when the address changed. Refreshing the same wallet keeps its
        // balance, transactions and NFTs visible until the new answers replace them.
        if (root == null || !TextUtils.equals(root.address, address)) {
            root = new WalletEntry();
            root.address = address;
            root.publicKey = publicKey;
            entries.clear();
            entries.add(root);
            transactions.clear();
            nfts.items.clear();
        }
        // Captured so the callback can tell whether root was replaced, for example by
        // onKeyMismatch, while the request was in flight.
        WalletEntry entry = root;
        loadWalletState(address, (state, error) -> {
            if (entry != root) {
                return;
            }
            if (state != null) {
                // walletBalanceUpdated fires only on a real change. An unchanged balance posts
                // just the two general notifications.
                boolean balanceChanged = entry.balance != state.balance;
                entry.balance = state.balance;
                entry.seqno = state.seqno;
                entry.gasless = state.gasless;
                if (balanceChanged) {
                    getNotificationCenter().postNotificationName(NotificationCenter.walletBalanceUpdated);
                }
            }
            // Marked loaded even when the state request failed, so waiters are not stuck.
            // Transactions and NFTs are still requested in that case.
            entry.loading = false;
            getNotificationCenter().postNotificationName(NotificationCenter.walletEntriesUpdated);
            getNotificationCenter().postNotificationName(NotificationCenter.walletUpdated);
            loadTransactions(entry);
            loadNfts(entry);
        });
    }

    private void loadNfts(WalletEntry entry) {
        TL_wallet.getNftItems request = new TL_wallet.getNftItems();
        request.address = entry.address;
        getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            // A failed request leaves the previous NFT list in place.
            if (response == null || entry != root) {
                return;
            }
            nfts.items.clear();
            nfts.items.addAll(response.items);
            getNotificationCenter().postNotificationName(NotificationCenter.walletUpdated);
        });
    }

    private void loadTransactions(WalletEntry entry) {
        // Only the latest 50 transactions of the wallet are fetched.
        toncenter("/api/v3/transactions", "account=" + entry.address + "&limit=50", (json, error) -> {
            if (json == null || entry != root) {
                return;
            }
            transactions.clear();
            JSONArray list = json.optJSONArray("transactions");
            // A missing transactions array gives an empty list, since the earlier clear still
            // happened.
            for (int i = 0; list != null && i < list.length(); i++) {
                // Entries that parse to null (no message at all) are skipped.
                TL_wallet.walletTransaction tx = parseTransaction(list.optJSONObject(i), entry.address);
                if (tx != null) {
                    transactions.add(tx);
                }
            }
            getNotificationCenter().postNotificationName(NotificationCenter.walletUpdated);
        });
    }

    /** A toncenter transaction as seen from the wallet: incoming value or outgoing messages, fee, comment. */
    static TL_wallet.walletTransaction parseTransaction(JSONObject json, String ownAddress) {
        if (json == null) {
            return null;
        }
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.date = json.optInt("now");
        tx.fee = json.optLong("total_fees");
        JSONArray out = json.optJSONArray("out_msgs");
        // Any outgoing message makes the transaction outgoing, and only the first one is read.
        // Otherwise the incoming message is used.
        JSONObject msg = out != null && out.length() > 0 ? out.optJSONObject(0) : json.optJSONObject("in_msg");
        if (msg == null) {
            return null;
        }
        boolean outgoing = out != null && out.length() > 0;
        // Outgoing value is stored negative. An out message of 2,000,000,000 gives amount
        // -2000000000, and the same value received gives +2000000000.
        tx.amount = outgoing ? -msg.optLong("value") : msg.optLong("value");
        TL_wallet.WalletTransactionPeer peer = new TL_wallet.walletTransactionPeerUser();
        peer.address = outgoing ? msg.optString("destination") : msg.optString("source");
        tx.peer = peer;
        JSONObject content = msg.optJSONObject("message_content");
        JSONObject decoded = content != null ? content.optJSONObject("decoded") : null;
        if (decoded != null) {
            if ("text_comment".equals(decoded.optString("type"))) {
                tx.comment = decoded.optString("comment", null);
            } else if ("binary_comment".equals(decoded.optString("type"))) {
                // An encrypted comment is only flagged; its text is not kept.
                tx.comment_encrypted = true;
            }
        }
        return tx;
    }

    /** Balance, seqno and gasless flag of a wallet (toncenter walletInformation). */
    void loadWalletState(String address, Utilities.Callback2<WalletState, String> callback) {
        toncenter("/api/v3/walletInformation", "address=" + address + "&use_v2=false", (json, error) -> {
            if (json == null) {
                callback.run(null, error);
                return;
            }
            WalletState state = new WalletState();
            // The balance is read from a string field, defaulting to "0" when absent.
            state.balance = Long.parseLong(json.optString("balance", "0"));
            state.seqno = json.optInt("seqno");
            state.gasless = json.optBoolean("gasless");
            callback.run(state, null);
        });
    }

    /** The fee of a message (toncenter estimateFee) and whether the wallet can pay it. */
    void estimateFee(String address, byte[] boc, Utilities.Callback2<FeeEstimate, String> callback) {
        // The message bag of cells is Base64 without line breaks, then URL-encoded, because Base64
        // can contain + and / characters.
        String query = "address=" + address + "&body=" + android.net.Uri.encode(android.util.Base64.encodeToString(boc, android.util.Base64.NO_WRAP));
        toncenter("/api/v3/estimateFee", query, (json, error) -> {
            if (json == null) {
                callback.run(null, error);
                return;
            }
            JSONObject fees = json.optJSONObject("source_fees");
            FeeEstimate estimate = new FeeEstimate();
            if (fees != null) {
                // The four source fee parts are added. For example, 100 + 200 + 3000 + 400 gives a
                // fee of 3700 nanotons. A missing source_fees object leaves fee at 0.
                estimate.fee = fees.optLong("in_fwd_fee") + fees.optLong("storage_fee") + fees.optLong("gas_fee") + fees.optLong("fwd_fee");
            }
            // An answer without a success field counts as success.
            estimate.success = json.optBoolean("success", true);
            callback.run(estimate, null);
        });
    }

    /** A toncenter request through the API server; the JSON answer (or an error) arrives on the UI thread. */
    void toncenter(String endpoint, String query, Utilities.Callback2<JSONObject, String> callback) {
        TL_toncenter.performApiRequest request = new TL_toncenter.performApiRequest();
        request.endpoint = endpoint;
        request.query = query;
        // The runOnUIThread executor puts every callback, including error paths, on the UI thread.
        getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            if (error != null || response == null || response.response == null) {
                // Errors are reduced to a text: the RPC error text, or UNKNOWN_ERROR when there is
                // no error object but also no payload.
                callback.run(null, error != null ? error.text : "UNKNOWN_ERROR");
                return;
            }
            try {
                callback.run(new JSONObject(response.response.data), null);
            } catch (JSONException e) {
                // A payload that is not a JSON object is reported as BAD_RESPONSE rather than
                // thrown.
                callback.run(null, "BAD_RESPONSE");
            }
        });
    }

    // ---- users and addresses -----------------------------------------------------------------

    /** The wallet address (and public key) a user receives transfers on. */
    public void loadUserAddress(TLRPC.User user, boolean force, Utilities.Callback2<TL_wallet.walletUserAddress, String> callback) {
        TL_wallet.getUserAddress request = new TL_wallet.getUserAddress();
        TLRPC.TL_inputUser input = new TLRPC.TL_inputUser();
        input.user_id = user.id;
        input.access_hash = user.access_hash;
        request.user_id = input;
        getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread,
                (response, error) -> callback.run(response, error != null ? error.text : null));
    }

    /** Who owns an address, and its public key. */
    public void resolveAddress(String address, Utilities.Callback2<TL_wallet.walletUserAddress, String> callback) {
        TL_wallet.resolveAddress request = new TL_wallet.resolveAddress();
        request.address = address;
        getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread,
                (response, error) -> callback.run(response, error != null ? error.text : null));
    }

    public static boolean isSameAddress(String a, String b) {
        WalletEngine2.Address first = WalletEngine2.Address.parse(a), second = WalletEngine2.Address.parse(b);
        if (first == null || second == null) {
            // If either side fails to parse, they match only when both fail and the raw strings
            // are equal.
            return first == null && second == null && TextUtils.equals(a, b);
        }
        // Parsed addresses match on workchain and hash alone, so any flags of the textual form are
        // ignored.
        return first.workchain == second.workchain && Arrays.equals(first.hash, second.hash);
    }

    /** Whether a chat message stands for the transaction (the local message the transfer created). */
    public static boolean isSameTransaction(MessageObject message, TL_wallet.walletTransaction transaction) {
        // A transaction with localMessageId 0 never matches any message.
        return message != null && transaction != null && transaction.localMessageId != 0 && message.getId() == transaction.localMessageId;
    }

    public static TL_wallet.WalletTransactionPeer createPeer(TLRPC.User user, String address, String title) {
        TL_wallet.walletTransactionPeerUser peer = new TL_wallet.walletTransactionPeerUser();
        // A missing user is stored as user id 0, and the address alone identifies the peer.
        peer.user_id = user != null ? user.id : 0;
        peer.address = address;
        return peer;
    }

    // ---- transfers ---------------------------------------------------------------------------

    private List<WalletEngine2.OutMessage> transferMessages(byte[] seed, String address, long amount, String comment, byte[] encryptKey) throws Exception {
        // An unparsable destination aborts with INVALID_ADDRESS, which callers turn into an error
        // text.
        WalletEngine2.Address destination = WalletEngine2.Address.parse(address);
        if (destination == null) {
            throw new IllegalArgumentException("INVALID_ADDRESS");
        }
        WalletEngine2.Cell body = null;
        // An empty or null comment sends no body.
        if (!TextUtils.isEmpty(comment)) {
            // The comment is encrypted only when both the recipient key and the seed are given.
            // The sender's own friendly address is derived from the seed and passed in.
            body = encryptKey != null && seed != null
                    ? WalletEngine2.encryptedCommentCell(seed, encryptKey, WalletEngine2.addressOf(WalletEngine2.publicKeyOf(seed)).toFriendly(true), comment)
                    : WalletEngine2.commentCell(comment);
        }
        return Collections.singletonList(new WalletEngine2.OutMessage(destination, amount, body, null, 3));
    }

    /** Estimates the fee of a transfer; the transaction carries the amount and the fee. */
    public void prepareTransfer(String address, long amount, String comment, byte[] encryptKey, Utilities.Callback2<TL_wallet.walletTransaction, String> callback) {
        if (root == null) {
            callback.run(null, "WALLET_NOT_FOUND");
            return;
        }
        WalletEntry entry = root;
        List<WalletEngine2.OutMessage> messages;
        try {
            // an encrypted comment is estimated with a throwaway key: it has the same size
            byte[] throwaway = new byte[32];
            Utilities.random.nextBytes(throwaway);
            messages = transferMessages(throwaway, address, amount, comment, encryptKey);
        } catch (Exception e) {
            callback.run(null, WalletUtils.formatError("prepare", e));
            return;
        }
        loadWalletState(entry.address, (state, error) -> {
            if (state == null) {
                callback.run(null, error);
                return;
            }
            // The unsigned transfer carries the public key instead of a seed; it only needs the
            // right size and seqno for the estimate.
            TL_wallet.sendTransfer unsigned = WalletEngine2.buildTransfer(null, entry.publicKey, entry.address, state.seqno, now(), messages);
            estimateFee(entry.address, unsigned.data_normal, (estimate, feeError) -> {
                if (estimate == null) {
                    callback.run(null, feeError);
                    return;
                }
                TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
                // Positive here, unlike the negative amount that sendTransfer puts on its
                // transaction.
                tx.amount = amount;
                tx.fee = estimate.fee;
                tx.comment = comment;
                tx.comment_encrypted = encryptKey != null && !TextUtils.isEmpty(comment);
                tx.date = now();
                callback.run(tx, null);
            });
        });
    }

    /**
     * Sends TON: asks for the secret phrase (device auth), signs the transfer and sends it. The
     * transaction is reported once sent; the result is null or an error (PASSCODE_FAILED when the
     * user backed out of the check).
     */
    public void sendTransfer(TLRPC.User user, String address, long amount, String comment, byte[] encryptKey, String title,
                             Utilities.Callback<String> onResult, Utilities.Callback<TL_wallet.walletTransaction> onTransaction) {
        TransferDelegate delegate = new TransferDelegate() {
            @Override
            public void onTransaction(TL_wallet.walletTransaction transaction) {
                if (onTransaction != null) {
                    onTransaction.run(transaction);
                }
            }

            @Override
            public void onResult(String error) {
                if (onResult != null) {
                    onResult.run(error);
                }
            }
        };
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.peer = createPeer(user, address, title);
        // Negative as an outgoing amount, matching parseTransaction.
        tx.amount = -amount;
        tx.comment = comment;
        tx.comment_encrypted = encryptKey != null && !TextUtils.isEmpty(comment);
        // The factory runs only after the phrase has been released, so the comment can be
        // encrypted with the real seed.
        signAndSend(user, tx, comment, delegate, amount, seed -> transferMessages(seed, address, amount, comment, encryptKey));
    }

    /** Sends an NFT to a new owner, with an optional comment for them. */
    public void sendTransfer(TLRPC.User user, String address, TL_wallet.nftItem item, String comment, Utilities.Callback<String> onResult) {
        TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
        tx.peer = createPeer(user, address, null);
        // The transaction shows the attached TON as the outgoing amount.
        tx.amount = -NFT_TRANSFER_AMOUNT;
        tx.comment = comment;
        signAndSend(user, tx, comment, new TransferDelegate() {
            @Override
            public void onTransaction(TL_wallet.walletTransaction transaction) {
            }

            @Override
            public void onResult(String error) {
                // NFT transfers ignore the sent-transaction report; only the result reaches the
                // caller.
                onResult.run(error);
            }
        }, NFT_TRANSFER_AMOUNT, seed -> nftMessages(address, item, comment));
    }

    private interface MessageFactory {
        /**
         * Builds the out messages from the seed, after the user has passed the check.
         */
        List<WalletEngine2.OutMessage> create(byte[] seed) throws Exception;
    }

    private void signAndSend(TLRPC.User user, TL_wallet.walletTransaction tx, String comment, TransferDelegate delegate, long value, MessageFactory factory) {
        // Captured before asking for the phrase, so the transfer uses the wallet that was current
        // when it started.
        WalletEntry entry = root;
        if (entry == null) {
            delegate.onResult("WALLET_NOT_FOUND");
            return;
        }
        requestSecretPhrase(true, false, (phrase, authError) -> {
            if (phrase == null) {
                // A cancelled check arrives as (null, null) and is reported as PASSCODE_FAILED.
                delegate.onResult(authError != null ? authError : "PASSCODE_FAILED");
                return;
            }
            byte[] seed;
            List<WalletEngine2.OutMessage> messages;
            try {
                seed = WalletEngine2.phraseToSeed(phrase);
                messages = factory.create(seed);
            } catch (Exception e) {
                delegate.onResult(WalletUtils.formatError("transfer", e));
                return;
            } finally {
                // The phrase is closed whether or not the seed and messages could be built.
                phrase.close();
            }
            // The seqno is loaded after the check, so it reflects any transfer that finished while
            // the user was authenticating.
            loadWalletState(entry.address, (state, error) -> {
                TL_wallet.sendTransfer request = null;
                String hash = null;
                if (state != null) {
                    request = WalletEngine2.buildTransfer(seed, null, entry.address, state.seqno, now(), messages);
                    // The hash of the signed message is computed locally as hex, as a fallback for
                    // matching the transaction later.
                    hash = BitStreamHasher.computeHashHex(request.data_normal);
                }
                // The seed is zeroed after signing, and also when the state failed to load and
                // nothing was signed.
                Arrays.fill(seed, (byte) 0);
                // A null request together with the state error is passed on, so the failure is
                // reported along the same path as a send.
                new TransferAuthCallback(this, this::refresh, null, null, tx, comment, delegate, value, user).run(request, hash, error);
            });
        });
    }

    private List<WalletEngine2.OutMessage> nftMessages(String newOwner, TL_wallet.nftItem item, String comment) {
        WalletEngine2.Address owner = WalletEngine2.Address.parse(newOwner), nft = WalletEngine2.Address.parse(item.address);
        if (owner == null || nft == null) {
            throw new IllegalArgumentException("INVALID_ADDRESS");
        }
        // The body is written in this order: a fixed operation code, the current time as a 64-bit
        // field, the new owner, the sender's own address as the second address, a zero bit, and a
        // coins field of 1.
        WalletEngine2.CellBuilder body = new WalletEngine2.CellBuilder().uint(0x5fcc3d14L, 32).uint(now(), 64)
                .address(owner).address(WalletEngine2.Address.parse(getAddress())).bit(false).coins(1);
        if (!TextUtils.isEmpty(comment)) {
            // A comment goes into a referenced cell behind a 1 bit; otherwise a single 0 bit ends
            // the body.
            body.bit(true).ref(WalletEngine2.commentCell(comment));
        } else {
            body.bit(false);
        }
        // The message is addressed to the NFT item's own address and carries NFT_TRANSFER_AMOUNT.
        return Collections.singletonList(new WalletEngine2.OutMessage(new WalletEngine2.Address(nft.workchain, nft.hash, true, false), NFT_TRANSFER_AMOUNT, body.build(), null, 3));
    }

    /** Estimates an NFT transfer to a new owner; the returned runnable drops the answer. */
    public Runnable createNftTransfer(String address, TL_wallet.nftItem item, Utilities.Callback2<TL_wallet.walletTransaction, String> callback) {
        // A one-element array, so the lambdas and the returned runnable share one flag.
        boolean[] cancelled = {false};
        WalletEntry entry = root;
        if (entry == null) {
            callback.run(null, "WALLET_NOT_FOUND");
            // A runnable is returned even after an immediate failure, so callers can always call
            // it.
            return () -> cancelled[0] = true;
        }
        List<WalletEngine2.OutMessage> messages;
        try {
            // The estimate uses a body with no comment.
            messages = nftMessages(address, item, null);
        } catch (RuntimeException e) {
            callback.run(null, WalletUtils.formatError("nft", e));
            return () -> cancelled[0] = true;
        }
        loadWalletState(entry.address, (state, error) -> {
            // The flag is checked in both stages, so cancelling between the state and fee requests
            // also drops the answer.
            if (cancelled[0]) {
                return;
            }
            if (state == null) {
                callback.run(null, error);
                return;
            }
            estimateFee(entry.address, WalletEngine2.buildTransfer(null, entry.publicKey, entry.address, state.seqno, now(), messages).data_normal, (estimate, feeError) -> {
                if (cancelled[0]) {
                    return;
                }
                if (estimate == null) {
                    callback.run(null, feeError);
                    return;
                }
                TL_wallet.walletTransaction tx = new TL_wallet.walletTransaction();
                tx.amount = -NFT_TRANSFER_AMOUNT;
                tx.fee = estimate.fee;
                tx.date = now();
                tx.peer = createPeer(null, address, null);
                callback.run(tx, null);
            });
        });
        return () -> cancelled[0] = true;
    }

    /**
     * Sends a signed transfer (or reports why there is none), tells the delegate, and polls for
     * the transaction by the message hash; once it is seen the wallet is reloaded.
     */
    static void processTransfer(WalletController controller, Runnable onConfirmed, PhotoCache photoCache, MessageObject messageObject,
                                TL_wallet.walletTransaction transaction, String text, TransferDelegate delegate, long value, TLRPC.User user,
                                TL_wallet.sendTransfer request, String msgHashHex, String error) {
        // A missing request means signing never happened; only the error is reported, with
        // UNKNOWN_ERROR when none was given.
        if (request == null) {
            delegate.onResult(error != null ? error : "UNKNOWN_ERROR");
            return;
        }
        if (messageObject != null) {
            // Links the transaction to the local chat message, which isSameTransaction relies on.
            transaction.localMessageId = messageObject.getId();
        }
        controller.getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread, (updates, sendError) -> {
            if (sendError != null) {
                // A key mismatch reloads the wallet before the error reaches the delegate.
                if ("WALLET_KEY_MISMATCH".equals(sendError.text)) {
                    controller.onKeyMismatch();
                }
                delegate.onResult(sendError.text);
                return;
            }
            String msgHash = null;
            // Both the update list and a single update field are searched. If several
            // sent-transaction updates appear, the last hash wins.
            ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
            if (updates.update != null) {
                list.add(updates.update);
            }
            for (TLRPC.Update update : list) {
                if (update instanceof TL_update.TL_updateSentWalletTransaction) {
                    msgHash = ((TL_update.TL_updateSentWalletTransaction) update).msg_hash;
                }
            }
            if (msgHash == null && msgHashHex != null) {
                // The locally computed hex hash is converted to Base64 so both sources give the
                // same format.
                msgHash = android.util.Base64.encodeToString(Utilities.hexToBytes(msgHashHex), android.util.Base64.NO_WRAP);
            }
            transaction.date = controller.now();
            transaction.comment = text;
            // Transactions built with amount 0 get the negated value that was sent.
            if (transaction.amount == 0) {
                transaction.amount = -value;
            }
            // onTransaction always comes before onResult(null), and polling starts only after
            // both.
            delegate.onTransaction(transaction);
            delegate.onResult(null);
            controller.watchTransaction(msgHash, onConfirmed);
        });
    }

    /** Polls for a sent message's transaction; when it shows up the action runs. */
    void watchTransaction(String msgHash, Runnable onConfirmed) {
        // A one-element array lets the callback refer to its own poller to remove it.
        TransactionPoller[] poller = new TransactionPoller[1];
        poller[0] = new TransactionPoller(currentAccount, msgHash, txs -> {
            // The callback answers false while the lookup finds no transaction, and true once it
            // does.
            if (txs.transactions.isEmpty()) {
                return false;
            }
            // The poller is removed before the action runs, so getPendingTransactionCount already
            // counts it as done.
            pollers.remove(poller[0]);
            if (onConfirmed != null) {
                onConfirmed.run();
            }
            return true;
        });
        pollers.add(poller[0]);
        poller[0].start();
    }

    /** Pollers still waiting for their transaction. */
    public int getPendingTransactionCount() {
        return pollers.size();
    }

    /** The server has another key for this wallet: the stored keys no longer fit, so the wallet is reloaded. */
    public void onKeyMismatch() {
        // Dropping root makes refresh() build a new entry, and answers still pending for the old
        // entry are ignored.
        root = null;
        entries.clear();
        refresh();
    }

    // ---- secret phrase -----------------------------------------------------------------------

    /**
     * Gives the stored secret phrase after the device check (biometrics, or the device credential
     * when allowPassword), falling back to the app passcode where the device can't check. A
     * cancelled check gives (null, null); a closed passcode screen gives PASSCODE_FAILED.
     */
    public void requestSecretPhrase(boolean auth, boolean allowPassword, Utilities.Callback2<SecretPhrase, String> callback) {
        long userId = getUserConfig().getClientUserId();
        // Checking for the public key alone decides whether keys exist.
        if (!keyStore.hasKeys(userId)) {
            callback.run(null, "WALLET_NOT_FOUND");
            return;
        }
        if (!auth) {
            // Without auth, the phrase is read straight from storage with no device check.
            callback.run(keyStore.loadPhrase(userId), null);
            return;
        }
        String storageKey = keyStore.storageKey(userId);
        // Authentication runs on the background queue, and the outcome is handed back to the UI
        // thread.
        Utilities.globalQueue.postRunnable(() -> {
            String error;
            try {
                // The last argument lets the check see whether the keys still exist while it
                // waits.
                error = BiometricAuth.authenticate(storageKey, allowPassword, () -> keyStore.hasKeys(userId));
            } catch (InterruptedException e) {
                // An interrupted wait counts as a cancel.
                error = "AUTH_CANCELED";
            }
            String result = error;
            AndroidUtilities.runOnUIThread(() -> {
                if (result == null) {
                    callback.run(keyStore.loadPhrase(userId), null);
                } else if ("AUTH_UNAVAILABLE".equals(result) && LaunchActivity.instance != null) {
                    // Set by the delegate when the passcode is entered correctly; the passcode
                    // screen is given it along with the callback that reports its argument as the
                    // error.
                    boolean[] passed = {false};
                    PasscodeFailureActivity passcode = new PasscodeFailureActivity(this, PasscodeActivity.TYPE_CHECK, passed,
                            arg -> callback.run(null, (String) arg));
                    passcode.setDelegate(fragment -> {
                        passed[0] = true;
                        fragment.finishFragment();
                        callback.run(keyStore.loadPhrase(userId), null);
                    });
                    LaunchActivity.instance.presentFragment(passcode);
                } else if ("AUTH_CANCELED".equals(result) || "STORAGE_CANCELED".equals(result)) {
                    // User cancels, from the device check or from storage, give (null, null)
                    // rather than an error text.
                    callback.run(null, null);
                } else {
                    callback.run(null, result);
                }
            });
        });
    }

    /** Makes the phrase's wallet the account's wallet: checks the phrase, stores the keys and loads it. */
    public void importFromPhrase(SecretPhrase secretPhrase, Utilities.Callback<String> callback) {
        // Works on a copy, so the caller may close its own phrase at once. The copy is closed on
        // every path below.
        SecretPhrase phrase = secretPhrase.copy();
        long userId = getUserConfig().getClientUserId();
        Utilities.globalQueue.postRunnable(() -> {
            byte[] publicKey;
            try {
                // Turning the phrase into a key runs on the background queue; an invalid phrase
                // ends with INVALID_PHRASE.
                publicKey = WalletEngine2.secretPhraseToPublicKey(phrase);
            } catch (IllegalArgumentException e) {
                phrase.close();
                AndroidUtilities.runOnUIThread(() -> callback.run("INVALID_PHRASE"));
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                String address = WalletEngine2.addressOf(publicKey).toFriendly(false);
                loadWalletState(address, (state, error) -> {
                    // WALLET_NOT_FOUND does not stop the import, so a phrase of a wallet with no
                    // network state can still be stored. Any other failure aborts before saving.
                    if (state == null && !"WALLET_NOT_FOUND".equals(error)) {
                        phrase.close();
                        callback.run(error);
                        return;
                    }
                    keyStore.saveKeys(userId, publicKey, phrase, saveError -> {
                        phrase.close();
                        if (saveError == null) {
                            // Reloads only after a successful save, so the account switches to the
                            // new address.
                            refresh();
                        }
                        callback.run(saveError);
                    });
                });
            });
        });
    }

    /** A new 24-word phrase for a new wallet. */
    public static SecretPhrase createSecretPhrase() {
        try {
            // 24 words from the mnemonic library; a GeneralSecurityException from it becomes an
            // unchecked exception.
            return SecretPhrase.fromWords(Mnemonic.generate(24));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The words of a secret phrase; close() forgets them. */
    public static class SecretPhrase implements AutoCloseable {
        private String[] words;

        private SecretPhrase(String[] words) {
            this.words = words;
        }

        public static SecretPhrase fromWords(List<String> words) {
            return new SecretPhrase(words.toArray(new String[0]));
        }

        public List<String> getWords() {
            // Calling this after close() throws.
            if (words == null) {
                throw new IllegalStateException("secret phrase closed");
            }
            return Collections.unmodifiableList(Arrays.asList(words));
        }

        public boolean isEmpty() {
            return words == null || words.length == 0;
        }

        public SecretPhrase copy() {
            // A copy of a closed phrase is closed as well.
            return new SecretPhrase(words == null ? null : words.clone());
        }

        @Override
        public void close() {
            if (words != null) {
                // Entries are cleared before the array is dropped, so any holder of the old array
                // sees nulls.
                Arrays.fill(words, null);
                words = null;
            }
        }
    }

    /** The account's wallet keys, kept in the app's private storage; reading the phrase is gated by requestSecretPhrase. */
    public class KeyStore {
        private SharedPreferences prefs() {
            // A separate preference file for each account index.
            return AppContext.applicationContext.getSharedPreferences("wallet_keys" + currentAccount, Context.MODE_PRIVATE);
        }

        String storageKey(long userId) {
            return "wallet_" + userId;
        }

        public boolean hasKeys(long userId) {
            // Keys are stored as "wallet_<userId>_pk" (public key as hex) and
            // "wallet_<userId>_words" (words joined by single spaces).
            return prefs().contains(storageKey(userId) + "_pk");
        }

        public byte[] getPublicKey(long userId) {
            String hex = prefs().getString(storageKey(userId) + "_pk", null);
            return hex != null ? Utilities.hexToBytes(hex) : null;
        }

        SecretPhrase loadPhrase(long userId) {
            String words = prefs().getString(storageKey(userId) + "_words", null);
            // Split on single spaces, matching how saveKeys joins them.
            return words != null ? SecretPhrase.fromWords(Arrays.asList(words.split(" "))) : null;
        }

        /** Stores the phrase under its public key, after checking that the two belong together. */
        public void saveKeys(long userId, byte[] publicKey, SecretPhrase phrase, Utilities.Callback<String> callback) {
            // The words are copied before posting, so the caller may close the phrase right after
            // this returns.
            List<String> words = new ArrayList<>(phrase.getWords());
            Utilities.globalQueue.postRunnable(() -> {
                String error = null;
                try {
                    // The check re-derives the key from the words, so a phrase and key that do not
                    // belong together are never stored.
                    if (!Arrays.equals(WalletEngine2.secretPhraseToPublicKey(SecretPhrase.fromWords(words)), publicKey)) {
                        error = "WALLET_KEY_MISMATCH";
                    }
                } catch (IllegalArgumentException e) {
                    error = "INVALID_PHRASE";
                }
                if (error == null) {
                    // Any pending authentication for this storage key is cancelled before the keys
                    // under it change.
                    BiometricAuth.cancelForStorageKey(storageKey(userId));
                    prefs().edit()
                            .putString(storageKey(userId) + "_pk", Utilities.bytesToHex(publicKey))
                            .putString(storageKey(userId) + "_words", TextUtils.join(" ", words))
                            .commit();
                }
                String result = error;
                AndroidUtilities.runOnUIThread(() -> callback.run(result));
            });
        }
    }

    // ---- TON Connect -------------------------------------------------------------------------

    /** The apps connected to the wallet over TON Connect. */
    public class TonConnect {
        public final ArrayList<TL_wallet.tonConnectSession> sessions = new ArrayList<>();
        /**
         * Guards against parallel loads; it is cleared when the answer arrives.
         */
        private boolean loading;
        private long loadedAt;

        /** Reloads the list from the server (at most every 5 s), posting connectedAppsUpdated when it changed. */
        public void loadSessions() {
            // Requests are throttled. A call within 5000 ms of the last answer, including a failed
            // one, does nothing.
            if (loading || System.currentTimeMillis() - loadedAt < 5000) {
                return;
            }
            loading = true;
            getConnectionsManager().sendRequestTyped(new TL_wallet.getTonConnectSessions(), AndroidUtilities::runOnUIThread, (response, error) -> {
                loading = false;
                loadedAt = System.currentTimeMillis();
                if (response == null) {
                    return;
                }
                // A different count, or any session differing at the same position, counts as a
                // change. The list is replaced only then, so unchanged reloads post nothing.
                boolean changed = response.sessions.size() != sessions.size();
                for (int i = 0; !changed && i < sessions.size(); i++) {
                    changed = !WalletUtils.matchesSession(sessions.get(i), response.sessions.get(i));
                }
                if (changed) {
                    sessions.clear();
                    sessions.addAll(response.sessions);
                    getNotificationCenter().postNotificationName(NotificationCenter.connectedAppsUpdated);
                }
            });
        }

        /** Disconnects the session; the callback gets null or the error. */
        public void processSession(TL_wallet.tonConnectSession session, Utilities.Callback<String> callback) {
            TL_wallet.disconnectTonConnectSession request = new TL_wallet.disconnectTonConnectSession();
            request.dapp_client_id = session.dapp_client_id;
            getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
                if (error == null) {
                    // The local list is updated only after the server accepted the disconnect.
                    sessions.removeIf(new SessionPredicate(session));
                    getNotificationCenter().postNotificationName(NotificationCenter.connectedAppsUpdated);
                }
                if (callback != null) {
                    callback.run(error != null ? error.text : null);
                }
            });
        }
    }

    // ---- rates and formatting ----------------------------------------------------------------

    /**
     * Fiat currencies: the selected one (USD unless chosen otherwise) with its symbol, separators
     * and decimals from the locale data. TON is priced in USD (app config ton_usd_rate), so the
     * USD rate of another currency is unknown here and its fiat amounts are not shown.
     */
    public class Rates {
        /**
         * Holds exactly one rate, for the selected currency, at index 0.
         */
        private TL_wallet.currencyRates rates;

        private SharedPreferences prefs() {
            return MessagesController.getMainSettings(currentAccount);
        }

        public String getCurrency() {
            return prefs().getString("walletCurrency", "USD");
        }

        public TL_wallet.currencyRates getRates() {
            String currency = getCurrency();
            // Rebuilt from locale data whenever the selected currency differs from the cached one.
            if (rates == null || rates.rates.isEmpty() || !TextUtils.equals(rates.rates.get(0).currency, currency)) {
                rates = new TL_wallet.currencyRates();
                rates.rates.add(describe(currency));
            }
            return rates;
        }

        public TL_wallet.currencyRate getCurrentRate() {
            return getRates().rates.get(0);
        }

        /** Units of the selected currency per US dollar. */
        public double getUsdRate() {
            // 0 for any other currency, which makes formatFiat return "".
            return "USD".equals(getCurrency()) ? 1.0 : 0.0;
        }

        private TL_wallet.currencyRate describe(String code) {
            TL_wallet.currencyRate rate = new TL_wallet.currencyRate();
            rate.currency = code;
            // USD is formatted with US conventions; other currencies use the device locale.
            Locale locale = "USD".equals(code) ? Locale.US : Locale.getDefault();
            try {
                Currency currency = Currency.getInstance(code);
                rate.symbol = currency.getSymbol(locale);
                rate.exp = Math.max(0, currency.getDefaultFractionDigits());
            } catch (IllegalArgumentException e) {
                // A code that Currency does not know is shown as its own symbol, with 2 decimals.
                rate.symbol = code;
                rate.exp = 2;
            }
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
            rate.decimalSeparator = String.valueOf(symbols.getDecimalSeparator());
            rate.thousandsSeparator = String.valueOf(symbols.getGroupingSeparator());
            // USD and one-character symbols go on the left. Longer symbols get a space. A currency
            // with a three-letter symbol of "XYZ" formats as "3.75 XYZ".
            rate.symbolLeft = "USD".equals(code) || rate.symbol.length() == 1;
            rate.spaceBetween = rate.symbol.length() > 1;
            return rate;
        }
    }

    /** Fiat value of an amount of nanotons in the selected currency, e.g. "$3.75". */
    public String formatFiat(long nanoTons) {
        TL_wallet.currencyRate rate = rates.getCurrentRate();
        // The TON price in USD times the units per dollar. This is positive only for USD with a
        // known price.
        double perTon = getMessagesController().appConfig.tonUsdRate.get() * rates.getUsdRate();
        if (perTon <= 0) {
            return "";
        }
        // Nanotons to TON, times the price, rounded half up to the currency's decimals.
        // 1,500,000,000 at 2.5 gives 1.5 × 2.5 = 3.75.
        BigDecimal value = BigDecimal.valueOf(nanoTons).movePointLeft(9).multiply(BigDecimal.valueOf(perTon)).setScale(rate.exp, RoundingMode.HALF_UP);
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(rate.decimalSeparator.charAt(0));
        symbols.setGroupingSeparator(rate.thousandsSeparator.charAt(0));
        // Builds exp zeros after the point: exp 2 gives "#,##0.00", and exp 0 drops the fraction
        // part.
        DecimalFormat format = new DecimalFormat(rate.exp > 0 ? "#,##0." + new String(new char[rate.exp]).replace('\0', '0') : "#,##0", symbols);
        String number = format.format(value);
        String space = rate.spaceBetween ? " " : "";
        // With the USD symbol "$", symbolLeft is true and spaceBetween false, giving "$3.75".
        return rate.symbolLeft ? rate.symbol + space + number : number + space + rate.symbol;
    }

    /** The USD value of an amount, or "" when TON has no USD price; with approx, prefixed by "≈ ". */
    public CharSequence formatUsd(long nanoTons, boolean approx) {
        double usd = getMessagesController().appConfig.tonUsdRate.get();
        if (usd <= 0) {
            return "";
        }
        // Always two decimals, US separators and a "$" prefix, whatever currency is selected.
        BigDecimal value = BigDecimal.valueOf(nanoTons).movePointLeft(9).multiply(BigDecimal.valueOf(usd)).setScale(2, RoundingMode.HALF_UP);
        String text = "$" + new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US)).format(value);
        return approx ? "\u2248 " + text : text;
    }

    public CharSequence formatUsdBalance(long nanoTons) {
        return formatUsd(nanoTons, true);
    }

    /** Plain TON amount with up to 9 decimals and no grouping: 1500000000 gives "1.5". */
    public static String formatAmount(long nanoTons, boolean grouped) {
        // Scale 9 turns nanotons into TON, and trailing zeros are stripped, so 1,000,000,000 gives
        // "1".
        BigDecimal value = BigDecimal.valueOf(nanoTons, 9).stripTrailingZeros();
        if (!grouped) {
            return value.toPlainString();
        }
        // Grouped output uses US separators and up to 9 decimals: 1,234,500,000,000 gives
        // "1,234.5".
        return new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US)).format(value);
    }

    /** A TON amount whose fraction is drawn at fractionScale of the size. */
    public static SpannableStringBuilder formatAmount(long nanoTons, float fractionScale) {
        SpannableStringBuilder builder = new SpannableStringBuilder(formatAmount(nanoTons, true));
        int dot = TextUtils.indexOf(builder, '.');
        if (dot >= 0) {
            // For "1,234.5" the dot is at index 5, so only ".5" is scaled. Whole amounts have no
            // dot and get no span.
            builder.setSpan(new RelativeSizeSpan(fractionScale), dot, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    public static CharSequence formatBalance(long nanoTons, boolean withIcon) {
        CharSequence text = formatBalance(formatAmount(nanoTons, true));
        return withIcon ? withCurrencyIcon(text) : text;
    }

    /** "1,234.5 TON" from an amount text. */
    public static CharSequence formatBalance(String amount) {
        return amount + " " + org.telegram.messenger.LocaleController.getString(R.string.WalletCurrencyName);
    }

    public static CharSequence formatFee(long nanoTons) {
        // Fees are always marked approximate, e.g. "≈ 0.0037 TON".
        return "\u2248 " + formatBalance(formatAmount(nanoTons, true));
    }

    public static CharSequence formatTon(long nanoTons, boolean withCurrency) {
        String amount = formatAmount(nanoTons, true);
        return withCurrency ? formatBalance(amount) : amount;
    }

    public static CharSequence formatTonAmount(long nanoTons) {
        return formatBalance(formatAmount(nanoTons, true));
    }

    public static CharSequence formatTonText(String amount) {
        return formatBalance(amount);
    }

    /** The text after the TON diamond icon. */
    public static CharSequence withCurrencyIcon(CharSequence text) {
        // A one-character placeholder that carries the span drawing the TON symbol drawable.
        SpannableString icon = new SpannableString("G");
        QuoteSpan span = new QuoteSpan(R.drawable.ton_symbol);
        span.overrideColor = false;
        icon.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return new SpannableStringBuilder(icon).append(" ").append(text);
    }
}
