/*
 * Drives AudioRecorderV2Controller with Robolectric's ShadowAudioRecord, whose source is replaced
 * by a synthetic sound so that durations and levels are known. Listener events land in a Recorded
 * instance. The tests poll it with waitFor, which also moves the main looper's clock, because
 * scheduled main-thread work only runs when that clock is advanced. The first test records, pauses
 * into preview, trims and finishes, then checks the Ogg/Opus sample count and the packed
 * waveforms. The second test stops before 700 ms and expects a too-short report and the started
 * output withdrawn.
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.telegram.ui.LaunchActivity;
import org.telegram.utils.recorder.audio.AudioRecordingSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** J37: voice recording through AudioRecorderV2Controller, the host's microphone fed with a known sound. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderV2ControllerTest {

    /** Sample n of the sound: 1 s of silence, 1 s of a loud 440 Hz tone, then the tone at a quarter. */
    private static short sound(long n) {
        // 48000 samples is one second at the 48 kHz rate used throughout (n / 48000.0 here, 1500 *
        // 48 below).
        if (n < 48000) {
            return 0;
        }
        // 16000 is about half of the 32767 short range; 4000 is a quarter of 16000.
        double amplitude = n < 96000 ? 16000 : 4000;
        // n / 48000.0 is the time in seconds, so the sine completes 440 cycles per second; for
        // example, n = 48000 gives sin(2π·440) = 0.
        return (short) (amplitude * Math.sin(2 * Math.PI * 440 * n / 48000.0));
    }

    private final Recorded events = new Recorded();
    private LaunchActivity activity;

    @Before
    public void setUp() {
        // A one-element array holds the running sample index across reads, because the anonymous
        // class can only capture effectively final locals.
        long[] position = {0};
        // The microphone: 20 ms of the sound per read, at ten times real speed.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // A duplicate does not keep the source buffer's byte order, so native order is set
                // before writing the 16-bit samples. The absolute puts leave the caller's position
                // untouched.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.nativeOrder());
                // 1920 bytes is 960 samples, which is 20 ms at 48 kHz; a smaller request gets
                // fewer samples.
                int samples = Math.min(sizeInBytes, 1920) / 2;
                for (int i = 0; i < samples; i++) {
                    out.putShort(i * 2, sound(position[0]++));
                }
                try {
                    // Sleeping 2 ms for every 20 ms of sound gives the tenfold speed noted above.
                    Thread.sleep(2);
                } catch (InterruptedException ignore) {
                }
                // Returns the number of bytes written, which is always even.
                return samples * 2;
            }
        });
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private AudioRecorderV2Controller newRecorder() {
        return new AudioRecorderV2Controller(activity, new File(activity.getCacheDir(), "voice"), events);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 30 s wall-clock cap, so a condition that never comes true fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // the host's clock moves only when told
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep lets work on other threads move forward between clock steps.
            Thread.sleep(5);
        }
    }

    @Test
    public void recordingIsPausedPreviewedTrimmedAndFinishedToOpus() throws Exception {
        AudioRecorderV2Controller recorder = newRecorder();
        assertTrue(recorder.start());
        // At least 3 s covers the silent second, the loud second and part of the quiet tone.
        waitFor(() -> events.started && events.lastDurationMs >= 3000);
        assertTrue(recorder.togglePause());
        waitFor(() -> events.previewFile != null);
        assertTrue(recorder.isPreviewing());
        assertTrue(events.previewDurationMs >= 3000);
        // the preview's waveform: the first third (silence) is flat, the loud second comes next
        int[] preview = unpack(events.previewWaveform);
        // The waveform has 100 bins across the preview, so 1000 ms of silence ends at bin
        // 100*1000/duration; a 3000 ms preview gives 33.
        int silentEnd = (int) (100 * 1000 / events.previewDurationMs);
        // The checks stay two bins before and five bins after the boundary, away from the bin that
        // straddles it; 28 is near the 5-bit maximum of 31.
        assertEquals(0, preview[silentEnd - 2]);
        assertTrue(preview[silentEnd + 5] >= 28);
        assertTrue("preview plays", recorder.togglePause());

        // The range 1000–2500 ms keeps the loud second and the first half second of the quiet
        // tone.
        assertTrue(recorder.setTrimRange(1000, 2500));
        recorder.finishWhenReady();
        waitFor(() -> events.result != null);

        AudioRecordingSession.RecordingResult result = events.result;
        assertEquals(1500, result.getDurationMs());
        File file = result.getFile();
        assertTrue(file.getName().endsWith(".ogg"));
        // 1500 ms at 48 samples per ms is 72000 decoded samples.
        assertEquals(1500 * 48, oggOpusSamples(Files.readAllBytes(file.toPath())));
        // kept: 1 s loud, then 0.5 s at a quarter of the level
        int[] wave = unpack(result.getWaveform());
        // In a 1500 ms result, the loud first 1000 ms spans bins 0 to about 66; the edge bins are
        // skipped.
        for (int i = 2; i < 64; i++) {
            assertTrue("loud at " + i, wave[i] >= 28);
        }
        // The last 500 ms spans bins 67 to 99. A tone at a quarter of the loud level gives values
        // of 5 to 11 here, compared with 28 or more when loud.
        for (int i = 70; i < 98; i++) {
            assertTrue("quiet at " + i + ": " + wave[i], wave[i] >= 5 && wave[i] <= 11);
        }
        assertFalse(events.tooShort);
        recorder.release();
    }

    @Test
    public void recordingUnder700msIsReportedTooShort() throws Exception {
        AudioRecorderV2Controller recorder = newRecorder();
        assertTrue(recorder.start());
        waitFor(() -> events.started && events.lastDurationMs >= 200);
        recorder.finishWhenReady();
        waitFor(() -> events.tooShort);
        // A length of at least 200 ms but under 700 ms shows the cutoff that triggered the report.
        assertTrue(events.tooShortMs >= 200 && events.tooShortMs < 700);
        assertNull(events.result);
        // the output that was started is withdrawn
        waitFor(() -> !events.invalidated.isEmpty());
        // The file withdrawn is the same one that onOutputStarted reported.
        assertEquals(events.outputs.get(0), events.invalidated.get(0));
    }

    /** The samples an Ogg/Opus file decodes to: its last granule less the OpusHead pre-skip. */
    private static long oggOpusSamples(byte[] data) {
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("OggS", new String(data, 0, 4));
        // An Ogg page has a 27-byte fixed header whose byte 26 counts the lacing bytes that
        // follow, so the first packet starts at 27 + that count.
        int headStart = 27 + (data[26] & 0xff);
        assertEquals("OpusHead", new String(data, headStart, 8));
        // Pre-skip is the little-endian 16-bit field at offset 10 of OpusHead, after the 8-byte
        // magic, the version byte and the channel-count byte.
        int preSkip = bytes.getShort(headStart + 10) & 0xffff;
        long granule = 0;
        // Each page's 64-bit granule position sits at offset 6; after the walk, granule holds the
        // value from the last page.
        for (int pos = 0; pos + 27 <= data.length; ) {
            granule = bytes.getLong(pos + 6);
            int segments = data[pos + 26] & 0xff, size = 0;
            for (int i = 0; i < segments; i++) {
                size += data[pos + 27 + i] & 0xff;
            }
            // Page length is the header, plus the lacing table, plus the sum of the lacing values.
            pos += 27 + segments + size;
        }
        // The Opus granule counts 48 kHz samples including pre-skip, so subtracting pre-skip gives
        // the playable samples.
        return granule - preSkip;
    }

    /** 100 five-bit values, lowest bits first. */
    private static int[] unpack(byte[] waveform) {
        assertNotNull(waveform);
        int[] values = new int[100];
        // 500 bits make 100 five-bit values. Bit i is in byte i>>3 at position i&7 and goes to
        // value i/5 at bit i%5; for example, i = 7 is byte 0 bit 7, which becomes value 1 bit 2.
        for (int i = 0; i < 500; i++) {
            if ((waveform[i >> 3] & (1 << (i & 7))) != 0) {
                values[i / 5] |= 1 << (i % 5);
            }
        }
        return values;
    }

    private static final class Recorded implements AudioRecorderV2Controller.Listener {
        /**
         * Listener callbacks write these fields, and waitFor reads them through its polling
         * conditions.
         */
        boolean started, tooShort;
        long lastDurationMs, previewDurationMs, tooShortMs;
        File previewFile;
        byte[] previewWaveform;
        AudioRecordingSession.RecordingResult result;
        final ArrayList<File> outputs = new ArrayList<>(), invalidated = new ArrayList<>();

        @Override public void onRecordingStarted() { started = true; }
        @Override public void onRecordingResumed() { }
        @Override public void onPreviewReady(long durationMs, File file, byte[] waveform) {
            previewDurationMs = durationMs;
            previewWaveform = waveform;
            previewFile = file;
        }
        @Override public void onCompleted(AudioRecordingSession.RecordingResult r) { result = r; }
        @Override public void onOutputStarted(File file) { outputs.add(file); }
        @Override public void onOutputInvalidated(File file) { invalidated.add(file); }
        @Override public void onRecordingTooShort(long durationMs) {
            tooShortMs = durationMs;
            tooShort = true;
        }
        @Override public void onRecordingProgress(long durationMs, double amplitude) { lastDurationMs = durationMs; }
        @Override public void onError(Exception error) { throw new AssertionError(error); }
    }
}
