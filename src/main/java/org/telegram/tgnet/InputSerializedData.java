package org.telegram.tgnet;

/** Reading side of the server API's wire format (little-endian, TL-style bytes and strings). */
public interface InputSerializedData {
    int readInt32(boolean exception);
    long readInt64(boolean exception);
    boolean readBool(boolean exception);
    double readDouble(boolean exception);
    float readFloat(boolean exception);
    byte[] readByteArray(boolean exception);
    String readString(boolean exception);
    int remaining();
}
