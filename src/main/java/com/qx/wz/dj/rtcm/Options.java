/*
 * Configuration for the SDK, built with Builder and exposed only through getters. Each setter
 * validates its argument as it is given, and build checks that context, dss, dsk, deviceType and
 * deviceId were all set; the listener wrapper is optional. newBuilder copies every field into a
 * fresh Builder, so a changed copy can be built without touching the original.
 */
package com.qx.wz.dj.rtcm;

import android.content.Context;
import android.os.Looper;

/**
 * SDK配置项,通过{@link Builder}构建
 */
public final class Options {
    private Context mContext;
    private String mDss;
    private String mDsk;
    private String mDeviceType;
    private String mDeviceId;
    private RtcmListenerWrapper mRtcmListenerWrapper;

    private Options(Builder b) {
        mContext = b.mContext;
        mDss = b.mDss;
        mDsk = b.mDsk;
        mDeviceType = b.mDeviceType;
        mDeviceId = b.mDeviceId;
        mRtcmListenerWrapper = b.mRtcmListenerWrapper;
    }

    public Builder newBuilder() {
        // The copy shares the same RtcmListenerWrapper instance rather than creating a new one.
        return new Builder(this);
    }

    public static class Builder {
        private Context mContext;
        private String mDss;
        private String mDsk;
        private String mDeviceType;
        private String mDeviceId;
        private RtcmListenerWrapper mRtcmListenerWrapper;

        public Builder() {
        }

        public Builder(Options o) {
            mContext = o.mContext;
            mDss = o.mDss;
            mDsk = o.mDsk;
            mDeviceType = o.mDeviceType;
            mDeviceId = o.mDeviceId;
            mRtcmListenerWrapper = o.mRtcmListenerWrapper;
        }

        public Builder context(Context context) {
            // Stores the application context of the given context, not the given context itself.
            mContext = ObjectUtil.requireNonNull(context, "context == null").getApplicationContext();
            return this;
        }

        public Builder dss(String dss) {
            mDss = StringUtil.requireNotBlank(dss, "dss is blank");
            return this;
        }

        public Builder dsk(String dsk) {
            mDsk = StringUtil.requireNotBlank(dsk, "dsk is blank");
            return this;
        }

        public Builder deviceType(String deviceType) {
            mDeviceType = StringUtil.requireNotBlank(deviceType, "deviceType is blank");
            return this;
        }

        public Builder deviceId(String deviceId) {
            mDeviceId = StringUtil.requireNotBlank(deviceId, "deviceId is blank");
            return this;
        }

        public Builder rtcmListener(QxRtcmListener listener) {
            // Passes a null Looper, leaving the choice of thread to Utils.getCurLooperOrMain.
            return rtcmListener(listener, null);
        }

        public Builder rtcmListener(QxRtcmListener listener, Looper looper) {
            // A null listener leaves any earlier wrapper in place; it does not clear it.
            if(ObjectUtil.nonNull(listener)){
                // The wrapper, and with it its Handler, is created here, so the callback Looper is
                // fixed at the time this method is called.
                mRtcmListenerWrapper = new RtcmListenerWrapper(listener, Utils.getCurLooperOrMain(looper));
            }
            return this;
        }

        public Options build() {
            // Setters reject bad values as they are set, but a field that was never set stays
            // null, and these checks catch that.
            ObjectUtil.requireNonNull(mContext, "context == null");
            ObjectUtil.requireNonNull(mDss, "mDss == null");
            ObjectUtil.requireNonNull(mDsk, "mDsk == null");
            ObjectUtil.requireNonNull(mDeviceType, "mDeviceType == null");
            ObjectUtil.requireNonNull(mDeviceId, "mDeviceId == null");
            return new Options(this);
        }
    }

    public Context getContext(){
        return mContext;
    }

    public String getDss(){
        return mDss;
    }

    public String getDsk() {
        return mDsk;
    }

    public String getDeviceType(){
        return mDeviceType;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    RtcmListenerWrapper getRtcmListenerWrapper(){
        return mRtcmListenerWrapper;
    }

    @Override
    public String toString() {
        // Returns Object's default text, so logs of an Options show only the class and hash, never
        // dss or dsk.
        return super.toString();
    }
}
