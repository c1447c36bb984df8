/*
 * Pair of flags telling whether signature and PIN are needed.
 */
package com.melnenia.lib.reader.utils.qpos;

public class CVMResult {
    public boolean sign;
    public boolean pin;
}
