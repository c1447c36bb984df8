/*
 * Stand-in for the RP750x terminal's SDK (a device that cannot be had here), written from the
 * project's callers.
 */
package com.roam.roamreaderunifiedapi.constants;

/**
 * Commands the terminal runs; a response names its command under Parameter.Command.
 */
public enum Command {
    ReadCapabilities,
    LoadSessionKey,
    KeyPadControl,
    GenerateBeep,
    ClearAIDsList,
    ClearPublicKeys,
    SubmitAIDsList,
    SubmitPublicKey,
    ConfigureAmountDOLData,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    ConfigureUserInterfaceOptions,
    EMVStartTransaction,
    EMVTransactionData,
    EMVFinalApplicationSelection,
    EMVCompleteTransaction,
    EMVTransactionStop
}
