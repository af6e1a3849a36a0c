package org.telegram.utils.recorder.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * The recorder's Opus work, done in Java with the concentus codec: mono 16-bit PCM encoded into
 * 20 ms Opus packets in an Ogg file (OpusHead, OpusTags, then audio pages whose granule is the
 * sample count including the encoder's pre-skip), reading such a file back to PCM, cropping it,
 * and its waveform. Writers are kept under the handles AudioRecorderNative holds. Times are in
 * milliseconds; an end of -1 means "to the end".
 */
final class OggOpusCodec {

    private static final int FRAME_SAMPLES = 960;
    private static final int WAVEFORM_POINTS = 100;
    private static final ConcurrentHashMap<Long, Writer> writers = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    private OggOpusCodec() {
    }

    /** A new file whose audio starts with the given range of prefixPath (when not null); 0 on failure. */
    static long create(String path, int sampleRate, String prefixPath, long prefixStartMs, long prefixEndMs) {
        Writer writer = null;
        try {
            writer = new Writer(new File(path), sampleRate);
            if (prefixPath != null) {
                short[] pcm = decode(new File(prefixPath));
                writer.write(slice(pcm, sampleRate, prefixStartMs, prefixEndMs));
            }
            long handle = lastHandle.incrementAndGet();
            writers.put(handle, writer);
            return handle;
        } catch (IOException | OpusException e) {
            if (writer != null) {
                writer.close();
            }
            return 0;
        }
    }

    /** Encodes byteCount bytes of native-order PCM from the buffer's start; 0 on failure. */
    static int writeFrame(long handle, ByteBuffer pcm, int byteCount) {
        Writer writer = writers.get(handle);
        if (writer == null) {
            return 0;
        }
        ByteBuffer samples = pcm.duplicate().order(ByteOrder.nativeOrder());
        short[] frame = new short[byteCount / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = samples.getShort(i * 2);
        }
        try {
            writer.write(frame);
            return byteCount;
        } catch (IOException | OpusException e) {
            return 0;
        }
    }

    /** Writes the packets encoded so far as a page; the file's size in bytes, or -1 on failure. */
    static long flush(long handle) {
        Writer writer = writers.get(handle);
        try {
            return writer == null ? -1 : writer.flushPage(false);
        } catch (IOException e) {
            return -1;
        }
    }

    /** Encodes what is left, ends the stream and closes the file. */
    static boolean finish(long handle) {
        Writer writer = writers.remove(handle);
        try {
            return writer != null && writer.finish();
        } catch (IOException | OpusException e) {
            writer.close();
            return false;
        }
    }

    /** Closes the file as it is, without ending the stream. */
    static void destroy(long handle) {
        Writer writer = writers.remove(handle);
        if (writer != null) {
            writer.close();
        }
    }

    /** Writes the range [startMs, endMs) of source into destination as a new Ogg/Opus file. */
    static boolean crop(String source, String destination, long startMs, long endMs) {
        Writer writer = null;
        try {
            short[] pcm = decode(new File(source));
            writer = new Writer(new File(destination), 48000);
            short[] kept = slice(pcm, 48000, startMs, endMs);
            if (kept.length == 0) {
                writer.close();
                return false;
            }
            writer.write(kept);
            return writer.finish();
        } catch (IOException | OpusException e) {
            if (writer != null) {
                writer.close();
            }
            return false;
        }
    }

    /**
     * The file's loudness in 100 points, each the peak of a hundredth of the audio on a 0..31 scale
     * (the loudest point is 31), packed 5 bits each, lowest bits first: 63 bytes. Null when the
     * file can't be read.
     */
    static byte[] waveform(String path) {
        short[] pcm;
        try {
            pcm = decode(new File(path));
        } catch (IOException | OpusException e) {
            return null;
        }
        int[] peaks = new int[WAVEFORM_POINTS];
        int max = 0;
        for (int i = 0; i < pcm.length; i++) {
            int point = (int) ((long) i * WAVEFORM_POINTS / pcm.length);
            peaks[point] = Math.max(peaks[point], Math.abs((int) pcm[i]));
            max = Math.max(max, peaks[point]);
        }
        byte[] packed = new byte[(WAVEFORM_POINTS * 5 + 7) / 8];
        for (int i = 0; i < WAVEFORM_POINTS; i++) {
            int value = max == 0 ? 0 : Math.round(peaks[i] * 31f / max);
            for (int bit = 0; bit < 5; bit++) {
                if ((value & (1 << bit)) != 0) {
                    int index = i * 5 + bit;
                    packed[index >> 3] |= (byte) (1 << (index & 7));
                }
            }
        }
        return packed;
    }

    /** The samples [startMs, endMs) of pcm (endMs -1: to the end), clamped to its length. */
    private static short[] slice(short[] pcm, int sampleRate, long startMs, long endMs) {
        int from = (int) Math.min(pcm.length, Math.max(0, startMs * sampleRate / 1000));
        int to = endMs < 0 ? pcm.length : (int) Math.min(pcm.length, endMs * sampleRate / 1000);
        short[] result = new short[Math.max(0, to - from)];
        System.arraycopy(pcm, from, result, 0, result.length);
        return result;
    }

    /** The whole audio of an Ogg/Opus file, without the pre-skip and cut at its last granule. */
    static short[] decode(File file) throws IOException, OpusException {
        ArrayList<byte[]> packets = new ArrayList<>();
        long lastGranule = readPackets(Files.readAllBytes(file.toPath()), packets);
        if (packets.size() < 2 || !new String(packets.get(0), 0, 8, StandardCharsets.US_ASCII).equals("OpusHead")) {
            throw new IOException("Not an Ogg/Opus file: " + file.getName());
        }
        byte[] head = packets.get(0);
        int preSkip = (head[10] & 0xff) | (head[11] & 0xff) << 8;
        OpusDecoder decoder = new OpusDecoder(48000, 1);
        short[] out = new short[(int) Math.max(0, lastGranule) + FRAME_SAMPLES * 6];
        short[] frame = new short[5760];
        int written = 0;
        for (int i = 2; i < packets.size(); i++) {
            byte[] packet = packets.get(i);
            int count = decoder.decode(packet, 0, packet.length, frame, 0, frame.length, false);
            if (written + count > out.length) {
                out = java.util.Arrays.copyOf(out, (written + count) * 2);
            }
            System.arraycopy(frame, 0, out, written, count);
            written += count;
        }
        int total = (int) Math.max(0, Math.min(written, lastGranule) - preSkip);
        short[] pcm = new short[total];
        System.arraycopy(out, preSkip, pcm, 0, total);
        return pcm;
    }

    /** Splits the pages of an Ogg stream into its packets; returns the last page's granule. */
    private static long readPackets(byte[] data, ArrayList<byte[]> packets) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        long granule = 0;
        int pos = 0;
        while (pos + 27 <= data.length) {
            if (data[pos] != 'O' || data[pos + 1] != 'g' || data[pos + 2] != 'g' || data[pos + 3] != 'S') {
                throw new IOException("Broken Ogg page at " + pos);
            }
            long pageGranule = ByteBuffer.wrap(data, pos + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
            int segments = data[pos + 26] & 0xff;
            int body = pos + 27 + segments;
            for (int s = 0; s < segments; s++) {
                int size = data[pos + 27 + s] & 0xff;
                if (body + size > data.length) {
                    throw new IOException("Truncated Ogg page at " + pos);
                }
                packet.write(data, body, size);
                body += size;
                if (size < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            if (pageGranule != -1) {
                granule = pageGranule;
            }
            pos = body;
        }
        return granule;
    }

    /** Encodes PCM as it comes, 960 samples a packet, and writes Ogg pages to the file. */
    private static final class Writer {
        private final OutputStream out;
        private final OpusEncoder encoder;
        private final int preSkip;
        private final int serial = new Random().nextInt();
        private final short[] pending = new short[FRAME_SAMPLES];
        private final byte[] packetBuffer = new byte[4000];
        private final ArrayList<byte[]> queued = new ArrayList<>();
        private int pendingCount;
        private int queuedLacing;
        private int sequence;
        private long samplesIn;
        private long packetsOut;
        private long bytesWritten;

        Writer(File file, int sampleRate) throws IOException, OpusException {
            // The Java codec is slow at its speech (SILK) settings; the general ones at the lowest
            // complexity encode many times faster than real time.
            encoder = new OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
            encoder.setBitrate(32000);
            encoder.setComplexity(0);
            preSkip = encoder.getLookahead();
            out = new FileOutputStream(file);
            ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
            head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) 1)
                    .putShort((short) preSkip).putInt(sampleRate).putShort((short) 0).put((byte) 0);
            writePage(head.array(), 0x02, 0);
            byte[] vendor = "concentus".getBytes(StandardCharsets.US_ASCII);
            ByteBuffer tags = ByteBuffer.allocate(16 + vendor.length).order(ByteOrder.LITTLE_ENDIAN);
            tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
            writePage(tags.array(), 0, 0);
        }

        void write(short[] samples) throws IOException, OpusException {
            for (short sample : samples) {
                pending[pendingCount++] = sample;
                samplesIn++;
                if (pendingCount == FRAME_SAMPLES) {
                    encodePending();
                }
            }
        }

        /** A page holds at most 255 lacing values, so a long run of packets is written as it fills. */
        private void encodePending() throws OpusException, IOException {
            int length = encoder.encode(pending, 0, FRAME_SAMPLES, packetBuffer, 0, packetBuffer.length);
            byte[] packet = new byte[length];
            System.arraycopy(packetBuffer, 0, packet, 0, length);
            queued.add(packet);
            queuedLacing += length / 255 + 1;
            pendingCount = 0;
            if (queuedLacing > 255 - packetBuffer.length / 255 - 1) {
                flushPage(false);
            }
        }

        /**
         * The queued packets as one page; its granule counts the samples the packets so far decode
         * to, on the last page (when ending) pre-skip plus the samples that came in.
         */
        long flushPage(boolean end) throws IOException {
            if (queued.isEmpty() && !end) {
                return bytesWritten;
            }
            packetsOut += queued.size();
            long granule = end ? preSkip + samplesIn : packetsOut * FRAME_SAMPLES;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ByteArrayOutputStream lacing = new ByteArrayOutputStream();
            for (byte[] packet : queued) {
                int left = packet.length;
                while (left >= 255) {
                    lacing.write(255);
                    left -= 255;
                }
                lacing.write(left);
                body.write(packet);
            }
            queued.clear();
            queuedLacing = 0;
            writeSegments(lacing.toByteArray(), body.toByteArray(), end ? 0x04 : 0, granule);
            return bytesWritten;
        }

        /** Encodes the rest with silence after it (so the pre-skip delay comes out too) and ends the stream. */
        boolean finish() throws IOException, OpusException {
            long needed = preSkip + samplesIn;
            while (packetsOut + queued.size() < (needed + FRAME_SAMPLES - 1) / FRAME_SAMPLES) {
                while (pendingCount < FRAME_SAMPLES) {
                    pending[pendingCount++] = 0;
                }
                encodePending();
            }
            flushPage(true);
            out.close();
            return true;
        }

        void close() {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }

        private void writePage(byte[] packet, int flags, long granule) throws IOException {
            writeSegments(new byte[]{(byte) packet.length}, packet, flags, granule);
        }

        private void writeSegments(byte[] lacing, byte[] body, int flags, long granule) throws IOException {
            ByteBuffer page = ByteBuffer.allocate(27 + lacing.length + body.length).order(ByteOrder.LITTLE_ENDIAN);
            page.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) flags).putLong(granule)
                    .putInt(serial).putInt(sequence++).putInt(0).put((byte) lacing.length).put(lacing).put(body);
            byte[] bytes = page.array();
            int crc = crc(bytes);
            bytes[22] = (byte) crc;
            bytes[23] = (byte) (crc >>> 8);
            bytes[24] = (byte) (crc >>> 16);
            bytes[25] = (byte) (crc >>> 24);
            out.write(bytes);
            out.flush();
            bytesWritten += bytes.length;
        }
    }

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            }
            CRC_TABLE[i] = r;
        }
    }

    /** The Ogg page checksum (CRC-32, polynomial 0x04c11db7, unreflected, no final xor). */
    private static int crc(byte[] page) {
        int crc = 0;
        for (byte b : page) {
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ b) & 0xff];
        }
        return crc;
    }
}
