/*
 * Robolectric tests drive the wallet's screens, sheets and controller end to end on a started
 * LaunchActivity against the test server's wallet data. They sign in with fixed 24-word phrases,
 * act through the views as a user would, and check both the UI and balances read back from the
 * network. start boots the app, signIn stores the phrase's keys for the client user and waits for
 * WalletController to load, and find, button, text and topSheet locate controls in view trees.
 * waitFor pumps the paused main looper and fails the test on timeout. Every step that needs device
 * authentication completes through Robolectric's biometric shadow.
 */
package org.telegram.ui.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.recorder.ActionButton;

/** The wallet's flows on the started app against the stand-in (stubs/apistub/data/wallet.json). */
@RunWith(RobolectricTestRunner.class)
public class WalletFlowsTest {

    /**
     * Fixed recovery phrases, each paired with the address the tests expect its wallet to have;
     * the assertions compare controller and network addresses against these constants.
     */
    static final String SELF_PHRASE = "snack rebel couple gadget panic vintage gym inmate void buzz bundle mobile gentle dune disease acid flavor friend glow doll huge sock hybrid thrive";
    static final String SELF_ADDRESS = "UQBBurq70Dy807G9i3qPEmnc-SjaHarD8mpJ21KSV1gbv9uR";
    static final String CHARLES_PHRASE = "relax cushion wine regular intact whip scorpion pioneer daring outside water thrive abstract limb image peace disagree cigar quarter shock awful rich sample family";
    static final String CHARLES_ADDRESS = "UQB2JjpnVx-K79egi8U4CXAZNAsOSxu_sU7Bl1cakqvMRwhW";
    static final String ENGINE_ADDRESS = "UQDbWUJokLctgAOjXswC-aCXO6auCIfBMeEJ-vltIqdjmK03";
    static final String ENGINE_PHRASE = "cabbage label success genre arm traffic doctor swamp video spoil jump strategy cancel video write chalk flavor ghost recycle clinic exchange radio method elegant";

    // ---- helpers -----------------------------------------------------------------------------

    static LaunchActivity start() throws InterruptedException {
        // User 1002 is used later as the transfer recipient and as the calling bot, so the app
        // must have loaded that user first.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> MessagesController.getInstance(0).getUser(1002L) != null);
        return activity;
    }

    /**
     * Waits at most 600 rounds of 20 ms looper time plus a 5 ms sleep, 12 s of looper time in all.
     * It then idles once more to drain posted work, and it asserts, so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    static WalletController.SecretPhrase phrase(String words) {
        // Splits on single spaces and keeps word order, so the phrase strings must hold exactly
        // one space between words.
        return WalletController.SecretPhrase.fromWords(Arrays.asList(words.split(" ")));
    }

    /** Stores the signed-in user's wallet keys and loads the wallet. */
    static WalletController signIn(String words) throws InterruptedException {
        WalletController controller = WalletController.getInstance(0);
        WalletController.SecretPhrase phrase = phrase(words);
        // The "pending" marker separates "not called yet" from a callback that reports null, which
        // is success; any other value is the error.
        String[] result = {"pending"};
        controller.keyStore.saveKeys(UserConfig.getInstance(0).getClientUserId(), WalletEngine2.secretPhraseToPublicKey(phrase), phrase, e -> result[0] = e);
        waitFor(() -> !"pending".equals(result[0]));
        assertNull(result[0]);
        // Refreshes only after the keys are saved, so the controller loads the wallet of the new
        // key.
        controller.refresh();
        waitFor(controller::isLoaded);
        return controller;
    }

    /** The stand-in's balance of an address, read through toncenter walletInformation. */
    static long networkBalance(String address) throws InterruptedException {
        long[] balance = {-1};
        // assertNotNull uses the error as its message, so a failed load fails with the server's
        // text. The -1 marker works because a real balance is never negative.
        WalletController.getInstance(0).loadWalletState(address, (state, error) -> {
            assertNotNull(error, state);
            balance[0] = state.balance;
        });
        waitFor(() -> balance[0] >= 0);
        return balance[0];
    }

