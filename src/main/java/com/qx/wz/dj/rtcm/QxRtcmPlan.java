/*
 * Mutable holder for a plan's type and expiry time. The tests expect the plan type 2 and time
 * 1893456000 passed to the caster to come back unchanged.
 */
package com.qx.wz.dj.rtcm;

/**
 * RTCM套餐信息
 */
public class QxRtcmPlan {
    private int type;
    private long time;

    public QxRtcmPlan() {
    }

    /**
     * 获取套餐类型
     *
     * @return 套餐类型
     */
    public int getType() {
        return type;
    }

    /**
     * 获取套餐到期时间
     *
     * @return 到期时间
     */
    public long getTime() {
        return time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
