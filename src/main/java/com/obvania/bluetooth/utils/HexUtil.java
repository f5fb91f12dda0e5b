package com.obvania.bluetooth.utils;

/**
 * Hex and binary text conversions of byte arrays (two lower-case hex digits or eight bits per byte).
 */
public class HexUtil {

    private static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * e.g. {0x23, (byte) 0xFF} gives "23ff"; null gives "".
     */
    public static String formatHexString(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]);
            sb.append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Case-insensitive; an odd length is left-padded with '0'. null or "" gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null || hex.isEmpty())
            return null;
        if (hex.length() % 2 != 0)
            hex = "0" + hex;
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    /**
     * e.g. "1F" gives "00011111".
     */
    public static String formatBinaryString(String hex) {
        return formatBinaryString(hexStringToBytes(hex));
    }

    /**
     * Eight bits per byte, most significant first; null gives "".
     */
    public static String formatBinaryString(byte[] data) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 8);
        for (byte b : data)
            for (int bit = 7; bit >= 0; bit--)
                sb.append(((b >> bit) & 1) == 1 ? '1' : '0');
        return sb.toString();
    }

    /**
     * Eight bits per byte, most significant first; a length that is not a multiple of 8 is
     * left-padded with '0'. null or "" gives null.
     */
    public static byte[] binaryStringToBytes(String bits) {
        if (bits == null || bits.isEmpty())
            return null;
        while (bits.length() % 8 != 0)
            bits = "0" + bits;
        byte[] result = new byte[bits.length() / 8];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        return result;
    }
}
