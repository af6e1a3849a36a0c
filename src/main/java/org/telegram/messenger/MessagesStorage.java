/*
 * Persists per-account data in one SQLite database: serialized full user and chat infos keyed by
 * id, and widget state split into one row per widget (local, public and chat data) plus a list of
 * rendered sizes. Public writers serialize or capture their arguments on the calling thread and
 * post the SQL to the account's storage queue. The database is opened lazily by getDatabase on
 * first use, which also creates the four tables. loadChatInfo reads on the queue and hands the
 * result to the UI thread, while loadWidgetState and readInfo query on whatever thread calls them.
 */
package org.telegram.messenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The account's on-disk store (SQLite in the app's files): full user and chat infos and the state
 * of widgets in messages. Writes and reads run on the storage queue.
 */
public class MessagesStorage extends BaseController {

    /** A dialog, or one topic of it, as picked in a dialog list. */
    public static class TopicKey {
        public long dialogId;
        public long topicId;

        public static TopicKey of(long dialogId, long topicId) {
            TopicKey key = new TopicKey();
            key.dialogId = dialogId;
            key.topicId = topicId;
            return key;
        }

        @Override
        public boolean equals(Object o) {
            // Two keys are equal when both ids match, and hashCode combines the same two fields,
            // so keys behave correctly in hash sets and maps.
            return o instanceof TopicKey && ((TopicKey) o).dialogId == dialogId && ((TopicKey) o).topicId == topicId;
        }

        @Override
        public int hashCode() {
            // Example: dialogId 5 and topicId 2 give 5 * 31 + 2 = 157, since Long.hashCode of a
            // small non-negative long is the value itself.
            return Long.hashCode(dialogId) * 31 + Long.hashCode(topicId);
        }
    }

    /**
     * One lazily created instance per account index; num must be below
     * UserConfig.MAX_ACCOUNT_COUNT or the array access throws.
     */
    private static final MessagesStorage[] instances = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final DispatchQueue storageQueue;
    private SQLiteDatabase database;

    /**
     * Checks once without locking, then again under the class lock, so two threads racing on the
     * first call end up sharing the instance stored by whichever took the lock first.
     */
    public static MessagesStorage getInstance(int num) {
        MessagesStorage local = instances[num];
        if (local == null) {
            synchronized (MessagesStorage.class) {
                local = instances[num];
                if (local == null) {
                    instances[num] = local = new MessagesStorage(num);
                }
            }
        }
        return local;
    }

