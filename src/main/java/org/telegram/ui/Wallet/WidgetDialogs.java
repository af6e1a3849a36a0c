/*
 * Runs a bot's wallet request as a confirmation bottom sheet and reports the outcome through a
 * WidgetCallback. handleWidgetCall waits for the WalletController to load, then processWidgetCall
 * validates the JSON request. It opens either a sign-data sheet or a transaction sheet that
 * previews the fee. Confirming asks the controller for the secret phrase, does signing or transfer
 * preparation off the UI thread, and sends the result back on the UI thread. Each sheet shares a
 * DialogState that blocks double taps, tracks busy and cancelled state, and makes sure the
 * callback is resolved exactly once.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeColorHelper;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColorStyle;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.AvatarImageView;
import org.telegram.ui.Stories.recorder.ActionButton;

public abstract class WidgetDialogs {

    /**
     * Receives the outcome of one widget request; once() and DialogState together make sure only
     * the first of these four calls reaches the caller.
     */
    public interface WidgetCallback {
        void onResult(TLRPC.WidgetQueryType result);
        void onCancel();
        void onFailure();
        void onDismiss();
    }

    /**
     * Entry point: processes the request now if the wallet controller has loaded, otherwise when
     * it finishes loading, giving up with onFailure after 10 seconds.
     */
    public static void handleWidgetCall(Context context, int currentAccount, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, WidgetCallback callback) {
        // Every later path uses this wrapper, so a success, cancel, failure or dismiss that
        // arrives after another outcome is dropped.
        WidgetCallback safeCallback = once(callback);
        WalletController controller = WalletController.getInstance(currentAccount);
        // Shared between the load listener and the timeout so that whichever fires first wins and
        // the other becomes a no-op; both run on the UI thread, so a plain array flag is enough.
        boolean[] handled = {false};

        Runnable process = () -> {
            if (handled[0]) {
                return;
            }
            handled[0] = true;
            processWidgetCall(context, currentAccount, bot, request, resourcesProvider, safeCallback);
        };

        if (controller.isLoaded()) {
            process.run();
            return;
        }

        // The entry is removed only by the timeout below, which runs even when loading already
        // handled the call; by then handled[0] is true and it just returns.
        pendingCalls.add(process);
        controller.addOnLoadedListener(process);
        // Timeout path: if the controller has not loaded within 10000 ms, report the wallet as
        // unavailable and fail the call.
        AndroidUtilities.runOnUIThread(() -> {
            pendingCalls.remove(process);
            if (handled[0]) {
                return;
            }
            handled[0] = true;
            BulletinFactory.showError(LocaleController.getString(R.string.WalletUnavailable));
            safeCallback.onFailure();
        }, 10000);
    }

    /**
     * Checks that a wallet exists, validates the request against its address, and routes it by its
     * "method" field to the sign-data sheet or the transaction sheet.
     */
    private static void processWidgetCall(Context context, int currentAccount, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, WidgetCallback callback) {
        WalletController controller = WalletController.getInstance(currentAccount);
        String address = controller.getAddress();
        byte[] publicKey = controller.getPublicKey();
        // All three parts are needed later: the address and key for validation and signing, the
        // engine for previews and transfers.
        if (address == null || publicKey == null || controller.getEngine() == null) {
            BulletinFactory.showError(LocaleController.getString(R.string.WalletUnavailable));
            callback.onFailure();
            return;
        }
        // Server-synchronised time is used so that validUntil checks inside validateTransaction
        // match the network's clock rather than the device's.
        int nowTime = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
        try {
            // Only the exact method "signData" takes the sign path; any other or missing method is
            // treated as a transaction and must carry a "transaction" object.
            if ("signData".equals(request.optString("method"))) {
                JSONObject payload = request.getJSONObject("payload");
                WalletUtils.validateSignData(payload, address);
                // The key is cloned so the sheet keeps its own snapshot; isSameWallet later
                // compares the snapshot against the controller's current key.
                showTextDialog(context, currentAccount, bot, payload, address, publicKey.clone(), resourcesProvider, callback);
                return;
            }
            JSONObject transaction = request.getJSONObject("transaction");
            WalletUtils.validateTransaction(transaction, address, nowTime);
            showTransactionDialog(context, currentAccount, bot, new WalletUtils.TransactionRequest(transaction), address, publicKey.clone(), resourcesProvider, callback);
        } catch (Exception e) {
            BulletinFactory.showError(WalletUtils.formatError("widget call", e));
            callback.onFailure();
        }
    }

    /**
     * Builds the sign-data sheet. On confirm it fetches the secret phrase, signs the payload on
     * the global queue and resolves with a TL_widgetQueryTypeSignData carrying the signed JSON and
     * wallet info.
     */
    private static void showTextDialog(Context context, int currentAccount, TLRPC.User bot, JSONObject payload, String walletAddress, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, WidgetCallback callback) {
        WalletController controller = WalletController.getInstance(currentAccount);
        // Payloads whose type is "text" show their text verbatim in monospace with an extra
        // warning; every other type shows only a generic sign-data label.
        boolean personalSign = "text".equals(payload.optString("type"));
        PagedSheet dialog = new PagedSheet(context, resourcesProvider).setStartPosition(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addUserHeader(context, root, bot, LocaleController.formatString(R.string.WidgetSignDataTitle, UserObject.getUserName(bot)), resourcesProvider);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        ThemeColorHelper.setBackgroundDrawableSpecOnlyWith(
            card,
            Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_cardBackground, resourcesProvider)),
            ThemeColorHelper.colorSpec(Theme.key_cardBackground),
            resourcesProvider
        );

        TextView subtitle = WalletUtils.createTextView(context, LocaleController.getString(personalSign ? R.string.WidgetSignTextLabel : R.string.WidgetSignDataLabel), 14, resourcesProvider);
        subtitle.setGravity(android.view.Gravity.LEFT);
        subtitle.setTypeface(AndroidUtilities.bold());
        ThemeColorHelper.setTextColorWith(subtitle, personalSign ? Theme.key_signTextLabel : Theme.key_signDataLabel, resourcesProvider);
        card.addView(subtitle, LayoutHelper.createLinear(-1, -2, 0f, 0f, 0f, personalSign ? 12f : 4f));

        TextView value = WalletUtils.createTextView(
            context,
            personalSign ? payload.optString("text") : LocaleController.getString(R.string.WidgetSignDataText),
            personalSign ? 14 : 16,
            resourcesProvider
        );
        value.setGravity(android.view.Gravity.LEFT);
        if (personalSign) {
            value.setTypeface(android.graphics.Typeface.MONOSPACE);
        }
        card.addView(value, LayoutHelper.createLinear(-1, -2));

        // The card scrolls once it would exceed 320 dp, so a long text cannot push the buttons off
        // screen.
        ScrollView scrollView = createScrollView(context, 320);
        scrollView.addView(card);
        root.addView(scrollView, LayoutHelper.createLinear(-1, -2, 12f, 4f, 12f, 0f));

        PagedSheet.SheetPageFrame frame = new PagedSheet.SheetPageFrame(context);
        frame.getContent().addView(root, LayoutHelper.createFrame(-1, -2f));
        dialog.addPageView(frame);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        if (personalSign) {
            TextView warning = WalletUtils.createTextView(context, LocaleController.getString(R.string.WidgetSignTextWarning), 14, resourcesProvider);
            warning.setGravity(android.view.Gravity.LEFT);
            ThemeColorHelper.setTextColorWith(warning, Theme.key_windowBackgroundWhiteHintText, resourcesProvider);
            footer.addView(warning, LayoutHelper.createLinear(-1, -2, 36f, 12f, 36f, 0f));
        }
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ActionButton cancel = new ActionButton(context, resourcesProvider).rounded().secondary();
        cancel.setText(LocaleController.getString(R.string.Cancel));
        ActionButton confirm = new ActionButton(context, resourcesProvider).rounded();
        confirm.setText(LocaleController.getString(R.string.WidgetSignConfirm));
        buttons.addView(cancel, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(confirm, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        dialog.setFooter(footer);

        DialogState state = new DialogState(dialog, callback);
        // Both buttons stay disabled during the 700 ms after opening and while a signature is in
        // progress; showDialog re-runs this when the window ends.
        Runnable update = () -> {
            boolean afterOpen = state.isRecentlyOpened();
            confirm.setEnabled(!afterOpen && !state.busy);
            cancel.setEnabled(!afterOpen && !state.busy);
        };
        state.onUpdate = update;

        cancel.setOnClickListener(v -> {
            if (!state.isRecentlyOpened() && !state.busy) {
                state.complete(WidgetCallback::onCancel);
            }
        });
        // Sets busy before asking for the phrase, so repeated taps and sheet dismissal (canDismiss
        // returns !busy) are blocked until the request settles.
        confirm.setOnClickListener(v -> {
            if (state.isRecentlyOpened() || state.busy) {
                return;
            }
            state.busy = true;
            confirm.setLoading(true);
            update.run();
            controller.requestSecretPhrase(true, false, (secretPhrase, error) -> {
                // If the sheet was closed while the phrase prompt was open, cancel() has already
                // reported onCancel, so the late phrase is ignored.
                if (state.cancelled) {
                    return;
                }
                // A null phrase without an error is treated as the user backing out: the sheet
                // returns to its idle state with no message, and the user can try again.
                if (secretPhrase == null || error != null) {
                    state.busy = false;
                    confirm.setLoading(false);
                    if (error != null) {
                        BulletinFactory.showError(error, dialog.container, resourcesProvider);
                    }
                    update.run();
                    return;
                }
                // The wallet may have been replaced while the prompt was open; signing with a
                // different key than the one validated against would mismatch the request, so the
                // call fails instead.
                if (!isSameWallet(controller, walletAddress, publicKey)) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WalletUnavailable));
                    state.complete(WidgetCallback::onFailure);
                    return;
                }
                // The copy belongs to the background task and is closed in its finally block,
                // whatever happens to the controller's instance.
                WalletController.SecretPhrase phrase = secretPhrase.copy();
                int now = ConnectionsManager.getInstance(currentAccount).getCurrentTime();
                // The bot id forms the dapp identifier passed into the signature, e.g. bot id
                // 12345 gives "bot12345".
                String dappId = "bot" + bot.id;
                Utilities.globalQueue.postRunnable(() -> {
                    JSONObject signed = null;
                    String signError = null;
                    byte[] stateInit = null;
                    try {
                        signed = WalletEngine2.signData(phrase, createTonConnectSession(), walletAddress, publicKey, payload, dappId, now);
                        // A null state init is tolerated; buildUserWallet then omits both public
                        // key and state init.
                        stateInit = getStateInit(phrase, walletAddress, publicKey);
                    } catch (Exception e) {
                        signError = WalletUtils.formatError("widget sign data", e);
                    } finally {
                        phrase.close();
                    }
                    String finalError = signError;
                    byte[] finalStateInit = stateInit;
                    JSONObject finalSigned = signed;
                    // Back on the UI thread: any exception from signData leaves finalSigned null
                    // and ends the call with onFailure after showing the formatted error.
                    AndroidUtilities.runOnUIThread(() -> {
                        if (finalSigned == null) {
                            BulletinFactory.showError(finalError);
                            state.complete(WidgetCallback::onFailure);
                            return;
                        }
                        TLRPC.TL_widgetQueryTypeSignData signResult = new TLRPC.TL_widgetQueryTypeSignData();
                        signResult.wallet = buildUserWallet(controller, walletAddress, publicKey, finalStateInit);
                        signResult.sign_data = new TLRPC.TL_dataJSON();
                        signResult.sign_data.data = finalSigned.toString();
                        state.complete(callback2 -> callback2.onResult(signResult));
                    });
                });
            });
        });

        // update runs right after showing so the buttons start disabled for the 700 ms protection
        // window.
        showDialog(dialog, state);
        update.run();
    }

    /**
     * Builds the transaction sheet: it shows the total and each outgoing message, previews the
     * fee, and on confirm prepares and sends the transfer, resolving with a
     * TL_widgetQueryTypeSentTransaction.
     */
    private static void showTransactionDialog(Context context, int currentAccount, TLRPC.User bot, WalletUtils.TransactionRequest preview, String walletAddress, byte[] publicKey, Theme.ResourcesProvider resourcesProvider, WidgetCallback callback) {
        WalletController controller = WalletController.getInstance(currentAccount);
        PagedSheet dialog = new PagedSheet(context, resourcesProvider).setStartPosition(Theme.getColor(Theme.key_dialogBackground, resourcesProvider));
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addUserHeader(context, root, bot, LocaleController.formatString(R.string.WidgetTransactionTitle, UserObject.getUserName(bot)), resourcesProvider);

        WalletCardView wallet = new WalletCardView(context, false, R.drawable.ic_wallet, 24);
        wallet.getCardHolderView().setMaxLines(2);
        wallet.getCardHolderView().setSingleLine(false);
        // The card shows the first message's recipient, so messages must be non-empty;
        // validateTransaction has already accepted the request at this point.
        wallet.setCardHolder(WalletImportFragment.formatPhrase(preview.messages.get(0).address));
        wallet.getBalanceView().setText(WalletUtils.formatBalance(preview.totalAmount));
        wallet.getUsdBalanceView().setText(controller.formatUsdBalance(preview.totalAmount));
        root.addView(wallet, LayoutHelper.createLinear(-1, -2));

        ViewGroup messages = WalletUtils.createSection(context, LocaleController.getString(R.string.WidgetTransactionMessages), resourcesProvider);
        // One row per message; a message is labelled as carrying a payload only when it has a
        // payload and no comment, and its amount is negated to display as outgoing.
        for (WalletUtils.TransactionRequest.Message message : preview.messages) {
            messages.addView(WalletUtils.createTransferRow(
                context,
                ColorStyle.BLUE,
                R.drawable.ic_send,
                LocaleController.getString(message.payload != null && message.comment == null ? R.string.WalletMessageWithPayload : R.string.WalletMessageTransfer),
                LocaleController.formatString(R.string.WalletMessageRecipient, WalletUtils.shortAddress(message.address)),
                WalletUtils.formatSignedAmount(-message.amount),
                message.comment,
                resourcesProvider
            ), LayoutHelper.createLinear(-1, -2));
        }
        // The message list scrolls beyond 240 dp so that many messages cannot push the footer off
        // screen.
        ScrollView scrollView = createScrollView(context, 240);
        scrollView.addView(messages);
        root.addView(scrollView, LayoutHelper.createLinear(-1, -2, 12f, 6f, 12f, 0f));

        PagedSheet.SheetPageFrame frame = new PagedSheet.SheetPageFrame(context);
        frame.getContent().addView(root, LayoutHelper.createFrame(-1, -2f));
        dialog.addPageView(frame);

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        TextView status = WalletUtils.createTextView(context, null, 14, resourcesProvider);
        ThemeColorHelper.setTextColorWith(status, Theme.key_windowBackgroundWhiteHintText, resourcesProvider);
        footer.addView(status, LayoutHelper.createLinear(-1, -2, 20f, 16f, 20f, 16f));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        ActionButton cancel = new ActionButton(context, resourcesProvider).rounded().secondary();
        cancel.setText(LocaleController.getString(R.string.WidgetTransactionCancel));
        ActionButton confirm = new ActionButton(context, resourcesProvider).rounded();
        confirm.setText(LocaleController.getString(R.string.WidgetTransactionConfirm));
        buttons.addView(cancel, LayoutHelper.createLinear(0, 44, 1f, 0, 0, 6, 0));
        buttons.addView(confirm, LayoutHelper.createLinear(0, 44, 1f, 6, 0, 0, 0));
        footer.addView(buttons);
        dialog.setFooter(footer);

        DialogState state = new DialogState(dialog, callback);
        // 0 - loading fee, 1 - ready, 2 - insufficient balance, 3 - error
        int[] feeStatus = {0};
        // In status 2 the confirm button turns into a top-up button and stays enabled; in loading
        // or error states it is disabled.
        Runnable update = () -> {
            boolean afterOpen = state.isRecentlyOpened();
            confirm.setText(LocaleController.getString(feeStatus[0] == 2 ? R.string.WalletTopUp : R.string.WidgetTransactionConfirm));
            confirm.setEnabled(!afterOpen && !state.busy && (feeStatus[0] == 1 || feeStatus[0] == 2));
            cancel.setEnabled(!afterOpen && !state.busy);
        };
        // Held in an array so the balance observer, created before the runnable exists, can still
        // call it.
        Runnable[] fetchFee = new Runnable[1];
        // While the balance is too low, each balance update is checked; once it covers the total
        // (e.g. total 5 with balance rising from 3 to 6) the fee is fetched again.
        NotificationCenter.NotificationCenterDelegate balance = (id, account, args) -> {
            if (feeStatus[0] == 2 && controller.getBalance() >= preview.totalAmount) {
                fetchFee[0].run();
            }
        };
        NotificationCenter.getInstance(currentAccount).addObserver(balance, NotificationCenter.walletBalanceUpdated);
        // Runs from DialogState.cancel(), which the dismiss listener calls on every close, so the
        // observer is removed however the sheet ends.
        state.onCancelAction = () -> NotificationCenter.getInstance(currentAccount).removeObserver(balance, NotificationCenter.walletBalanceUpdated);
        state.onUpdate = update;
        // Fetching is skipped while a send is in progress or after close, so a balance update
        // cannot reset the status under an active transfer.
        fetchFee[0] = () -> {
            if (state.cancelled || state.busy) {
                return;
            }
            feeStatus[0] = 0;
            SpannableStringBuilder loading = new SpannableStringBuilder(" ");
            // A single space carries a LoadingSpan 80 dp wide, which stands in for the fee inside
            // the WalletFee string until the preview returns.
            loading.setSpan(new LoadingSpan(status, AndroidUtilities.dp(80)), 0, loading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            status.setText(LocaleController.formatString(R.string.WalletFee, loading));
            update.run();

            WalletEngine2 engine = controller.getEngine();
            if (engine == null) {
                feeStatus[0] = 3;
                status.setText(LocaleController.getString(R.string.WalletUnknownError));
                update.run();
                return;
            }
            // The same cancelled/busy guard is repeated because the preview can finish after the
            // sheet closed or after the user confirmed.
            engine.previewTonConnect(preview, (fee, error) -> {
                if (state.cancelled || state.busy) {
                    return;
                }
                // Only a trace that succeeded and is complete counts as ready. Any failed preview
                // is reported as insufficient balance if the balance is below the total, otherwise
                // as an unknown error.
                if (fee != null && fee.traceSucceeded && !fee.traceIncomplete) {
                    feeStatus[0] = 1;
                    CharSequence ton = WalletController.formatTon(fee.fee, true);
                    CharSequence usd = controller.formatUsd(fee.fee, true);
                    // The USD part is added only when the controller can format one; otherwise the
                    // fee is shown in TON alone.
                    status.setText(TextUtils.isEmpty(usd) ? LocaleController.formatString(R.string.WalletFee, ton) : LocaleController.formatString(R.string.WalletFeeWithUsd, ton, usd));
                } else if (controller.getBalance() < preview.totalAmount) {
                    feeStatus[0] = 2;
                    status.setText(LocaleController.getString(R.string.WalletInsufficientBalance));
                } else {
                    feeStatus[0] = 3;
                    status.setText(LocaleController.getString(R.string.WalletUnknownError));
                    if (error != null) {
                        WalletUtils.logError("widget preview", error);
                    }
                }
                update.run();
            });
        };

        cancel.setOnClickListener(v -> {
            if (!state.isRecentlyOpened() && !state.busy) {
                state.complete(WidgetCallback::onCancel);
            }
        });
        confirm.setOnClickListener(v -> {
            if (state.isRecentlyOpened() || state.busy) {
                return;
            }
            // With too little balance, the tap opens top-up for the shortfall, e.g. total 5 and
            // balance 3 asks for 2. The sheet stays open so the balance observer can refresh the
            // fee.
            if (feeStatus[0] == 2) {
                WalletFragment.showTopUp(currentAccount, preview.totalAmount - controller.getBalance(), result -> {});
                return;
            }
            if (feeStatus[0] == 1) {
                ConnectionsManager connection = ConnectionsManager.getInstance(currentAccount);
                // A validUntil of 0 means no deadline; otherwise a request that expired while the
                // sheet was open fails before any phrase prompt.
                if (preview.validUntil != 0 && preview.validUntil <= connection.getCurrentTime()) {
                    BulletinFactory.showError(LocaleController.getString(R.string.WidgetTransactionExpired));
                    state.complete(WidgetCallback::onFailure);
                    return;
                }

                state.busy = true;
                confirm.setLoading(true);
                update.run();
                // Returns the sheet to idle for a retry after a declined prompt or a missing
                // engine; the error is shown inside the sheet's container when present.
                Utilities.Callback<String> finishWithError = error -> {
                    state.busy = false;
                    confirm.setLoading(false);
                    if (error != null) {
                        BulletinFactory.showError(error, dialog.container, resourcesProvider);
                    }
                    update.run();
                };
                controller.requestSecretPhrase(true, false, (secretPhrase, error) -> {
                    if (state.cancelled) {
                        return;
                    }
                    if (secretPhrase == null || error != null) {
                        finishWithError.run(error);
                        return;
                    }
                    // Guards against the wallet changing while the prompt was open, as in the
                    // sign-data flow.
                    if (!isSameWallet(controller, walletAddress, publicKey)) {
                        BulletinFactory.showError(LocaleController.getString(R.string.WalletUnavailable));
                        state.complete(WidgetCallback::onFailure);
                        return;
                    }
                    WalletEngine2 engine = controller.getEngine();
                    if (engine == null) {
                        finishWithError.run(LocaleController.getString(R.string.WalletUnavailable));
                        return;
                    }
                    WalletController.SecretPhrase phrase = secretPhrase.copy();
                    Utilities.globalQueue.postRunnable(() -> {
                        // The state init is derived on the global queue. prepareTonConnectTransfer
                        // is then called on the UI thread, and the phrase copy is closed right
                        // after that call returns.
                        byte[] stateInit = getStateInit(phrase, walletAddress, publicKey);
                        AndroidUtilities.runOnUIThread(() -> {
                            try {
                                if (state.cancelled) {
                                    return;
                                }
                                // The transfer id combines the bot id with a random long so that
                                // each confirmation gets a distinct identifier.
                                engine.prepareTonConnectTransfer(phrase, preview, "widget:" + bot.id + ":" + Utilities.random.nextLong(), (transfer, prepareError) -> {
                                    sendTransferRequest(currentAccount, controller, dialog, state, transfer, prepareError, walletAddress, publicKey, stateInit, resourcesProvider);
                                });
                            } finally {
                                phrase.close();
                            }
                        });
                    });
                });
            }
        });

        showDialog(dialog, state);
        // The first fee preview starts as soon as the sheet is shown, with status 0 (loading).
        fetchFee[0].run();
    }

    private static void addUserHeader(Context context, LinearLayout root, TLRPC.User user, CharSequence title, Theme.ResourcesProvider resourcesProvider) {
        AvatarImageView avatar = new AvatarImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(38));
        AvatarDrawable drawable = new AvatarDrawable();
        drawable.setInfo(user);
        avatar.setForUser(user, drawable);
        root.addView(avatar, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        TextView titleView = WalletUtils.createTextView(context, title, 20, resourcesProvider);
        titleView.setTypeface(AndroidUtilities.bold());
        root.addView(titleView, LayoutHelper.createLinear(-1, -2, 24, 12, 24, 0));

        String username = UserObject.getPublicUsername(user);
        if (!TextUtils.isEmpty(username)) {
            root.addView(WalletUtils.createUsernameView(context, '@' + username, resourcesProvider), LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 36, 6, 36, 12));
        } else {
            root.addView(new View(context), LayoutHelper.createLinear(-1, 12));
        }
    }

    /**
     * Each call creates a fresh session with a 32-byte random client id, stored as 64 lowercase
     * hex characters, and a separate 32-byte random nonce.
     */
    private static TL_wallet.tonConnectSession createTonConnectSession() {
        TL_wallet.tonConnectSession session = new TL_wallet.tonConnectSession();
        byte[] clientId = new byte[32];
        Utilities.random.nextBytes(clientId);
        session.dapp_client_id = Utilities.bytesToHex(clientId).toLowerCase(Locale.ROOT);
        session.nonce = new byte[32];
        Utilities.random.nextBytes(session.nonce);
        return session;
    }

    /**
     * True only when both the address and the key bytes still match what the sheet was opened
     * with, so a wallet swapped in the meantime is detected.
     */
    private static boolean isSameWallet(WalletController controller, String address, byte[] publicKey) {
        return Objects.equals(address, controller.getAddress()) && Arrays.equals(publicKey, controller.getPublicKey());
    }

    /**
     * Sends the prepared transfer and maps the server response to the callback: a sent-transaction
     * update with a hash gives onResult, and other outcomes give onFailure or onDismiss.
     */
    private static void sendTransferRequest(
        int currentAccount,
        WalletController controller,
        BottomSheet dialog,
        DialogState state,
        TL_wallet.sendTransfer request,
        String prepareError,
        String walletAddress,
        byte[] publicKey,
        byte[] stateInit,
        Theme.ResourcesProvider resourcesProvider
    ) {
        // Returns early only when the sheet was closed with no send in progress; while busy, the
        // result is still delivered even if the sheet was closed.
        if (state.cancelled && !state.busy) {
            return;
        }
        // A null request means preparation failed, so the call fails with the preparation error or
        // a generic one.
        if (request == null) {
            BulletinFactory.showError(prepareError != null ? prepareError : LocaleController.getString(R.string.WalletUnknownError));
            state.complete(WidgetCallback::onFailure);
            return;
        }
        // The response handler runs on the UI thread, so DialogState and the views can be touched
        // directly.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(request, AndroidUtilities::runOnUIThread, (response, error) -> {
            TL_update.TL_updateSentWalletTransaction transaction = null;
            TLRPC.Updates updates = response;
            TLRPC.TL_error walletError = error;
            if (updates != null) {
                if (updates.update instanceof TL_update.TL_updateSentWalletTransaction) {
                    transaction = (TL_update.TL_updateSentWalletTransaction) updates.update;
                }
                // The list is scanned after the single update field, so a matching entry in
                // updates.updates takes precedence, and the last match in the list wins.
                for (TLRPC.Update update : updates.updates) {
                    if (update instanceof TL_update.TL_updateSentWalletTransaction) {
                        transaction = (TL_update.TL_updateSentWalletTransaction) update;
                    }
                }
                // The whole Updates object is still handed to MessagesController on the stage
                // queue, so other changes in it are applied as well.
                Utilities.stageQueue.postRunnable(() -> MessagesController.getInstance(currentAccount).processUpdates(updates, false));
            }
            // A key-mismatch error is forwarded to the controller before deciding the callback
            // outcome.
            if (walletError != null && "WALLET_KEY_MISMATCH".equals(walletError.text)) {
                controller.onKeyMismatch();
            }
            if (transaction != null && !TextUtils.isEmpty(transaction.msg_hash)) {
                TLRPC.TL_widgetQueryTypeSentTransaction result = new TLRPC.TL_widgetQueryTypeSentTransaction();
                result.wallet = buildUserWallet(controller, walletAddress, publicKey, stateInit);
                // The hash is computed locally from the sent bits when possible; the server's
                // msg_hash is used only when that computation returns null.
                result.msg_hash = getMsgHash(request, transaction.msg_hash);
                state.complete(callback -> callback.onResult(result));
                return;
            }
            BulletinFactory.showError(WalletUtils.formatTLError("widget sendTransfer", walletError));
            // Only an error with code 400 is reported as onFailure; a missing error or any other
            // code resolves with onDismiss.
            state.complete(walletError == null || walletError.code != 400 ? WidgetCallback::onDismiss : WidgetCallback::onFailure);
        });
    }

    /**
     * Asks the crypto layer for the "account" item and Base64-decodes its walletStateInit. Any
     * exception, including a missing field, is logged and turns into null.
     */
    private static byte[] getStateInit(WalletController.SecretPhrase phrase, String address, byte[] publicKey) {
        try {
            JSONObject signed = WalletEngine2.tonConnectCrypto(phrase, createTonConnectSession(), address, publicKey, new JSONObject().put("account", true));
            return Base64.decode(signed.getJSONObject("account").getString("walletStateInit"), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Balance is read from the controller at build time. Public key and state init are set
     * together or not at all, so a null state init leaves only the address and balance.
     */
    private static TLRPC.TL_userWallet buildUserWallet(WalletController controller, String address, byte[] publicKey, byte[] stateInit) {
        TLRPC.TL_userWallet wallet = new TLRPC.TL_userWallet();
        wallet.address = address;
        wallet.balance = controller.getBalance();
        if (publicKey != null && stateInit != null) {
            wallet.public_key = publicKey;
            wallet.state_init = stateInit;
        }
        return wallet;
    }

    /**
     * Converts the local hex hash to standard Base64 without line breaks, e.g. hex "0a0b" becomes
     * the bytes 0x0a 0x0b and then Base64 "Cgs=".
     */
    private static String getMsgHash(TL_wallet.sendTransfer request, String fallback) {
        String hash = BitStreamHasher.computeHashHex(request.data_normal);
        return hash != null ? Base64.encodeToString(Utilities.hexToBytes(hash), Base64.NO_WRAP) : fallback;
    }

    /**
     * A ScrollView whose height is capped at maxHeightDp. For example, a parent allowing 1000 px
     * with a 240 dp cap at density 2 measures as AT_MOST 480 px, so short content wraps and long
     * content scrolls.
     */
    private static ScrollView createScrollView(Context context, int maxHeightDp) {
        return new ScrollView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.min(View.MeasureSpec.getSize(heightMeasureSpec), AndroidUtilities.dp(maxHeightDp)),
                    View.MeasureSpec.AT_MOST
                );
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
    }

    /**
     * Shows the sheet with two protections: it cannot be closed while busy, and an outside touch
     * cannot close it during the first 700 ms.
     */
    private static void showDialog(BottomSheet dialog, DialogState state) {
        dialog.setCanDismissWithTouchOutside(false);
        dialog.setDelegate(new BottomSheet.BottomSheetDelegate() {
            @Override
            public boolean canDismiss() {
                return !state.busy;
            }
        });
        // Every close, including one triggered by complete(), passes through cancel(). That is
        // where the cancel hook runs, and onCancel is sent if nothing was resolved yet.
        dialog.setOnDismissListener(dialog1 -> state.cancel());
        dialog.show();
        // The delay matches isRecentlyOpened's 700 ms. Re-running onUpdate here is what enables
        // the buttons, since nothing else refreshes them when the time window ends.
        AndroidUtilities.runOnUIThread(() -> {
            if (!state.cancelled) {
                dialog.setCanDismissWithTouchOutside(true);
                if (state.onUpdate != null) {
                    state.onUpdate.run();
                }
            }
        }, 700);
    }

    /**
     * Wraps a callback so that the first call of any of the four methods passes through and every
     * later call is dropped; one shared flag covers all of them.
     */
    private static WidgetCallback once(WidgetCallback callback) {
        boolean[] called = {false};
        return new WidgetCallback() {
            @Override
            public void onResult(TLRPC.WidgetQueryType result) {
                if (!called[0]) {
                    called[0] = true;
                    callback.onResult(result);
                }
            }

            @Override
            public void onCancel() {
                if (!called[0]) {
                    called[0] = true;
                    callback.onCancel();
                }
            }

            @Override
            public void onFailure() {
                if (!called[0]) {
                    called[0] = true;
                    callback.onFailure();
                }
            }

            @Override
            public void onDismiss() {
                if (!called[0]) {
                    called[0] = true;
                    callback.onDismiss();
                }
            }
        };
    }

    /**
     * Holds handleWidgetCall runnables that are still waiting for the wallet controller; each is
     * removed when its 10-second timeout fires.
     */
    private static final ArrayList pendingCalls = new ArrayList();

    /**
     * Per-sheet state shared by the button handlers and async callbacks, all touched on the UI
     * thread. It ensures the callback resolves exactly once, whether through complete() or a
     * close.
     */
    private static final class DialogState {
        final BottomSheet dialog;
        final WidgetCallback callback;
        /**
         * Measured with uptimeMillis, so changes to the wall clock cannot shorten or extend the
         * tap protection window.
         */
        final long openedAt = SystemClock.uptimeMillis();
        /**
         * Set once the sheet has been closed for any reason; async results check it to drop late
         * work.
         */
        boolean cancelled;
        /**
         * True while a phrase prompt, signature or transfer is in progress; it blocks the buttons,
         * fee refreshes and closing the sheet.
         */
        boolean busy;
        /**
         * Set by whichever of cancel() or complete() reaches the callback first.
         */
        boolean resolved;
        Runnable onUpdate;
        Runnable onCancelAction;

        DialogState(BottomSheet dialog, WidgetCallback callback) {
            this.dialog = dialog;
            this.callback = callback;
        }

        /**
         * Called from the dismiss listener. It runs the cancel hook once and reports onCancel only
         * if no other outcome was delivered.
         */
        void cancel() {
            if (!cancelled) {
                cancelled = true;
                if (onCancelAction != null) {
                    onCancelAction.run();
                }
                if (!resolved) {
                    resolved = true;
                    callback.onCancel();
                }
            }
        }

        /**
         * Delivers an outcome and closes the sheet. The close reaches cancel() through the dismiss
         * listener, which then only runs the cleanup hook because resolved is already set. If the
         * sheet was already closed, only busy is cleared.
         */
        void complete(Utilities.Callback<WidgetCallback> callbackAction) {
            busy = false;
            if (!resolved) {
                resolved = true;
                callbackAction.run(callback);
            }
            if (!cancelled) {
                dialog.dismiss();
            }
        }

        // Buttons stay inactive for a short time after opening to avoid accidental taps
        boolean isRecentlyOpened() {
            // For example, opened at 1000 ms and tapped at 1500 ms gives 500 < 700, so the tap is
            // ignored; a tap at 1800 ms gives 800 and is accepted.
            return SystemClock.uptimeMillis() - openedAt < 700L;
        }
    }
}