    /** Passes the device check once its prompt is up (the device is Robolectric's biometric shadow). */
    static void passBiometricPrompt() throws InterruptedException {
        // authenticate shows its prompt asynchronously, so the session must exist before it can be
        // passed.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }

    /**
     * Collects every view of the type in pre-order, the root included, so index 0 is the first one
     * in the tree.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        ArrayList<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /**
     * Returns the first ActionButton that holds a TextView whose text matches exactly; null when
     * none does, so callers that click the result at once would throw.
     */
    static ActionButton button(View root, String text) {
        for (ActionButton button : find(root, ActionButton.class)) {
            for (TextView label : find(button, TextView.class)) {
                if (text.contentEquals(label.getText())) {
                    return button;
                }
            }
        }
        return null;
    }

    static View topSheet() {
        // Idles 500 ms so the sheet can show, then takes the latest dialog Robolectric recorded,
        // which throws if no dialog was ever shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Presents the fragment and lets its slide-in end, as a user would before tapping. */
    static <T extends BaseFragment> T show(LaunchActivity activity, T fragment) {
        activity.presentFragment(fragment);
        // 400 ms of looper time lets the presentation animation finish before the test touches the
        // views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return fragment;
    }

    static String text(View root) {
        // Joins all TextView texts with a newline after each, so tests can search for phrases
        // spread across views.
        StringBuilder shown = new StringBuilder();
        for (TextView view : find(root, TextView.class)) {
            shown.append(view.getText()).append('\n');
        }
        return shown.toString();
    }

    /** What a bot's widget call got back. */
    static class Answers implements WidgetDialogs.WidgetCallback {
        TLRPC.WidgetQueryType result;
        int failures;

        @Override
        public void onResult(TLRPC.WidgetQueryType result) {
            this.result = result;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFailure() {
            failures++;
        }

        @Override
        public void onDismiss() {
        }
    }

    /**
     * The last fragment on the main layout's stack, which is the screen on top.
     */
    static BaseFragment top(LaunchActivity activity) {
        return activity.getMainLayout().getLastFragment();
    }

    // ---- jobs --------------------------------------------------------------------------------

    /** J5, J12: 1.5 TON with a comment typed for a user leaves the sender's wallet (with the fee) and reaches theirs; the poller confirms it. */
    @Test
    public void transferTypedForUserMovesBalancesAndIsConfirmed() throws Exception {
        LaunchActivity activity = start();
        WalletController controller = signIn(SELF_PHRASE);
        // Both balances are read from the network before the transfer, and the controller's
        // balance must already match the sender's.
        long selfBefore = networkBalance(SELF_ADDRESS), charlesBefore = networkBalance(CHARLES_ADDRESS);
        assertEquals(selfBefore, controller.getBalance());

        WalletTransferFragment fragment = new WalletTransferFragment(MessagesController.getInstance(0).getUser(1002L))
                .setInitialComment("for the parcels", true);
        activity.presentFragment(fragment);
        // The recipient's address is resolved from the user asynchronously, and the amount is
        // typed only once it is known.
        waitFor(() -> CHARLES_ADDRESS.equals(fragment.getRecipientAddress()));
        EditText amount = find(fragment.fragmentView, EditText.class).get(0);
        amount.setText("1.5");
        ActionButton send = find(fragment.fragmentView, ActionButton.class).get(0);
        assertTrue(send.isEnabled());
        // the recipient's pill shows below the action bar; the fee carries one approximate sign
        assertTrue(find(fragment.fragmentView, RecipientHeaderView.class).get(0).getTop() >= fragment.actionBar.getBottom());
        waitFor(() -> text(fragment.fragmentView).contains("Fee: \u2248 0."));
        // The keyboard's done action submits like the send button, which raises the device check.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        passBiometricPrompt();
        waitFor(() -> top(activity) instanceof WalletFragment);
        // No pending transactions and a non-empty list mean the poller has confirmed the transfer.
        waitFor(() -> controller.getPendingTransactionCount() == 0 && !controller.transactions.isEmpty());

        long charlesAfter = networkBalance(CHARLES_ADDRESS), selfAfter = networkBalance(SELF_ADDRESS);
        // 1.5 TON is 1_500_000_000 nano units. Example: a sender holding 10_000_000_000 before and
        // 8_495_000_000 after gives fee 5_000_000, which lies inside (0, 10_000_000).
        assertEquals(charlesBefore + 1_500_000_000L, charlesAfter);
        long fee = selfBefore - 1_500_000_000L - selfAfter;
        assertTrue("fee " + fee, fee > 0 && fee < 10_000_000L);
        assertEquals(selfAfter, controller.getBalance());
        TL_wallet.walletTransaction last = controller.transactions.get(0);
        // Outgoing amounts are stored negative.
        assertEquals(-1_500_000_000L, last.amount);
        assertEquals(CHARLES_ADDRESS, last.peer.address);
        assertTrue("the recipient has a key, so the comment went encrypted", last.comment_encrypted);
        // once loaded, the sent transaction is listed once: its pending copy is gone
        org.telegram.ui.Components.UniversalAdapter rows = ((org.telegram.ui.Components.UniversalRecyclerView) WalletFragment.getPages((WalletFragment) top(activity))[0]).adapter;
        // Counts adapter rows whose object is a walletTransaction; equality with the controller's
        // list means no leftover pending row is shown twice.
        waitFor(() -> {
            int shown = 0;
            for (int i = 0; i < rows.getItemCount(); i++) {
                shown += rows.getItem(i).object instanceof TL_wallet.walletTransaction ? 1 : 0;
            }
            return shown == controller.transactions.size();
        });
    }

    /** J5, J10 for a wallet not yet deployed (seqno 0): the fees of a transfer and of a bot's transaction are estimated. */
    @Test
    public void undeployedWalletGetsFees() throws Exception {
        LaunchActivity activity = start();
        signIn(ENGINE_PHRASE);
        WalletTransferFragment fragment = show(activity, new WalletTransferFragment(0, CHARLES_ADDRESS));
        find(fragment.fragmentView, EditText.class).get(0).setText("0.1");
        waitFor(() -> text(fragment.fragmentView).contains("Fee: \u2248 0."));

        int now = ConnectionsManager.getInstance(0).getCurrentTime();
        // A transaction request valid for 600 s of server time, with one message of 100000000 nano
        // units.
        JSONObject tx = new JSONObject().put("transaction", new JSONObject().put("valid_until", now + 600)
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("address", CHARLES_ADDRESS).put("amount", "100000000"))));
        WidgetDialogs.handleWidgetCall(activity, 0, MessagesController.getInstance(0).getUser(1002L), tx, null, new Answers());
        View sheet = topSheet();
        // The sheet's last ActionButton is taken as its confirm button, and it turns enabled only
        // once the sheet is ready, fees included.
        ActionButton confirm = find(sheet, ActionButton.class).get(find(sheet, ActionButton.class).size() - 1);
        waitFor(confirm::isEnabled);
    }

    /** J5 rule: over the balance the send is refused. */
    @Test
    public void transferOverBalanceIsRefused() throws Exception {
        LaunchActivity activity = start();
        WalletController controller = signIn(SELF_PHRASE);
        WalletTransferFragment fragment = show(activity, new WalletTransferFragment(0, CHARLES_ADDRESS));
        EditText amount = find(fragment.fragmentView, EditText.class).get(0);
        ActionButton send = find(fragment.fragmentView, ActionButton.class).get(0);
        amount.setText("1");
        // Enabling on 1 TON first shows the later disabled state comes from the amount and not
        // from loading.
        waitFor(send::isEnabled);
        // Formats the balance plus 1 TON, an amount the wallet cannot cover.
        amount.setText(WalletController.formatAmount(controller.getBalance() + 1_000_000_000L, false));
        assertFalse(send.isEnabled());
    }

    /** J6, J11: a *.ton name typed on the recipient screen resolves through toncenter to the stand-in's address and opens the transfer. */
    @Test
    public void tonNameOnRecipientScreenResolvesAndOpensTransfer() throws Exception {
        LaunchActivity activity = start();
        signIn(SELF_PHRASE);
        // A mixed-case name; the test expects it to resolve to the same address as the lower-case
        // lookup.
        WalletRecipientFragment fragment = new WalletRecipientFragment("Charles.TON");
        activity.presentFragment(fragment);
        ActionButton next = find(fragment.fragmentView, ActionButton.class).get(0);
        waitFor(next::isEnabled);
        next.performClick();
        waitFor(() -> top(activity) instanceof WalletTransferFragment);
        assertTrue(WalletController.isSameAddress(CHARLES_ADDRESS, ((WalletTransferFragment) top(activity)).getRecipientAddress()));

        String[] results = {"pending", "pending"};
        // Both lookups run at once; the callback hands back an Object, which is cast to String.
        TonDnsResolver.resolveDnsWallet(0, "twice.ton", a -> results[0] = (String) a);
        TonDnsResolver.resolveDnsWallet(0, "nobody.ton", a -> results[1] = (String) a);
        waitFor(() -> !"pending".equals(results[0]) && !"pending".equals(results[1]));
        // The test expects null both for a name with two records and for a name with no record.
        assertNull("two records name no wallet", results[0]);
        assertNull(results[1]);
        // A name with an empty label between dots must be rejected at once.
        assertNull(TonDnsResolver.normalizeTonDomain("a..ton"));
    }

    /** J6 slip: on the NFT path a user without a wallet must not leave Continue dead. */
    @Test
    public void nftRecipientWithoutWalletLetsTheUserTryAgain() throws Exception {
        LaunchActivity activity = start();
        signIn(SELF_PHRASE);
        TL_wallet.nftItem nft = new TL_wallet.nftItem();
        nft.address = ENGINE_ADDRESS;
        WalletRecipientFragment fragment = new WalletRecipientFragment().withNftItem(nft);
        activity.presentFragment(fragment);
        TLRPC.User noWallet = MessagesController.getInstance(0).getUser(1003L);
        assertNotNull(noWallet);
        ActionButton next = find(fragment.fragmentView, ActionButton.class).get(0);
        // Tapping a user with no wallet starts a lookup that shows loading and then ends; a second
        // tap must start a new lookup.
        fragment.onClick(org.telegram.ui.Components.UItem.asUser(noWallet), next, 0, 0, 0);
        assertTrue(next.isLoading());
        waitFor(() -> !next.isLoading());
        fragment.onClick(org.telegram.ui.Components.UItem.asUser(noWallet), next, 0, 0, 0);
        assertTrue("a second tap asks again", next.isLoading());
    }

    /** J7: 24 words typed on the import screen become the account's wallet; verify mode accepts the right phrase for a key and refuses a wrong one. */
    @Test
    public void phraseImportsAndVerifies() throws Exception {
        LaunchActivity activity = start();
        WalletController controller = WalletController.getInstance(0);
        WalletImportFragment importing = new WalletImportFragment().setCheckExisting(true);
        activity.presentFragment(importing);
        // The second segment switches to typed entry, which the test expects to show 24 word
        // fields.
        find(importing.fragmentView, WalletFragment.SegmentedControl.class).get(0).getChildAt(1).performClick();
        List<WalletWordField> fields = find(importing.fragmentView, WalletWordField.class);
        assertEquals(24, fields.size());
        String[] words = CHARLES_PHRASE.split(" ");
        for (int i = 0; i < 24; i++) {
            fields.get(i).setText(words[i]);
        }
        ActionButton confirm = button(importing.fragmentView, LocaleController.getString(R.string.importPhraseButton));
        assertNotNull(confirm);
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // Import succeeds when the controller's address becomes that phrase's wallet and the
        // import screen has left the stack.
        waitFor(() -> CHARLES_ADDRESS.equals(controller.getAddress()) && !activity.getMainLayout().getFragmentStack().contains(importing));

        byte[] key = WalletEngine2.secretPhraseToPublicKey(phrase(SELF_PHRASE));
        // Verify mode checks the typed phrase against the given public key.
        WalletImportFragment verify = show(activity, new WalletImportFragment().setPublicKey(key));
        find(verify.fragmentView, WalletFragment.SegmentedControl.class).get(0).getChildAt(1).performClick();
        fields = find(verify.fragmentView, WalletWordField.class);
        words = SELF_PHRASE.split(" ");
        for (int i = 0; i < 24; i++) {
            // Replacing only the last word is enough to make the phrase fail to match the key.
            fields.get(i).setText(i == 23 ? "zoo" : words[i]);
        }
        button(verify.fragmentView, LocaleController.getString(R.string.importPhraseButton)).performClick();
        assertTrue("a wrong word keeps the screen", activity.getMainLayout().getFragmentStack().contains(verify));
        fields.get(23).setText(words[23]);
        button(verify.fragmentView, LocaleController.getString(R.string.importPhraseButton)).performClick();
        waitFor(() -> !activity.getMainLayout().getFragmentStack().contains(verify));
        // Passing verification leaves the keystore holding the verified key for the client user,
        // in place of the one imported above.
        assertTrue(Arrays.equals(key, controller.keyStore.getPublicKey(UserConfig.getInstance(0).getClientUserId())));
    }

    /** J8: the words are shown in two columns and confirming three of them runs the finish listener. */
    @Test
    public void wordsShowAndConfirm() throws Exception {
        LaunchActivity activity = start();
        boolean[] finished = {false};
        WalletWordsFragment words = show(activity, new WalletWordsFragment().setWords(phrase(SELF_PHRASE)).setOnFinishListener(() -> finished[0] = true));
        // Each word is shown as its number and the word, so the 24th appears as "24. thrive".
        assertTrue(text(words.fragmentView).contains("24. thrive"));
        button(words.fragmentView, LocaleController.getString(R.string.WalletWordsButton)).performClick();
        waitFor(() -> top(activity) instanceof WalletConfirmFragment);
        WalletConfirmFragment confirm = (WalletConfirmFragment) top(activity);
        String[] all = SELF_PHRASE.split(" ");
        // asked holds the phrase indices the screen asks for; one wrong word makes check() false.
        confirm.fields.get(0).setText("wrong");
        assertFalse(confirm.check());
        for (int i = 0; i < 3; i++) {
            confirm.fields.get(i).setText(all[confirm.asked[i]]);
        }
        assertTrue(confirm.check());
        waitFor(() -> finished[0]);
    }

    /** J9: connected apps are listed from the stand-in and one is disconnected from its details sheet. */
    @Test
    public void connectedAppsListAndDisconnect() throws Exception {
        LaunchActivity activity = start();
        signIn(SELF_PHRASE);
        WalletController controller = WalletController.getInstance(0);
        ConnectedAppsFragment fragment = show(activity, new ConnectedAppsFragment());
        waitFor(() -> text(fragment.fragmentView).contains("Analytical Exchange") && text(fragment.fragmentView).contains("Difference Games"));
        // Records the session count so the disconnect can be checked as exactly one fewer.
        int before = controller.tonConnect.sessions.size();
        for (int i = 0; i < fragment.listView.adapter.getItemCount(); i++) {
            // Finds the row by identity with the first session, and clicking it opens that app's
            // details sheet.
            if (fragment.listView.adapter.getItem(i).object == controller.tonConnect.sessions.get(0)) {
                fragment.onClick(fragment.listView.adapter.getItem(i), null, i, 0, 0);
            }
        }
        button(topSheet(), LocaleController.getString(R.string.ConnectedAppButton)).performClick();
        waitFor(() -> !text(fragment.fragmentView).contains("Analytical Exchange"));
        assertEquals(before - 1, controller.tonConnect.sessions.size());
        TL_wallet.getTonConnectSessions request = new TL_wallet.getTonConnectSessions();
        int[] onServer = {-1};
        // Runnable::run runs the callback on the thread that delivers the response; the server's
        // list must also have one session fewer.
        ConnectionsManager.getInstance(0).sendRequestTyped(request, Runnable::run, (r, e) -> onServer[0] = r.sessions.size());
        waitFor(() -> onServer[0] >= 0);
        assertEquals(before - 1, onServer[0]);
    }

    /** J10: a bot's signData is signed with the wallet's key, and its transaction is sent and answered with the message hash. */
    @Test
    public void widgetCallsSignDataAndSendTransaction() throws Exception {
        LaunchActivity activity = start();
        WalletController controller = signIn(SELF_PHRASE);
        TLRPC.User bot = MessagesController.getInstance(0).getUser(1002L);
        Answers answer = new Answers();
        JSONObject sign = new JSONObject().put("method", "signData").put("payload", new JSONObject().put("type", "text").put("text", "I agree"));
        WidgetDialogs.handleWidgetCall(activity, 0, bot, sign, null, answer);
        View sheet = topSheet();
        // Lets the sheet's content finish loading before its last button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        find(sheet, ActionButton.class).get(find(sheet, ActionButton.class).size() - 1).performClick();
        passBiometricPrompt();
        waitFor(() -> answer.result != null);
        TLRPC.TL_widgetQueryTypeSignData signed = (TLRPC.TL_widgetQueryTypeSignData) answer.result;
        JSONObject data = new JSONObject(signed.sign_data.data);
        // The signature must verify against the wallet's public key over the message rebuilt from
        // the returned fields.
        byte[] message = signDataMessage(data);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, new Ed25519PublicKeyParameters(controller.getPublicKey(), 0));
        verifier.update(message, 0, message.length);
        assertTrue(verifier.verifySignature(Base64.decode(data.getString("signature"), Base64.DEFAULT)));
        assertEquals(SELF_ADDRESS, signed.wallet.address);
        assertNotNull(signed.wallet.state_init);

        // Clears the result so the same Answers instance can be reused for the transaction call.
        answer.result = null;
        long charlesBefore = networkBalance(CHARLES_ADDRESS);
        int now = ConnectionsManager.getInstance(0).getCurrentTime();
        JSONObject tx = new JSONObject().put("transaction", new JSONObject().put("valid_until", now + 600)
                .put("messages", new org.json.JSONArray().put(new JSONObject().put("address", CHARLES_ADDRESS).put("amount", "200000000"))));
        WidgetDialogs.handleWidgetCall(activity, 0, bot, tx, null, answer);
        View txSheet = topSheet();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        ActionButton confirm = find(txSheet, ActionButton.class).get(find(txSheet, ActionButton.class).size() - 1);
        waitFor(confirm::isEnabled);
        confirm.performClick();
        passBiometricPrompt();
        waitFor(() -> answer.result != null);
        TLRPC.TL_widgetQueryTypeSentTransaction sent = (TLRPC.TL_widgetQueryTypeSentTransaction) answer.result;
        assertEquals(charlesBefore + 200_000_000L, networkBalance(CHARLES_ADDRESS));
        // The server must know exactly one transaction by the hash the bot received.
        TL_wallet.getTransactionsByMsgHash lookup = new TL_wallet.getTransactionsByMsgHash();
        lookup.msg_hash.add(sent.msg_hash);
        int[] found = {-1};
        ConnectionsManager.getInstance(0).sendRequestTyped(lookup, Runnable::run, (r, e) -> found[0] = r.transactions.size());
        waitFor(() -> found[0] >= 0);
        assertEquals("the hash the bot gets is the one the network knows", 1, found[0]);
    }

