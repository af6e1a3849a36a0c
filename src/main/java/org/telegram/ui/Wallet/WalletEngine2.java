/*
 * Builds and reads TON cells and bags of cells, parses and formats addresses, and turns a secret
 * phrase into an Ed25519 seed, public key and v4R2 wallet address, which is the hash of the state
 * init built from that key. A transfer takes this path: toOutMessages turns a TON Connect request
 * into OutMessage values, signedBody signs the hash of their cell, externalMessage wraps that body
 * (with the state init when seqno is 0) and buildTransfer serializes it with toBoc. The instance
 * methods first ask WalletController for the wallet's seqno, then either estimate the fee of an
 * unsigned copy or sign with the seed. The static walletCode cache and each Cell's hash and depth
 * caches are the only shared state, and seeds are zeroed once they have been used to sign.
 */
package org.telegram.ui.Wallet;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.ton.java.mnemonic.Mnemonic;
import org.ton.java.mnemonic.Pair;

/**
 * TON wallet maths: cells and bags of cells, addresses, keys from the secret phrase (the TON
 * mnemonic library), v4R2 wallet messages signed with Ed25519 (Bouncy Castle), encrypted comments
 * and TON Connect data signing. An instance is the engine of one wallet (address and public key)
 * and asks the network (WalletController) for its seqno and fees.
 */
public class WalletEngine2 {

    /** The v4R2 wallet contract code as a bag of cells. */
    static final String WALLET_V4R2_CODE = "B5EE9C72410214010002D4000114FF00F4A413F4BCF2C80B010201200203020148040504F8F28308D71820D31FD31FD31F02F823BBF264ED44D0D31FD31FD3FFF404D15143BAF2A15151BAF2A205F901541064F910F2A3F80024A4C8CB1F5240CB1F5230CBFF5210F400C9ED54F80F01D30721C0009F6C519320D74A96D307D402FB00E830E021C001E30021C002E30001C0039130E30D03A4C8CB1F12CB1FCBFF1011121302E6D001D0D3032171B0925F04E022D749C120925F04E002D31F218210706C7567BD22821064737472BDB0925F05E003FA403020FA4401C8CA07CBFFC9D0ED44D0810140D721F404305C810108F40A6FA131B3925F07E005D33FC8258210706C7567BA923830E30D03821064737472BA925F06E30D06070201200809007801FA00F40430F8276F2230500AA121BEF2E0508210706C7567831EB17080185004CB0526CF1658FA0219F400CB6917CB1F5260CB3F20C98040FB0006008A5004810108F45930ED44D0810140D720C801CF16F400C9ED540172B08E23821064737472831EB17080185005CB055003CF1623FA0213CB6ACB1FCB3FC98040FB00925F03E20201200A0B0059BD242B6F6A2684080A06B90FA0218470D4080847A4937D29910CE6903E9FF9837812801B7810148987159F31840201580C0D0011B8C97ED44D0D70B1F8003DB29DFB513420405035C87D010C00B23281F2FFF274006040423D029BE84C600201200E0F0019ADCE76A26840206B90EB85FFC00019AF1DF6A26840106B90EB858FC0006ED207FA00D4D422F90005C8CA0715CBFFC9D077748018C8CB05CB0222CF165005FA0214CB6B12CCCCC973FB00C84014810108F451F2A7020070810108D718FA00D33FC8542047810108F451F2A782106E6F746570748018C8CB05CB025006CF165004FA0214CB6A12CB1FCB3FC973FB0002006C810108D718FA00D33F305224810108F459F2A782106473747270748018C8CB05CB025005CF165003FA0213CB6ACB1F12CB3FC973FB00000AF400C9ED54696225E5";
    /**
     * Written into the wallet's data cell by stateInit and into every signed body, so changing it
     * changes the address addressOf derives for the same key.
     */
    static final int SUBWALLET_ID = 698983191;
    /**
     * 32-bit prefix that commentCell puts before plain UTF-8 comment text.
     */
    static final int OP_COMMENT = 0;
    /**
     * 32-bit prefix that encryptedCommentCell puts before the key-XOR, message-key and ciphertext
     * bytes.
     */
    static final int OP_ENCRYPTED_COMMENT = 0x2167da4b;
    /** Seconds a signed message stays valid. */
    static final int MESSAGE_TTL = 60;

    /**
     * Filled on the first call of walletCode() and then shared by every instance.
     */
    private static Cell walletCode;

    public final int currentAccount;
    /**
     * Kept in the form it was given; it goes to loadWalletState and estimateFee, and buildTransfer
     * parses it again to get the destination of the external message.
     */
    public final String address;
    /**
     * Compared with the key derived from a phrase before anything is signed; it is also what the
     * unsigned fee-estimate transfer and the state init are built from.
     */
    public final byte[] publicKey;

    WalletEngine2(int currentAccount, String address, byte[] publicKey) {
        this.currentAccount = currentAccount;
        this.address = address;
        this.publicKey = publicKey;
    }

    // ---- cells -------------------------------------------------------------------------------

