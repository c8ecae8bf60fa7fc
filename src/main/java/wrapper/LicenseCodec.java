package wrapper;

import java.io.IOException;

/**
 * Licence and purchase codes, bound to the transaction id of the installed
 * copy.
 * <p>
 * A code is 32 bytes: "TB", a form byte (1 = licence, 2 = purchase request),
 * the option type, the amount (4 bytes, big endian), 16 bytes derived from the
 * transaction id and an 8-byte check over the rest and the transaction id.
 * In an SMS a code travels as 64 upper-case hex digits.
 * <p>
 * encodePurchase makes a licence (what a successful purchase stores);
 * encode makes the purchase request that goes into the purchase SMS.
 * decode accepts only the text form of these codes made with the same
 * transaction id; parse / parseLicense accept only licences.
 */
public class LicenseCodec {

    private static final int LENGTH = 32;
    private static final byte FORM_LICENCE = 1;
    private static final byte FORM_REQUEST = 2;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final String transactionId;

    public LicenseCodec(String transactionId) {
        if (transactionId == null) {
            throw new IllegalArgumentException("transaction id missing");
        }
        this.transactionId = transactionId;
    }

    /** @return the purchase request for the purchase SMS (64 hex digits) */
    public String encode(byte optionType, int amount) {
        return toText(build(FORM_REQUEST, optionType, amount, transactionId));
    }

    /** @return the licence for a completed purchase (32 bytes) */
    public byte[] encodePurchase(byte optionType, int amount, String txid) {
        return build(FORM_LICENCE, optionType, amount, txid);
    }

    /**
     * @return the 32 bytes of a code in text form made for this transaction id,
     *         null for any other text
     */
    public byte[] decode(String text) {
        if (text == null || text.length() != 2 * LENGTH) {
            return null;
        }
        byte[] code = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            int hi = digit(text.charAt(2 * i));
            int lo = digit(text.charAt(2 * i + 1));
            if (hi < 0 || lo < 0) {
                return null;
            }
            code[i] = (byte) ((hi << 4) | lo);
        }
        if (!isValid(code, transactionId)) {
            return null;
        }
        return code;
    }

    /** @return the receipt of a valid licence, null otherwise */
    public Receipt parseLicense(byte[] licence, String txid) {
        try {
            return parse(licence, txid);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the receipt of a valid licence
     * @throws IOException if the blob is no valid licence for the transaction id
     */
    public Receipt parse(byte[] blob, String txid) throws IOException {
        if (txid == null || !isValid(blob, txid) || blob[2] != FORM_LICENCE) {
            throw new IOException("licence invalid");
        }
        return new Receipt(blob[3], readInt(blob, 4));
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] build(byte form, byte optionType, int amount, String txid) {
        if (txid == null) {
            throw new IllegalArgumentException("transaction id missing");
        }
        if (optionType < 0 || optionType > 3 || amount < 0) {
            throw new IllegalArgumentException("option " + optionType + "/" + amount + " invalid");
        }
        byte[] code = new byte[LENGTH];
        code[0] = 'T';
        code[1] = 'B';
        code[2] = form;
        code[3] = optionType;
        writeLong(code, 4, ((long) amount) << 32, 4);
        writeLong(code, 8, hash(txid, 0x13579BDFL, null, 0), 8);
        writeLong(code, 16, hash(txid, 0x2468ACE0L, null, 0), 8);
        writeLong(code, 24, hash(txid, 0x0F1E2D3CL, code, 24), 8);
        return code;
    }

    private static boolean isValid(byte[] code, String txid) {
        if (code == null || code.length != LENGTH || code[0] != 'T' || code[1] != 'B'
                || (code[2] != FORM_LICENCE && code[2] != FORM_REQUEST)
                || code[3] < 0 || code[3] > 3 || readInt(code, 4) < 0) {
            return false;
        }
        return readLong(code, 8) == hash(txid, 0x13579BDFL, null, 0)
                && readLong(code, 16) == hash(txid, 0x2468ACE0L, null, 0)
                && readLong(code, 24) == hash(txid, 0x0F1E2D3CL, code, 24);
    }

    /** 64-bit FNV-1a over seed, txid, data[0..length) and txid again, then mixed. */
    private static long hash(String txid, long seed, byte[] data, int length) {
        long h = 0xCBF29CE484222325L ^ seed;
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < txid.length(); i++) {
                h = (h ^ txid.charAt(i)) * 0x100000001B3L;
            }
            if (round == 0 && data != null) {
                for (int i = 0; i < length; i++) {
                    h = (h ^ (data[i] & 0xff)) * 0x100000001B3L;
                }
            }
        }
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return h;
    }

    /** Writes the top count bytes of value at offset. */
    static void writeLong(byte[] b, int offset, long value, int count) {
        for (int i = 0; i < count; i++) {
            b[offset + i] = (byte) (value >>> (56 - 8 * i));
        }
    }

    static long readLong(byte[] b, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    private static int readInt(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }

    private static int digit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    private static String toText(byte[] code) {
        StringBuffer text = new StringBuffer(2 * code.length);
        for (int i = 0; i < code.length; i++) {
            text.append(HEX[(code[i] >> 4) & 0x0f]).append(HEX[code[i] & 0x0f]);
        }
        return text.toString();
    }
}
