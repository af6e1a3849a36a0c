/*
 * Keeps per-message caption lists for voice messages in memory, on disk and in pending loads, all
 * keyed by an int made from account, dialog id and message id. loadCaptions finds the message's
 * local audio file and starts a FileLoader task. Its per-caption callback appends to a shared list
 * and pings the UI, and its completion callback sorts, caches and saves the result on the UI
 * thread. getCaptions answers from the memory map first and otherwise parses the saved caption
 * file once, caching even an empty result. Saved files use the numbered "start --> end" block
 * format that formatCaptions writes and parseCaptions reads back.
 */
package app.chat;

import kotlin.io.FilesKt;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

import kotlin.text.StringsKt;

public final class CaptionCache {
    public static final CaptionCache instance = new CaptionCache();
    /**
     * Completed caption lists, possibly empty, which getCaptions treats as "no captions" so the
     * disk is not read again.
     */
    private static final ConcurrentHashMap<Integer, List<Caption>> segmentCache = new ConcurrentHashMap<>();
    /**
     * Tasks still running; a key's presence here is what isLoading reports and what stops
     * loadCaptions from starting a duplicate load.
     */
    private static final ConcurrentHashMap<Integer, LoadTask> pendingLoads = new ConcurrentHashMap<>();

    private CaptionCache() {
    }

    /**
     * Removing the task before cancelling means isLoading turns false at once; a null message or a
     * key with no task does nothing.
     */
    public static final void cancelLoading(MessageObject messageObject) {
        if (messageObject != null) {
            LoadTask task = pendingLoads.remove(instance.cacheKey(messageObject));
            if (task != null) {
                task.cancel();
            }
        }
    }

    public static final void loadCaptions(MessageObject messageObject, Runnable onUpdate, Runnable onFinished) {
        Intrinsics.checkNotNullParameter(messageObject, "messageObject");
        Intrinsics.checkNotNullParameter(onUpdate, "onUpdate");
        Intrinsics.checkNotNullParameter(onFinished, "onFinished");
        // Non-voice messages and already-running loads return without calling either callback,
        // unlike the missing-file case below.
        if (messageObject.messageOwner == null || !messageObject.isVoice() || isLoading(messageObject)) return;
        File file = instance.findLocalFile(messageObject);
        if (file == null) {
            onFinished.run();
            return;
        }
        int key = instance.cacheKey(messageObject);
        ArrayList<Caption> list = new ArrayList<>();
        // getDuration is in seconds and is scaled to milliseconds, so a 7 second note gives 7000,
        // the end of the fallback caption.
        long durationMs = (long) messageObject.getDuration() * 1000L;
        String path = file.getAbsolutePath();
        Intrinsics.checkNotNullExpressionValue(path, "getAbsolutePath(...)");
        // The empty string and debugLog are passed straight through; captions arrive one at a time
        // through the fourth argument and the final text or error through the fifth.
        LoadTask task = FileLoader.load(path, "", CaptionCache::debugLog,
                caption -> addCaptionSync(list, onUpdate, caption),
                (result, error) -> onLoadComplete(key, list, durationMs, messageObject, onFinished, result, error));
        // A null task means nothing was started, so onFinished runs now and no pending entry is
        // left to block later loads.
        if (task != null) pendingLoads.put(key, task);
        else onFinished.run();
    }

    /**
     * Empty body, so log messages from the loader are discarded.
     */
    static final void debugLog(String msg) {
    }

    static final void addCaptionSync(ArrayList<Caption> list, Runnable onUpdate, Caption cap) {
        // The list is shared with onLoadComplete, which copies it under the same lock, so captions
        // added while the copy is taken are not lost mid-copy.
        synchronized (list) {
            list.add(cap);
        }
        AndroidUtilities.runOnUIThread(onUpdate);
    }

