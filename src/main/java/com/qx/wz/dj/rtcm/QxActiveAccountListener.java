package com.qx.wz.dj.rtcm;

/**
 * 激活的回调接口
 */
public interface QxActiveAccountListener {

    /**
     * 激活状态改变,例如:当前状态由正在激活=>激活成功
     * @param status 当前状态码
     * @param msg 当前错误信息
     */
    void onActiveAccountChanged(int status, String msg) ;
}
