package com.qx.wz.dj.rtcm;

import android.os.Looper;

public class Utils {
    /**
     * 获取string
     *
     * @param obj
     * @return
     */
    public static String getString(Object obj) {
        // Any object that is not a String, including null, gives null.
        String msg = null;
        if (obj instanceof String) {
            msg = (String) obj;
        }
        return msg;
    }


    /**
     * get current looper if looper is not null
     * if looper is null get mainLooper
     * @param looper
     * @return
     */
    public static Looper getCurLooperOrMain(Looper looper) {
        // A null looper falls back to the main looper.
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        return looper;
    }
}
