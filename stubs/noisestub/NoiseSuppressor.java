// Stand-in for the native RNNoise library the recorder's AudioNoiseSuppressor wraps (nothing here
// can load it): a plain noise gate that silences 20 ms frames whose level stays under a floor.
package noisestub;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NoiseSuppressor {

    /** Frames with an RMS below this (about -54 dBFS) count as background noise. */
    private static final double GATE_RMS = 64;
    private static final ConcurrentHashMap<Long, NoiseSuppressor> instances = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private NoiseSuppressor() {
    }

    public static long create() {
        long handle = lastHandle.incrementAndGet();
        instances.put(handle, new NoiseSuppressor());
        return handle;
    }

    /** Gates sampleCount native-order 16-bit samples in place from the buffer's start. */
    public static boolean process(long handle, ByteBuffer pcm, int sampleCount) {
        if (!instances.containsKey(handle) || sampleCount <= 0) {
            return false;
        }
        ByteBuffer samples = pcm.duplicate().order(ByteOrder.nativeOrder());
        double sum = 0;
        for (int i = 0; i < sampleCount; i++) {
            double s = samples.getShort(i * 2);
            sum += s * s;
        }
        if (Math.sqrt(sum / sampleCount) < GATE_RMS) {
            for (int i = 0; i < sampleCount; i++) {
                samples.putShort(i * 2, (short) 0);
            }
        }
        return true;
    }

    public static void destroy(long handle) {
        instances.remove(handle);
    }
}
