/*
 * Routes control requests and native callbacks through one Handler on the given looper, so they
 * are handled one at a time in posting order. The lifecycle runs init (status 1), then
 * requestUpdates (2, native start), then removeUpdates (3 once no RTCM listener is left, native
 * stop), then close (4, native cleanup). RTCM data and status codes go to the wrapper held in
 * Options and to every registered RTCM listener. Plan-query results go to the listeners waiting on
 * a query, which are then dropped.
 */
package com.qx.wz.dj.rtcm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: manager, manager all rtcm services' start work requests
 */

public class RtcmServiceManager implements QxRtcmListener, QxActiveAccountListener, QxRtcmPlanQueryListener {

    private final String TAG = "RtcmServiceManager";

    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes.
     */
    private final long DEBUGWARNING = 10 * 60 * 1000L;

    // 1: inited, 2: started, 3: stopped, 4: closed
    private int mStatus;

    /**
     * Built with mCallback, so every message posted here is dispatched by its switch.
     */
    private Handler mHandler;

    /**
     * Keyed by the caller's listener, so registering the same listener again replaces its wrapper
     * instead of adding a second entry.
     */
    private Map<QxRtcmListener, RtcmListenerWrapper> mRtcmListenerMap;
    private Map<QxActiveAccountListener, ActiveListenerWrapper> mActiveListenerMap;
    /**
     * Holds only queries still waiting for a result; emptied each time plan results are delivered.
     */
    private Map<QxRtcmPlanQueryListener, PlanQueryListenerWrapper> mPlanQueryListenerMap;

    private Options mOptions;

    /**
     * mCallback is a field initializer, so it is already set when the Handler is built.
     * Registering this object with Ndk makes native events come back through the on* methods
     * below.
     */
    public RtcmServiceManager(Looper looper) {
        mHandler = new Handler(looper, mCallback);
        mRtcmListenerMap = new HashMap<>();
        mActiveListenerMap = new HashMap<>();
        mPlanQueryListenerMap = new HashMap<>();
        Ndk.getInstance().setActiveListener(this);
        Ndk.getInstance().setRtcmListener(this);
        Ndk.getInstance().setPlanQueryListener(this);

    }

    /**
     * obj becomes msg.obj, and handleMessage chooses the action by the what code.
     */
    public void recieveMessage(int what, Object obj) {
        Message.obtain(mHandler, what, obj).sendToTarget();
    }

    public void init(Options options) {
        if (mStatus == 1) {
            new RuntimeException("already inited").printStackTrace();
            return;
        }
        // The status is set before the load check, so a failed library load still counts as inited
        // and a second init is refused.
        mStatus = 1;

        if (!isSoLoadNormal()) {
            return;
        }

        resetDsk(options);
        Ndk.getInstance().init(false);

    }

    public void requestUpdates(Object obj) {
        // Only states 1 to 3 pass, so calls before init (0) or after close (4) are refused.
        if (mStatus < 1 || mStatus > 3) {
            new RuntimeException("requestUpdates fail, must call init function first").printStackTrace();
            return;
        }

        if (obj instanceof RtcmListenerWrapper) {
            RtcmListenerWrapper wrapper = (RtcmListenerWrapper) obj;
            // The cap is checked before put, so the map can reach 21 entries: at size 20 a new
            // listener is still added, at size 21 it is not.
            if (wrapper != null && mRtcmListenerMap.size() <= 20) {
                mRtcmListenerMap.put(wrapper.getListener(), wrapper);
            }
        }

        BLog.d(TAG, "mRtcmListenerMap size:" + mRtcmListenerMap.size() + "");

        // Only the first transition into state 2 starts native work; later calls just add
        // listeners.
        if (mStatus == 2) {
            return;
        }

        mStatus = 2;

        printDebugWarning();

        // Posts a LOADSOFAIL status through onStatusChanged, so the notice is handled after this
        // call returns.
        soFail2Notice();
        Ndk.getInstance().start();
    }