    /** An ordinary cell: up to 1023 data bits and up to 4 references. */
    public static final class Cell {
        /**
         * Holds at least (bits + 7) / 8 bytes; bits after the last used one are zero, both when
         * CellBuilder writes them and after fromBoc strips the completion tag.
         */
        final byte[] data;
        final int bits;
        final Cell[] refs;
        /**
         * Cached SHA-256 of the cell; once it is set, the data bytes and references must not
         * change, or the cache goes stale.
         */
        private byte[] hash;
        /**
         * -1 means not yet computed.
         */
        private int depth = -1;

        Cell(byte[] data, int bits, Cell[] refs) {
            this.data = data;
            this.bits = bits;
            this.refs = refs;
        }

        /**
         * A cell with no references has depth 0; otherwise it is one more than its deepest child.
         * For example, a cell whose only reference is a leaf has depth 1, and the value is cached
         * after the first call.
         */
        int depth() {
            if (depth < 0) {
                depth = 0;
                for (Cell ref : refs) {
                    depth = Math.max(depth, ref.depth() + 1);
                }
            }
            return depth;
        }

        /** Data bytes with the completion tag when the bit length is not a multiple of 8. */
        byte[] paddedData() {
            // copyOf both cuts off and zero-extends, so the result is exactly ceil(bits / 8)
            // bytes.
            byte[] out = Arrays.copyOf(data, (bits + 7) / 8);
            if (bits % 8 != 0) {
                // Sets the bit just after the last data bit. For example, with bits = 10 this sets
                // 0x20 in out[1], so a reader can find where the data ends.
                out[bits / 8] |= (byte) (1 << (7 - bits % 8));
            }
            return out;
        }

        /**
         * SHA-256 over the cell's descriptor bytes, its padded data, the 2-byte big-endian depth
         * of each reference and then each reference's hash. The recursion reaches every child,
         * whose own hashes are cached.
         */
        byte[] hash() {
            if (hash == null) {
                MessageDigest digest = sha256();
                digest.update((byte) refs.length);
                // For bits = 10 this gives 1 + 2 = 3, an odd value that marks a partly filled last
                // byte. For bits = 16 it gives 4.
                digest.update((byte) (bits / 8 + (bits + 7) / 8));
                digest.update(paddedData());
                for (Cell ref : refs) {
                    digest.update((byte) (ref.depth() >> 8));
                    digest.update((byte) ref.depth());
                }
                for (Cell ref : refs) {
                    digest.update(ref.hash());
                }
                hash = digest.digest();
            }
            return hash;
        }

        /**
         * Bits are numbered from the most significant bit of data[0]; the index must be below
         * data.length * 8.
         */
        boolean bit(int index) {
            return (data[index / 8] >> (7 - index % 8) & 1) != 0;
        }

        /** Serializes the cell tree as a bag of cells, parents before children, with no index or checksum. */
        byte[] toBoc() {
            // collect adds children before their parents; reversing the list then puts the root at
            // index 0 and places every reference at a higher index than the cell that holds it,
            // which is the order fromBoc requires.
            ArrayList<Cell> order = new ArrayList<>();
            // Keyed by hex hash, so identical subtrees are stored only once and every reference to
            // them points at the same index.
            HashMap<String, Integer> seen = new HashMap<>();
            collect(this, order, seen);
            java.util.Collections.reverse(order);
            HashMap<String, Integer> index = new HashMap<>();
            for (int i = 0; i < order.size(); i++) {
                index.put(Utilities.bytesToHex(order.get(i).hash()), i);
            }
            // Number of bytes needed for a cell index. For example, 300 cells need 2, since
            // bytesFor(300) is 2.
            int refSize = bytesFor(order.size());
            ByteArrayOutputStream cells = new ByteArrayOutputStream();
            for (Cell cell : order) {
                cells.write(cell.refs.length);
                cells.write(cell.bits / 8 + (cell.bits + 7) / 8);
                byte[] padded = cell.paddedData();
                cells.write(padded, 0, padded.length);
                for (Cell ref : cell.refs) {
                    writeUnsigned(cells, index.get(Utilities.bytesToHex(ref.hash())), refSize);
                }
            }
            // Width of the total-size field, derived from the byte length of all serialized cells.
            int offSize = bytesFor(cells.size());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeUnsigned(out, 0xb5ee9c72L, 4);
            // The flags byte is just the reference width; the index and checksum bits are left at
            // 0.
            out.write(refSize);
            out.write(offSize);
            // The header fields follow: cell count, one root, zero absent cells, the total cell
            // size, and root index 0, which matches the reversed order.
            writeUnsigned(out, order.size(), refSize);
            writeUnsigned(out, 1, refSize);
            writeUnsigned(out, 0, refSize);
            writeUnsigned(out, cells.size(), offSize);
            writeUnsigned(out, 0, refSize);
            byte[] body = cells.toByteArray();
            out.write(body, 0, body.length);
            return out.toByteArray();
        }

        /**
         * Depth-first walk; a cell whose hash was already seen is skipped together with its whole
         * subtree.
         */
        private static void collect(Cell cell, ArrayList<Cell> order, HashMap<String, Integer> seen) {
            String key = Utilities.bytesToHex(cell.hash());
            if (seen.containsKey(key)) {
                return;
            }
            seen.put(key, 0);
            for (Cell ref : cell.refs) {
                collect(ref, order, seen);
            }
            order.add(cell);
        }

