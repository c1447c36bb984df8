/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Kind of data a transaction response carries, under Parameter.ResponseType.
 */
public enum ResponseType {
    MAGNETIC_CARD_DATA,
    CONTACT_AMOUNT_DOL,
    LIST_OF_AIDS,
    CONTACT_ONLINE_DOL
}