    /** The signData message of TON Connect, rebuilt from the answer. */
    private static byte[] signDataMessage(JSONObject data) throws Exception {
        // The address field has the form "workchain:hex", split at the colon.
        String[] raw = data.getString("address").split(":");
        byte[] domain = data.getString("domain").getBytes(StandardCharsets.UTF_8);
        byte[] text = data.getJSONObject("payload").getString("text").getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(2 + 22 + 4 + 32 + 4 + domain.length + 8 + 3 + 4 + text.length);
        b.put((byte) 0xff).put((byte) 0xff).put("ton-connect/sign-data/".getBytes(StandardCharsets.UTF_8))
                .putInt(Integer.parseInt(raw[0])).put(Utilities.hexToBytes(raw[1])).putInt(domain.length).put(domain)
                .putLong(data.getLong("timestamp")).put("txt".getBytes(StandardCharsets.UTF_8)).putInt(text.length).put(text);
        // The signed value is the SHA-256 digest of the buffer, not the buffer itself.
        return MessageDigest.getInstance("SHA-256").digest(b.array());
    }

    /** J10 rules: an expired request, too many messages, a foreign from address and a bad address fail before any sheet. */
    @Test
    public void widgetRefusesBadTransactions() throws Exception {
        LaunchActivity activity = start();
        signIn(SELF_PHRASE);
        int now = ConnectionsManager.getInstance(0).getCurrentTime();
        JSONObject message = new JSONObject().put("address", CHARLES_ADDRESS).put("amount", "1");
        // Four bodies are tried: one whose valid_until is already past, one with five messages,
        // one whose from is a different wallet, and one whose recipient has its first two
        // characters replaced by "EQ".
        JSONObject[] refused = {
                new JSONObject().put("valid_until", now - 1).put("messages", new org.json.JSONArray().put(message)),
                new JSONObject().put("messages", new org.json.JSONArray().put(message).put(message).put(message).put(message).put(message)),
                new JSONObject().put("from", CHARLES_ADDRESS).put("messages", new org.json.JSONArray().put(message)),
                new JSONObject().put("messages", new org.json.JSONArray().put(new JSONObject().put("address", "EQ" + CHARLES_ADDRESS.substring(2)).put("amount", "1"))),
        };
        Answers answer = new Answers();
        for (JSONObject transaction : refused) {
            WidgetDialogs.handleWidgetCall(activity, 0, MessagesController.getInstance(0).getUser(1002L), new JSONObject().put("transaction", transaction), null, answer);
        }
        // Each refused call must report exactly one failure and never a result.
        assertEquals(refused.length, answer.failures);
        assertNull(answer.result);
    }

