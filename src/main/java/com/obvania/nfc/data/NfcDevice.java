package com.obvania.nfc.data;

import android.nfc.Tag;

import com.obvania.nfc.core.NfcType;

import java.util.ArrayList;
import java.util.List;

/**
 * A discovered tag. The Tag is kept so later commands reconnect to it after the scan has stopped.
 */
public class NfcDevice {

    private final Tag tag;
    private final String mac;
    private final List<NfcType> tagType = new ArrayList<>();

    public NfcDevice(Tag tag) {
        this.tag = tag;

        // The UID as upper-case hex bytes joined by ':', e.g. "04:A1:B2:C3:D4:E5:F6".
        StringBuilder sb = new StringBuilder();
        for (byte b : tag.getId()) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b & 0xFF));
        }
        mac = sb.toString();

        // "android.nfc.tech.NfcA" gives NfcA; technologies outside NfcType are skipped.
        for (String tech : tag.getTechList()) {
            try {
                tagType.add(NfcType.valueOf(tech.substring(tech.lastIndexOf('.') + 1)));
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    public Tag getTag() {
        return tag;
    }

    public String getMac() {
        return mac;
    }

    public List<NfcType> getTagType() {
        return tagType;
    }
}
