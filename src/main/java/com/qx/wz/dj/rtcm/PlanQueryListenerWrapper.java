package com.qx.wz.dj.rtcm;

import android.os.Looper;

import java.util.List;

/**
 * Delivers plan lists posted through sendData to the listener on the given looper.
 */
public class PlanQueryListenerWrapper extends ListenerBase<QxRtcmPlanQueryListener, List<QxRtcmPlan>> {

    public PlanQueryListenerWrapper(QxRtcmPlanQueryListener listener, Looper looper) {
        super(listener, looper);
    }

    @Override
    protected void onDataChanged(List<QxRtcmPlan> list) {
        super.onDataChanged(list);
        mListener.onRtcmPlanQueryChanged(list);
    }

}
