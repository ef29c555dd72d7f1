/*
 * Routes activation status codes to a QxActiveAccountListener on the thread of the given Looper,
 * using the status messages that ListenerBase posts through sendCode.
 */
package com.qx.wz.dj.rtcm;

import android.os.Looper;

public class ActiveListenerWrapper extends ListenerBase<QxActiveAccountListener, Object> {
    /**
     * Device id and type are only stored and returned by the getters; the wrapper's message
     * handling does not read them.
     */
    private String mDeviceId;
    private String mDeviceType;

    public ActiveListenerWrapper(QxActiveAccountListener listener, String deviceId, String deviceType, Looper looper) {
        super(listener, looper);
        mDeviceId = deviceId;
        mDeviceType = deviceType;
    }

    @Override
    protected void onStatusChanged(int status, String msg) {
        super.onStatusChanged(status, msg);
        mListener.onActiveAccountChanged(status, msg);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

}