    public void removeUpdates(Object obj) {
        if (mStatus != 2) {
            return;
        }

        // A listener that is not registered ends here without stopping anything; any other obj,
        // including null, removes every listener.
        if (obj instanceof QxRtcmListener) {
            RtcmListenerWrapper wrapper = mRtcmListenerMap.remove(obj);
            if (wrapper == null) {
                return;
            }
        } else {
            mRtcmListenerMap.clear();
        }

        // Native work stops only when the last RTCM listener is gone.
        if (mRtcmListenerMap.size() == 0) {
            mStatus = 3;
            Ndk.getInstance().stop();
        }
    }

    public void close() {
        if (mStatus == 4) {
            return;
        }

        // removeUpdates acts only in state 2, so closing from state 1 skips the native stop and
        // goes straight to cleanup.
        if (mStatus != 3) {
            removeUpdates(null);
        }

        mStatus = 4;

        mRtcmListenerMap.clear();
        mActiveListenerMap.clear();
        mPlanQueryListenerMap.clear();
        mOptions = null;
        Ndk.getInstance().cleanup();

    }

    public void sendGga(String gga) {
        // GGA sentences are dropped unless updates are started.
        if (mStatus == 2) {
            Ndk.getInstance().sendGga(gga);
        }
    }

    private void planQuery(PlanQueryListenerWrapper wrapper) {
        // Every accepted request triggers its own native query; the same size cap of 21 applies as
        // for RTCM listeners.
        if (mPlanQueryListenerMap.size() <= 20) {
            mPlanQueryListenerMap.put(wrapper.getListener(), wrapper);
            Ndk.getInstance().planQuery();
        }
    }

    private void resetDsk(Options options) {
        mOptions = options;
        Ndk.getInstance().settingConifg(options.getDss(), options.getDsk(), options.getDeviceId(), options.getDeviceType());
    }


    Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Catching Throwable keeps a bad cast or a failing listener from ending the looper
            // thread. The message is logged and then skipped.
            try {
                switch (msg.what) {
                    case Constant.INITED:
                        init((Options) msg.obj);
                        break;
                    case Constant.REQUESTUPDATESED:
                        requestUpdates(msg.obj);
                        break;
                    case Constant.REMOVEUPDATESED:
                        removeUpdates(msg.obj);
                        break;
                    case Constant.CLOSE:
                        close();
                        break;
                    case Constant.SENDGGA:
                        sendGga((String) msg.obj);
                        break;
                    case Constant.ACTIVEACCOUNT:
                        BLog.d(TAG, "Active account is not supported!");
                        break;
                    case Constant.ONSTATUSCHANGED:
                        // Utils.getString gives null when obj is not a String.
                        noticeStatus(msg.arg1, Utils.getString(msg.obj));
                        break;
                    case Constant.ONDATACHANGED: {
                        noticeData((RtcmSnippet) msg.obj);
                    }
                    break;
                    case Constant.ONACTIVESTATUSCHANGED:
                        noticeActiveStatus(msg.arg1, Utils.getString(msg.obj));
                        break;
                    case Constant.SETCOORD:
                        // Unboxing requires msg.obj to be an Integer.
                        Ndk.getInstance().setCoordinateSystem((int) msg.obj);
                        break;
                    case Constant.DEBUG: {
                        printDebugWarning();
                    }
                    break;
                    case Constant.RESETDSK:
                        resetDsk((Options) msg.obj);
                        break;
                    case Constant.QUERYPLAN:
                        planQuery((PlanQueryListenerWrapper) msg.obj);
                        break;
                    case Constant.RTCMRESUME:
                        Ndk.getInstance().resume();
                        break;
                    case Constant.ONQUERYPLANCHANGED:
                        noticeData((List<QxRtcmPlan>) msg.obj);
                        break;
                    case Constant.SETRETRYPOLICY: {
                        QxRtcmAuthRetryPolicy policy = (QxRtcmAuthRetryPolicy) msg.obj;
                        Ndk.getInstance().authRetrySet(policy.interval, policy.count);
                    }
                    break;
                    case Constant.CLEARRETRYPOLICY: {
                        Ndk.getInstance().authRetryClear();
                    }
                    break;
                }
            } catch (Throwable e) {
                BLog.e(e, TAG, "crash");
                e.printStackTrace();
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    };

