package app.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Where a trim writes: an MP4 file made by the device's MediaMuxer, with one video and one audio
 * track. The muxer starts at the first sample, so every track must be added before it.
 */
final class MuxerSink implements Closeable {
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo shifted = new MediaCodec.BufferInfo();
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean started;
    private long bytesWritten;

    MuxerSink(File output) throws IOException {
        muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void setOrientation(int degrees) {
        muxer.setOrientationHint(degrees);
    }

    void addTrack(boolean isVideo, MediaFormat format) {
        int track = muxer.addTrack(format);
        if (isVideo) {
            videoTrack = track;
        } else {
            audioTrack = track;
        }
    }

    /** Writes one sample with its time moved by offsetUs (the caller's info is left as it was). */
    void writeSampleData(boolean isVideo, ByteBuffer buffer, MediaCodec.BufferInfo info, long offsetUs) {
        if (!started) {
            muxer.start();
            started = true;
        }
        shifted.set(info.offset, info.size, info.presentationTimeUs + offsetUs, info.flags);
        muxer.writeSampleData(isVideo ? videoTrack : audioTrack, buffer, shifted);
        bytesWritten += info.size;
    }

    long getBytesWritten() {
        return bytesWritten;
    }

    /** True when the two formats hold the same bytes (or both none) under each key. */
    static boolean sameCodecData(MediaFormat a, MediaFormat b, String... keys) {
        for (String key : keys) {
            ByteBuffer x = a.containsKey(key) ? a.getByteBuffer(key) : null;
            ByteBuffer y = b.containsKey(key) ? b.getByteBuffer(key) : null;
            if (x == null || y == null ? x != y : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }

    /** Finishes the file. */
    @Override
    public void close() {
        if (started) {
            muxer.stop();
        }
        muxer.release();
    }
}
