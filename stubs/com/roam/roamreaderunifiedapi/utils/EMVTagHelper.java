/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.utils;

/**
 * Decoding of EMV tag values.
 */
public final class EMVTagHelper {

    /**
     * Kind of cryptogram the card returned (tag 9F27, bits 8-7 of its first byte).
     */
    public enum CryptogramInformationData {
        AAC,
        TC,
        ARQC,
        RFU,
        INVALID
    }

    /**
     * Reads the first byte of the hex value: 00 AAC, 40 TC, 80 ARQC, C0 RFU in its top two bits. A
     * value shorter than one byte or not in hex gives INVALID.
     */
    public static CryptogramInformationData getCryptogramInformationDataEnum(String cid) {
        if (cid == null || cid.length() < 2) {
            return CryptogramInformationData.INVALID;
        }
        int high = Character.digit(cid.charAt(0), 16);
        if (high < 0 || Character.digit(cid.charAt(1), 16) < 0) {
            return CryptogramInformationData.INVALID;
        }
        switch (high & 0xC) {
            case 0x0:
                return CryptogramInformationData.AAC;
            case 0x4:
                return CryptogramInformationData.TC;
            case 0x8:
                return CryptogramInformationData.ARQC;
            default:
                return CryptogramInformationData.RFU;
        }
    }
}
