/*
 * Wraps a native noise-suppression handle. create returns null when the native side gives 0,
 * process filters a PCM buffer in place of the given sample count, and release frees the handle.
 * An atomic released flag makes release act at most once and makes process throw once the handle
 * is gone; finalize calls release for instances never released.
 */
package org.telegram.utils.recorder.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioNoiseSuppressor {

    private final AtomicBoolean released = new AtomicBoolean(false);

    private long nativeHandle;

    private AudioNoiseSuppressor(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    static AudioNoiseSuppressor create() {
        long handle = nCreate();
        return handle == 0 ? null : new AudioNoiseSuppressor(handle);
    }

    boolean process(ByteBuffer pcmBuffer, int sampleCount) {
        if (released.get()) {
            throw new IllegalStateException("Native noise suppressor is already released");
        }
        return nProcess(nativeHandle, pcmBuffer, sampleCount);
    }

    void release() {
        // compareAndSet means a release from the finalizer and one from user code cannot both
        // destroy the handle.
        if (released.compareAndSet(false, true)) {
            final long handle = nativeHandle;
            nativeHandle = 0;
            if (handle != 0) {
                nDestroy(handle);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private static long nCreate() {
        return noisestub.NoiseSuppressor.create();
    }
    private static boolean nProcess(long nativeHandle, ByteBuffer pcmBuffer, int sampleCount) {
        return noisestub.NoiseSuppressor.process(nativeHandle, pcmBuffer, sampleCount);
    }
    private static void nDestroy(long nativeHandle) {
        noisestub.NoiseSuppressor.destroy(nativeHandle);
    }
}
