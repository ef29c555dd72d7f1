/*
 * Shared integer codes. The action codes from IDLE to CLEARRETRYPOLICY are the Message what values
 * that QxRtcmManger posts to its handler thread and forwards to the service manager. The class
 * also holds status codes, a debug switch and the SDK version string.
 */
package com.qx.wz.dj.rtcm;

import java.util.HashMap;
import java.util.Map;

public class Constant {
    /**
     * Each action value must stay distinct, because QxRtcmManger.sendMessage removes pending
     * messages by this code, and a shared value would let one action cancel another.
     */
    public static final int IDLE = 0;
    public static final int INITED = 1;
    public static final int REQUESTUPDATESED = 2;
    public static final int REMOVEUPDATESED = 3;
    public static final int CLOSE = 4;
    public static final int SENDGGA = 5;
    public static final int ACTIVEACCOUNT = 6;
    public static final int ONSTATUSCHANGED = 7;
    public static final int ONDATACHANGED = 8;
    public static final int ONACTIVESTATUSCHANGED = 9;
    public static final int SETCOORD = 10;
    public static final int DEBUG = 11;
    public static final int RESETDSK = 12;
    public static final int QUERYPLAN = 13;
    public static final int RTCMRESUME = 14;
    public static final int ONQUERYPLANCHANGED = 15;
    public static final int SETRETRYPOLICY = 16;
    public static final int CLEARRETRYPOLICY = 17;


    /*
     * -1 加载so文件失败
     */
    public static final int LOADSOFAIL = -1;

    public static final int QXWZ_STATUS_NTRIP_CONNECTED = 1101;
    public static final int QXWZ_STATUS_GET_COORD_SYS_SUCCESS = 1200;

    public static final boolean ISDEBUG = false;

    /**
     * Filled once by the static block below with the names of codes IDLE through DEBUG, so for
     * example sActionMap.get(SENDGGA) yields "SENDGGA".
     */
    public static final Map<Integer,String> sActionMap = new HashMap<Integer, String>();
    /**
     * Copied into every QxAccount by its constructor and returned by QxAccount.getVersion.
     */
    public static final String VERSION = "2.0.1";

    static{
        sActionMap.put(IDLE, "IDLE");
        sActionMap.put(INITED, "INITED");
        sActionMap.put(REQUESTUPDATESED, "REQUESTUPDATESED");
        sActionMap.put(REMOVEUPDATESED, "REMOVEUPDATESED");
        sActionMap.put(CLOSE, "CLOSE");
        sActionMap.put(SENDGGA, "SENDGGA");
        sActionMap.put(ACTIVEACCOUNT, "ACTIVEACCOUNT");
        sActionMap.put(ONSTATUSCHANGED, "ONSTATUSCHANGED");
        sActionMap.put(ONDATACHANGED, "ONDATACHANGED");
        sActionMap.put(ONACTIVESTATUSCHANGED, "ONACTIVESTATUSCHANGED");
        sActionMap.put(SETCOORD, "SETCOORD");
        sActionMap.put(DEBUG, "DEBUG");
    }
}
