package app.chat;

import h6.i_2;

import j$.util.Objects;
import j$.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import k6.k_2;
import k6.r_2;

import org.telegram.messenger.Utilities;
import org.telegram.messenger.i0_2;
import org.telegram.messenger.j00;
import org.telegram.messenger.oc;
import org.telegram.tgnet.TLRPC;

import q6.o_2;

public final class CaptionCache {
    public static final CaptionCache instance = new CaptionCache();
    private static final ConcurrentHashMap<Integer, List<Caption>> segmentCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, LoadTask> pendingLoads = new ConcurrentHashMap<>();

    private CaptionCache() {
    }

    public static final void cancelLoading(j00 messageObject) {
        if (messageObject != null) {
            LoadTask task = pendingLoads.remove(instance.cacheKey(messageObject));
            if (task != null) {
                task.cancel();
            }
        }
    }

    public static final void loadCaptions(j00 messageObject, Runnable onUpdate, Runnable onFinished) {
        k_2.e(messageObject, "messageObject");
        k_2.e(onUpdate, "onUpdate");
        k_2.e(onFinished, "onFinished");
        if (messageObject.k == null || !messageObject.Y6() || isLoading(messageObject)) return;
        File file = instance.findLocalFile(messageObject);
        if (file == null) {
            onFinished.run();
            return;
        }
        int key = instance.cacheKey(messageObject);
        ArrayList<Caption> list = new ArrayList<>();
        long dialogId = (long) messageObject.y1() * 1000L;
        String path = file.getAbsolutePath();
        k_2.d(path, "getAbsolutePath(...)");
        LoadTask task = FileLoader.load(path, "", CaptionCache::debugLog,
                caption -> addCaptionSync(list, onUpdate, caption),
                (result, error) -> onLoadComplete(key, list, dialogId, messageObject, onFinished, result, error));
        if (task != null) pendingLoads.put(key, task);
        else onFinished.run();
    }

    private static final void debugLog(String msg) {
    }

    private static final void addCaptionSync(ArrayList<Caption> list, Runnable onUpdate, Caption cap) {
        synchronized (list) {
            list.add(cap);
        }
        i0_2.B5(onUpdate);
    }

    private static final void onLoadComplete(int key, ArrayList<Caption> list, long dialogId, j00 messageObject, Runnable onFinished, String result, Exception error) {
        pendingLoads.remove(key);
        ArrayList<Caption> snapshot;
        synchronized (list) {
            snapshot = new ArrayList<>(list);
        }
        i0_2.B5(() -> {
            if (result != null) {
                if (snapshot.isEmpty() && result.length() > 0) {
                    snapshot.add(new Caption(0, dialogId, result));
                }
                if (snapshot.size() > 1) {
                    y5.n_2.o(snapshot, new CaptionStartComparator());
                }
                segmentCache.put(key, snapshot);
                instance.saveCaptionsAsync(messageObject, snapshot);
            }
            onFinished.run();
        });
    }

    public static final boolean isLoading(j00 messageObject) {
        return messageObject != null && pendingLoads.containsKey(instance.cacheKey(messageObject));
    }

    private final int cacheKey(j00 messageObject) {
        return Objects.hash(messageObject.K1, messageObject.l1(), messageObject.Z1());
    }

