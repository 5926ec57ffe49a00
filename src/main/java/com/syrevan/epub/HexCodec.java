/*
 * Lazily created singleton that turns a string into lowercase hex of its bytes in the platform
 * default charset, and turns such hex back into a string.
 */
package com.syrevan.epub;

import java.math.BigInteger;

class HexCodec {
    private static HexCodec instance = null;

    private HexCodec() {
    }

    public static HexCodec getInstance() {
        if (instance == null) {
            instance = new HexCodec();
        }

        return instance;
    }

    private String toHex(byte[] bytes) {
        char[] encoded = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; ++i) {
            // Each byte yields two digits, high nibble first; e.g. byte 0x4A becomes "4a".
            encoded[i * 2] = HEX_DIGITS[(bytes[i] & 0xF0) >>> 4];
            encoded[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }

        return new String(encoded);
    }

    public String encode(String target) {
        if (target == null) {
            // Null input fails at once instead of producing an empty string.
            throw new NullPointerException();
        } else {
            byte[] bytes = target.getBytes();
            return this.toHex(bytes);
        }
    }

    public String decode(String target) {
        String result = null;

        try {
            // The hex is read as one positive number, so toByteArray drops leading zero bytes and
            // adds a zero byte when the top bit is set; e.g. "80" gives bytes 0x00 0x80.
            byte[] b = (new BigInteger(target, 16)).toByteArray();
            String t = new String(b);
            result = new String(t.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
            ;
        }

        return result;
    }

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
}
