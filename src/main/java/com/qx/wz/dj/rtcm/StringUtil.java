/*
 * Argument check that rejects null, empty or whitespace-only strings with an
 * IllegalArgumentException holding the message, and otherwise returns the string unchanged.
 */
package com.qx.wz.dj.rtcm;

public final class StringUtil {

    private StringUtil() {
        throw new IllegalStateException("No instance!");
    }

    public static String requireNotBlank(String s, String msg) {
        if (s == null || s.trim().isEmpty()) {
            throw new IllegalArgumentException(msg);
        }
        return s;
    }
}