    /** J13: the hash of a sent message (with and without the first message's state init) is the one the network indexes it by; a broken bag of cells gives null. */
    @Test
    public void messageHashMatchesTheNetworks() throws Exception {
        start();
        List<WalletEngine2.OutMessage> messages = java.util.Collections.singletonList(new WalletEngine2.OutMessage(
                WalletEngine2.Address.parse(CHARLES_ADDRESS), 5_000_000L, WalletEngine2.commentCell("thanks"), null, 3));
        // Runs for two wallets, ENGINE and SELF, so the hash is checked both with and without a
        // state init on the first message.
        for (String[] wallet : new String[][]{{ENGINE_PHRASE, ENGINE_ADDRESS}, {SELF_PHRASE, SELF_ADDRESS}}) {
            int[] seqno = {-1};
            // The transfer is built on the wallet's current seqno as read from the network.
            WalletController.getInstance(0).loadWalletState(wallet[1], (state, error) -> seqno[0] = state.seqno);
            waitFor(() -> seqno[0] >= 0);
            TL_wallet.sendTransfer transfer = WalletEngine2.buildTransfer(WalletEngine2.phraseToSeed(phrase(wallet[0])), null, wallet[1], seqno[0],
                    ConnectionsManager.getInstance(0).getCurrentTime(), messages);
            String[] hash = {null};
            // Stores either the network's message hash or the error text; an error then fails the
            // comparison below.
            ConnectionsManager.getInstance(0).sendRequest(transfer, (r, e) -> hash[0] = e != null ? e.text
                    : ((org.telegram.tgnet.tl.TL_update.TL_updateSentWalletTransaction) ((TLRPC.Updates) r).updates.get(0)).msg_hash);
            waitFor(() -> hash[0] != null);
            String hex = BitStreamHasher.computeHashHex(transfer.data_normal);
            assertNotNull(hex);
            // The locally computed hex hash is turned into Base64 to compare with the network's
            // msg_hash.
            assertEquals(hash[0], Base64.encodeToString(Utilities.hexToBytes(hex), Base64.NO_WRAP));
        }
        // Seqno 1 and time 1 are used only to get well-formed bytes to break.
        byte[] broken = WalletEngine2.buildTransfer(WalletEngine2.phraseToSeed(phrase(SELF_PHRASE)), null, SELF_ADDRESS, 1, 1, messages).data_normal;
        // Both a half-length copy and a zeroed first byte must give null, not a hash.
        assertNull(BitStreamHasher.computeHashHex(Arrays.copyOf(broken, broken.length / 2)));
        broken[0] = 0;
        assertNull(BitStreamHasher.computeHashHex(broken));
    }

