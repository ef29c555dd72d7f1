/*
 * Singleton front door of the SDK. Its constructor starts a "qx-rtcm" HandlerThread, and every
 * command method posts a Message there. On that thread mCallback creates an RtcmServiceManager on
 * INITED, forwards each action to it and drops it on CLOSE. Commands that arrive before an INITED
 * has been handled are dropped with a printed stack trace, so init must come first.
 * getCoordinateSystem and getQxAccount read the service manager on the caller's thread and return
 * null until init has been processed.
 */
package com.qx.wz.dj.rtcm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public final class QxRtcmManger {

    private static QxRtcmManger sManager;
    /**
     * Guards mServiceManager, which the handler thread writes and caller threads read through
     * getServiceManager.
     */
    private Object mLock = new Object();
    private final String TAG = "QxRtcmManger";
    private Looper mLooper;
    private Handler mHandler;
    /**
     * @see RtcmServiceManager
     */
    RtcmServiceManager mServiceManager;

    public static QxRtcmManger getIntance(){
        if(sManager == null){
            synchronized (QxRtcmManger.class){
                if(sManager == null){
                    sManager = new QxRtcmManger();
                }
            }
        }
        return sManager;
    }

    private QxRtcmManger(){
        HandlerThread ht = new HandlerThread("qx-rtcm");
        ht.start();
        mLooper = ht.getLooper();
        // The same Looper is later handed to the RtcmServiceManager constructor.
        mHandler = new Handler(mLooper, mCallback);
        BLog.d(TAG, "structure");
    }

    /**
     *
     * @param option 配置
     */
    public void init(Options option) {
        if(option == null){
            new NullPointerException("option is null").printStackTrace();
            return;
        }
        BLog.d(TAG, "init option:"+option.toString());
        // init is queued, not run here, so a getQxAccount call made right after it can still
        // return null.
        sendMessage(Constant.INITED, option);
    }

    /**
     * 请求更新监听器
     *
     * @param listener {@link QxRtcmListener}
     */
    public void requestUpdates(QxRtcmListener listener) {
        requestUpdates(listener, null);
    }

    /**
     * 请求更新监听(可指定Looper)
     *
     * @param listener {@link QxRtcmListener}
     * @param looper looper,在该looper线程中回调
     */
    public void requestUpdates(QxRtcmListener listener, Looper looper) {
        BLog.d(TAG, "requestUpdates");
        RtcmListenerWrapper wrapper = null;
        if(listener != null) {
            // The callback Looper is fixed here, at call time, not when data later arrives.
            wrapper = new RtcmListenerWrapper(listener, Utils.getCurLooperOrMain(looper));
        }
        // Posted without sendMessage's removal step, so several pending registrations are all
        // delivered; a null listener still sends a null wrapper.
        Message.obtain(mHandler, Constant.REQUESTUPDATESED, wrapper).sendToTarget();
    }

    /**
     * 移除指定的监听器
     *
     * @param listener {@link QxRtcmListener}
     */
    public void removeUpdates(QxRtcmListener listener) {
        BLog.d(TAG, "removeUpdates");
        // Passes the raw listener rather than a wrapper, unlike requestUpdates.
        Message.obtain(mHandler, Constant.REMOVEUPDATESED, listener).sendToTarget();
    }

    /**
     * 关闭服务
     */
    public void close() {
        BLog.d(TAG, "close");
        // Goes through sendMessage, so an earlier pending CLOSE is replaced; the handler then
        // discards the service manager and every queued message.
        sendMessage(Constant.CLOSE, null);
    }

    /**
     * 上报GGA数据串
     *
     * @param gga gga数据串
     */
    public void sendGga(String gga) {
        if(gga == null){
            new NullPointerException("gga is null").printStackTrace();
            return;
        }
        // Only the latest pending GGA is kept: two calls made before the thread runs deliver only
        // the second string.
        sendMessage(Constant.SENDGGA, gga);
    }

    /**
     * 获取坐标系,未初始化时返回null
     *
     * @return {@link QxCoordSysRsp}
     */
    public QxCoordSysRsp getCoordinateSystem() {
        QxCoordSysRsp coordSysRsp = null;
        RtcmServiceManager manager = getServiceManager();
        if (manager != null) {
            // Runs on the caller's thread; only reading the reference is under mLock, not this
            // call.
            coordSysRsp = manager.getCoordList();
        }
        BLog.d(TAG, "getCoordinateSystem");
        return coordSysRsp;
    }

    /**
     * 设置坐标系
     *
     * @param index 坐标系下标
     */
    public void setCoordinateSystem(int index) {
        BLog.d(TAG, "setCoordinateSystem:"+index);
        sendMessage(Constant.SETCOORD, index);
    }


    /**
     * 获取账号信息
     *
     * @return {@link QxAccount}
     */
    public QxAccount getQxAccount() {
        QxAccount account = null;
        RtcmServiceManager manager = getServiceManager();
        if(manager != null){
            account = manager.getAccount();
        }
        BLog.d(TAG, "getQxAccount:" + (account == null ? "" : account.toString()));
        return account;
    }

    /**
     * 重置DSK密钥
     *
     * @param option 配置
     */
    public void resetDsk(Options option) {
        if (option == null) {
            new NullPointerException("option is null").printStackTrace();
            return;
        }
        BLog.d(TAG, "resetDsk option:" + option.toString());
        // Posted as RESETDSK, which does not create a service manager, so before init it is
        // dropped like other commands.
        sendMessage(Constant.RESETDSK, option);
    }

    /**
     * 查询RTCM套餐
     *
     * @param listener 回调监听器
     */
    public void queryPlan(QxRtcmPlanQueryListener listener) {
        queryPlan(listener, null);
    }

    /**
     * 查询RTCM套餐
     *
     * @param listener 回调监听器
     * @param looper looper
     */
    public void queryPlan(QxRtcmPlanQueryListener listener, Looper looper) {
        if(listener == null){
            new NullPointerException("listener is null").printStackTrace();
            return;
        }
        PlanQueryListenerWrapper wrapper = new PlanQueryListenerWrapper(listener, Utils.getCurLooperOrMain(looper));
        BLog.d(TAG, "queryPlan:" + wrapper.toString());
        Message.obtain(mHandler, Constant.QUERYPLAN, wrapper).sendToTarget();
    }

    /**
     * 恢复RTCM数据
     */
    public void rtcmResume() {
        BLog.d(TAG, "rtcmResume");
        sendMessage(Constant.RTCMRESUME, null);
    }
    
    /**
     * 设置账户鉴权失败相关异常的重试策略
     *
     * @param count 最多尝试的次数
     * @param interval 重新激活的间隔
     */
    public void setAuthRetryPolicy(int count, int interval){
        // The parameter order is count then interval; both values are copied as given into a
        // QxRtcmAuthRetryPolicy.
        BLog.d(TAG, "setAuthRetryPolicy, count:" + count + ", interval:" + interval);
        final QxRtcmAuthRetryPolicy params = new QxRtcmAuthRetryPolicy();
        params.count = count;
        params.interval = interval;
        sendMessage(Constant.SETRETRYPOLICY, params);
    }

    /**
     * 清除账户鉴权策略重试
     */
    public void clearAuthRetryPolicy(){
        BLog.d(TAG, "clearAuthRetryPolicy");
        sendMessage(Constant.CLEARRETRYPOLICY, null);
    }

    private void sendMessage(int action, Object obj) {
        // Removing pending messages with the same what first keeps at most one queued message per
        // action posted this way, so the newest value wins.
        mHandler.removeMessages(action);
        Message.obtain(mHandler, action, obj).sendToTarget();
    }

    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == Constant.INITED){
                synchronized (mLock){
                    // Created once and kept until CLOSE clears it; repeated INITED messages reuse
                    // the existing manager and are still forwarded.
                    if(mServiceManager == null){
                        mServiceManager = new RtcmServiceManager(mLooper);
                    }
                }
            }
            // CLOSE is forwarded before the manager is cleared, so the service receives the close
            // request.
            sendMessageToService(msg.what, msg.obj);
            if(msg.what == Constant.CLOSE){
                synchronized (mLock){
                    mServiceManager = null;
                }
                // Drops everything still queued, including commands posted after close but not yet
                // handled; a later init starts a fresh manager on the same thread.
                mHandler.removeCallbacksAndMessages(null);
            }
            // Returning false lets mHandler fall back to its own handleMessage, which for a plain
            // Handler does nothing.
            return false;
        }

    };

    private void sendMessageToService(int action, Object obj) {
        final RtcmServiceManager manager = this.getServiceManager();
        if (manager != null) {
            manager.recieveMessage(action, obj);
        } else {
            // The action is lost, not queued for later.
            new RuntimeException("must call init function first").printStackTrace();
        }
    }

    private RtcmServiceManager getServiceManager(){
        synchronized (mLock){
            return mServiceManager;
        }
    }
}
