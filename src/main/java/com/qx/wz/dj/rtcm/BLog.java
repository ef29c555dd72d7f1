/*
 * Static logging entry points; d and e have empty bodies, so calls print nothing, though callers
 * still build their message strings.
 */
package com.qx.wz.dj.rtcm;

public final class BLog {
    private static final String TAG = "BLog";

    private BLog(){
        throw new IllegalStateException("No instance!");
    }

    public static void d(String tag, String msg) {
    }

    public static void e(Throwable t, String msg, Object... args) {
    }
}
