package com.qx.wz.dj.rtcm;

/**
 * {@link QxRtcmManger#setAuthRetryPolicy(int, int)}的参数
 */
public class QxRtcmAuthRetryPolicy {

    /**
     * 重新激活的间隔
     */
    public int interval;
    /**
     * 最多尝试的次数
     */
    public int count;
}
