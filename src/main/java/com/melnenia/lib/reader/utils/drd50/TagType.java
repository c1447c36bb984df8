/*
 * Whether a tag holds a plain value or nested tags.
 */
package com.melnenia.lib.reader.utils.drd50;

public enum TagType {
    PRIMITIVE,
    CONSTRUCTED
}
