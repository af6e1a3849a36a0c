/*
 * Holds a growable byte array with one position shared by reading and writing: writes put bytes at
 * position and raise length to the furthest byte written, reads advance position and fail once
 * they would pass length. A buffer built from bytes starts at position 0 for reading; one built
 * empty or with a size is written to, then toByteArray yields the written bytes. Short reads throw
 * when their exception flag is set and otherwise return 0, false or an empty array.
 */
package org.telegram.tgnet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * A byte buffer in the server API's wire format: int32/int64/float/double little-endian, bool as
 * one of two int32 ids, bytes and strings as a length (one byte below 254, else 254 and three
 * bytes) followed by the data and zero padding to a multiple of 4.
 */
public class SerializedData implements InputSerializedData, OutputSerializedData {

    /**
     * The two bool ids are the CRC32 of these names, derived the same way TLObject derives
     * constructor ids.
     */
    private static final int BOOL_TRUE = crc("boolTrue");
    private static final int BOOL_FALSE = crc("boolFalse");

    private byte[] buffer;
    private int length;
    private int position;

    public SerializedData() {
        this(32);
    }

    public SerializedData(int size) {
        buffer = new byte[Math.max(size, 4)];
    }

    public SerializedData(byte[] data) {
        // The given array becomes the buffer without a copy and all of it counts as readable; null
        // becomes an empty buffer.
        buffer = data != null ? data : new byte[0];
        length = buffer.length;
    }

    /** Reads the whole stream; the stream is left open. */
    public SerializedData(InputStream in) throws IOException {
        this(in.readAllBytes());
    }

    private static int crc(String name) {
        CRC32 c = new CRC32();
        c.update(name.getBytes(StandardCharsets.UTF_8));
        return (int) c.getValue();
    }

    public int length() {
        return length;
    }

    @Override
    public int remaining() {
        return length - position;
    }

    public byte[] toByteArray() {
        // The copy is trimmed to length, so spare capacity is left out.
        return Arrays.copyOf(buffer, length);
    }

    public void cleanup() {
        // Drops the buffer; later writes grow again from an empty array through ensure.
        buffer = new byte[0];
        length = 0;
        position = 0;
    }

    private void ensure(int extra) {
        if (position + extra > buffer.length) {
            // Grows to at least double the capacity, so a run of single-byte puts costs amortized
            // constant time each.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + extra));
        }
    }

    private void put(int b) {
        ensure(1);
        buffer[position++] = (byte) b;
        if (position > length) {
            length = position;
        }
    }

    @Override
    public void writeInt32(int x) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 0x01020304 is written as 04 03 02 01.
            put(x >> (i * 8));
        }
    }

    @Override
    public void writeInt64(long x) {
        // Low 32 bits first, then the high 32 bits.
        writeInt32((int) x);
        writeInt32((int) (x >> 32));
    }

    @Override
    public void writeBool(boolean value) {
        writeInt32(value ? BOOL_TRUE : BOOL_FALSE);
    }

    @Override
    public void writeDouble(double d) {
        writeInt64(Double.doubleToRawLongBits(d));
    }

    @Override
    public void writeFloat(float f) {
        writeInt32(Float.floatToRawIntBits(f));
    }

    @Override
    public void writeByteArray(byte[] b) {
        int header;
        // 254 marks the long form, so only lengths up to 253 fit in one byte. Example: 300 bytes
        // are written as 254, 0x2C, 0x01, 0x00 and the data; 4 + 300 is a multiple of 4, so no
        // padding follows.
        if (b.length <= 253) {
            put(b.length);
            header = 1;
        } else {
            put(254);
            put(b.length);
            put(b.length >> 8);
            put(b.length >> 16);
            header = 4;
        }
        ensure(b.length);
        System.arraycopy(b, 0, buffer, position, b.length);
        position += b.length;
        length = Math.max(length, position);
        // Pads header plus data to a multiple of 4: 5 bytes give 1 + 5 = 6, so two zero bytes
        // follow for a total of 8.
        for (int i = (header + b.length) % 4; i != 0 && i < 4; i++) {
            put(0);
        }
    }

    @Override
    public void writeString(String s) {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    private boolean check(int count, boolean exception, String what) {
        if (position + count <= length) {
            return true;
        }
        if (exception) {
            throw new RuntimeException("read " + what + " error: " + count + " bytes at " + position + " of " + length);
        }
        return false;
    }

    @Override
    public int readInt32(boolean exception) {
        if (!check(4, exception, "int32")) {
            return 0;
        }
        int x = 0;
        for (int i = 0; i < 4; i++) {
            x |= (buffer[position++] & 0xff) << (i * 8);
        }
        return x;
    }

    @Override
    public long readInt64(boolean exception) {
        if (!check(8, exception, "int64")) {
            return 0;
        }
        // The 8-byte check runs first so a short buffer is not half read; the mask stops a
        // negative low half from setting the high 32 bits.
        long low = readInt32(exception) & 0xffffffffL;
        return low | ((long) readInt32(exception) << 32);
    }

    @Override
    public boolean readBool(boolean exception) {
        int id = readInt32(exception);
        if (id == BOOL_TRUE) {
            return true;
        } else if (id != BOOL_FALSE && exception) {
            throw new RuntimeException("Not bool value!");
        }
        return false;
    }

    @Override
    public double readDouble(boolean exception) {
        return Double.longBitsToDouble(readInt64(exception));
    }

    @Override
    public float readFloat(boolean exception) {
        return Float.intBitsToFloat(readInt32(exception));
    }

    @Override
    public byte[] readByteArray(boolean exception) {
        if (!check(1, exception, "byte array")) {
            return new byte[0];
        }
        int start = position;
        int len = buffer[position++] & 0xff;
        // Both 254 and 255 start the three-byte length form.
        if (len >= 254) {
            if (!check(3, exception, "byte array")) {
                return new byte[0];
            }
            len = (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8) | ((buffer[position + 2] & 0xff) << 16);
            position += 3;
        }
        if (!check(len, exception, "byte array")) {
            // Position is restored only when the data itself is short, so a retry starts at the
            // length byte again.
            position = start;
            return new byte[0];
        }
        byte[] result = Arrays.copyOfRange(buffer, position, position + len);
        position += len;
        // Skips the padding written by writeByteArray, stopping at length so a buffer that ends
        // without its padding still reads.
        while ((position - start) % 4 != 0 && position < length) {
            position++;
        }
        return result;
    }

    @Override
    public String readString(boolean exception) {
        return new String(readByteArray(exception), StandardCharsets.UTF_8);
    }
}
