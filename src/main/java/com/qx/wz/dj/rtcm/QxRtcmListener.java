package com.qx.wz.dj.rtcm;

/**
 * errorMsg may be null, because the native status callback passes none.
 */
public interface QxRtcmListener {
    /**
     * RTCM数据流改变
     */
    void onRtcmChanged(RtcmSnippet bean);

    /**
     *
     * @param status 状态码
     * @param errorMsg 错误信息
     */
    void onStatusChanged(int status, String errorMsg);
}
