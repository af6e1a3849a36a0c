package org.telegram.tgnet;

/** Writing side of the server API's wire format (little-endian, TL-style bytes and strings). */
public interface OutputSerializedData {
    void writeInt32(int x);
    void writeInt64(long x);
    void writeBool(boolean value);
    void writeDouble(double d);
    void writeFloat(float f);
    void writeByteArray(byte[] b);
    void writeString(String s);
}
