package org.telegram.ui.Components;

import android.graphics.Bitmap;

import org.telegram.messenger.FileLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The Java side of the Lottie renderer: one loaded animation, rendered frame by frame. */
public class RLottieNative {

    private long handle;
    public final int width;
    public final int height;
    public final int frameRate;
    public final int frameCount;

    private RLottieNative(long handle, int[] params) {
        this.handle = handle;
        width = params[0];
        height = params[1];
        frameRate = Math.max(1, params[2]);
        frameCount = Math.max(1, params[3]);
    }

    /** Loads an animation file; null when it can't be read or parsed. */
    public static RLottieNative create(String path) {
        try (InputStream in = new FileInputStream(new File(path))) {
            return fromStream(in);
        } catch (IOException e) {
            FileLog.e(e);
            return null;
        }
    }

    public static RLottieNative fromStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    public static RLottieNative fromJson(String json) {
        int[] params = new int[4];
        long handle = RLottieNativeLib.create(json, params);
        return handle != 0 ? new RLottieNative(handle, params) : null;
    }

    /** Renders the frame into the bitmap (scaled to it), clearing it first when asked. */
    public boolean getFrame(int frame, Bitmap bitmap, boolean clear) {
        if (handle == 0) {
            return false;
        }
        return RLottieNativeLib.getFrame(handle, Math.max(0, Math.min(frameCount - 1, frame)), bitmap, clear) != 0;
    }

    public void destroy() {
        if (handle != 0) {
            RLottieNativeLib.destroy(handle);
            handle = 0;
        }
    }
}
