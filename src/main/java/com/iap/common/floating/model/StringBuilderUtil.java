/*
 * Returns a new builder holding s; a null s appends the text null.
 */
package com.iap.common.floating.model;

public final class StringBuilderUtil {
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder().append(s);
    }
}
