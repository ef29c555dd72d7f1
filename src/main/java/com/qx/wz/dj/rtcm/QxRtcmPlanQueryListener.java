/*
 * Receives plan query results; each list that Ndk builds for it holds one plan.
 */
package com.qx.wz.dj.rtcm;

import java.util.List;

public interface QxRtcmPlanQueryListener {
    /**
     * RTCM套餐信息改变
     */
    void onRtcmPlanQueryChanged(List<QxRtcmPlan> list);
}