    // Blocks of: index line, "start --> end" line, then text lines up to a blank line.
    private final List<Caption> parseCaptions(String text) {
        ArrayList<Caption> result = new ArrayList<>();
        String delimiter = "\n";
        List<String> lines = o_2.V(text, new char[]{}, false, 0, 6, null);
        int index = 0;
        while (index < lines.size()) {
            while (index < lines.size() && o_2.D(lines.get(index))) {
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
            index += 2;
            int arrowIndex = o_2.B(timeLine, "-->", 0, false, 6, null);
            if (arrowIndex < 0) {
                continue;
            }
            String startString = timeLine.substring(0, arrowIndex);
            k_2.d(startString, "substring(...)");
            String endString = timeLine.substring(arrowIndex + 3);
            k_2.d(endString, "substring(...)");
            long start = parseTimestamp(o_2.e0(startString).toString());
            long end = parseTimestamp(o_2.e0(endString).toString());
            StringBuilder textBuilder = new StringBuilder();
            while (index < lines.size() && !o_2.D(lines.get(index))) {
                if (textBuilder.length() > 0) {
                    textBuilder.append(delimiter);
                }
                textBuilder.append(o_2.e0(lines.get(index)));
                index++;
            }
            if (start >= 0 && end >= 0 && textBuilder.length() > 0) {
                String captionText = textBuilder.toString();
                k_2.d(captionText, "toString(...)");
                result.add(new Caption(start, end, captionText));
            }
        }
        return result;
    }

    private final long parseTimestamp(String timestamp) {
        List<String> parts = o_2.V(o_2.m(timestamp, ',', '.', false, 4, null), new char[]{}, false, 0, 6, null);
        if (parts.size() != 3) {
            return -1;
        }
        try {
            long hours = Long.parseLong(o_2.e0(parts.get(0)).toString());
            long minutes = Long.parseLong(o_2.e0(parts.get(1)).toString());
            double seconds = Double.parseDouble(o_2.e0(parts.get(2)).toString());
            return hours * 60L * 60L * 1000L + minutes * 60L * 1000L + (long) (seconds * 1000L);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private final List<Caption> readCaptionFile(File file) {
        String text;
        try {
            text = i_2.d(file, null, 1, null);
        } catch (Exception ignored) {
            return y5.n_2.f();
        }
        return parseCaptions(text);
    }

    private final File findLocalFile(j00 messageObject) {
        String attachPath = messageObject.k.attachPath;
        File file;

        // Check if attachPath exists
        if (attachPath != null && !attachPath.isEmpty()) {
            file = new File(attachPath);
            if (file.exists()) {
                return file;
            }
        }

        int accountNum = messageObject.K1;
        file = oc.L0(accountNum).V0(messageObject.k);
        if (file != null && file.exists()) {
            return file;
        }

        TLRPC.Document doc = messageObject.r1();
        if (doc != null) {
            file = oc.L0(accountNum).U0(doc, true);
            if (file != null && file.exists()) {
                return file;
            }
        }

        return null;
    }

    public static final List<Caption> getCaptions(j00 messageObject) {
        int key;
        List<Caption> result;

        if (messageObject == null || messageObject.k == null) return null;
        key = instance.cacheKey(messageObject);

        result = segmentCache.get(key);

        if (result != null) return result.isEmpty() ? null : result;
        File cacheFile = instance.cacheFile(messageObject);
        if (cacheFile == null) return null;
        if (cacheFile.exists()) {
            result = instance.readCaptionFile(cacheFile);
        } else  {
            result = y5.n_2.f();
        }
        segmentCache.put(key, result);
        return result.isEmpty() ? null : result;
    }

    private final File cacheFile(j00 messageObject) {
        TLRPC.Document doc = messageObject.r1();
        if (doc == null) return null;
        String fileName = oc.q0(doc);
        if (fileName == null) return null;
        File cacheDir = oc.B0(5);
        if (cacheDir == null) return null;
        return new File(cacheDir, fileName+"");
    }

    private final void saveCaptionsAsync(j00 messageObject, List<Caption> captions) {
        File target = cacheFile(messageObject);
        if (target == null) return;

        Utilities.e.k(() -> writeCaptionFile(target, captions));
    }

    private static final void writeCaptionFile(File target, List<Caption> captions) {
        try {
            File parent = target.getParentFile();
            if (parent != null) parent.mkdirs();
            File tempFile = new File(target.getAbsolutePath() + ".tmp");
            i_2.f(tempFile, instance.formatCaptions(captions), null, 2, null);
            if (target.exists()) target.delete();
            if (!tempFile.renameTo(target)) {
                i_2.k(tempFile, target, true, 0, 4, null);
                tempFile.delete();
            }
        } catch (Exception e) {}
    }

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
        k_2.d(result, "toString(...)");
        return result;
    }

    private final String formatTimestamp(long timeMs) {
        long clamped = Math.max(timeMs, 0);
        long hours = clamped / (60L * 60L * 1000L);
        long minutes = (clamped / (60L * 1000L)) % 60L;
        long seconds = (clamped / 1000L) % 60L;
        long milliseconds = clamped % 1000L;

        r_2 intrinsics = r_2.a;

        String result = String.format(Locale.US, "", hours, minutes, seconds, milliseconds);
        k_2.d(result, "format(...)");
        return result;
    }
}
