/*
 * Polls the wallet service for transactions matching one message hash until the supplied checker
 * accepts a result or stop() is called. start() schedules pollRunnable on the UI thread,
 * sendPollRequest sends the request and arms a 30-second timeout, and either onResponse or
 * onTimeout then schedules the next attempt with a growing delay. Responses are delivered through
 * runOnUIThread, and a generation counter lets onResponse discard replies from superseded
 * requests.
 */
package org.telegram.ui.Wallet;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;

public class TransactionPoller {

    /**
     * Millisecond waits before each poll: the first poll runs after 500 ms, and every poll after
     * the fifth waits 10000 ms.
     */
    private static final long[] retryDelays = {500, 1000, 3000, 5000, 10000};

    public final int accountId;
    public final String msgHash;

    private final TransactionChecker checker;

    private boolean started;
    // bumped on every request, timeout and stop so that stale responses are ignored
    private int generation;
    private int requestHandle = -1;
    private int retryIndex;

    private final Runnable timeoutRunnable = this::onTimeout;
    private final Runnable pollRunnable = this::sendPollRequest;

    public interface TransactionChecker {
        boolean matches(TL_wallet.walletTransactions transactions);
    }

    public TransactionPoller(int accountId, String msgHash, TransactionChecker checker) {
        this.accountId = accountId;
        this.msgHash = msgHash;
        this.checker = checker;
    }

    public void start() {
        // Polling never starts for an empty or null hash, and a second start() while running does
        // nothing.
        if (started || TextUtils.isEmpty(msgHash)) {
            return;
        }
        started = true;
        retryIndex = 0;
        scheduleNextPoll();
    }

    public void stop() {
        started = false;
        // Bumping the generation makes any reply still in flight fail the generation check in
        // onResponse.
        generation++;
        AndroidUtilities.cancelRunOnUIThread(pollRunnable);
        AndroidUtilities.cancelRunOnUIThread(timeoutRunnable);
        cancelPendingRequest();
    }

    private void cancelPendingRequest() {
        if (requestHandle >= 0) {
            getConnectionsManager().cancelRequest(requestHandle, true);
            requestHandle = -1;
        }
    }

    private ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(accountId);
    }

    private void onTimeout() {
        if (!started) {
            return;
        }
        // The timed-out request is invalidated before retrying, so a late reply to it is ignored.
        generation++;
        cancelPendingRequest();
        scheduleNextPoll();
    }

    private void onResponse(int requestGeneration, TL_wallet.walletTransactions transactions, TLRPC.TL_error error) {
        if (!started || generation != requestGeneration) {
            return;
        }
        requestHandle = -1;
        AndroidUtilities.cancelRunOnUIThread(timeoutRunnable);
        FileLog.d("[gram-wallet-polling] account=" + accountId +
                " msg_hash=" + msgHash +
                " transactions=" + (transactions == null ? "none" : transactions.transactions.size()) +
                " errorCode=" + (error != null ? error.code : "none")
        );
        // Only an error-free, non-null response that the checker accepts ends polling; errors and
        // non-matching results fall through to another poll.
        if (error == null && transactions != null && checker.matches(transactions)) {
            stop();
            return;
        }
        if (started && generation == requestGeneration) {
            scheduleNextPoll();
        }
    }

    private void sendPollRequest() {
        if (!started) {
            return;
        }
        // The callback captures this generation, so its reply is handled only if no newer request,
        // timeout or stop has happened since.
        int requestGeneration = ++generation;
        TL_wallet.getTransactionsByMsgHash request = new TL_wallet.getTransactionsByMsgHash();
        request.msg_hash.add(msgHash);

        AndroidUtilities.runOnUIThread(timeoutRunnable, 30_000);
        requestHandle = getConnectionsManager().sendRequestTyped(request, AndroidUtilities::runOnUIThread,
                (response, error) -> onResponse(requestGeneration, response, error));
    }

    private void scheduleNextPoll() {
        if (!started) {
            return;
        }
        long delay = retryDelays[retryIndex];
        // The index stays on the last slot once reached, so the delay stops growing.
        if (retryIndex < retryDelays.length - 1) {
            retryIndex++;
        }
        AndroidUtilities.runOnUIThread(pollRunnable, delay);
    }
}
