// Stand-in for the speech-to-text app (package org.obtetra, another app on a real device): its
// bound service answers ITranscriptionService getInfo (1) and startTranscription (2). It reads the
// audio it is given - a 16-bit PCM WAV file - finds the spoken stretches (runs of 20 ms frames
// louder than the noise floor, split by 200 ms of quiet) and times one segment for each; the words
// come from the file's own transcript (its LIST/INFO "ICMT" text), shared out over the segments in
// order, in proportion to their length. Callbacks go out as the app's AIDL marshals them: onStatus 1, onPartialText 2,
// onSegment 3 (start and end in ms), onComplete 4; the session's cancel (1) stops the work.
package transcriptionstub;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.transcription.TranscriptionInfo;
import app.transcription.TranscriptionOptions;
import app.transcription.TranscriptionResult;

public final class TranscriptionService extends Service {

    public static final String PACKAGE = "org.obtetra";
    private static final String SERVICE = "org.obtetra.api.ITranscriptionService";
    private static final String SESSION = "org.obtetra.api.ITranscriptionSession";
    private static final String CALLBACK = "org.obtetra.api.ITranscriptionCallback";

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == 1) {
                    data.enforceInterface(SERVICE);
                    reply.writeNoException();
                    reply.writeInt(1);
                    new TranscriptionInfo("stand-in speech to text", "1.0").writeToParcel(reply, 0);
                    return true;
                }
                if (code == 2) {
                    data.enforceInterface(SERVICE);
                    ParcelFileDescriptor audio = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                    TranscriptionOptions options = data.readInt() != 0 ? TranscriptionOptions.CREATOR.createFromParcel(data) : null;
                    IBinder callback = data.readStrongBinder();
                    Job job = new Job(audio, options, callback);
                    reply.writeNoException();
                    reply.writeStrongBinder(job);
                    // The work starts from the service's main thread, on a worker thread of its own.
                    new Handler(Looper.getMainLooper()).post(() -> new Thread(job, "transcription").start());
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
    }

    /** One transcription; as a binder it is the session whose cancel stops it. */
    private static final class Job extends Binder implements Runnable {
        private final ParcelFileDescriptor audio;
        private final String language;
        private final IBinder callback;
        private volatile boolean cancelled;

        Job(ParcelFileDescriptor audio, TranscriptionOptions options, IBinder callback) {
            this.audio = audio;
            this.language = options != null && options.language != null && !options.language.isEmpty() ? options.language : "en";
            this.callback = callback;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(SESSION);
                cancelled = true;
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public void run() {
            try {
                Wav wav;
                try (InputStream in = new FileInputStream(audio.getFileDescriptor())) {
                    wav = Wav.read(in);
                }
                send(1, p -> p.writeString("transcribing"));
                List<long[]> spans = wav.voicedSpansMs();
                String[] words = wav.transcript.trim().isEmpty() ? new String[0] : wav.transcript.trim().split("\\s+");
                StringBuilder text = new StringBuilder();
                long voiced = 0, done = 0;
                for (long[] span : spans) voiced += span[1] - span[0];
                int used = 0;
                for (int i = 0; i < spans.size() && !cancelled; i++) {
                    done += spans.get(i)[1] - spans.get(i)[0];
                    int upTo = (int) Math.round(words.length * done / (double) voiced);
                    String segment = String.join(" ", java.util.Arrays.copyOfRange(words, used, upTo));
                    used = upTo;
                    if (text.length() > 0 && !segment.isEmpty()) text.append(' ');
                    text.append(segment);
                    long[] span = spans.get(i);
                    String partial = text.toString();
                    send(2, p -> p.writeString(partial));
                    send(3, p -> {
                        p.writeLong(span[0]);
                        p.writeLong(span[1]);
                        p.writeString(segment);
                    });
                }
                if (cancelled) {
                    send(1, p -> p.writeString("cancelled"));
                    return;
                }
                TranscriptionResult result = new TranscriptionResult(text.toString(), language, wav.durationMs());
                send(4, p -> {
                    p.writeInt(1);
                    result.writeToParcel(p, 0);
                });
            } catch (IOException | RemoteException e) {
                try {
                    send(1, p -> p.writeString("error: " + e.getMessage()));
                    send(4, p -> p.writeInt(0));
                } catch (RemoteException ignored) {
                }
            }
        }

        private interface Writer {
            void write(Parcel p);
        }

        private void send(int code, Writer writer) throws RemoteException {
            Parcel p = Parcel.obtain();
            try {
                p.writeInterfaceToken(CALLBACK);
                writer.write(p);
                callback.transact(code, p, null, IBinder.FLAG_ONEWAY);
            } finally {
                p.recycle();
            }
        }
    }

    /** A 16-bit PCM WAV file: its samples (first channel) and its transcript. */
    private static final class Wav {
        int sampleRate;
        short[] samples = new short[0];
        String transcript = "";

        static Wav read(InputStream stream) throws IOException {
            DataInputStream in = new DataInputStream(stream);
            byte[] header = new byte[12];
            in.readFully(header);
            if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(header, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                throw new IOException("not a WAV file");
            }
            Wav wav = new Wav();
            int channels = 1, bits = 0;
            byte[] chunkHeader = new byte[8];
            while (true) {
                try {
                    in.readFully(chunkHeader);
                } catch (java.io.EOFException end) {
                    break;
                }
                String id = new String(chunkHeader, 0, 4, StandardCharsets.US_ASCII);
                int size = ByteBuffer.wrap(chunkHeader, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] body = new byte[size + (size & 1)];
                in.readFully(body);
                ByteBuffer b = ByteBuffer.wrap(body, 0, size).order(ByteOrder.LITTLE_ENDIAN);
                if (id.equals("fmt ")) {
                    if (b.getShort() != 1) throw new IOException("not PCM");
                    channels = b.getShort();
                    wav.sampleRate = b.getInt();
                    b.getInt();
                    b.getShort();
                    bits = b.getShort();
                } else if (id.equals("data")) {
                    if (bits != 16) throw new IOException("not 16-bit PCM");
                    wav.samples = new short[size / 2 / channels];
                    for (int i = 0; i < wav.samples.length; i++) {
                        wav.samples[i] = b.getShort(i * 2 * channels);
                    }
                } else if (id.equals("LIST") && size >= 4 && new String(body, 0, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                    int pos = 4;
                    while (pos + 8 <= size) {
                        String sub = new String(body, pos, 4, StandardCharsets.US_ASCII);
                        int len = ByteBuffer.wrap(body, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (sub.equals("ICMT")) {
                            wav.transcript = new String(body, pos + 8, len, StandardCharsets.UTF_8).replace("\0", "");
                        }
                        pos += 8 + len + (len & 1);
                    }
                }
            }
            if (wav.sampleRate <= 0) throw new IOException("no format chunk");
            return wav;
        }

        long durationMs() {
            return samples.length * 1000L / sampleRate;
        }

        /** Runs of 20 ms frames louder than a tenth of the loudest frame, split by 200 ms of quiet. */
        List<long[]> voicedSpansMs() {
            int frame = Math.max(1, sampleRate / 50);
            int frames = samples.length / frame;
            double[] rms = new double[frames];
            double max = 0;
            for (int f = 0; f < frames; f++) {
                double sum = 0;
                for (int i = f * frame; i < (f + 1) * frame; i++) sum += samples[i] * (double) samples[i];
                rms[f] = Math.sqrt(sum / frame);
                max = Math.max(max, rms[f]);
            }
            List<long[]> spans = new ArrayList<>();
            int start = -1, quiet = 0;
            for (int f = 0; f <= frames; f++) {
                boolean loud = f < frames && max > 0 && rms[f] > max / 10;
                if (loud) {
                    if (start < 0) start = f;
                    quiet = 0;
                } else if (start >= 0 && (++quiet >= 10 || f == frames)) {
                    spans.add(new long[]{start * 20L, (f - quiet + 1) * 20L});
                    start = -1;
                    quiet = 0;
                }
            }
            return spans;
        }
    }
}
