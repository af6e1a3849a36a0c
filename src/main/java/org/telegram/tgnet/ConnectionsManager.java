package org.telegram.tgnet;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import apistub.ApiServer;

/**
 * The account's connection to the API server. Every request is written to bytes on the caller's
 * thread, sent on the network thread, and its answer read back from bytes there; callbacks run on
 * the network thread unless the caller names an executor (sendRequestTyped).
 *
 * The app's server can't be reached here: the connection goes to the in-process stand-in
 * ({@code stubs/apistub}), which answers from its own state.
 */
public class ConnectionsManager {

    public interface RequestDelegateTyped<R extends TLObject> {
        void run(R response, TLRPC.TL_error error);
    }

    private static final ConcurrentHashMap<Integer, ConnectionsManager> instances = new ConcurrentHashMap<>();
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private static final ExecutorService networkThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "network");
        thread.setDaemon(true);
        return thread;
    });

    private final int currentAccount;
    private final Set<Integer> pendingRequests = ConcurrentHashMap.newKeySet();
    private volatile boolean appPaused;

    public static ConnectionsManager getInstance(int num) {
        return instances.computeIfAbsent(num, ConnectionsManager::new);
    }

    private ConnectionsManager(int account) {
        currentAccount = account;
    }

    /** Sends a request; returns its token for cancelRequest. */
    public int sendRequest(TLObject request, RequestDelegate onComplete) {
        return send(request, null, onComplete);
    }

    /** Sends a request whose callback runs through {@code executor} with the typed answer. */
    public <R extends TLObject> int sendRequestTyped(TLMethod<R> request, Executor executor, RequestDelegateTyped<R> onComplete) {
        return send(request, executor, (response, error) -> {
            @SuppressWarnings("unchecked") R typed = (R) response;
            onComplete.run(typed, error);
        });
    }

    /** As above; flags and connection type choose nothing with the in-process server. */
    public <R extends TLObject> int sendRequestTyped(TLMethod<R> request, Executor executor, RequestDelegateTyped<R> onComplete, int flags, int connectionType) {
        return sendRequestTyped(request, executor, onComplete);
    }

    private int send(TLObject request, Executor executor, RequestDelegate onComplete) {
        int token = lastRequestToken.incrementAndGet();
        SerializedData data = new SerializedData(request.getObjectSize());
        request.serializeToStream(data);
        byte[] bytes = data.toByteArray();
        data.cleanup();
        pendingRequests.add(token);
        networkThread.execute(() -> {
            if (!pendingRequests.contains(token)) {
                return;
            }
            TLObject response;
            TLRPC.TL_error error = null;
            try {
                SerializedData answer = new SerializedData(ApiServer.getInstance().handle(currentAccount, bytes));
                response = TLObject.fromConstructor(TLObject.class, answer, answer.readInt32(true), true);
            } catch (RuntimeException e) {
                response = null;
                error = new TLRPC.TL_error();
                error.code = -1000;
                error.text = "CONNECTION_FAILED " + e.getMessage();
            }
            if (response instanceof TLRPC.TL_error) {
                error = (TLRPC.TL_error) response;
                response = null;
            }
            if (!pendingRequests.remove(token) || onComplete == null) {
                return;
            }
            TLObject result = response;
            TLRPC.TL_error resultError = error;
            if (executor != null) {
                executor.execute(() -> onComplete.run(result, resultError));
            } else {
                onComplete.run(result, resultError);
            }
        });
        return token;
    }

    /** The answer of a cancelled request is dropped; the server is not told (requests are answered at once). */
    public void cancelRequest(int token, boolean notifyServer) {
        pendingRequests.remove(token);
    }

    /** Unix time in seconds. */
    public int getCurrentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Tells the server the account went offline (paused) or came back online. */
    public void setAppPaused(boolean value, boolean byScreenState) {
        if (appPaused == value) {
            return;
        }
        appPaused = value;
        TLRPC.TL_account_updateStatus req = new TLRPC.TL_account_updateStatus();
        req.offline = value;
        sendRequest(req, null);
    }
}
