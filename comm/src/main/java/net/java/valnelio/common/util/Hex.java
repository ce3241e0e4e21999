package net.java.valnelio.common.util;

/**
 * Conversions between bytes and their hexadecimal text (two digits a byte).
 */
public class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHexString(byte b) {
        return new String(new char[] { DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF] });
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * The hex text of len bytes from start; the range is clamped to the array.
     */
    public static String toHexString(byte[] bytes, int start, int len) {
        int strt = Math.max(0, Math.min(start, bytes.length));
        int end = Math.max(strt, Math.min(bytes.length, strt + len));
        StringBuffer buf = new StringBuffer();
        for (int i = strt; i < end; i++)
            buf.append(toHexString(bytes[i]));
        return buf.toString();
    }

    /**
     * The len bytes written in hex text, two digits a byte.
     */
    public static byte[] fromHex(String hex, int len) {
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++)
            res[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return res;
    }
}
