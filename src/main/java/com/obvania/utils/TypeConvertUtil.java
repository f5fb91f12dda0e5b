package com.obvania.utils;

/**
 * Conversions between ints and device bytes; two-byte values are big-endian (high byte first).
 */
public class TypeConvertUtil {

    public static int GetUint8(int value) {
        return value & 0xFF;
    }

    /**
     * {high byte, low byte} of value.
     */
    public static byte[] GetDevice2Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Unsigned value of data[0] (high) and data[1] (low); later bytes are ignored.
     */
    public static int GetDeivceUint16(byte[] data) {
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }
}
