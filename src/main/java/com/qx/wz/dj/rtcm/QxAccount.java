/*
 * Plain holder of account details. Every field has a setter except version, which the constructor
 * fixes to Constant.VERSION; Ndk.getAccount returns this type and QxRtcmManger.getQxAccount hands
 * it to callers.
 */
package com.qx.wz.dj.rtcm;

/**
 * 账号信息对象
 */
public class QxAccount {
    private String deviceId;
    private String deviceType;
    private String serviceType;
    /**
     * Stays 0 until setExpire_time is called.
     */
    private long expire_time;
    private String dsk;
    private String dss;
    private String version;

    public QxAccount() {
        // Set here rather than by a setter, so every instance reports the version of the SDK that
        // created it.
        this.version = Constant.VERSION;
    }

    /**
     * 获取设备ID
     *
     * @return 设备ID
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * 获取账号服务类型
     *
     * @return 服务类型
     */
    public String getServiceType() {
        return serviceType;
    }

    /**
     * 获取套餐到期时间
     *
     * @return 到期时间
     */
    public long getExpire_time() {
        return expire_time;
    }

    /**
     * 获取dsk串
     *
     * @return dsk
     */
    public String getDsk() {
        return dsk;
    }

    /**
     * 获取dss串
     *
     * @return dss
     */
    public String getDss() {
        return dss;
    }

    /**
     * 获取当前SDK的版本号
     *
     * @return {@link Constant#VERSION}
     */
    public String getVersion() {
        return version;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setExpire_time(long expire_time) {
        this.expire_time = expire_time;
    }

    public void setDsk(String dsk) {
        this.dsk = dsk;
    }

    public void setDss(String dss) {
        this.dss = dss;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("deviceId:").append(deviceId);
        sb.append(" deviceType:").append(deviceType);
        sb.append(" serviceType:").append(serviceType);
        sb.append(" expire_time:").append(expire_time);
        sb.append(" dsk:").append(dsk);
        sb.append(" dss:").append(dss);
        return sb.toString();
    }
}