    /** J14: the device check passes through the biometric prompt, and through the credential screen's result. */
    @Test
    public void biometricAuthPassesThroughTheDevice() throws Exception {
        LaunchActivity activity = start();
        String[] result = {"pending", "pending", "pending"};
        // authenticate blocks its thread, so each check runs on its own thread while waitFor pumps
        // the looper.
        Thread older = new Thread(() -> {
            try {
                result[2] = BiometricAuth.authenticate("k", false, () -> true);
            } catch (InterruptedException ignored) {
            }
        });
        older.start();
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        Thread biometric = new Thread(() -> {
            try {
                result[0] = BiometricAuth.authenticate("k", false, () -> true);
            } catch (InterruptedException ignored) {
            }
        });
        biometric.start();
        waitFor(() -> !"pending".equals(result[2]));
        // Starting a second check ends the first with AUTH_CANCELED, and null then means success.
        assertEquals("a newer check ends the older one at once", "AUTH_CANCELED", result[2]);
        passBiometricPrompt();
        waitFor(() -> !"pending".equals(result[0]));
        assertNull(result[0]);

        // A secure device enables the credential path, which is expected to start an activity for
        // result.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Thread credential = new Thread(() -> {
            try {
                result[1] = BiometricAuth.authenticate("k", true, () -> true);
            } catch (InterruptedException ignored) {
            }
        });
        credential.start();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Feeding RESULT_OK back completes the credential check.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        waitFor(() -> !"pending".equals(result[1]));
        assertNull(result[1]);

        String[] closed = {null};
        PasscodeFailureActivity passcode = new PasscodeFailureActivity(WalletController.getInstance(0), org.telegram.ui.PasscodeActivity.TYPE_CHECK, new boolean[1], e -> closed[0] = (String) e);
        activity.presentFragment(passcode);
        // Closing the passcode screen without an entry must report PASSCODE_FAILED through the
        // callback.
        passcode.finishFragment();
        waitFor(() -> closed[0] != null);
        assertEquals("PASSCODE_FAILED", closed[0]);
    }
}