        /** Reads the first root of a bag of cells. */
        static Cell fromBoc(byte[] boc) {
            ByteBuffer in = ByteBuffer.wrap(boc);
            if (in.getInt() != 0xb5ee9c72) {
                throw new IllegalArgumentException("not a bag of cells");
            }
            // The low 3 bits give the reference width; bit 0x80 says an offset index follows the
            // root list.
            int flags = in.get() & 0xff;
            int refSize = flags & 7;
            int offSize = in.get() & 0xff;
            int count = (int) readUnsigned(in, refSize);
            int roots = (int) readUnsigned(in, refSize);
            // The absent-cell count and the total size are read only to move past them.
            readUnsigned(in, refSize);
            readUnsigned(in, offSize);
            // Every cell takes at least 2 bytes, so a count larger than the input cannot be valid;
            // this check also caps the arrays allocated below.
            if (count <= 0 || roots < 1 || count > boc.length) {
                throw new IllegalArgumentException("bad bag of cells");
            }
            // Only the first root index is kept; any further ones are skipped. An out-of-range
            // value makes the final cells[root] lookup throw.
            int root = (int) readUnsigned(in, refSize);
            for (int i = 1; i < roots; i++) {
                readUnsigned(in, refSize);
            }
            if ((flags & 0x80) != 0) {
                // Skips the offset index, count entries of offSize bytes each.
                in.position(in.position() + count * offSize);
            }
            byte[][] datas = new byte[count][];
            int[] bitLengths = new int[count];
            int[][] refIndexes = new int[count][];
            for (int i = 0; i < count; i++) {
                int d1 = in.get() & 0xff, d2 = in.get() & 0xff;
                // Rejects cells with the exotic bit 8 set and cells with more than 4 references.
                if ((d1 & 8) != 0 || (d1 & 7) > 4) {
                    throw new IllegalArgumentException("unsupported cell");
                }
                // d2 is floor(bits/8) + ceil(bits/8), so (d2 + 1) / 2 is the stored byte count.
                // For example, d2 = 3 gives 2 bytes.
                byte[] data = new byte[(d2 + 1) / 2];
                in.get(data);
                int bits = d2 / 2 * 8;
                // An odd d2 means the last byte carries a completion tag: its lowest set bit. For
                // example, a last byte of 0x20 in a 2-byte cell gives trailing = 5 and bits = 8 +
                // 2 = 10. The tag is then cleared so the data, and therefore hash(), match what
                // CellBuilder produces.
                if (d2 % 2 == 1) {
                    int last = data[data.length - 1] & 0xff;
                    int trailing = Integer.numberOfTrailingZeros(last);
                    bits = (data.length - 1) * 8 + 7 - trailing;
                    data[data.length - 1] = (byte) (last & ~(1 << trailing));
                }
                datas[i] = data;
                bitLengths[i] = bits;
                refIndexes[i] = new int[d1 & 7];
                for (int r = 0; r < refIndexes[i].length; r++) {
                    refIndexes[i][r] = (int) readUnsigned(in, refSize);
                    // A reference must point to a later cell; this rules out cycles and lets the
                    // loop below build cells from the end.
                    if (refIndexes[i][r] <= i || refIndexes[i][r] >= count) {
                        throw new IllegalArgumentException("bad reference");
                    }
                }
            }
            Cell[] cells = new Cell[count];
            // Building in reverse order guarantees that each referenced cell is already in the
            // array.
            for (int i = count - 1; i >= 0; i--) {
                Cell[] refs = new Cell[refIndexes[i].length];
                for (int r = 0; r < refs.length; r++) {
                    refs[r] = cells[refIndexes[i][r]];
                }
                cells[i] = new Cell(datas[i], bitLengths[i], refs);
            }
            return cells[root];
        }
    }

    /** Writes bits and references into a new cell. */
    static final class CellBuilder {
        /**
         * 128 bytes hold 1024 bits, enough for the 1023-bit limit; bytes beyond the written bits
         * stay zero.
         */
        private final byte[] data = new byte[128];
        private int bits;
        private final ArrayList<Cell> refs = new ArrayList<>();

        /**
         * Throws before writing once 1023 bits are used, so the builder's contents stay unchanged
         * on overflow.
         */
        CellBuilder bit(boolean value) {
            if (bits >= 1023) {
                throw new IllegalStateException("cell overflow");
            }
            if (value) {
                data[bits / 8] |= (byte) (1 << (7 - bits % 8));
            }
            bits++;
            return this;
        }

        /**
         * Writes the low width bits of value, most significant first; higher bits are ignored. For
         * example, uint(5, 4) writes 0101, and a width of 0 writes nothing.
         */
        CellBuilder uint(long value, int width) {
            for (int i = width - 1; i >= 0; i--) {
                bit((value >> i & 1) != 0);
            }
            return this;
        }

        CellBuilder bytes(byte[] value) {
            for (byte b : value) {
                uint(b & 0xff, 8);
            }
            return this;
        }

        /** VarUInteger 16 (Grams): a 4-bit byte length and the value's bytes. */
        CellBuilder coins(long value) {
            if (value < 0) {
                throw new IllegalArgumentException("negative amount");
            }
            int length = value == 0 ? 0 : (64 - Long.numberOfLeadingZeros(value) + 7) / 8;
            uint(length, 4);
            return uint(value, length * 8);
        }

