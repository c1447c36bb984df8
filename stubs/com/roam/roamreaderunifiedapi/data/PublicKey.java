/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.data;

/**
 * A certification authority public key for offline data authentication, all fields as hex. The
 * terminal stand-in takes it without keeping it, as it does no offline authentication.
 */
public class PublicKey {
    public PublicKey(String rid, String index, String modulus, String exponent, String checksum) {
    }
}
