/*
 * The four tag classes, in the BER class-bit order 00 to 11.
 */
package com.melnenia.lib.reader.utils.drd50;

public enum TagClass {
    UNIVERSAL,
    APPLICATION,
    CONTEXT_SPECIFIC,
    PRIVATE
}
