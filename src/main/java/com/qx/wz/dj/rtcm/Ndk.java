/*
 * Process-wide bridge to the native library. The static block loads both native libraries and
 * records any failure text, and getInstance lazily creates one instance whose constructor runs
 * objInit. The native methods take commands, and the native side calls back into onDataChanged,
 * onStatusChanged, onActiveStatusChanged and onPlanQueryChanged. Those callbacks run on whatever
 * thread the native side uses and call the listener fields directly, so the matching setter must
 * be called before such a callback arrives.
 */
package com.qx.wz.dj.rtcm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局持有一把API引用
 */
public class Ndk {
    private static Ndk sNdk;
    private QxRtcmListener mRtcmListener;
    private QxActiveAccountListener mActiveListener;
    private QxRtcmPlanQueryListener mPlanQueryListener;
    private final static String TAG = "ndk";
    /**
     * Null after both libraries load; otherwise it holds the Throwable's toString, which getErrors
     * returns.
     */
    private static String sErrors;
    //先加载依赖库rtcm,再加载artcm_jni
    static {
        try {
            System.loadLibrary("rtcm");
            System.loadLibrary("artcm_jni");
            sErrors = null;
        } catch (Throwable e) {
            // Catching Throwable keeps class initialization from failing on UnsatisfiedLinkError,
            // but any later native call, starting with objInit in the constructor, then throws
            // UnsatisfiedLinkError.
            sErrors = e.toString();
            Log.e(TAG,"artcm_jni.so is not exist,or loadLibrary fail! \n" + e.getMessage());
        }
    }

    private Ndk() {
        objInit();
    }

    public static Ndk getInstance() {
        if (sNdk == null) {
            synchronized (Ndk.class){
                if (sNdk == null) {
                    sNdk = new Ndk();
                }
            }
        }
        return sNdk;
    }

    public void setRtcmListener(QxRtcmListener rtcmListener){
        mRtcmListener = rtcmListener;
    }

    public void setActiveListener(QxActiveAccountListener activeListener){
        mActiveListener = activeListener;
    }

    public void setPlanQueryListener(QxRtcmPlanQueryListener listener){
        mPlanQueryListener = listener;
    }


    public String getErrors(){
        return sErrors;
    }

    public native void objInit();

    public native void init(boolean debug);

    public native void settingConifg(String dss, String dsk, String deviceId, String deviceType);

    public native void start();

    public native void stop();

    public native void cleanup();

    public native void sendGga(String gga);

    public native void planQuery();

    public native QxCoordSysRsp getCoordinateSystem();

    public native void setCoordinateSystem(int index);

    public native QxAccount getAccount();

    public native void resume();
    
    public native int authRetrySet(int interval, int count);
    
    public native int authRetryClear();

    //由native层回调
    public void onDataChanged(byte[] data, final int length) {
        if(data == null){
            return;
        }
        BLog.d(TAG, "onDataChanged:" + length);
        // Wraps the buffer from offset 0 with the reported length rather than data.length; a null
        // buffer is dropped above.
        final RtcmSnippet bean = new RtcmSnippet(data,0,length);
        mRtcmListener.onRtcmChanged(bean);
    }

    public void onStatusChanged(int status) {
        BLog.d(TAG, "onStatusChanged:" + status);
        // The native status carries no text, so null is passed as the message.
        mRtcmListener.onStatusChanged(status,null);
    }

    public void onActiveStatusChanged(int status,String errormsg) {
        BLog.d(TAG, "onActiveStatusChanged:" + status + " message:" + errormsg);
        mActiveListener.onActiveAccountChanged(status, errormsg);
    }

    public void onPlanQueryChanged(QxRtcmPlan plan){
        BLog.d(TAG, "onPlanQueryChanged:");
        // Both overloads wrap one plan into a single-element list, the shape
        // QxRtcmPlanQueryListener takes.
        List<QxRtcmPlan> list = new ArrayList<>(1);
        list.add(plan);
        mPlanQueryListener.onRtcmPlanQueryChanged(list);
    }

    public void onPlanQueryChanged(int planType, long expire_time){
        BLog.d(TAG, "onPlanQueryChanged:");
        QxRtcmPlan plan = new QxRtcmPlan();
        plan.setTime(expire_time);
        plan.setType(planType);
        List<QxRtcmPlan> list = new ArrayList<>(1);
        list.add(plan);
        mPlanQueryListener.onRtcmPlanQueryChanged(list);
    }
}
