// Stand-in for the app's API server (which can't be reached here): receives each request that
// ConnectionsManager sends and answers it from in-memory state loaded from a data file.
package apistub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/**
 * The server. {@link #handle} reads a request from bytes, runs the handler registered for its
 * class and writes the answer (a result or a TLRPC.TL_error) back to bytes.
 *
 * Data: the JSON files of the directory {@code stubs/apistub/data/} are merged (arrays appended, objects key by key)
 * into one object at the first request; the system property {@code api.stub.data} names another
 * file or directory instead. Every handler reads what it needs from {@link #state} (the parsed
 * messenger sections) or from {@code state.data} (the raw object, for sections of other files).
 *
 * Handlers: one per request class, kept in {@link #handlers}. This file registers the messenger
 * ones (MessagesHandlers, AccountHandlers, ChatsHandlers, FilesHandlers). To add a handler for another request (wallet,
 * toncenter, stars, widgets...) without touching these files, write a public class
 * {@code apistub.handlers.<Holder>_<Request>} with a public no-arg constructor implementing
 * {@link Handler} - e.g. {@code apistub/handlers/TL_wallet_setCardStickers.java} for
 * {@code TL_wallet.setCardStickers}, {@code apistub/handlers/TLRPC_TL_messages_getWidgetPublicData.java}
 * for {@code TLRPC.TL_messages_getWidgetPublicData}; it is looked up by that name the first time
 * such a request arrives. Its own data goes in its own JSON file beside data/messenger.json
 * (e.g. data/wallet.json with a top-level "wallet" key). Errors are thrown as
 * {@link #error(int, String)}.
 */
public final class ApiServer {

    /** Answers one request type from the server's state. */
    public interface Handler<T extends TLObject> {
        TLObject handle(ApiServer server, int account, T request) throws RpcError;
    }

    /** An error answer: code and text, as TL_error carries them. */
    public static final class RpcError extends Exception {
        public final int code;

        RpcError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private static volatile ApiServer instance;

    public final ApiState state;
    private final HashMap<Class<?>, Handler<?>> handlers = new HashMap<>();

    public static ApiServer getInstance() {
        if (instance == null) {
            synchronized (ApiServer.class) {
                if (instance == null) {
                    instance = new ApiServer(loadData());
                }
            }
        }
        return instance;
    }

    ApiServer(JSONObject data) {
        try {
            state = new ApiState(data);
        } catch (JSONException e) {
            throw new IllegalStateException("api stand-in data: " + e.getMessage(), e);
        }
        MessagesHandlers.register(this);
        AccountHandlers.register(this);
        ChatsHandlers.register(this);
        FilesHandlers.register(this);
    }

    public <T extends TLObject> void register(Class<T> requestClass, Handler<T> handler) {
        handlers.put(requestClass, handler);
    }

    public static RpcError error(int code, String text) {
        return new RpcError(code, text);
    }

    /** The dialog an input peer names (0 for inputPeerEmpty); unknown peers are PEER_ID_INVALID. */
    public long dialogId(TLRPC.InputPeer peer) throws RpcError {
        long id;
        if (peer == null || peer instanceof TLRPC.TL_inputPeerEmpty) {
            return 0;
        } else if (peer instanceof TLRPC.TL_inputPeerSelf) {
            id = state.selfId;
        } else if (peer instanceof TLRPC.TL_inputPeerUser) {
            id = peer.user_id;
        } else if (peer instanceof TLRPC.TL_inputPeerChat) {
            id = -peer.chat_id;
        } else {
            id = -peer.channel_id;
        }
        if (id > 0 ? !state.users.containsKey(id) : !state.chats.containsKey(-id)) {
            throw error(400, "PEER_ID_INVALID");
        }
        return id;
    }

    /** The channel an input channel names; basic groups and unknown ids are CHANNEL_INVALID. */
    public TLRPC.Chat channel(TLRPC.InputChannel input) throws RpcError {
        TLRPC.Chat chat = input == null ? null : state.chats.get(input.channel_id);
        if (!(chat instanceof TLRPC.TL_channel)) {
            throw error(400, "CHANNEL_INVALID");
        }
        return chat;
    }