        /**
         * Null writes the 2-bit empty address 00. Otherwise it writes tag 10, a 0 bit for no
         * anycast, the workchain as a signed 8-bit value (-1 becomes 0xff) and the 256-bit hash,
         * 267 bits in all.
         */
        CellBuilder address(Address address) {
            if (address == null) {
                return uint(0, 2);
            }
            return uint(2, 2).bit(false).uint(address.workchain & 0xff, 8).bytes(address.hash);
        }

        CellBuilder ref(Cell cell) {
            if (refs.size() >= 4) {
                throw new IllegalStateException("too many references");
            }
            refs.add(cell);
            return this;
        }

        /**
         * Appends another cell's bits and references to this builder; it throws if together they
         * pass 1023 bits or 4 references.
         */
        CellBuilder cell(Cell cell) {
            for (int i = 0; i < cell.bits; i++) {
                bit(cell.bit(i));
            }
            for (Cell ref : cell.refs) {
                ref(ref);
            }
            return this;
        }

        int remainingBits() {
            return 1023 - bits;
        }

        /**
         * Copies both the data and the reference list, so writing more to the builder does not
         * change a cell that was already built.
         */
        Cell build() {
            return new Cell(Arrays.copyOf(data, (bits + 7) / 8), bits, refs.toArray(new Cell[0]));
        }
    }

    // ---- addresses ---------------------------------------------------------------------------

    /** A parsed standard address. */
    static final class Address {
        /**
         * From the friendly form this comes from a signed byte, so -1 stays -1; from the raw form
         * it is range-checked to -128..127.
         */
        final int workchain;
        final byte[] hash;
        /**
         * Always true for an address parsed from the raw form, which has no flag of its own.
         */
        final boolean bounceable;
        final boolean testOnly;

        Address(int workchain, byte[] hash, boolean bounceable, boolean testOnly) {
            this.workchain = workchain;
            this.hash = hash;
            this.bounceable = bounceable;
            this.testOnly = testOnly;
        }

        /**
         * For example, workchain 0 gives "0:" followed by 64 lowercase hex digits.
         */
        String toRaw() {
            return workchain + ":" + Utilities.bytesToHex(hash).toLowerCase(Locale.ROOT);
        }

        /** The 48-character url-safe form: tag, workchain, hash and CRC16. */
        String toFriendly(boolean bounce) {
            // 36 bytes encode to exactly 48 Base64 characters with no padding: tag, workchain
            // byte, 32-byte hash and a 2-byte big-endian CRC over the first 34 bytes.
            byte[] out = new byte[36];
            // 0x11 is bounceable and 0x51 is not; 0x80 is added for a test-only address.
            out[0] = (byte) ((bounce ? 0x11 : 0x51) | (testOnly ? 0x80 : 0));
            out[1] = (byte) workchain;
            System.arraycopy(hash, 0, out, 2, 32);
            int crc = crc16(out, 34);
            out[34] = (byte) (crc >> 8);
            out[35] = (byte) crc;
            return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
        }

