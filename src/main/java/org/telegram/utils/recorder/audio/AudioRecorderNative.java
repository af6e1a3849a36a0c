package org.telegram.utils.recorder.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps one native Opus recorder handle. finish() and release() share one released flag, so at
 * most one of nFinish and nDestroy ever runs for a handle.
 */
final class AudioRecorderNative {

    private final AtomicBoolean released = new AtomicBoolean(false);

    private long nativeHandle;

    private AudioRecorderNative(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    private void ensureNotReleased() {
        if (released.get()) {
            throw new IllegalStateException("Native audio recorder is already released");
        }
    }

    static AudioRecorderNative create(
        File outputFile,
        int sampleRate,
        File prefixFile,
        long prefixStartMicro,
        long prefixEndMicro
    ) {
        // A null prefixFile is passed on as a null path.
        long handle = nCreate(
            outputFile.getAbsolutePath(),
            sampleRate,
            prefixFile == null ? null : prefixFile.getAbsolutePath(),
            prefixStartMicro,
            prefixEndMicro
        );
        // A zero handle means native creation failed. Callers get null rather than an exception.
        return handle == 0 ? null : new AudioRecorderNative(handle);
    }

    static boolean cropOpusFile(String source, String destination, long startMicro, long endMicro) {
        return nCropOpusFile(source, destination, startMicro, endMicro);
    }

    static byte[] getWaveform(String path) {
        return nGetWaveform(path);
    }

    boolean finish() {
        // A second finish(), or a finish() after release(), returns false without touching native
        // code.
        if (!released.compareAndSet(false, true)) {
            return false;
        }
        final long handle = nativeHandle;
        nativeHandle = 0;
        // After this, release() and finalize() see the flag already set and never call nDestroy on
        // the finished handle.
        return handle != 0 && nFinish(handle);
    }

    /**
     * Throws once finish() or release() has run, because the handle is then zero.
     */
    long flush() {
        ensureNotReleased();
        return nFlush(nativeHandle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    void release() {
        if (released.compareAndSet(false, true)) {
            final long handle = nativeHandle;
            nativeHandle = 0;
            if (handle != 0) {
                nDestroy(handle);
            }
        }
    }

    int writeFrame(ByteBuffer pcmBuffer, int byteCount) {
        ensureNotReleased();
        return nWriteFrame(nativeHandle, pcmBuffer, byteCount);
    }

    private static native long nCreate(
        String outputPath,
        int sampleRate,
        String prefixPath,
        long prefixStartMicro,
        long prefixEndMicro
    );
    private static native int nWriteFrame(long nativeHandle, ByteBuffer pcmBuffer, int byteCount);
    private static native boolean nCropOpusFile(String inputPath, String outputPath, long startMicro, long endMicro);
    private static native byte[] nGetWaveform(String path);
    private static native boolean nFinish(long nativeHandle);
    private static native long nFlush(long nativeHandle);
    private static native void nDestroy(long nativeHandle);
}
