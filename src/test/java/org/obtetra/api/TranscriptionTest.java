/*
 * Calls the transcription service's AIDL interface within one process on generated WAV files. A
 * helper writes tone bursts and a transcript into a temporary file through CaptionCacheTest.wav.
 * That file is opened as a read-only descriptor and handed to startTranscription together with a
 * Recorder callback. The Recorder collects statuses and timed segments and releases a latch on
 * completion; the test idles the main looper, then waits on that latch with a timeout. A second
 * run with an empty file and null options checks the failure path.
 */
package org.obtetra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.chat.CaptionCacheTest;
import app.transcription.TranscriptionOptions;
import app.transcription.TranscriptionResult;
import transcriptionstub.TranscriptionService;

@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    /**
     * TemporaryFolder deletes every file it created once each test ends.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A 16 kHz mono WAV: tone bursts at the given [start, end) ms, silence elsewhere, and its transcript. */
    private File wav(int totalMs, int[][] bursts, String transcript) throws Exception {
        File f = dir.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(CaptionCacheTest.wav(totalMs, bursts, transcript));
        }
        return f;
    }

    static class Recorder extends ITranscriptionCallback.Stub {
        final List<String> segments = new ArrayList<>(), statuses = new ArrayList<>();
        TranscriptionResult result;
        /**
         * Only onComplete counts this latch down, so a count of one means awaiting ends on the
         * single completion call.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override public void onStatus(String status) { statuses.add(status); }
        @Override public void onPartialText(String text) { }
        @Override public void onSegment(long start, long end, String text) { segments.add(start + "-" + end + " " + text); }
        @Override public void onComplete(TranscriptionResult r) { result = r; done.countDown(); }
    }

    /** J69: the speech-to-text app reads the audio and sends timed segments (from the voiced stretches) and the whole text. */
    @Test
    public void transcribesTimedSegments() throws Exception {
        Intent intent = new Intent("org.obtetra.api.ITranscriptionService").setPackage(TranscriptionService.PACKAGE);
        // onBind returns the service's own binder, and asInterface on a local binder gives back
        // the local object, so these calls are direct method calls.
        ITranscriptionService service = ITranscriptionService.Stub.asInterface(Robolectric.setupService(TranscriptionService.class).onBind(intent));
        assertEquals("1.0", service.getInfo().version);

        File audio = wav(3000, new int[][]{{200, 800}, {1400, 2600}}, "hello there world");
        Recorder recorder = new Recorder();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(audio, ParcelFileDescriptor.MODE_READ_ONLY);
        ITranscriptionSession session = service.startTranscription(fd, new TranscriptionOptions("en"), recorder);
        // The test closes its descriptor right after starting, so the transcription must not rely
        // on this copy staying open.
        fd.close();
        ShadowLooper.idleMainLooper();
        assertTrue(recorder.done.await(5, TimeUnit.SECONDS));
        // Segment bounds equal the burst bounds. The words are split across the two voiced
        // stretches: "hello" in 200–800 and "there world" in 1400–2600.
        assertEquals(List.of("200-800 hello", "1400-2600 there world"), recorder.segments);
        assertEquals("hello there world", recorder.result.text);
        // The duration is the full 3000 ms, including the silence after the last burst at 2600.
        assertEquals(3000, recorder.result.durationMs);
        session.cancel();

        Recorder bad = new Recorder();
        // newFile creates an empty file, so the service gets no audio header at all.
        fd = ParcelFileDescriptor.open(dir.newFile(), ParcelFileDescriptor.MODE_READ_ONLY);
        service.startTranscription(fd, null, bad);
        fd.close();
        ShadowLooper.idleMainLooper();
        assertTrue(bad.done.await(5, TimeUnit.SECONDS));
        // On failure, onComplete still runs and releases the latch, but with a null result, and
        // the first status starts with "error".
        assertNull(bad.result);
        assertTrue(bad.statuses.get(0).startsWith("error"));
    }
}
