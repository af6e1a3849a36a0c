/*
 * Shared helpers with no state beyond the random generator and three dispatch queues: callback
 * interfaces for passing work between them, clamping and distance math, hex and Base64 byte
 * conversions, and a two-pass blur that rewrites a bitmap's pixels in place.
 */
package org.telegram.messenger;

import android.graphics.Bitmap;
import android.os.Process;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * The app's work queues, callback types and small math, byte and bitmap helpers.
 */
public class Utilities {

    /**
     * One shared cryptographic generator for the whole app.
     */
    public static final SecureRandom random = new SecureRandom();

    /** Work on the account's state (updates, controllers). */
    public static final DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    /** General background work: files, decoding, crypto. */
    public static final DispatchQueue globalQueue = new DispatchQueue("globalQueue");
    /** Low-priority background work. */
    public static final DispatchQueue backgroundQueue = new DispatchQueue("backgroundQueue", true, Process.THREAD_PRIORITY_BACKGROUND);

    public interface Callback<T> {
        void run(T arg);
    }

    public interface Callback2<T, T2> {
        void run(T arg, T2 arg2);
    }

    public interface Callback3<T, T2, T3> {
        void run(T arg, T2 arg2, T3 arg3);
    }

    public interface Callback5<T, T2, T3, T4, T5> {
        void run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface CallbackReturn<Arg, ReturnType> {
        ReturnType run(Arg arg);
    }

    public interface Callback5Return<T, T2, T3, T4, T5, ReturnType> {
        ReturnType run(T arg, T2 arg2, T3 arg3, T4 arg4, T5 arg5);
    }

    public interface BitmapCallback {
        void run(Bitmap bitmap);
    }

    /**
     * Keeps a fraction in 0..1: 1.4 gives 1, −0.2 gives 0.
     */
    public static float clamp01(float value) {
        return clamp(value, 1f, 0f);
    }

    /**
     * Arguments run value, max, min; clamp(5, 3, 0) is 3. If max is below min, min wins.
     */
    public static float clamp(float value, float maxValue, float minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static int clamp(int value, int maxValue, int minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hex = "0123456789ABCDEF".toCharArray();
        // Two uppercase hex digits per byte.
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits the shift brings in, so byte −1 becomes "FF", not an
            // index out of range.
            out[i * 2] = hex[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = hex[bytes[i] & 0xF];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        // An odd trailing character is dropped: "0aF" gives the single byte 0x0A.
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return out;
    }

    /** Bytes as text for storing in preferences (Base64). */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static byte[] decodeBytes(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    /** Blurs an ARGB_8888 bitmap in place with a stack blur of the given radius. */
    public static void stackBlurBitmap(Bitmap bitmap, int radius) {
        // A null bitmap or a radius below 1 leaves the bitmap untouched.
        if (bitmap == null || radius < 1) {
            return;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // One buffer serves rows and columns, so it is sized for the longer side.
        int[] line = new int[Math.max(w, h)];
        // Horizontal pass over each row, then vertical pass over each column on the already
        // blurred rows.
        for (int y = 0; y < h; y++) {
            blurLine(pixels, y * w, 1, w, radius, line);
        }
        for (int x = 0; x < w; x++) {
            blurLine(pixels, x, w, h, radius, line);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** One pass of a stack blur (triangle-weighted box) over count pixels from start, step apart. */
    private static void blurLine(int[] px, int start, int step, int count, int r, int[] out) {
        // The weights r+1−|k| for k from −r to r add up to (r+1)²; for r = 2 they are 1,2,3,2,1,
        // sum 9.
        int div = (r + 1) * (r + 1);
        for (int i = 0; i < count; i++) {
            long a = 0, red = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                // Near the edges the index is clamped, so the border pixel is counted again in
                // place of the pixels outside.
                int idx = Math.min(count - 1, Math.max(0, i + k));
                int c = px[start + idx * step];
                int weight = r + 1 - Math.abs(k);
                a += (long) (c >>> 24) * weight;
                red += (long) ((c >> 16) & 0xFF) * weight;
                g += (long) ((c >> 8) & 0xFF) * weight;
                b += (long) (c & 0xFF) * weight;
            }
            // Each average is at most 255, so every channel fits its 8 bits; division truncates.
            out[i] = (int) (a / div) << 24 | (int) (red / div) << 16 | (int) (g / div) << 8 | (int) (b / div);
        }
        // Written back only after the whole line, so every sum above read the unblurred
        // neighbours.
        for (int i = 0; i < count; i++) {
            px[start + i * step] = out[i];
        }
    }
}
