/*
 * Holds a native Ogg Opus recorder handle. create opens an output file at a sample rate, with an
 * optional prefix file and millisecond range; writeFrame appends PCM; flush returns a byte count;
 * finish finalizes the file; release destroys the handle. Static helpers crop a file and read a
 * waveform by path without any handle. An atomic released flag, set once by either finish or
 * release, turns the other into a no-op and makes writeFrame and flush throw.
 */
package org.telegram.utils.recorder.audio;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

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
        long prefixStartMs,
        long prefixEndMs
    ) {
        // A null prefix file is passed on as a null path; a 0 handle makes create return null.
        long handle = nCreate(
            outputFile.getAbsolutePath(),
            sampleRate,
            prefixFile == null ? null : prefixFile.getAbsolutePath(),
            prefixStartMs,
            prefixEndMs
        );
        return handle == 0 ? null : new AudioRecorderNative(handle);
    }

    static boolean cropOpusFile(String source, String destination, long startMs, long endMs) {
        return nCropOpusFile(source, destination, startMs, endMs);
    }

    static byte[] getWaveform(String path) {
        return nGetWaveform(path);
    }

    /**
     * Returns false when the object is already finished or released. The handle goes to nFinish
     * instead of nDestroy, and because released is now set, a later release call does nothing.
     */
    boolean finish() {
        if (!released.compareAndSet(false, true)) {
            return false;
        }
        final long handle = nativeHandle;
        nativeHandle = 0;
        return handle != 0 && nFinish(handle);
    }

    long flush() {
        ensureNotReleased();
        return nFlush(nativeHandle);
    }

    /**
     * Destroys the handle only if neither finish nor release has run.
     */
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

    /**
     * Returns the native result unchanged; AudioCaptureSession treats 0 as an encoding failure.
     */
    int writeFrame(ByteBuffer pcmBuffer, int byteCount) {
        ensureNotReleased();
        return nWriteFrame(nativeHandle, pcmBuffer, byteCount);
    }

    private static long nCreate(
        String outputPath,
        int sampleRate,
        String prefixPath,
        long prefixStartMs,
        long prefixEndMs
    ) {
        return OggOpusCodec.create(outputPath, sampleRate, prefixPath, prefixStartMs, prefixEndMs);
    }
    private static int nWriteFrame(long nativeHandle, ByteBuffer pcmBuffer, int byteCount) {
        return OggOpusCodec.writeFrame(nativeHandle, pcmBuffer, byteCount);
    }
    private static boolean nCropOpusFile(String inputPath, String outputPath, long startMs, long endMs) {
        return OggOpusCodec.crop(inputPath, outputPath, startMs, endMs);
    }
    private static byte[] nGetWaveform(String path) {
        return OggOpusCodec.waveform(path);
    }
    private static boolean nFinish(long nativeHandle) {
        return OggOpusCodec.finish(nativeHandle);
    }
    private static long nFlush(long nativeHandle) {
        return OggOpusCodec.flush(nativeHandle);
    }
    private static void nDestroy(long nativeHandle) {
        OggOpusCodec.destroy(nativeHandle);
    }
}