    public MessagesStorage(int num) {
        super(num);
        // Each account gets its own queue, named with the account number.
        storageQueue = new DispatchQueue("storageQueue_" + num);
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    /**
     * Synchronized so two threads calling it for the first time open the database only once.
     * Account 0 keeps storage.db directly in the files dir, and any other account uses an
     * "account<N>" subdirectory, created if missing. The CREATE TABLE IF NOT EXISTS statements
     * leave existing tables and rows as they are.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database == null) {
            File dir = AppContext.applicationContext.getFilesDir();
            if (currentAccount != 0) {
                dir = new File(dir, "account" + currentAccount);
                dir.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(new File(dir, "storage.db"), null);
            database.execSQL("CREATE TABLE IF NOT EXISTS user_settings(uid INTEGER PRIMARY KEY, info BLOB)");
            database.execSQL("CREATE TABLE IF NOT EXISTS chat_settings(uid INTEGER PRIMARY KEY, info BLOB)");
            // The (uid, mid) primary key allows one widgets row per widget, which ensureWidgetRow
            // and updateWidgetId rely on; widget_sizes has no key, so saveWidgetFrame keeps its
            // rows unique per width and dark itself.
            database.execSQL("CREATE TABLE IF NOT EXISTS widgets(uid INTEGER, mid INTEGER, local_data TEXT, public_data TEXT, public_hash INTEGER, chat_data TEXT, PRIMARY KEY(uid, mid))");
            database.execSQL("CREATE TABLE IF NOT EXISTS widget_sizes(uid INTEGER, mid INTEGER, width INTEGER, height INTEGER, dark INTEGER, date INTEGER)");
        }
        return database;
    }

    /**
     * Allocates exactly getObjectSize bytes, writes the object, and copies the result out before
     * cleanup releases the buffer.
     */
    private static byte[] toBytes(TLObject object) {
        SerializedData data = new SerializedData(object.getObjectSize());
        object.serializeToStream(data);
        byte[] bytes = data.toByteArray();
        data.cleanup();
        return bytes;
    }

    private static <T extends TLObject> T fromBytes(Class<T> base, byte[] bytes) {
        SerializedData data = new SerializedData(bytes);
        // The blob starts with the constructor int32 written by toBytes, which is read off and
        // passed to fromConstructor together with the stream positioned after it.
        T object = TLObject.fromConstructor(base, data, data.readInt32(false), false);
        data.cleanup();
        return object;
    }

    /**
     * With ifExist an UPDATE runs, which changes nothing when no row has this uid, so no row is
     * created; otherwise REPLACE inserts a new row or overwrites the one with the same uid primary
     * key. Failures are only logged.
     */
    private void saveInfo(String table, long id, TLObject info, boolean ifExist) {
        // Serialized here, before posting, so the stored bytes reflect info as it was at the call
        // even if it changes before the queue runs.
        byte[] bytes = toBytes(info);
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                if (ifExist) {
                    ContentValues values = new ContentValues();
                    values.put("info", bytes);
                    db.update(table, values, "uid = ?", new String[]{Long.toString(id)});
                } else {
                    db.execSQL("REPLACE INTO " + table + " VALUES(?, ?)", new Object[]{id, bytes});
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /**
     * Runs on the calling thread; loadChatInfo calls it from the storage queue. Returns null when
     * no row has this uid or when the query or parsing throws.
     */
    private <T extends TLObject> T readInfo(String table, long id, Class<T> base) {
        try (Cursor cursor = getDatabase().rawQuery("SELECT info FROM " + table + " WHERE uid = ?", new String[]{Long.toString(id)})) {
            if (cursor.moveToFirst()) {
                return fromBytes(base, cursor.getBlob(0));
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }

    /** Stores the full user; with ifExist only a row already stored is replaced. */
    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        saveInfo("user_settings", info.id, info, ifExist);
    }

    /**
     * Same as updateUserInfo, for chat_settings keyed by the chat id.
     */
    public void updateChatInfo(TLRPC.ChatFull info, boolean ifExist) {
        saveInfo("chat_settings", info.id, info, ifExist);
    }

    /**
     * Posts the stored full chat as chatInfoDidLoad; with force, or when none is stored, asks the
     * server for it too. A latch, when given, is counted down once the stored copy was read.
     */
    public void loadChatInfo(long chatId, boolean isChannel, CountDownLatch countDownLatch, boolean force, boolean byChannelUsers) {
        storageQueue.postRunnable(() -> {
            TLRPC.ChatFull info = readInfo("chat_settings", chatId, TLRPC.ChatFull.class);
            // Counted down right after the read, whether or not a row was found, so a waiting
            // thread resumes without waiting for the UI work posted below.
            if (countDownLatch != null) {
                countDownLatch.countDown();
            }
            AndroidUtilities.runOnUIThread(() -> {
                if (info != null) {
                    getMessagesController().putChatFull(info);
                    getNotificationCenter().postNotificationName(NotificationCenter.chatInfoDidLoad, info, 0, byChannelUsers, false);
                }
                // With force and a stored copy, observers get the stored one first and the server
                // is asked as well.
                if (force || info == null) {
                    getMessagesController().loadFullChat(chatId, 0, true);
                }
            });
        });
    }

    /**
     * Keeps one rendered size of a widget (width, height, dark 0/1); the newest maxSizes sizes are
     * kept per widget.
     */
    public void saveWidgetFrame(long dialogId, int messageId, int width, int height, int dark, int maxSizes) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                String[] args = {Long.toString(dialogId), Integer.toString(messageId), Integer.toString(width), Integer.toString(dark)};
                // Deleting rows with the same width and dark first keeps at most one row per
                // (width, dark) pair; a new height for a known width replaces the old row instead
                // of adding one.
                db.delete("widget_sizes", "uid = ? AND mid = ? AND width = ? AND dark = ?", args);
                db.execSQL("INSERT INTO widget_sizes VALUES(?, ?, ?, ?, ?, ?)", new Object[]{dialogId, messageId, width, height, dark, System.currentTimeMillis()});
                // Keeps only the maxSizes newest rows by date for this widget. Example: with
                // maxSizes 3 and rows dated 10, 20 and 30 plus the new one at 40, the row dated 10
                // is deleted. maxSizes 0 makes the subquery empty and deletes every row, the new
                // one included.
                db.execSQL("DELETE FROM widget_sizes WHERE uid = ? AND mid = ? AND rowid NOT IN (SELECT rowid FROM widget_sizes WHERE uid = ? AND mid = ? ORDER BY date DESC LIMIT ?)",
                        new Object[]{dialogId, messageId, dialogId, messageId, maxSizes});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /** Keeps the widget's own saved state (JSON); an empty string clears it. */
    public void saveLocalData(long dialogId, int messageId, String json) {
        storageQueue.postRunnable(() -> {
            try {
                // The update below changes only an existing row, so a row with null columns is
                // inserted first when absent.
                ensureWidgetRow(dialogId, messageId);
                ContentValues values = new ContentValues();
                // null and "" both store SQL NULL, which loadWidgetState returns as null.
                values.put("local_data", json == null || json.isEmpty() ? null : json);
                getDatabase().update("widgets", values, "uid = ? AND mid = ?", new String[]{Long.toString(dialogId), Integer.toString(messageId)});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /** Keeps the widget's public data and its hash, and its chat data when one is given. */
    public void updatePublicData(long dialogId, int messageId, String data, long hash, String chatData) {
        storageQueue.postRunnable(() -> {
            try {
                ensureWidgetRow(dialogId, messageId);
                ContentValues values = new ContentValues();
                values.put("public_data", data);
                values.put("public_hash", hash);
                // A null chatData leaves the stored chat_data untouched, whereas a null data does
                // overwrite public_data with NULL.
                if (chatData != null) {
                    values.put("chat_data", chatData);
                }
                getDatabase().update("widgets", values, "uid = ? AND mid = ?", new String[]{Long.toString(dialogId), Integer.toString(messageId)});
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /** Moves a widget's stored state to the message's new id (a sent message gets its server id). */
    public void updateWidgetId(long dialogId, int oldId, int newId) {
        storageQueue.postRunnable(() -> {
            try {
                SQLiteDatabase db = getDatabase();
                String[] args = {Integer.toString(newId), Long.toString(dialogId), Integer.toString(oldId)};
                // Arguments follow placeholder order: the new id for SET, then dialog and old id
                // for WHERE. OR REPLACE deletes a row already stored under newId in favour of the
                // moved row instead of failing on the primary key.
                db.execSQL("UPDATE OR REPLACE widgets SET mid = ? WHERE uid = ? AND mid = ?", args);
                // widget_sizes has no key, so a plain UPDATE moves every size row; size rows
                // already under newId stay alongside the moved ones.
                db.execSQL("UPDATE widget_sizes SET mid = ? WHERE uid = ? AND mid = ?", args);
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    /**
     * Reads a widget's state on the storage queue: [0] the saved local data (String or null),
     * [1] its sizes as int[]{width, height, dark}, newest first.
     */
    public Object[] loadWidgetState(long dialogId, int messageId) {
        String local = null;
        ArrayList<int[]> sizes = new ArrayList<>();
        String[] args = {Long.toString(dialogId), Integer.toString(messageId)};
        try {
            SQLiteDatabase db = getDatabase();
            try (Cursor cursor = db.rawQuery("SELECT local_data FROM widgets WHERE uid = ? AND mid = ?", args)) {
                // No row, and a row whose local_data is NULL, both yield null.
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    local = cursor.getString(0);
                }
            }
            try (Cursor cursor = db.rawQuery("SELECT width, height, dark FROM widget_sizes WHERE uid = ? AND mid = ? ORDER BY date DESC", args)) {
                while (cursor.moveToNext()) {
                    sizes.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
                }
            }
        } catch (Exception e) {
            // On an exception the values read so far are returned, so local may be set while sizes
            // is empty or partial.
            FileLog.e(e);
        }
        // The list is never null; it is empty when no sizes are stored.
        return new Object[]{local, sizes};
    }

    /**
     * OR IGNORE keeps an existing row and its data; only a missing (uid, mid) pair gets a new row
     * with every other column NULL.
     */
    private void ensureWidgetRow(long dialogId, int messageId) {
        getDatabase().execSQL("INSERT OR IGNORE INTO widgets(uid, mid) VALUES(?, ?)", new Object[]{dialogId, messageId});
    }
}
