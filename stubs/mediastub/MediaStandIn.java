// Stand-in for the device's media framework, which the host lacks (Robolectric's MediaExtractor
// reads no sample times, flags or seeks, and its MediaMuxer writes raw bytes): a MediaMuxer that
// keeps the tracks' formats and the samples with their times and flags in a file, and a
// MediaExtractor that reads such a file back with sync-sample seeking. Its file is a plain
// container of its own, not MP4. Used with @Config(shadows = {MediaStandIn.Muxer.class,
// MediaStandIn.Extractor.class}); the codecs are Robolectric's own MediaCodec.
package mediastub;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class MediaStandIn {

    static final class Sample {
        int track;
        long timeUs;
        int flags;
        byte[] data;
    }

    private static final String[] INT_KEYS = {MediaFormat.KEY_WIDTH, MediaFormat.KEY_HEIGHT,
            MediaFormat.KEY_SAMPLE_RATE, MediaFormat.KEY_CHANNEL_COUNT, MediaFormat.KEY_ROTATION};
    private static final String[] BYTES_KEYS = {"csd-0", "csd-1"};

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private int rotation;
        private boolean started;
        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<Sample> samples = new ArrayList<>();

        @Implementation
        protected void __constructor__(String path, int format) {
            this.path = path;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
            rotation = degrees;
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            if (started) throw new IllegalStateException("Muxer is already started");
            formats.add(format);
            return formats.size() - 1;
        }

        @Implementation
        protected void start() {
            if (formats.isEmpty()) throw new IllegalStateException("no tracks");
            started = true;
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (!started || track < 0 || track >= formats.size()) throw new IllegalStateException("bad track " + track);
            if (info.presentationTimeUs < 0) throw new IllegalArgumentException("negative time");
            Sample s = new Sample();
            s.track = track;
            s.timeUs = info.presentationTimeUs;
            s.flags = info.flags;
            s.data = new byte[info.size];
            ByteBuffer src = buffer.duplicate();
            src.position(info.offset);
            src.get(s.data);
            samples.add(s);
        }

        @Implementation
        protected void stop() throws IOException {
            if (!started) throw new IllegalStateException("not started");
            started = false;
            samples.sort(Comparator.comparingLong((Sample s) -> s.timeUs).thenComparingInt(s -> s.track));
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
                out.writeInt(rotation);
                out.writeInt(formats.size());
                for (MediaFormat f : formats) {
                    out.writeUTF(f.getString(MediaFormat.KEY_MIME));
                    for (String key : INT_KEYS) out.writeInt(f.containsKey(key) ? f.getInteger(key) : -1);
                    for (String key : BYTES_KEYS) {
                        ByteBuffer b = f.containsKey(key) ? f.getByteBuffer(key).duplicate() : null;
                        out.writeInt(b == null ? -1 : b.remaining());
                        if (b != null) {
                            byte[] bytes = new byte[b.remaining()];
                            b.get(bytes);
                            out.write(bytes);
                        }
                    }
                }
                out.writeInt(samples.size());
                for (Sample s : samples) {
                    out.writeInt(s.track);
                    out.writeLong(s.timeUs);
                    out.writeInt(s.flags);
                    out.writeInt(s.data.length);
                    out.write(s.data);
                }
            }
        }

        /**
         * Does nothing in this stub; the file is written only by stop, and no native muxer exists
         * to free.
         */
        @Implementation
        protected void release() {
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor {
        private final List<MediaFormat> formats = new ArrayList<>();
        private final List<Sample> samples = new ArrayList<>();
        private final List<Integer> selected = new ArrayList<>();
        private int position = -1;

        @Implementation
        protected void __constructor__() {
        }

        /**
         * Only files written by this stub's Muxer can be read; any real media file is read as this
         * container and fails or gives nonsense, unlike MediaExtractor, which parses MP4 and other
         * containers.
         */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
                int rotation = in.readInt();
                int tracks = in.readInt();
                for (int t = 0; t < tracks; t++) {
                    MediaFormat f = new MediaFormat();
                    f.setString(MediaFormat.KEY_MIME, in.readUTF());
                    for (String key : INT_KEYS) {
                        int v = in.readInt();
                        if (v >= 0) f.setInteger(key, v);
                    }
                    for (String key : BYTES_KEYS) {
                        int n = in.readInt();
                        if (n >= 0) {
                            byte[] bytes = new byte[n];
                            in.readFully(bytes);
                            f.setByteBuffer(key, ByteBuffer.wrap(bytes));
                        }
                    }
                    if (rotation != 0 && f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                        f.setInteger(MediaFormat.KEY_ROTATION, rotation);
                    }
                    formats.add(f);
                }
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    Sample s = new Sample();
                    s.track = in.readInt();
                    s.timeUs = in.readLong();
                    s.flags = in.readInt();
                    s.data = new byte[in.readInt()];
                    in.readFully(s.data);
                    samples.add(s);
                }
            }
            for (int t = 0; t < formats.size(); t++) {
                long last = -1;
                for (Sample s : samples) if (s.track == t) last = s.timeUs;
                // The duration stored is the track's last sample time, so a one-sample track
                // reports 0; the time that last sample lasts is not added.
                formats.get(t).setLong(MediaFormat.KEY_DURATION, Math.max(0, last));
            }
        }

        @Implementation
        protected int getTrackCount() {
            return formats.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return new MediaFormat(formats.get(index));
        }

        @Implementation
        protected void selectTrack(int index) {
            if (!selected.contains(index)) selected.add(index);
            position = next(-1);
        }

        @Implementation
        protected void unselectTrack(int index) {
            selected.remove((Integer) index);
            position = next(-1);
        }

        private int next(int from) {
            for (int i = from + 1; i < samples.size(); i++) {
                if (selected.contains(samples.get(i).track)) return i;
            }
            return samples.size();
        }

        private boolean isSync(Sample s) {
            return (s.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int before = -1, after = -1;
            for (int i = next(-1); i < samples.size(); i = next(i)) {
                Sample s = samples.get(i);
                if (!isSync(s)) continue;
                if (s.timeUs <= timeUs) before = i;
                else if (after < 0) after = i;
            }
            int target;
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
                target = after;
            } else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && before >= 0 && after >= 0) {
                target = timeUs - samples.get(before).timeUs <= samples.get(after).timeUs - timeUs ? before : after;
            } else {
                target = before >= 0 ? before : after;
            }
            position = target >= 0 ? target : samples.size();
        }

        @Implementation
        protected boolean advance() {
            if (position >= samples.size()) return false;
            position = next(position);
            return position < samples.size();
        }

        @Implementation
        protected long getSampleTime() {
            return position < samples.size() && position >= 0 ? samples.get(position).timeUs : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            if (position < 0 || position >= samples.size()) return -1;
            // Only SAMPLE_FLAG_SYNC is ever reported here; flags such as SAMPLE_FLAG_ENCRYPTED or
            // SAMPLE_FLAG_PARTIAL_FRAME, which MediaExtractor can give, never appear.
            return isSync(samples.get(position)) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }

        @Implementation
        protected int getSampleTrackIndex() {
            return position >= 0 && position < samples.size() ? samples.get(position).track : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (position < 0 || position >= samples.size()) return -1;
            byte[] data = samples.get(position).data;
            buffer.position(offset);
            buffer.put(data);
            buffer.position(offset);
            buffer.limit(offset + data.length);
            return data.length;
        }

        /**
         * Does nothing in this stub; the samples stay in memory until the object is dropped.
         */
        @Implementation
        protected void release() {
        }
    }
}
