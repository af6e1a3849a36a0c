/*
 * Robolectric tests of CaptionCache with a voice message whose audio file is written to the path
 * the file loader reports. Captions are expected back as timed segments and then saved as an SRT
 * file named after the document. A later message with the same document reads that file back. The
 * helpers build the message, synthesize a WAV whose comment chunk carries the words, and flatten
 * captions into one comparable string.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.tgnet.TLRPC;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import transcriptionstub.TranscriptionService;

/** J42: subtitles of voice messages, from the speech-to-text app (its stand-in), kept on disk. */
@RunWith(RobolectricTestRunner.class)
public class CaptionCacheTest {

    /** A voice message of the chat with Dora, its document id given; the file is in place when wav is. */
    private static MessageObject voice(int id, long documentId, byte[] wav) throws Exception {
        TLRPC.TL_message message = new TLRPC.TL_message();
        message.id = id;
        message.peer_id = new TLRPC.TL_peerUser();
        message.peer_id.user_id = 1101;
        message.media = new TLRPC.TL_messageMediaDocument();
        TLRPC.Document document = new TLRPC.Document();
        // The document id goes into the attachment file name, so two messages built with the same
        // id share one voice file and one cache file.
        document.id = documentId;
        document.dc_id = 1;
        document.mime_type = "audio/wav";
        TLRPC.TL_documentAttributeAudio audio = new TLRPC.TL_documentAttributeAudio();
        audio.voice = true;
        audio.duration = 3;
        document.attributes.add(audio);
        message.media.document = document;
        if (wav != null) {
            // Written where FileLoader looks for this message's file, so loading finds the audio.
            // With a null wav no file exists, which is the missing-file case.
            try (FileOutputStream out = new FileOutputStream(FileLoader.getInstance(0).getPathToMessage(message))) {
                out.write(wav);
            }
        }
        return new MessageObject(0, message);
    }

    /** 16 kHz mono PCM: speech-like bursts at [start, end) ms, silence elsewhere, and its words (ICMT). */
    public static byte[] wav(int totalMs, int[][] bursts, String transcript) {
        int rate = 16000;
        // Sample count from the duration: 16000 * 3000 / 1000 = 48000 samples in the first test.
        short[] pcm = new short[rate * totalMs / 1000];
        for (int[] b : bursts) {
            // Burst bounds convert ms to sample indices, so {200, 800} fills samples 3200 to 12799
            // with a sine of amplitude 8000. All other samples stay zero.
            for (int i = rate * b[0] / 1000; i < rate * b[1] / 1000; i++) {
                pcm[i] = (short) (8000 * Math.sin(i * 0.2));
            }
        }
        // The terminating NUL is part of the ICMT text and is counted in its size.
        byte[] text = (transcript + "\0").getBytes(StandardCharsets.UTF_8);
        // LIST payload: "INFO" (4), the ICMT header (8), the text, and a pad byte when the text
        // length is odd. "check the belts" plus NUL is 16 bytes, giving 28; "hi" plus NUL is 3
        // bytes, giving 16.
        int infoSize = 4 + 8 + text.length + (text.length & 1);
        // The size adds 12 for the RIFF header, 24 for the fmt chunk, 8 for the LIST header, the
        // LIST payload, 8 for the data header and 2 bytes per sample. That makes 96080 bytes in
        // the first test. RIFF fields are little-endian.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 8 + infoSize + 8 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // fmt body: PCM format 1, one channel, 16000 Hz, byte rate 32000, block align 2, 16 bits
        // per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("LIST".getBytes()).putInt(infoSize).put("INFO".getBytes()).put("ICMT".getBytes()).putInt(text.length).put(text);
        if ((text.length & 1) != 0) {
            b.put((byte) 0);
        }
        b.put("data".getBytes()).putInt(pcm.length * 2);
        for (short s : pcm) {
            b.putShort(s);
        }
        return b.array();
    }

    private static String text(List<Caption> captions) {
        StringBuilder out = new StringBuilder();
        // Each caption becomes "start-end text;", so one string comparison checks both the timing
        // and the words.
        for (Caption c : captions) {
            out.append(c.start).append('-').append(c.end).append(' ').append(c.text).append(';');
        }
        return out.toString();
    }

    @Test
    public void subtitlesComeBackAreCachedAndReadBack() throws Exception {
        TestApp.start();
        Intent intent = new Intent("org.obtetra.api.ITranscriptionService").setPackage(TranscriptionService.PACKAGE);
        // Binding to the transcription intent is routed to the in-process TranscriptionService's
        // binder, so loading reaches it without any installed app.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(TranscriptionService.PACKAGE, TranscriptionService.class.getName()),
                Robolectric.setupService(TranscriptionService.class).onBind(intent));

        MessageObject message = voice(301, 7301, wav(3000, new int[][]{{200, 800}, {1400, 2600}}, "check the belts"));
        int[] updates = {0};
        boolean[] finished = {false};
        // One callback counts caption updates and the other marks completion. One-element arrays
        // let the lambdas change them.
        CaptionCache.loadCaptions(message, () -> updates[0]++, () -> finished[0] = true);
        assertTrue(CaptionCache.isLoading(message));
        TestApp.waitFor(() -> finished[0]);
        assertFalse(CaptionCache.isLoading(message));
        // Two updates are expected, the same as the number of bursts and resulting captions.
        assertEquals(2, updates[0]);
        assertEquals("200-800 check;1400-2600 the belts;", text(CaptionCache.getCaptions(message)));

        File cache = new File(FileLoader.getDirectory(5), FileLoader.getAttachFileName(message.getDocument()));
        TestApp.waitFor(() -> cache.exists());
        // SRT layout: a 1-based index, hh:mm:ss,mmm start and end joined by an arrow, the text,
        // then a blank line.
        assertEquals("1\n00:00:00,200 --> 00:00:00,800\ncheck\n\n2\n00:00:01,400 --> 00:00:02,600\nthe belts\n\n",
                new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        // Another message with the same voice file finds the captions on disk.
        assertEquals("200-800 check;1400-2600 the belts;", text(CaptionCache.getCaptions(voice(302, 7301, null))));
    }

    /** Without the speech-to-text app, or without the voice file, loading ends at once with nothing. */
    @Test
    public void noAppOrNoFileEndsWithoutCaptions() throws Exception {
        TestApp.start();
        // Marking the action unbindable makes the bind fail, which is the no-app case.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("org.obtetra.api.ITranscriptionService");
        boolean[] finished = {false, false};
        MessageObject message = voice(303, 7303, wav(500, new int[][]{{100, 300}}, "hi"));
        CaptionCache.loadCaptions(message, () -> { }, () -> finished[0] = true);
        CaptionCache.loadCaptions(voice(304, 7304, null), () -> { }, () -> finished[1] = true);
        // Checked without any wait, so both loads must report completion synchronously.
        assertTrue(finished[0] && finished[1]);
        assertFalse(CaptionCache.isLoading(message));
        assertNull(CaptionCache.getCaptions(message));
    }
}
