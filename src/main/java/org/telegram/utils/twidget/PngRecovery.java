/*
 * Recovers the readable top part of a PNG whose data ends early. decodePng first walks the chunk
 * list to rule out complete files, then inflates the IDAT data chunk by chunk, counting scanlines
 * that arrived whole with a valid filter byte. Those rows are wrapped into a new PNG with a
 * shortened IHDR, the other chunks that came before the image data, and freshly deflated IDAT. The
 * platform decoder turns that file into a bitmap, which is drawn at the top of a transparent
 * full-size one. The helpers read and write big-endian integers and build chunks with their CRC.
 */
package org.telegram.utils.twidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Decoder for PNGs whose tail was truncated (no IEND chunk). Every filter row the
 * deflate stream finished before the cut-off is decoded: valid rows are kept,
 * the rest stays transparent.
 */
abstract class PngRecovery {

    @NonNull
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Big-endian unsigned read into a long, so values at or above 2^31 stay positive; the caller
     * must keep offset+3 in range.
     */
    private static long readUInt32(@NonNull byte[] d, int offset) {
        long b1 = (d[offset] & 0xFFL) << 24;
        long b2 = (d[offset + 1] & 0xFFL) << 16;
        long b3 = (d[offset + 2] & 0xFFL) << 8;
        long b4 = d[offset + 3] & 0xFFL;
        return b1 | b2 | b3 | b4;
    }