        /** Parses the raw (workchain:hex) or the 48-character friendly form; null when invalid. */
        static Address parse(String text) {
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            text = text.trim();
            // Up to 3 digits of workchain, range-checked next, then exactly 64 hex digits.
            if (text.matches("-?\\d{1,3}:[0-9a-fA-F]{64}")) {
                int colon = text.indexOf(':');
                int workchain = Integer.parseInt(text.substring(0, colon));
                if (workchain < -128 || workchain > 127) {
                    return null;
                }
                return new Address(workchain, Utilities.hexToBytes(text.substring(colon + 1)), true, false);
            }
            // Accepts both the URL-safe and the standard Base64 alphabet; the next step maps - and
            // _ to + and / so one decoder handles both.
            if (text.length() != 48 || !text.matches("[A-Za-z0-9+/_-]{48}")) {
                return null;
            }
            byte[] bytes;
            try {
                bytes = Base64.decode(text.replace('-', '+').replace('_', '/'), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return null;
            }
            if (bytes.length != 36) {
                return null;
            }
            int tag = bytes[0] & 0xff;
            boolean testOnly = (tag & 0x80) != 0;
            // The test-only bit is removed before checking that the tag is one of the two known
            // values.
            tag &= 0x7f;
            if (tag != 0x11 && tag != 0x51) {
                return null;
            }
            int crc = crc16(bytes, 34);
            // The stored CRC is compared high byte first, as toFriendly writes it.
            if ((bytes[34] & 0xff) != (crc >> 8 & 0xff) || (bytes[35] & 0xff) != (crc & 0xff)) {
                return null;
            }
            return new Address(bytes[1], Arrays.copyOfRange(bytes, 2, 34), tag == 0x11, testOnly);
        }
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0 and no reflection, processed most significant
     * bit first; the result is masked to 16 bits.
     */
    static int crc16(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Accepts any workchain and test-only addresses as well; isValidRecipientAddress is the
     * stricter check.
     */
    public static boolean isValidAddress(String address) {
        return Address.parse(address) != null;
    }

    /** An address that can receive: valid, on the basechain or the masterchain, not a test-network one. */
    public static boolean isValidRecipientAddress(String address) {
        Address parsed = Address.parse(address);
        return parsed != null && !parsed.testOnly && (parsed.workchain == 0 || parsed.workchain == -1);
    }

    /** The friendly form of an address: a raw one becomes non-bounceable, a friendly one keeps its flag. */
    public static String toUserFriendlyAddress(String address) {
        Address parsed = Address.parse(address);
        if (parsed == null) {
            return null;
        }
        // Only the raw form contains a colon. For example, "0:…" is returned with tag 0x51, while
        // a friendly input keeps its bounceable flag; the test-only flag is kept in both cases.
        boolean raw = address.trim().contains(":");
        return parsed.toFriendly(!raw && parsed.bounceable);
    }

    // ---- keys --------------------------------------------------------------------------------

    static Cell walletCode() {
        // Parsed once from the hex constant; every stateInit call, and so every derived address,
        // uses this same cell.
        if (walletCode == null) {
            walletCode = Cell.fromBoc(Utilities.hexToBytes(WALLET_V4R2_CODE));
        }
        return walletCode;
    }

    /** The 32-byte Ed25519 seed of a phrase; INVALID_PHRASE when the words are no TON phrase. */
    static byte[] phraseToSeed(WalletController.SecretPhrase phrase) {
        try {
            List<String> words = phrase.getWords();
            // Only 12 or 24 words are accepted, and they are checked with an empty password.
            if ((words.size() != 12 && words.size() != 24) || !Mnemonic.isValid(words, "")) {
                throw new IllegalArgumentException("INVALID_PHRASE");
            }
            Pair pair = Mnemonic.toKeyPair(words);
            // The key pair's secret key is cut to 32 bytes, the length Ed25519PrivateKeyParameters
            // reads from offset 0.
            return Arrays.copyOf(pair.getSecretKey(), 32);
        } catch (java.security.GeneralSecurityException e) {
            // Wrapped in an unchecked exception so that callers catching RuntimeException handle
            // this case as well as INVALID_PHRASE.
            throw new IllegalStateException(e);
        }
    }

    static byte[] publicKeyOf(byte[] seed) {
        return new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
    }

    public static byte[] secretPhraseToPublicKey(WalletController.SecretPhrase phrase) {
        return publicKeyOf(phraseToSeed(phrase));
    }

    /**
     * Non-bounceable friendly form on workchain 0, because addressOf always uses workchain 0.
     */
    public static String secretPhraseToAddress(WalletController.SecretPhrase phrase) {
        return addressOf(secretPhraseToPublicKey(phrase)).toFriendly(false);
    }

    static Cell stateInit(byte[] publicKey) {
        // Wallet data: seqno 0 (32 bits), subwallet id (32 bits), the 256-bit public key and a
        // final 0 bit for an empty dictionary.
        Cell data = new CellBuilder().uint(0, 32).uint(SUBWALLET_ID, 32).bytes(publicKey).bit(false).build();
        // The 5 flag bits 0 0 1 1 0 mean no split depth, no special flag, code present, data
        // present and no library; code and data follow as the two references.
        return new CellBuilder().bit(false).bit(false).bit(true).bit(true).bit(false)
                .ref(walletCode()).ref(data).build();
    }

    static Address addressOf(byte[] publicKey) {
        // The hash of the state init is the account id, so a different code, subwallet id or key
        // gives a different address.
        return new Address(0, stateInit(publicKey).hash(), false, false);
    }

    static byte[] sign(byte[] seed, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    /**
     * Returns true only when the 64-byte signature matches the message under the 32-byte key.
     */
    static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }

    // ---- messages ----------------------------------------------------------------------------

    /** One outgoing message of a transfer. */
    static final class OutMessage {
        final Address destination;
        final long amount;
        final Cell body;
        final Cell stateInit;
        /**
         * Send-mode byte written before the message reference in signedBody; toOutMessages always
         * uses 3.
         */
        final int mode;

        OutMessage(Address destination, long amount, Cell body, Cell stateInit, int mode) {
            this.destination = destination;
            this.amount = amount;
            this.body = body;
            this.stateInit = stateInit;
            this.mode = mode;
        }

        Cell toCell() {
            // Internal message header: tag 0, IHR disabled, the destination's bounce flag, not
            // bounced, empty source, destination and amount. These are followed by no extra
            // currencies, zero IHR and forward fees, and zero logical time and creation time. The
            // destination must not be null.
            CellBuilder b = new CellBuilder().bit(false).bit(true).bit(destination.bounceable).bit(false)
                    .address(null).address(destination).coins(amount).bit(false)
                    .coins(0).coins(0).uint(0, 64).uint(0, 32);
            if (stateInit != null) {
                // 1 for a state init is present and 1 for it being stored as a reference rather
                // than inline.
                b.bit(true).bit(true).ref(stateInit);
            } else {
                b.bit(false);
            }
            if (body != null) {
                b.bit(true).ref(body);
            } else {
                b.bit(false);
            }
            return b.build();
        }
    }

    /** Bytes as a chain of cells: the first holds what fits after its header, the rest 127 bytes each. */
    static Cell snake(CellBuilder first, byte[] bytes) {
        // Whole bytes only. After the 32-bit comment prefix, 991 bits remain, which is 123 bytes;
        // each later cell takes 127. For example, 300 bytes become 123 + 127 + 50 over three
        // chained cells.
        int fit = Math.min(bytes.length, first.remainingBits() / 8);
        first.bytes(Arrays.copyOf(bytes, fit));
        if (fit < bytes.length) {
            first.ref(snake(new CellBuilder(), Arrays.copyOfRange(bytes, fit, bytes.length)));
        }
        return first.build();
    }

    static Cell commentCell(String comment) {
        return snake(new CellBuilder().uint(OP_COMMENT, 32), comment.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A comment only the recipient (and the sender) can read: X25519 shared secret of the two
     * wallets' keys, a random prefix padding the text to 16 bytes, AES-CBC with key and IV from
     * HMAC-SHA512 of the shared secret and the message key, the message key being the first 16
     * bytes of HMAC-SHA512(sender address, data).
     */
    static Cell encryptedCommentCell(byte[] seed, byte[] theirPublicKey, String senderAddress, String comment) throws Exception {
        byte[] text = comment.getBytes(StandardCharsets.UTF_8);
        // The prefix is 16 to 31 bytes, so the total is a multiple of 16 for AES without padding.
        // For example, 5 text bytes give (16 - 21 % 16) % 16 = 11, a prefix of 27 and 32 bytes in
        // all; 16 text bytes give a prefix of 16.
        int prefixLength = 16 + (16 - (text.length + 16) % 16) % 16;
        byte[] data = new byte[prefixLength + text.length];
        Utilities.random.nextBytes(data);
        // The random prefix's first byte is overwritten with its length, so a reader knows how
        // much to strip before the text.
        data[0] = (byte) prefixLength;
        System.arraycopy(text, 0, data, prefixLength, text.length);
        // The exact string form of senderAddress goes into the HMAC, so the reader must use the
        // same form to check the message key.
        byte[] msgKey = Arrays.copyOf(hmacSha512(senderAddress.getBytes(StandardCharsets.UTF_8), data), 16);
        byte[] shared = sharedSecret(seed, theirPublicKey);
        byte[] x = hmacSha512(shared, msgKey);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // The first 32 bytes of the HMAC are the AES-256 key and the next 16 bytes are the IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(x, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(x, 32, 48)));
        byte[] encrypted = cipher.doFinal(data);
        byte[] myPublicKey = publicKeyOf(seed);
        byte[] out = new byte[32 + 16 + encrypted.length];
        // The XOR of the two public keys lets either party recover the other's key by XOR with
        // their own.
        for (int i = 0; i < 32; i++) {
            out[i] = (byte) (myPublicKey[i] ^ theirPublicKey[i]);
        }
        System.arraycopy(msgKey, 0, out, 32, 16);
        System.arraycopy(encrypted, 0, out, 48, encrypted.length);
        return snake(new CellBuilder().uint(OP_ENCRYPTED_COMMENT, 32), out);
    }

    /** X25519 of our key and the peer's Ed25519 key, turned into Montgomery form (u = (1 + y) / (1 - y)). */
    static byte[] sharedSecret(byte[] seed, byte[] theirEd25519) {
        // The first 32 bytes of SHA-512 of the seed are used as the X25519 scalar; X25519 clamps
        // it itself.
        byte[] h = sha512(seed);
        X25519PrivateKeyParameters mine = new X25519PrivateKeyParameters(Arrays.copyOf(h, 32), 0);
        // The field prime 2^255 - 19.
        BigInteger p = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
        byte[] le = theirEd25519.clone();
        // Clears the top bit, which holds the sign of x, leaving y in little-endian form.
        le[31] &= 0x7f;
        BigInteger y = new BigInteger(1, reverse(le));
        // modInverse throws ArithmeticException when y is 1, because 1 - y is then 0.
        BigInteger u = BigInteger.ONE.add(y).multiply(BigInteger.ONE.subtract(y).mod(p).modInverse(p)).mod(p);
        // toFixed gives 32 big-endian bytes, and reversing them gives the little-endian
        // u-coordinate X25519 expects.
        byte[] uBytes = reverse(toFixed(u, 32));
        byte[] out = new byte[32];
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(mine);
        agreement.calculateAgreement(new X25519PublicKeyParameters(uBytes, 0), out, 0);
        return out;
    }

    /** The signed body of a v4R2 external message: signature, subwallet, expiry, seqno, op 0 and the messages. */
    static Cell signedBody(byte[] seed, int seqno, int validUntil, List<OutMessage> messages) {
        // The expiry is masked so a negative int is written as its unsigned 32-bit value. Op 0
        // takes 8 bits; each message adds a mode byte and a reference, so more than 4 messages
        // throws.
        CellBuilder signing = new CellBuilder().uint(SUBWALLET_ID, 32).uint(validUntil & 0xffffffffL, 32).uint(seqno, 32).uint(0, 8);
        for (OutMessage message : messages) {
            signing.uint(message.mode, 8).ref(message.toCell());
        }
        Cell unsigned = signing.build();
        // The signature covers the hash of the unsigned cell. With no seed, 64 zero bytes keep the
        // same size and layout, which is enough for a fee estimate.
        byte[] signature = seed != null ? sign(seed, unsigned.hash()) : new byte[64];
        // 512 signature bits followed by the unsigned cell's bits and references, all in one cell.
        return new CellBuilder().bytes(signature).cell(unsigned).build();
    }

    /** The external message that carries a signed body to the wallet, with its state init for the first one. */
    static Cell externalMessage(Address wallet, byte[] publicKey, int seqno, Cell body) {
        // Tag 10 for an inbound external message, empty source, the wallet as destination and an
        // import fee of 0.
        CellBuilder b = new CellBuilder().uint(2, 2).address(null).address(wallet).coins(0);
        if (seqno == 0) {
            // The state init is rebuilt from publicKey, so for seqno 0 that key must be the
            // wallet's own.
            b.bit(true).bit(true).ref(stateInit(publicKey));
        } else {
            b.bit(false);
        }
        return b.bit(true).ref(body).build();
    }

    /** A signed transfer, ready to send as TL_wallet.sendTransfer; unsigned, for a fee estimate, without a seed. */
    static TL_wallet.sendTransfer buildTransfer(byte[] seed, byte[] publicKey, String walletAddress, int seqno, int now, List<OutMessage> messages) {
        // When signing, the key comes from the seed and the argument is ignored; the unsigned path
        // uses the given key.
        publicKey = seed != null ? publicKeyOf(seed) : publicKey;
        Address wallet = Address.parse(walletAddress);
        // Valid for MESSAGE_TTL seconds after now, which the caller takes from
        // WalletController.now().
        Cell body = signedBody(seed, seqno, now + MESSAGE_TTL, messages);
        TL_wallet.sendTransfer request = new TL_wallet.sendTransfer();
        // The whole external message serialized as a bag of cells.
        request.data_normal = externalMessage(wallet, publicKey, seqno, body).toBoc();
        return request;
    }

    // ---- TON Connect -------------------------------------------------------------------------

    /** Fee preview of a TON Connect request. */
    static final class TonConnectPreview {
        /**
         * Copied from the network's fee estimate.
         */
        long fee;
        boolean traceSucceeded;
        /**
         * Set to false by previewTonConnect.
         */
        boolean traceIncomplete;
    }

    static List<OutMessage> toOutMessages(WalletUtils.TransactionRequest request) {
        ArrayList<OutMessage> out = new ArrayList<>();
        for (WalletUtils.TransactionRequest.Message m : request.messages) {
            // payload and stateInit are Base64 bags of cells; bad input throws a RuntimeException
            // from Base64 or fromBoc, which both callers catch and report.
            Cell payload = m.payload != null ? Cell.fromBoc(Base64.decode(m.payload, Base64.DEFAULT)) : null;
            Cell init = m.stateInit != null ? Cell.fromBoc(Base64.decode(m.stateInit, Base64.DEFAULT)) : null;
            // Each message is sent with mode 3, and the bounce bit follows the flag of the address
            // as parsed.
            out.add(new OutMessage(Address.parse(m.address), m.amount, payload, init, 3));
        }
        return out;
    }

    /** Asks the network for the fee of the request's messages and whether the wallet can pay them. */
    public void previewTonConnect(WalletUtils.TransactionRequest request, Utilities.Callback2<TonConnectPreview, String> callback) {
        List<OutMessage> messages;
        try {
            messages = toOutMessages(request);
        } catch (RuntimeException e) {
            callback.run(null, WalletUtils.formatError("preview", e));
            return;
        }
        WalletController controller = WalletController.getInstance(currentAccount);
        controller.loadWalletState(address, (state, error) -> {
            if (state == null) {
                callback.run(null, error);
                return;
            }
            TL_wallet.sendTransfer unsigned = buildTransfer(null, publicKey, address, state.seqno, controller.now(), messages);
            controller.estimateFee(address, unsigned.data_normal, (estimate, feeError) -> {
                if (estimate == null) {
                    callback.run(null, feeError);
                    return;
                }
                TonConnectPreview preview = new TonConnectPreview();
                preview.fee = estimate.fee;
                preview.traceSucceeded = estimate.success;
                preview.traceIncomplete = false;
                callback.run(preview, null);
            });
        });
    }

    /**
     * Signs the request's messages with the phrase's key (read at once, so the caller may close the
     * phrase when this returns) and gives the transfer once the wallet's seqno is known.
     */
    public void prepareTonConnectTransfer(WalletController.SecretPhrase phrase, WalletUtils.TransactionRequest request, String requestId, Utilities.Callback2<TL_wallet.sendTransfer, String> callback) {
        byte[] seed;
        List<OutMessage> messages;
        try {
            seed = phraseToSeed(phrase);
            if (!Arrays.equals(publicKeyOf(seed), publicKey)) {
                callback.run(null, "WALLET_KEY_MISMATCH");
                return;
            }
            messages = toOutMessages(request);
        } catch (RuntimeException e) {
            callback.run(null, WalletUtils.formatError("prepare " + requestId, e));
            return;
        }
        WalletController controller = WalletController.getInstance(currentAccount);
        controller.loadWalletState(address, (state, error) -> {
            try {
                if (state == null) {
                    callback.run(null, error);
                    return;
                }
                callback.run(buildTransfer(seed, null, address, state.seqno, controller.now(), messages), null);
            } finally {
                Arrays.fill(seed, (byte) 0);
            }
        });
    }

    /**
     * Signs a TON Connect signData payload (text or binary): Ed25519 over
     * sha256(0xffff "ton-connect/sign-data/" workchain hash domain timestamp "txt"|"bin" payload).
     */
    public static JSONObject signData(WalletController.SecretPhrase phrase, TL_wallet.tonConnectSession session, String walletAddress, byte[] publicKey, JSONObject payload, String domain, int timestamp) throws Exception {
        // Throws IllegalStateException when the phrase belongs to another key; the seed is zeroed
        // in the finally block below on every later path.
        byte[] seed = checkedSeed(phrase, publicKey);
        try {
            Address address = Address.parse(walletAddress);
            String type = payload.getString("type");
            byte[] content;
            String prefix;
            if ("text".equals(type)) {
                content = payload.getString("text").getBytes(StandardCharsets.UTF_8);
                prefix = "txt";
            } else if ("binary".equals(type)) {
                content = Base64.decode(payload.getString("bytes"), Base64.DEFAULT);
                prefix = "bin";
            } else {
                throw new IllegalArgumentException("unsupported payload type " + type);
            }
            byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_8);
            // Sized exactly: 2 marker bytes, 22 prefix bytes, 4 workchain bytes, 32 hash bytes,
            // 4-byte domain length and domain, 8-byte timestamp, 3-byte type, and 4-byte content
            // length and content. Because of this, array() holds only the message.
            ByteBuffer message = ByteBuffer.allocate(2 + 22 + 4 + 32 + 4 + domainBytes.length + 8 + 3 + 4 + content.length);
            message.put((byte) 0xff).put((byte) 0xff).put("ton-connect/sign-data/".getBytes(StandardCharsets.UTF_8));
            // ByteBuffer is big-endian by default, so the workchain, the lengths and the timestamp
            // are written high byte first.
            message.putInt(address.workchain).put(address.hash).putInt(domainBytes.length).put(domainBytes);
            message.putLong(timestamp).put(prefix.getBytes(StandardCharsets.UTF_8)).putInt(content.length).put(content);
            // Ed25519 over the SHA-256 digest of the message, not over the message itself.
            byte[] signature = sign(seed, sha256().digest(message.array()));
            JSONObject result = new JSONObject();
            result.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
            result.put("address", address.toRaw());
            result.put("timestamp", timestamp);
            result.put("domain", domain);
            result.put("payload", payload);
            return result;
        } finally {
            Arrays.fill(seed, (byte) 0);
        }
    }

    /** Answers a TON Connect request for the wallet's account: raw address, chain, public key and state init. */
    public static JSONObject tonConnectCrypto(WalletController.SecretPhrase phrase, TL_wallet.tonConnectSession session, String walletAddress, byte[] publicKey, JSONObject request) throws Exception {
        // The seed is used only to prove that the phrase matches publicKey, so it is zeroed at
        // once.
        byte[] seed = checkedSeed(phrase, publicKey);
        Arrays.fill(seed, (byte) 0);
        JSONObject result = new JSONObject();
        // Without an "account" request flag an empty object is returned.
        if (request.optBoolean("account")) {
            JSONObject account = new JSONObject();
            account.put("address", Address.parse(walletAddress).toRaw());
            account.put("chain", "-239");
            account.put("publicKey", Utilities.bytesToHex(publicKey).toLowerCase(Locale.ROOT));
            account.put("walletStateInit", Base64.encodeToString(stateInit(publicKey).toBoc(), Base64.NO_WRAP));
            result.put("account", account);
        }
        return result;
    }

    /**
     * Zeroes the seed before throwing on a mismatch; on success, zeroing the returned seed is up
     * to the caller.
     */
    private static byte[] checkedSeed(WalletController.SecretPhrase phrase, byte[] publicKey) {
        byte[] seed = phraseToSeed(phrase);
        if (!Arrays.equals(publicKeyOf(seed), publicKey)) {
            Arrays.fill(seed, (byte) 0);
            throw new IllegalStateException("WALLET_KEY_MISMATCH");
        }
        return seed;
    }

    // ---- helpers -----------------------------------------------------------------------------

    static MessageDigest sha256() {
        // Returns a new digest on each call, so callers such as Cell.hash never share digest
        // state.
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha512(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-512").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmacSha512(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        return mac.doFinal(data);
    }

    /**
     * Converts between the big-endian order of BigInteger and the little-endian order of curve
     * points.
     */
    private static byte[] reverse(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[in.length - 1 - i];
        }
        return out;
    }

    private static byte[] toFixed(BigInteger value, int length) {
        // toByteArray may add a leading sign byte or return fewer bytes than needed. The low
        // length bytes are kept right-aligned, so a 33-byte result loses its leading zero and a
        // 31-byte one gets a zero in front.
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - copy, out, length - copy, copy);
        return out;
    }

    private static int bytesFor(long value) {
        // The smallest n with value < 256^n, and at least 1. For example, 255 gives 1, 256 gives 2
        // and 0 gives 1.
        int n = 1;
        while (value >= 1L << (8 * n)) {
            n++;
        }
        return n;
    }

    private static void writeUnsigned(ByteArrayOutputStream out, long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            // Big-endian: the low width bytes of value, high byte first.
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    private static long readUnsigned(ByteBuffer in, int width) {
        long value = 0;
        for (int i = 0; i < width; i++) {
            // Big-endian; a short input throws BufferUnderflowException.
            value = value << 8 | (in.get() & 0xff);
        }
        return value;
    }
}
