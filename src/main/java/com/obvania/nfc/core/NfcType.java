package com.obvania.nfc.core;

/**
 * The tag technologies, named after their android.nfc.tech classes.
 */
public enum NfcType {
    NfcA,
    NfcB,
    NfcF,
    NfcV,
    IsoDep,
    Ndef,
    NdefFormatable,
    MifareClassic,
    MifareUltralight,
    NfcBarcode
}
