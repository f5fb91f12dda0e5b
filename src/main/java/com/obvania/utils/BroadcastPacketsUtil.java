package com.obvania.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads advertising data given as hex text.
 */
public class BroadcastPacketsUtil {

    /**
     * Walks the AD structures [len][type][data] of scanRecord and returns, in order, the hex
     * payload of every structure whose type equals adType (case-insensitive); null when none.
     * The walk stops at a zero length or at a structure that runs past the end.
     */
    public static List<String> GetScanParam(String scanRecord, String adType) {
        if (scanRecord == null || adType == null)
            return null;
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i + 4 <= scanRecord.length()) {
            int len = Integer.parseInt(scanRecord.substring(i, i + 2), 16);
            if (len == 0 || i + 2 + len * 2 > scanRecord.length())
                break;
            if (scanRecord.substring(i + 2, i + 4).equalsIgnoreCase(adType))
                result.add(scanRecord.substring(i + 4, i + 2 + len * 2));
            i += 2 + len * 2;
        }
        return result.isEmpty() ? null : result;
    }
}