    /**
     * @return the image with the decoded leading rows (possibly empty), or {@code null}
     * if the header is unsupported, the file is complete or no rows are missing.
     */
    @Nullable
    static Bitmap decodePng(@NonNull byte[] data) {
        // 33 bytes is the smallest prefix that holds the signature, the IHDR length and type, its
        // 13 data bytes and its CRC; the IHDR length must also be at least 13. Width, height, bit
        // depth, colour type and interlace are then read at their fixed IHDR offsets.
        int size = data.length;
        if (size < 33 || !matchBytes(data, 0, PNG_SIGNATURE) || !matchChunkType(data, 12, "IHDR") || readUInt32(data, 8) < 13) {
            return null;
        }
        long width = readUInt32(data, 16);
        long height = readUInt32(data, 20);
        int bitDepth = data[24] & 0xFF;
        int colorType = data[25] & 0xFF;
        int interlace = data[28] & 0xFF;
        int channels;
        // Samples per pixel for each PNG colour type: RGBA, grey with alpha, RGB, and palette or
        // grey. Any other type yields 0 and is rejected below.
        switch (colorType) {
            case 6:
                channels = 4;
                break;
            case 4:
                channels = 2;
                break;
            case 2:
                channels = 3;
                break;
            case 3:
            case 0:
                channels = 1;
                break;
            default:
                channels = 0;
                break;
        }
        // Interlaced images are rejected because their rows are not stored in order. The pixel
        // count is capped at 1<<22, so 2048 by 2048 passes while 2049 by 2048 does not.
        if (channels == 0 || interlace != 0 || width <= 0 || height <= 0 || (width * height) > (1L << 22)) {
            return null;
        }
        // Validate as much of the container as is intact; a truncated tail is
        // expected and simply ends the scan.
        CRC32 checksum = new CRC32();
        int pos = 8;
        // Stops at the first chunk whose declared length runs past the end, or at an IDAT whose
        // CRC over type and data fails. Only reaching IEND ends decoding, by returning null.
        while (pos + 12 <= size) {
            long chunkData = readUInt32(data, pos);
            if (chunkData > size - pos - 12) {
                break;
            }
            int type = pos + 4;
            if (matchChunkType(data, type, "IEND")) {
                return null; // the file is complete
            }
            if (matchChunkType(data, type, "IDAT")) {
                checksum.reset();
                checksum.update(data, type, (int) chunkData + 4);
                long expectedCrc = readUInt32(data, pos + 8 + (int) chunkData);
                if (checksum.getValue() != expectedCrc) {
                    break;
                }
            }
            pos += 12 + (int) chunkData;
        }
        // Inflate rows until the deflate stream runs out of valid data
        int bitsPerRow = 1 + (int) ((channels * width * bitDepth + 7) / 8);
        ByteArrayOutputStream filtered = new ByteArrayOutputStream();
        ByteArrayOutputStream pregame = new ByteArrayOutputStream();
        // nowrap mode inflates raw deflate data, which is why the two-byte zlib header is skipped
        // by hand below.
        Inflater inflater = new Inflater(true);
        byte[] buffer = new byte[0x4000];
        long rows = 0;
        boolean firstIdat = true;
        try {
            pos = 8;
            // Second pass over the chunks. Each IDAT's data goes into the same inflater, so the
            // stream continues across chunks, and the pass stops once height rows are counted.
            while (pos + 12 <= size && rows < height) {
                long chunkLength = readUInt32(data, pos);
                int type = pos + 4;
                if (chunkLength > size - pos - 12) {
                    // The IDAT the truncation cut off is inflated as far as its bytes go.
                    if (!matchChunkType(data, type, "IDAT")) {
                        break;
                    }
                    // Drops the length and type fields and assumes no CRC is present: with pos 100
                    // and size 150 it feeds 42 bytes.
                    chunkLength = size - pos - 8;
                }
                int chunkData = (int) chunkLength;
                if (matchChunkType(data, type, "IEND")) {
                    break;
                }
                if (!matchChunkType(data, type, "IDAT")) {
                    // Chunks other than IHDR that appear before any data is inflated, such as a
                    // palette, are copied whole, with length, type, data and CRC, into the rebuilt
                    // file. IHDR is left out because a new one is written.
                    if (filtered.size() == 0 && !matchChunkType(data, type, "IHDR")) {
                        pregame.write(data, pos, chunkData + 12); // PLTE, tRNS, ... kept for re-encoding
                    }
                    pos += chunkData + 12;
                    continue;
                }
                // zlib stream header only precedes the first IDAT
                int headerOffset = firstIdat ? Math.min(2, chunkData) : 0;
                firstIdat = false;
                inflater.setInput(data, pos + 8 + headerOffset, chunkData - headerOffset);
                boolean errored = false;
                // Inflates until this chunk's input is used up, the stream ends or the data is
                // bad; needsDictionary or a zero-byte result also ends the loop so it cannot spin.
                while (!inflater.needsInput() && !inflater.finished() && !errored) {
                    int size1;
                    try {
                        size1 = inflater.inflate(buffer);
                    } catch (DataFormatException ignored) {
                        errored = true;
                        break;
                    }
                    if (size1 == 0 && inflater.needsDictionary()) {
                        break;
                    }
                    filtered.write(buffer, 0, size1);
                    // The whole output is re-scanned from the current row count, so a row split
                    // across inflate calls is counted once it is complete.
                    byte[] bytes = filtered.toByteArray();
                    // A filter type above 4 marks corrupt data; stop counting rows there
                    while (rows < height) {
                        long rowStart = rows * bitsPerRow;
                        if (rowStart >= bytes.length) {
                            break;
                        }
                        if ((bytes[(int) rowStart] & 0xFF) > 4) {
                            errored = true;
                            break;
                        }
                        // A row counts only when all its bytes are present; a partly inflated row
                        // waits for more input.
                        if ((rowStart + bitsPerRow) > bytes.length) {
                            break;
                        }
                        rows++;
                    }
                    if (size1 == 0) {
                        break;
                    }
                }
                // A format error or a bad filter byte skips all further chunks, keeping the rows
                // counted so far.
                if (errored) {
                    break;
                }
                pos += chunkData + 12;
            }
        } finally {
            // Frees the inflater's native memory on every exit path.
            inflater.end();
        }
        if (rows >= height) {
            return null; // all rows are intact
        }
        // The result always has the full declared size, and rows that were not recovered stay
        // transparent; with no rows it is returned blank.
        Bitmap result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        if (rows == 0) {
            return result;
        }
        // Takes exactly rows complete scanlines with their filter bytes and drops trailing partial
        // data. PNG filters only look at the current and previous row, so this prefix decodes as
        // it would in the full image.
        byte[] decodedRows = new byte[(int) (bitsPerRow * rows)];
        System.arraycopy(filtered.toByteArray(), 0, decodedRows, 0, decodedRows.length);
        // Rebuild a complete (truncated-height) PNG around the valid rows
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        rebuilt.write(PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
        byte[] header = new byte[13];
        // Copies the 13 IHDR data bytes and overwrites the height field, 4 bytes in, with the
        // recovered row count.
        System.arraycopy(data, 16, header, 0, 13);
        writeUInt32(header, 4, rows);
        writeChunk(rebuilt, "IHDR", header, checksum);
        byte[] preChunks = pregame.toByteArray();
        rebuilt.write(preChunks, 0, preChunks.length);
        // Deflater's default output carries the zlib wrapper that IDAT data expects.
        writeChunk(rebuilt, "IDAT", deflate(decodedRows), checksum);
        writeChunk(rebuilt, "IEND", new byte[0], checksum);
        byte[] rebuiltBytes = rebuilt.toByteArray();
        // If the platform decoder rejects the rebuilt file, the blank full-size bitmap is still
        // returned.
        Bitmap partial = BitmapFactory.decodeByteArray(rebuiltBytes, 0, rebuiltBytes.length);
        if (partial != null) {
            new Canvas(result).drawBitmap(partial, 0, 0, null);
            partial.recycle();
        }
        return result;
    }

    @NonNull
    private static byte[] deflate(@NonNull byte[] raw) {
        // Compresses all of raw into one zlib stream, draining 8 KB at a time until the compressor
        // reports finished.
        Deflater compressor = new Deflater();
        compressor.setInput(raw);
        compressor.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!compressor.finished()) {
            int n = compressor.deflate(buf);
            out.write(buf, 0, n);
        }
        compressor.end();
        return out.toByteArray();
    }

