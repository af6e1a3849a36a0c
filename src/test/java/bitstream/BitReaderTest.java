package bitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class BitReaderTest {

    private static LoggingBitReader reader(int... bytes) throws IOException {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new LoggingBitReader(new ByteArrayInputStream(b));
    }

    /** J66: bits MSB first, flags, fixed-width fields and Exp-Golomb codes of an SPS-like header. */
    @Test
    public void readsBitsAndExpGolomb() throws IOException {
        // 0 110 0 111 | 1 010 011 00100 0001000 0 = 0x67 0xA6 0x41 0x00
        LoggingBitReader r = reader(0x67, 0xA6, 0x41, 0x00);
        assertEquals(0, r.readBit());
        assertEquals(0b110, r.readNamedInt(3, "nal_ref_idc"));
        assertFalse(r.readFlag("flag"));
        assertEquals(0b111, r.readBits(3));
        assertEquals(0, r.readNamedExpGolomb("ue 1"));
        assertEquals(1, r.readNamedExpGolomb("ue 010"));
        assertEquals(2, r.readNamedExpGolomb("ue 011"));
        assertEquals(3, r.readNamedExpGolomb("ue 00100"));
        assertEquals(7, r.readNamedExpGolomb("ue 0001000"));
        assertFalse(r.readBoolean());
    }

    /** readByte drops the rest of a partly read byte; past the last byte, bits read as -1. */
    @Test
    public void byteAlignmentAndEnd() throws IOException {
        LoggingBitReader r = reader(0xFF, 0x5A, 0x80);
        assertEquals(1, r.readBit());
        assertEquals(0x5A, r.readByte());
        assertEquals(0x80, r.readBits(8));
        assertEquals(-1, r.readBit());
    }
}
