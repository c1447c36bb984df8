/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.data;

/**
 * A certification authority public key for offline data authentication, all fields as hex.
 */
public class PublicKey {
    private final String rid;
    private final String index;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String index, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getIndex() {
        return index;
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }

    /**
     * The key's SHA-1 check value.
     */
    public String getChecksum() {
        return checksum;
    }
}
