/*
 * Builds a 3 s MP4 source through the MediaStandIn muxer and extractor shadows. It then cuts
 * ranges with VideoTrimmer.trimFile into a MuxerSink and reads the output back with MediaExtractor
 * to count samples and check their times. A range starting on a sync frame is copied. A range
 * starting mid-GOP is re-encoded: whole when it ends before the next sync frame, otherwise in full
 * or only its head, depending on whether the encoder's codec data matches the source's.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import mediastub.MediaStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.telegram.ui.LaunchActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaStandIn.Muxer.class, MediaStandIn.Extractor.class})
public class VideoTrimmerTest {
    // Gives each test a fresh folder, so each test's source and outputs are separate.
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    // Codec data set as csd-0 and csd-1 on the source's video track. The later test relies on its
    // encoder reporting these same buffers.
    private static final ByteBuffer SPS = ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42});
    private static final ByteBuffer PPS = ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, 0x01});
    // Written anew by the @Before method for each test.
    private File source;

    /** A 3 s source: 30 fps video with a sync frame every second, and 50 audio frames a second. */
    @Before
    public void makeSource() throws Exception {
        // The app is set up before the muxer is used.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        source = dir.newFile("source.mp4");
        MediaMuxer muxer = new MediaMuxer(source.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        video.setByteBuffer("csd-0", SPS);
        video.setByteBuffer("csd-1", PPS);
        int v = muxer.addTrack(video);
        int a = muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < 90; i++) {
            // Frame i lies at i/30 s in microseconds, and only frames 0, 30 and 60 are sync
            // frames, so sync points fall at 0, 1 and 2 s.
            info.set(0, 10, i * 1_000_000L / 30, i % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(v, ByteBuffer.wrap(new byte[10]), info);
        }
        for (int i = 0; i < 150; i++) {
            // 150 audio samples, every one a key frame, 20 ms apart, covering 3 s.
            info.set(0, 4, i * 20_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(a, ByteBuffer.wrap(new byte[4]), info);
        }
        muxer.stop();
        muxer.release();
    }

    private VideoTrimmer.TrimResult trim(File out, long startMs, long endMs, boolean audio) throws Exception {
        try (MuxerSink sink = new MuxerSink(out)) {
            // The sink is closed by try-with-resources once trimFile returns. The 90 in
            // EncoderConfig is the rotation the copy test reads back.
            return VideoTrimmer.trimFile(source, sink, startMs, endMs, audio, new VideoTrimmer.EncoderConfig(64, 48, 90));
        }
    }

    /** Times of the samples of the output's track whose MIME starts with the prefix. */
    private static List<Long> times(File file, String prefix) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(file.getPath());
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < ex.getTrackCount(); i++) {
            if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                ex.selectTrack(i);
                // The shadow extractor reports a negative time past the last sample, which ends
                // the loop.
                while (ex.getSampleTime() >= 0) {
                    times.add(ex.getSampleTime());
                    ex.advance();
                }
            }
        }
        ex.release();
        return times;
    }

    /** J64: a range starting on a sync frame is copied: 1 s of video and audio, times from 0, rotation kept. */
    @Test
    public void rangeOnSyncFrameIsCopied() throws Exception {
        File out = dir.newFile("copy.mp4");
        // 1000 ms is exactly the second sync frame, so the samples can be copied.
        VideoTrimmer.TrimResult result = trim(out, 1000, 2000, true);
        assertEquals("copy", result.mode);
        assertEquals(1000, result.startMs);
        List<Long> video = times(out, "video/"), audio = times(out, "audio/");
        // Frames 30 to 59 are kept, and times are rebased by 1 s. The last is 59 * 1 000 000 / 30
        // - 1 000 000 = 966 666 µs.
        assertEquals(30, video.size());
        assertEquals(0L, (long) video.get(0));
        assertEquals(59 * 1_000_000L / 30 - 1_000_000L, (long) video.get(29));
        // 1 s of audio at 20 ms per sample gives 50 samples.
        assertEquals(50, audio.size());
        // 30 video samples of 10 bytes plus 50 audio samples of 4 bytes give 500 bytes.
        assertEquals(30 * 10 + 50 * 4, result.bytesWritten);
        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(out.getPath());
        assertEquals(90, ex.getTrackFormat(1).getInteger(MediaFormat.KEY_ROTATION));
    }

    /** Mid-GOP starts re-encode: the whole range when it ends before the next sync, else the head (same codec data) or everything. */
    @Test
    public void midGopStartsReencode() throws Exception {
        File inGop = dir.newFile("gop.mp4");
        // 500 ms is frame 15, inside the first GOP. 900 ms comes before the 1 s sync frame, so the
        // whole range is re-encoded.
        VideoTrimmer.TrimResult result = trim(inGop, 500, 900, false);
        assertEquals("reencode-range-in-gop", result.mode);
        List<Long> video = times(inGop, "video/");
        // Frames 15 to 26 (500 to 866 666 µs) are 12 samples. Frame 27 at 900 ms is past the end.
        assertEquals(12, video.size());
        assertEquals(0L, (long) video.get(0));

        // The encoder's codec data differs from the source's: everything is re-encoded.
        File all = dir.newFile("all.mp4");
        // 500 to 1500 ms crosses the 1 s sync frame, so 30 frames (15 to 44) come out.
        assertEquals("reencode-all", trim(all, 500, 1500, false).mode);
        assertEquals(30, times(all, "video/").size());

        // An encoder with the source's codec data: the head is re-encoded, the rest copied from the sync frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Passes each input buffer through unchanged.
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                // Reporting the source's codec data lets the re-encoded head and the copied rest
                // share one track.
                format.setByteBuffer("csd-0", SPS);
                format.setByteBuffer("csd-1", PPS);
            }
        }));
        File head = dir.newFile("head.mp4");
        assertEquals("reencode-head", trim(head, 500, 1500, false).mode);
        assertEquals(30, times(head, "video/").size());

        // No sync frame at or before the start.
        assertThrows(java.io.IOException.class, () -> trim(dir.newFile("none.mp4"), -200, -100, false));
    }
}
