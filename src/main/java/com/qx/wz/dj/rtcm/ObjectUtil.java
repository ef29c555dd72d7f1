/*
 * Static argument checks: requireNonNull returns its argument or throws a NullPointerException
 * carrying the given message, and nonNull reports whether a reference is set.
 */
package com.qx.wz.dj.rtcm;

public final class ObjectUtil {

    private ObjectUtil() {
        throw new IllegalStateException("No instance!");
    }

    public static <T> T requireNonNull(T obj, String msg) {
        if (obj == null) {
            throw new NullPointerException(msg);
        }
        return obj;
    }

    public static boolean nonNull(Object obj) {
        return obj != null;
    }
}
