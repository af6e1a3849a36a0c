/*
 * Trims a media file to [startMs, endMs] and writes it through a MuxerSink. trimFile reads the
 * track formats and finds the video sync samples around the cut start. It then either copies
 * samples unchanged, or re-encodes from the preceding sync sample through VideoTranscoder and
 * afterwards stops, copies the rest, or re-encodes everything. Audio is copied last. Every write
 * passes the same -startUs offset, so both tracks share one time base.
 */
package app.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/** The "trim" operation: keeps only [startMs, endMs] of a muxed-source file. */
abstract class VideoTrimmer {
    /**
     * Output frame size and rotation passed to the transcoder; rotation also sets the sink's
     * orientation.
     */
    static final class EncoderConfig {
        final int width;
        final int height;
        final int rotation;

        EncoderConfig(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    /**
     * Result of trimFile: the clamped start in milliseconds, the sink's byte count and the name of
     * the strategy that ran.
     */
    static final class TrimResult {
        final long startMs;
        final long bytesWritten;
        final String mode;

        TrimResult(long startMs, long bytesWritten, String mode) {
            this.startMs = startMs;
            this.bytesWritten = bytesWritten;
            this.mode = mode;
        }
    }

    /**
     * Copies the first audio track's samples in [startUs, endUs) unchanged. After seeking to the
     * closest sync point it steps past earlier samples, so nothing before the cut is written.
     */
    private static void copyRange(File source, MuxerSink sink, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = findTrack(extractor, false);
            if (track < 0) {
                throw new IOException("Source track disappeared");
            }
            extractor.selectTrack(track);
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < startUs) {
                extractor.advance();
            }
        while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < endUs) {
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
            sink.writeSampleData(false, buffer, info, -startUs);
            extractor.advance();
        }
        } finally {
            extractor.release();
        }
    }

    /**
     * Throws IOException if a required track is missing, no sync sample lies at or before the
     * start, or the re-encode yields no frames.
     */
    static TrimResult trimFile(
            File source,
            MuxerSink sink,
            long startMs,
            long endMs,
            boolean copyAudio,
            EncoderConfig config
    ) throws IOException {
        // startMs -200 clamps to startUs 0; an endMs below startMs gives endUs equal to startUs,
        // an empty range.
        long startUs = Math.max(0, startMs * 1000L);
        long endUs = Math.max(startUs, endMs * 1000L);

        MediaExtractor probe = new MediaExtractor();
        MediaFormat videoFormat;
        MediaFormat audioFormat = null;
        try {
            probe.setDataSource(source.getAbsolutePath());
            int videoTrack = findTrack(probe, true);
            int audioTrack = findTrack(probe, false);
            // && binds tighter than ||, so a missing video track always fails, but a missing audio
            // track fails only when copyAudio is set.
            if (videoTrack < 0 || copyAudio && audioTrack < 0) {
                throw new IOException("Source file has no required tracks");
            }
            videoFormat = probe.getTrackFormat(videoTrack);
            if (copyAudio) {
                audioFormat = probe.getTrackFormat(audioTrack);
            }
        } finally {
            probe.release();
        }

        // The audio track is added first because the video format is only known once a strategy is
        // chosen.
        sink.setOrientation(config.rotation);
        if (audioFormat != null) {
            sink.addTrack(false, audioFormat);
        }

        // Example: sync samples at 0, 2 s and 4 s, start 2.5 s, end 6 s give syncStart 2,000,000
        // and syncEnd 4,000,000.
        long[] syncRange = findSyncRange(source, startUs, endUs);
        long syncStart = syncRange[0], syncEnd = syncRange[1];
        if (syncStart == Long.MIN_VALUE) {
            throw new IOException("Trim range has no video sync sample");
        }

        String mode;
        // A start exactly on a sync sample needs no earlier frames to decode, so samples are
        // copied as they are.
        if (syncStart == startUs) {
            sink.addTrack(true, videoFormat);
            copyVideoRange(source, sink, startUs, startUs, endUs);
            mode = "copy";
        } else {
            // The re-encoded head runs to the next sync sample, or to endUs if that comes first;
            // in the example reencEnd is 4,000,000.
            long reencEnd = Math.min(syncEnd, endUs);
            VideoTranscoder.SampleCollector collector = new VideoTranscoder.SampleCollector();
            VideoTranscoder.transcode(
                    source, syncStart, startUs, reencEnd,
                    config.width, config.height, config.rotation, collector
            );
            if (collector.format == null || collector.buffers.isEmpty()) {
                throw new IOException("Re-encoded trim start produced no frames");
            }
            // If csd-0 and csd-1 match, re-encoded and copied samples can share the source's track
            // format.
            boolean codecSpecificDataCompatible = MuxerSink.sameCodecData(
                    videoFormat, collector.format, "csd-0", "csd-1"
            );
            // The whole range lies inside one group of pictures, so the collected frames are the
            // entire video output.
            if (reencEnd >= endUs) {
                MediaFormat format = codecSpecificDataCompatible ? videoFormat : collector.format;
                sink.addTrack(true, format);
                writeFrames(sink, collector, startUs);
                mode = "reencode-range-in-gop";
            } else if (codecSpecificDataCompatible) {
                sink.addTrack(true, videoFormat);
                writeFrames(sink, collector, startUs);
                // Copying resumes at the next sync sample; keeping the -startUs offset places
                // these frames after the re-encoded head.
                copyVideoRange(source, sink, syncEnd, startUs, endUs);
                mode = "reencode-head";
            } else {
                // The codec data differs, so the whole range is re-encoded and streamed, and the
                // sink gets the track format through onFormat.
                VideoTranscoder.transcode(
                        source, syncStart, startUs, endUs,
                        config.width, config.height, config.rotation,
                        new VideoTranscoder.SampleSink() {
                            @Override
                            public void onSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                                sink.writeSampleData(true, buffer, info, -startUs);
                            }

                            @Override
                            public void onFormat(MediaFormat format) { sink.addTrack(true, format); }
                        }
                );
                mode = "reencode-all";
            }
        }

        if (copyAudio) {
            // Audio samples are written only after every video sample.
            copyRange(source, sink, startUs, endUs);
        }
        return new TrimResult(startUs / 1000L, sink.getBytesWritten(), mode);
    }

    /**
     * Seeks to the sync sample at or before fromSyncUs and advances through every sample, but
     * writes only those with times in [startUs, endUs).
     */
    private static void copyVideoRange(File source, MuxerSink sink, long fromSyncUs, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = findTrack(extractor, true);
            if (track < 0) {
                throw new IOException("Source track disappeared");
            }
            extractor.selectTrack(track);
            extractor.seekTo(fromSyncUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (extractor.getSampleTime() >= 0 && extractor.getSampleTime() < endUs) {
                long sampleTime = extractor.getSampleTime();
                if (sampleTime >= startUs) {
                    buffer.clear();
                    int size = extractor.readSampleData(buffer, 0);
                    if (size < 0) {
                        break;
                    }
                    info.set(0, size, sampleTime, extractor.getSampleFlags());
                    sink.writeSampleData(true, buffer, info, -startUs);
                }
                extractor.advance();
            }
        } finally {
            extractor.release();
        }
    }

    /**
     * Truncates the file to zero length, then deletes it, ignoring any IOException; rw mode
     * creates a missing file, which is then removed.
     */
    static void deleteFile(File path) {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw")) {
            randomAccessFile.setLength(0);
        } catch (IOException ignored) {
        }
        if (path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.delete();
        }
    }

    /**
     * Returns {last sync time at or before startUs, first sync time after startUs}. syncStart
     * stays Long.MIN_VALUE if the first sync sample already lies after the start.
     */
    private static long[] findSyncRange(File source, long startUs, long endUs) throws IOException {
        long syncStart = Long.MIN_VALUE, syncEnd = Long.MAX_VALUE;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(source.getAbsolutePath());
            int track = findTrack(extractor, true);
            if (track >= 0) {
                extractor.selectTrack(track);
                while (extractor.getSampleTime() >= 0) {
                    long sampleTime = extractor.getSampleTime();
                    boolean key = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                    // With end 3 s in the example, the 4 s sample stops the scan first, so syncEnd
                    // stays Long.MAX_VALUE and trimFile re-encodes within one group.
                    if (sampleTime >= endUs) {
                        break;
                    }
                    if (key) {
                        if (sampleTime > startUs) {
                            syncEnd = sampleTime;
                            break;
                        }
                        syncStart = sampleTime;
                    }
                    extractor.advance();
                }
            }
        } finally {
            extractor.release();
        }
        return new long[]{syncStart, syncEnd};
    }

    /**
     * Returns the index of the first track whose MIME type has the prefix, or -1.
     */
    private static int findTrack(MediaExtractor extractor, boolean video) {
        String prefix = video ? "video/" : "audio/";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the collected frames in order, each with offset -startUs.
     */
    private static void writeFrames(MuxerSink sink, VideoTranscoder.SampleCollector collector, long startUs) {
        for (int i = 0; i < collector.buffers.size(); i++) {
            sink.writeSampleData(true, collector.buffers.get(i), collector.bufferInfos.get(i), -startUs);
        }
    }
}
