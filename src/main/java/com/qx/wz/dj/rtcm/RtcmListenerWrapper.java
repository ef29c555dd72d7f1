/*
 * Forwards status codes, with text converted by Utils.getString, to
 * QxRtcmListener.onStatusChanged, and RTCM payloads to onRtcmChanged. onStatusChanged is widened
 * to public, so other code can call it directly and bypass the Handler.
 */
package com.qx.wz.dj.rtcm;

import android.os.Looper;

/**
 * 将{@link QxRtcmListener}的回调通过{@link ListenerBase#handler}转到指定Looper线程
 */
public class RtcmListenerWrapper extends ListenerBase<QxRtcmListener, RtcmSnippet> {

    public RtcmListenerWrapper(QxRtcmListener listener, Looper looper) {
        super(listener, looper);
    }

    @Override
    public void onStatusChanged(int status, String msg) {
        mListener.onStatusChanged(status, msg);
    }

    @Override
    protected void onDataChanged(RtcmSnippet bean) {
        super.onDataChanged(bean);
        mListener.onRtcmChanged(bean);
    }
}