    static final void onLoadComplete(int key, ArrayList<Caption> list, long durationMs, MessageObject messageObject, Runnable onFinished, String result, Exception error) {
        // Cleared before the UI post so isLoading is already false when onFinished runs.
        pendingLoads.remove(key);
        ArrayList<Caption> snapshot;
        synchronized (list) {
            snapshot = new ArrayList<>(list);
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (result != null) {
                // A load that produced text but no timed captions gets one caption spanning the
                // whole message, e.g. 0 to 7000 ms for a 7 second note.
                if (snapshot.isEmpty() && result.length() > 0) {
                    snapshot.add(new Caption(0, durationMs, result));
                }
                if (snapshot.size() > 1) {
                    kotlin.collections.CollectionsKt.sortWith(snapshot, new CaptionStartComparator());
                }
                // A null result, as on error, caches and saves nothing, but onFinished still runs
                // below.
                segmentCache.put(key, snapshot);
                instance.saveCaptionsAsync(messageObject, snapshot);
            }
            onFinished.run();
        });
    }

    public static final boolean isLoading(MessageObject messageObject) {
        return messageObject != null && pendingLoads.containsKey(instance.cacheKey(messageObject));
    }

    private final int cacheKey(MessageObject messageObject) {
        // The same message in a different account or chat gives a different key.
        return Objects.hash(messageObject.currentAccount, messageObject.getDialogId(), messageObject.getId());
    }

    // Blocks of: index line, "start --> end" line, then text lines up to a blank line.
    private final List<Caption> parseCaptions(String text) {
        ArrayList<Caption> result = new ArrayList<>();
        String delimiter = "\n";
        List<String> lines = StringsKt.split(text, new char[]{'\n'}, false, 0);
        int index = 0;
        while (index < lines.size()) {
            while (index < lines.size() && StringsKt.isBlank(lines.get(index))) {
                index++;
            }
            if (index >= lines.size()) {
                break;
            }
            int next = index + 1;
            if (next >= lines.size()) {
                break;
            }
            String timeLine = lines.get(next);
            // Both the index line and the time line are consumed before the arrow check, so a bad
            // time line skips only those two lines.
            index += 2;
            int arrowIndex = StringsKt.indexOf(timeLine, "-->", 0, false);
            if (arrowIndex < 0) {
                continue;
            }
            String startString = timeLine.substring(0, arrowIndex);
            Intrinsics.checkNotNullExpressionValue(startString, "substring(...)");
            String endString = timeLine.substring(arrowIndex + 3);
            Intrinsics.checkNotNullExpressionValue(endString, "substring(...)");
            long start = parseTimestamp(StringsKt.trim(startString).toString());
            long end = parseTimestamp(StringsKt.trim(endString).toString());
            StringBuilder textBuilder = new StringBuilder();
            while (index < lines.size() && !StringsKt.isBlank(lines.get(index))) {
                if (textBuilder.length() > 0) {
                    textBuilder.append(delimiter);
                }
                textBuilder.append(StringsKt.trim(lines.get(index)));
                index++;
            }
            // Blocks whose timestamps failed to parse (-1) or that have no text are dropped
            // without stopping the parse.
            if (start >= 0 && end >= 0 && textBuilder.length() > 0) {
                String captionText = textBuilder.toString();
                Intrinsics.checkNotNullExpressionValue(captionText, "toString(...)");
                result.add(new Caption(start, end, captionText));
            }
        }
        return result;
    }

    private final long parseTimestamp(String timestamp) {
        // Commas become dots so "00:01:02,500" splits into "00", "01", "02.500" and gives 0 +
        // 60000 + 2500 = 62500 ms.
        List<String> parts = StringsKt.split(StringsKt.replace(timestamp, ',', '.', false), new char[]{':'}, false, 0);
        // Anything other than exactly three colon parts, or an unparsable number, returns -1,
        // which parseCaptions treats as invalid.
        if (parts.size() != 3) {
            return -1;
        }
        try {
            long hours = Long.parseLong(StringsKt.trim(parts.get(0)).toString());
            long minutes = Long.parseLong(StringsKt.trim(parts.get(1)).toString());
            double seconds = Double.parseDouble(StringsKt.trim(parts.get(2)).toString());
            return hours * 60L * 60L * 1000L + minutes * 60L * 1000L + (long) (seconds * 1000L);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private final List<Caption> readCaptionFile(File file) {
        String text;
        try {
            text = FilesKt.readText(file, kotlin.text.Charsets.UTF_8);
        } catch (Exception ignored) {
            // An unreadable file reads as no captions, which getCaptions then caches as empty.
            return kotlin.collections.CollectionsKt.emptyList();
        }
        return parseCaptions(text);
    }

    /**
     * Tries the message's attachPath, then the loader's path for the message, then the document's
     * attach path, returning the first that exists on disk or null.
     */
    private final File findLocalFile(MessageObject messageObject) {
        String attachPath = messageObject.messageOwner.attachPath;
        File file;

        // Check if attachPath exists
        if (attachPath != null && !attachPath.isEmpty()) {
            file = new File(attachPath);
            if (file.exists()) {
                return file;
            }
        }

        int accountNum = messageObject.currentAccount;
        file = org.telegram.messenger.FileLoader.getInstance(accountNum).getPathToMessage(messageObject.messageOwner);
        if (file != null && file.exists()) {
            return file;
        }

        TLRPC.Document doc = messageObject.getDocument();
        if (doc != null) {
            file = org.telegram.messenger.FileLoader.getInstance(accountNum).getPathToAttach(doc, true);
            if (file != null && file.exists()) {
                return file;
            }
        }

        return null;
    }

    public static final List<Caption> getCaptions(MessageObject messageObject) {
        int key;
        List<Caption> result;

        if (messageObject == null || messageObject.messageOwner == null) return null;
        key = instance.cacheKey(messageObject);

        result = segmentCache.get(key);

        // A cached empty list means "checked, none", so it returns null without touching the disk.
        if (result != null) return result.isEmpty() ? null : result;
        File cacheFile = instance.cacheFile(messageObject);
        if (cacheFile == null) return null;
        if (cacheFile.exists()) {
            result = instance.readCaptionFile(cacheFile);
        } else  {
            result = kotlin.collections.CollectionsKt.emptyList();
        }
        // Even an empty result from a missing file is cached, so a later save through
        // onLoadComplete is what replaces it.
        segmentCache.put(key, result);
        return result.isEmpty() ? null : result;
    }

    /**
     * The file sits in the MEDIA_DIR_FILES directory and is named with the document's attach file
     * name; without a document, name or directory there is no cache file.
     */
    private final File cacheFile(MessageObject messageObject) {
        TLRPC.Document doc = messageObject.getDocument();
        if (doc == null) return null;
        String fileName = org.telegram.messenger.FileLoader.getAttachFileName(doc);
        if (fileName == null) return null;
        File cacheDir = org.telegram.messenger.FileLoader.getDirectory(org.telegram.messenger.FileLoader.MEDIA_DIR_FILES);
        if (cacheDir == null) return null;
        return new File(cacheDir, fileName+"");
    }

    private final void saveCaptionsAsync(MessageObject messageObject, List<Caption> captions) {
        File target = cacheFile(messageObject);
        if (target == null) return;

        // Writing runs on the global background queue so disk work stays off the UI thread.
        Utilities.globalQueue.postRunnable(() -> writeCaptionFile(target, captions));
    }

    private static final void writeCaptionFile(File target, List<Caption> captions) {
        try {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            // Text goes to a ".tmp" sibling first, so the target file never holds a half-written
            // list.
            File tempFile = new File(target.getAbsolutePath() + ".tmp");
            FilesKt.writeText(tempFile, instance.formatCaptions(captions), kotlin.text.Charsets.UTF_8);
            // File.renameTo does not reliably replace an existing file on every platform, so the
            // old target is removed first, and copying with overwrite is the fallback when rename
            // still fails.
            if (target.exists()) target.delete();
            if (!tempFile.renameTo(target)) {
                FilesKt.copyTo(tempFile, target, true, kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE);
                tempFile.delete();
            }
        } catch (Exception e) {}
    }

    /**
     * Blocks are numbered from 1 and end with a blank line, which is the separator parseCaptions
     * relies on.
     */
    private final String formatCaptions(List<Caption> captions) {
        StringBuilder builder = new StringBuilder();
        int index = 1;
        for (Caption caption : captions) {
            builder.append(index++)
                    .append('\n')
                    .append(formatTimestamp(caption.start))
                    .append(" --> ")
                    .append(formatTimestamp(caption.end))
                    .append('\n')
                    .append(caption.text)
                    .append("\n\n");
        }
        String result = builder.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    private final String formatTimestamp(long timeMs) {
        // Negative times are written as zero; hours are not wrapped, so 62500 gives "00:01:02,500"
        // and 100 hours gives "100:00:00,000".
        long clamped = Math.max(timeMs, 0);
        long hours = clamped / (60L * 60L * 1000L);
        long minutes = (clamped / (60L * 1000L)) % 60L;
        long seconds = (clamped / 1000L) % 60L;
        long milliseconds = clamped % 1000L;

        String result = String.format(Locale.US, "%02d:%02d:%02d,%03d", hours, minutes, seconds, milliseconds);
        Intrinsics.checkNotNullExpressionValue(result, "format(...)");
        return result;
    }
}
