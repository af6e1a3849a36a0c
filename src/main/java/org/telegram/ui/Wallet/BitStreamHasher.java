/*
 * Parses a serialized graph of cells from bytes and returns a lowercase hex SHA-256 string, or
 * null when the input is rejected or malformed. computeHashHex reads the header and the cells,
 * then hashes every cell bottom-up, so each hash covers its children's depths and hashes.
 * selectLeafHash then reads fixed bit positions of the root cell to pick one child. A final digest
 * combines a 35-byte buffer built from the root's bits with that child's depth and hash.
 */
package org.telegram.ui.Wallet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.telegram.messenger.Utilities;

abstract class BitStreamHasher {
    /**
     * Requires the root's first seven bits to read 1000100, then reads a 4-bit count at bit 271
     * and skips that many bytes; a count of 2 moves the cursor from 275 to 291. Next it consumes
     * one flag bit, and a second when the first is set. When that second bit is clear, two more
     * flags choose a further 5 to 12 bits. It returns the root's last child if the bit it then
     * reaches is set, or -1.
     */
    private static int selectLeafHash(byte[] packed, int[] children) {
        if (!getBit(packed, 0) || getBit(packed, 1) || getBit(packed, 2) ||
            getBit(packed, 3) || !getBit(packed, 4) || getBit(packed, 5) ||
            getBit(packed, 6)) return -1;
        int off = 271;
        int n = 0;
        for (int a = 0; a < 4; a++) n = n << 1 | (getBit(packed, off++) ? 1 : 0);
        off += n * 8;
        if (getBit(packed, off++)) {
            if (!getBit(packed, off++)) {
                off = getBit(packed, off) ? off + 6 : off + 1;
                off = (getBit(packed, off) ? off + 3 : off + 1) + 3;
            }
        }
        return getBit(packed, off) && children.length > 0 ? children[children.length - 1] : -1;
    }

    private static boolean getBit(byte[] data, int index) {
        // Bits are numbered most-significant first within each byte: index 9 is mask 0x40 of byte
        // 1.
        return (data[index / 8] >> 7 - index % 8 & 1) != 0;
    }

    private static void setBit(byte[] data, int index) {
        data[index / 8] |= 1 << 7 - index % 8;
    }

    /**
     * Reads width bytes as one big-endian unsigned value; bytes 01 02 with width 2 give 258.
     */
    private static long readUnsigned(ByteBuffer buffer, int width) {
        long value = 0;
        for (int i = 0; i < width; i++) value = value << 8 | buffer.get() & 0xff;
        return value;
    }

    static String computeHashHex(byte[] data) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            if (buffer.getInt() != 0xb5ee9c72) return null;
            byte sizeFlags = buffer.get();
            // The low three bits of the first flag byte set the width of every cell index, and the
            // next byte sets the width of offsets.
            int indexSize = sizeFlags & 7;
            int offsetSize = buffer.get() & 0xff;
            if (indexSize < 1 || indexSize > 4 || offsetSize < 1 || offsetSize > 8) return null;
            int cellsCount = (int) readUnsigned(buffer, indexSize);
            int roots = (int) readUnsigned(buffer, indexSize);
            readUnsigned(buffer, indexSize);
            readUnsigned(buffer, offsetSize);
            // Exactly one root is accepted, and the cell count may not exceed the input length,
            // which bounds the arrays allocated below.
            if (roots != 1 || cellsCount < 1 || cellsCount > data.length) return null;
            int root = (int) readUnsigned(buffer, indexSize);
            // When flag bit 128 is set, an offset table of cellsCount entries sits here and is
            // skipped.
            if ((sizeFlags & 128) != 0) ((Buffer) buffer).position(buffer.position() + offsetSize * cellsCount);
            byte[][] cells = new byte[cellsCount][];
            int[][] refs = new int[cellsCount][];
            int[] levels = new int[cellsCount];
            for (int a = 0; a < cellsCount; a++) {
                // A second descriptor byte d means (d + 1) / 2 data bytes, so d = 9 gives 5 bytes;
                // d itself is also hashed.
                int refsLength = buffer.get() & 0xff, bits = buffer.get() & 0xff;
                if (refsLength > 4) return null;
                levels[a] = bits;
                cells[a] = new byte[(bits + 1) / 2];
                buffer.get(cells[a]);
                refs[a] = new int[refsLength];
                for (int b = 0; b < refsLength; b++) {
                    refs[a][b] = (int) readUnsigned(buffer, indexSize);
                    // Each child index must be strictly larger than its parent's, which rules out
                    // cycles and lets the next loop run backward with every child already hashed.
                    if (refs[a][b] <= a || refs[a][b] >= cellsCount) return null;
                }
            }
            int[] depths = new int[cellsCount];
            byte[][] hashes = new byte[cellsCount][];
            for (int index = cellsCount - 1; index >= 0; index--) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update((byte) refs[index].length);
                digest.update((byte) levels[index]);
                digest.update(cells[index]);
                for (int ref : refs[index]) {
                    // A cell's depth is one more than its deepest child's, and leaves stay at 0.
                    depths[index] = Math.max(depths[index], depths[ref] + 1);
                    digest.update((byte) (depths[ref] >> 8));
                    digest.update((byte) depths[ref]);
                }
                for (int ref : refs[index]) digest.update(hashes[ref]);
                hashes[index] = digest.digest();
            }
            int finalIndex = selectLeafHash(cells[root], refs[root]);
            if (finalIndex < 0) return null;
            // The buffer holds 280 bits: bit 0 is set, bits 4 to 270 are copied from the root,
            // bits 276 and 277 are set, and the rest stay clear.
            byte[] transactionIndex = new byte[35];
            setBit(transactionIndex, 0);
            for (int a = 0; a < 267; a++) if (getBit(cells[root], 4 + a)) setBit(transactionIndex, 4 + a);
            setBit(transactionIndex, 276);
            setBit(transactionIndex, 277);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((byte) 1);
            digest.update((byte) 69);
            digest.update(transactionIndex);
            digest.update((byte) (depths[finalIndex] >> 8));
            digest.update((byte) depths[finalIndex]);
            digest.update(hashes[finalIndex]);
            return Utilities.bytesToHex(digest.digest()).toLowerCase(Locale.ROOT);
        } catch (RuntimeException | NoSuchAlgorithmException ignored) {
            return null;
        }
    }
}