    /** The user an input user names (the signed-in user for inputUserSelf), or USER_ID_INVALID. */
    public TLRPC.User user(TLRPC.InputUser input) throws RpcError {
        long id = input instanceof TLRPC.TL_inputUserSelf ? state.selfId : input == null ? 0 : input.user_id;
        TLRPC.User user = state.users.get(id);
        if (user == null) {
            throw error(400, "USER_ID_INVALID");
        }
        return user;
    }

    public int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Reads a request, answers it and returns the answer's bytes. */
    public synchronized byte[] handle(int account, byte[] requestBytes) {
        SerializedData in = new SerializedData(requestBytes);
        TLObject answer;
        try {
            TLObject request = TLObject.fromConstructor(TLObject.class, in, in.readInt32(true), false);
            if (request == null) {
                throw error(400, "INPUT_CONSTRUCTOR_INVALID");
            }
            if (account != 0) {
                throw error(401, "AUTH_KEY_UNREGISTERED");
            }
            answer = dispatch(account, request);
        } catch (RpcError e) {
            TLRPC.TL_error err = new TLRPC.TL_error();
            err.code = e.code;
            err.text = e.getMessage();
            answer = err;
        }
        SerializedData out = new SerializedData(answer.getObjectSize());
        answer.serializeToStream(out);
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private TLObject dispatch(int account, TLObject request) throws RpcError {
        Handler<TLObject> handler = (Handler<TLObject>) handlers.get(request.getClass());
        if (handler == null) {
            String name = request.getClass().getName();
            name = name.substring(name.lastIndexOf('.') + 1).replace('$', '_');
            try {
                handler = (Handler<TLObject>) Class.forName("apistub.handlers." + name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw error(400, "INPUT_METHOD_INVALID");
            }
            handlers.put(request.getClass(), handler);
        }
        return handler.handle(this, account, request);
    }

    private static JSONObject loadData() {
        String setting = System.getProperty("api.stub.data");
        File source = setting != null ? new File(setting) : defaultDataDir();
        JSONObject merged = new JSONObject();
        try {
            if (source != null && (source.isFile() || source.isDirectory())) {
                File[] files = source.isDirectory() ? source.listFiles((dir, name) -> name.endsWith(".json")) : new File[]{source};
                Arrays.sort(files);
                for (File file : files) {
                    merge(merged, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            } else {
                try (InputStream in = ApiServer.class.getResourceAsStream("/apistub/data/messenger.json")) {
                    if (in == null) {
                        throw new IllegalStateException("api stand-in data not found: " + (setting != null ? setting : "stubs/apistub/data"));
                    }
                    merge(merged, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("api stand-in data: " + e.getMessage(), e);
        }
        return merged;
    }

    private static void merge(JSONObject into, String json) throws JSONException {
        merge(into, new JSONObject(json));
    }

    /** An area's own data file adds elements to arrays and keys to objects another file started. */
    private static void merge(JSONObject into, JSONObject part) throws JSONException {
        for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = part.get(key), present = into.opt(key);
            if (value instanceof JSONArray && present instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    ((JSONArray) present).put(((JSONArray) value).get(i));
                }
            } else if (value instanceof JSONObject && present instanceof JSONObject) {
                merge((JSONObject) present, (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }

    /** stubs/apistub/data of the project: found from the working directory or from the compiled classes. */
    private static File defaultDataDir() {
        File dir = new File("stubs/apistub/data");
        if (dir.isDirectory()) {
            return dir;
        }
        try {
            File classes = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File f = classes; f != null; f = f.getParentFile()) {
                if (new File(f, "stubs/apistub/data").isDirectory()) {
                    return new File(f, "stubs/apistub/data");
                }
            }
        } catch (Exception ignore) {
            // no code source (e.g. an instrumenting class loader): fall back to the class path
        }
        return null;
    }
}
