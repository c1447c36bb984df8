/*
 * DATECS_DRD50 uses MelneNiaApi.startTransaction; the other two use pinPad().
 */
package com.melnenia.lib.beans;

public enum TerminalType {
    DATECS_DRD50, INGENICO_RP750X, DSPREAD_QPOS
}
