/*
 * Models that getDeviceType maps hardware codes to, with Unknown as the fallback.
 */
package com.obvania.devices;

public enum DeviceType {
    Unknown,
    BT04,
    BT04B,
    BT05,
    BT05B,
    BT10,

    TempU06L60,
    TempU06L80,
    TempU06L100,
    TempU06L200,
    BT06,
    BT03,

    NFC01,
    NFC02,

    TempU02B,
    BT07,
    TAG20,
    MTD801
}
