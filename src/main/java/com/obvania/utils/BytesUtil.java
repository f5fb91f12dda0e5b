package com.obvania.utils;

/**
 * Byte array helpers.
 */
public class BytesUtil {

    /**
     * Copies length bytes from start; an out-of-range request throws.
     */
    public static byte[] CloneRange(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /**
     * Concatenates a and b; null counts as empty.
     */
    public static byte[] MergeTowBytes(byte[] a, byte[] b) {
        return Merge(a, b);
    }

    /**
     * Concatenates every part in order; null parts count as empty.
     */
    public static byte[] Merge(byte[]... parts) {
        int len = 0;
        for (byte[] part : parts)
            if (part != null)
                len += part.length;
        byte[] result = new byte[len];
        int offset = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }

    /**
     * Fills with 0x00 up to len; a longer array comes back unchanged.
     */
    public static byte[] PadRight(byte[] data, int len) {
        if (data.length >= len)
            return data;
        byte[] result = new byte[len];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    /**
     * Removes trailing 0x00 bytes; null gives null.
     */
    public static byte[] TrimEnd(byte[] data) {
        if (data == null)
            return null;
        int end = data.length;
        while (end > 0 && data[end - 1] == 0)
            end--;
        return CloneRange(data, 0, end);
    }
}