    private void printDebugWarning() {
    }

    private void soFail2Notice() {
        if (!isSoLoadNormal()) {
            onStatusChanged(Constant.LOADSOFAIL, Ndk.getInstance().getErrors());
        }
    }

    /**
     * 判断so是否加载成功
     *
     * @return true：加载成功，false：加载失败
     */
    private boolean isSoLoadNormal() {
        // No recorded errors from Ndk means the native library loaded.
        return Ndk.getInstance().getErrors() == null;
    }

    /**
     * Notice three part of RTK status
     *
     * @param code
     * @param msg
     */
    public void noticeStatus(int code, String msg) {
        // The Options wrapper gets codes even though it is not in the map.
        if (mOptions != null && mOptions.getRtcmListenerWrapper() != null) {
            mOptions.getRtcmListenerWrapper().sendCode(code, msg);
        }
        for (Map.Entry<QxRtcmListener, RtcmListenerWrapper> entry : mRtcmListenerMap.entrySet()) {
            entry.getValue().sendCode(code, msg);
        }
    }

    /**
     * Notice active status
     *
     * @param code
     * @param msg
     */
    public void noticeActiveStatus(int code, String msg) {
        for (Map.Entry<QxActiveAccountListener, ActiveListenerWrapper> entry : mActiveListenerMap.entrySet()) {
            entry.getValue().sendCode(code, msg);
        }
    }


    /**
     * Notice data
     *
     * @param rtcm
     */
    private void noticeData(RtcmSnippet rtcm) {
        if (mOptions != null && mOptions.getRtcmListenerWrapper() != null) {
            mOptions.getRtcmListenerWrapper().sendData(rtcm);
        }
        for (Map.Entry<QxRtcmListener, RtcmListenerWrapper> entry : mRtcmListenerMap.entrySet()) {
            entry.getValue().sendData(rtcm);
        }
    }

    /**
     * Notice queryResult data
     *
     * @param plans
     */
    private void noticeData(List<QxRtcmPlan> plans) {
        for (Map.Entry<QxRtcmPlanQueryListener, PlanQueryListenerWrapper> entry : mPlanQueryListenerMap.entrySet()) {
            entry.getValue().sendData(plans);
        }
        // Each result answers the pending queries once; a later query must register its listener
        // again.
        mPlanQueryListenerMap.clear();
    }

    @Override
    public void onRtcmChanged(RtcmSnippet rtcm) {
        // Reposting onto the handler delivers native events on the looper, in order with control
        // messages.
        Message.obtain(mHandler, Constant.ONDATACHANGED, rtcm).sendToTarget();
    }

    @Override
    public void onStatusChanged(int code, String msg) {
        Message.obtain(mHandler, Constant.ONSTATUSCHANGED, code, 0, msg).sendToTarget();
    }

    @Override
    public void onActiveAccountChanged(int code, String msg) {
        Message.obtain(mHandler, Constant.ONACTIVESTATUSCHANGED, code, 0, msg).sendToTarget();
    }

    /**
     * Read directly from Ndk, not through the handler, so it runs on the caller's thread.
     */
    public QxAccount getAccount() {
        return Ndk.getInstance().getAccount();
    }

    public QxCoordSysRsp getCoordList() {
        return Ndk.getInstance().getCoordinateSystem();
    }

    @Override
    public void onRtcmPlanQueryChanged(List<QxRtcmPlan> plans) {
        Message.obtain(mHandler, Constant.ONQUERYPLANCHANGED, plans).sendToTarget();
    }
}