    /**
     * Writes the low 32 bits of val big-endian into four bytes starting at pos.
     */
    private static void writeUInt32(@NonNull byte[] buf, int pos, long val) {
        buf[pos] = (byte) (val >>> 24);
        buf[pos + 1] = (byte) (val >>> 16);
        buf[pos + 2] = (byte) (val >>> 8);
        buf[pos + 3] = (byte) val;
    }

    private static boolean matchBytes(@NonNull byte[] haystack, int pos, @NonNull byte[] needle) {
        for (int i = 0; i < needle.length; i++) {
            if (haystack[pos + i] != needle[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares four chunk-type bytes with the characters of needle, which must be at least 4 long;
     * ASCII type names compare directly with the bytes.
     */
    private static boolean matchChunkType(@NonNull byte[] haystack, int pos, String needle) {
        for (int i = 0; i < 4; i++) {
            if (haystack[pos + i] != needle.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the length, type and data, then the CRC computed over type and data only. The
     * caller's CRC32 is reset first, so it can be shared across chunks.
     */
    private static void writeChunk(@NonNull ByteArrayOutputStream os, @NonNull String type, @NonNull byte[] data, @NonNull CRC32 crc) {
        byte[] header = new byte[8];
        writeUInt32(header, 0, data.length);
        for (int i = 0; i < 4; i++) {
            header[4 + i] = (byte) type.charAt(i);
        }
        os.write(header, 0, header.length);
        os.write(data, 0, data.length);
        crc.reset();
        crc.update(header, 4, 4);
        crc.update(data, 0, data.length);
        byte[] checksum = new byte[4];
        writeUInt32(checksum, 0, crc.getValue());
        os.write(checksum, 0, checksum.length);
    }
}
