/*
 * Stand-in for libartcm_jni, Qianxun's native SDK (outside code that can't be had here): Ndk's native
 * methods over librtcm (rtcm.h), against an NTRIP caster such as stubs/NtripCaster.java.
 * start() signs in (GET /account), reads the sourcetable (GET /), whose STR mount points are the coordinate
 * systems, then streams the current one (GET /<mount>) to Ndk.onDataChanged, on a thread of its own.
 * Status codes of this stand-in's own, beside Constant's 1101 and 1200:
 *   1102  the stream could not be opened, or dropped
 *   1103  the keys were refused (401)
 * start, stop, resume, cleanup and setCoordinateSystem come from the SDK's one handler thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include "rtcm.h"

#define STATUS_NTRIP_CONNECTED 1101
#define STATUS_NTRIP_FAILED 1102
#define STATUS_AUTH_REFUSED 1103
#define STATUS_GET_COORD_SYS_SUCCESS 1200
#define MAX_MOUNTS 16

static JavaVM *s_vm;
static jobject s_ndk;
static jmethodID s_onDataChanged, s_onStatusChanged, s_onPlanQueryChanged;

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_wake = PTHREAD_COND_INITIALIZER;
static pthread_t s_thread;
static int s_hasThread;
/* guarded by s_lock */
static int s_started, s_running, s_stopping, s_streaming, s_reconnect;
static int s_fd = -1;
static char s_dss[128], s_dsk[128], s_deviceId[128], s_deviceType[128];
static char s_serviceType[64];
static int s_planType;
static long long s_expireTime;
static char s_mounts[MAX_MOUNTS][64];
static int s_mountCount, s_current;
static char s_gga[256];
static int s_retryInterval, s_retryCount;

static void copy(JNIEnv *env, jstring s, char *buf, size_t size) {
    const char *chars;
    buf[0] = 0;
    if (s == NULL) return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jstring string(JNIEnv *env, const char *s) {
    return s[0] ? (*env)->NewStringUTF(env, s) : NULL;
}

static void notifyStatus(JNIEnv *env, int status) {
    int stopping;
    pthread_mutex_lock(&s_lock);
    stopping = s_stopping;
    pthread_mutex_unlock(&s_lock);
    if (!stopping) {
        (*env)->CallVoidMethod(env, s_ndk, s_onStatusChanged, status);
        (*env)->ExceptionClear(env);
    }
}

static void notifyData(JNIEnv *env, const char *buf, int length) {
    jbyteArray data = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, data, 0, length, (const jbyte *) buf);
    (*env)->CallVoidMethod(env, s_ndk, s_onDataChanged, data, length);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, data);
}

/* a request with the keys as they are now */
static int request(const char *path) {
    char dsk[128], dss[128];
    pthread_mutex_lock(&s_lock);
    memcpy(dsk, s_dsk, sizeof(dsk));
    memcpy(dss, s_dss, sizeof(dss));
    pthread_mutex_unlock(&s_lock);
    return rtcm_request(path, dsk, dss);
}

/* GET /account: 200 with the account read, 401 when the keys are refused, -1 when there is no answer */
static int queryAccount(void) {
    char line[256], *plan, *expire;
    int code = -1, n;
    int fd = request("account");
    if (fd < 0) return -1;
    if (rtcm_read_line(fd, line, sizeof(line)) > 0) {
        if (strstr(line, " 401") != NULL) {
            code = 401;
        } else if (strstr(line, " 200") != NULL) {
            while ((n = rtcm_read_line(fd, line, sizeof(line))) > 0) {
            }
            plan = n == 0 && rtcm_read_line(fd, line, sizeof(line)) > 0 ? strchr(line, ';') : NULL;
            expire = plan == NULL ? NULL : strchr(plan + 1, ';');
            if (expire != NULL) {
                *plan = 0;
                pthread_mutex_lock(&s_lock);
                snprintf(s_serviceType, sizeof(s_serviceType), "%s", line);
                s_planType = atoi(plan + 1);
                s_expireTime = atoll(expire + 1);
                pthread_mutex_unlock(&s_lock);
                code = 200;
            }
        }
    }
    close(fd);
    return code;
}

/* guarded by s_lock: whether the tries-th retry may run */
static int retryAllowed(int tries) {
    return !s_stopping && tries <= s_retryCount;
}

/* waits out the retry interval; 1 to try again, 0 when out of tries or stopped */
static int waitRetry(int tries) {
    struct timespec until;
    int again;
    pthread_mutex_lock(&s_lock);
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += s_retryInterval;
    while (retryAllowed(tries) && pthread_cond_timedwait(&s_wake, &s_lock, &until) == 0) {
    }
    again = retryAllowed(tries);
    pthread_mutex_unlock(&s_lock);
    return again;
}

/* start's sequence; returns the status that ends it, or 0 when stopped */
static int run(JNIEnv *env) {
    char line[256], path[64], buf[4096];
    char mounts[MAX_MOUNTS][64];
    int code, tries = 0, again, count = 0, fd, n, reconnect, stopping;
    while ((code = queryAccount()) == 401) {
        pthread_mutex_lock(&s_lock);
        again = retryAllowed(++tries);
        pthread_mutex_unlock(&s_lock);
        if (!again) return STATUS_AUTH_REFUSED;
        notifyStatus(env, STATUS_AUTH_REFUSED);
        if (!waitRetry(tries)) return 0;
    }
    if (code < 0 || (fd = request("")) < 0) return STATUS_NTRIP_FAILED;
    while (rtcm_read_line(fd, line, sizeof(line)) >= 0 && strcmp(line, "ENDSOURCETABLE") != 0) {
        if (strncmp(line, "STR;", 4) == 0 && count < MAX_MOUNTS) {
            snprintf(mounts[count++], sizeof(mounts[0]), "%.*s", (int) strcspn(line + 4, ";"), line + 4);
        }
    }
    close(fd);
    pthread_mutex_lock(&s_lock);
    memcpy(s_mounts, mounts, sizeof(mounts));
    s_mountCount = count;
    if (s_current >= count) s_current = 0;
    pthread_mutex_unlock(&s_lock);
    notifyStatus(env, STATUS_GET_COORD_SYS_SUCCESS);
    do {
        pthread_mutex_lock(&s_lock);
        snprintf(path, sizeof(path), "%s", s_current < s_mountCount ? s_mounts[s_current] : "");
        s_reconnect = 0;
        pthread_mutex_unlock(&s_lock);
        fd = path[0] ? request(path) : -1;
        if (fd < 0 || rtcm_read_line(fd, line, sizeof(line)) < 0 || strcmp(line, "ICY 200 OK") != 0) {
            if (fd >= 0) close(fd);
            return STATUS_NTRIP_FAILED;
        }
        pthread_mutex_lock(&s_lock);
        stopping = s_stopping;
        if (!stopping) {
            s_fd = fd;
            s_streaming = 1;
            if (s_gga[0]) rtcm_write_line(fd, s_gga);
        }
        pthread_mutex_unlock(&s_lock);
        if (stopping) {
            close(fd);
            return 0;
        }
        notifyStatus(env, STATUS_NTRIP_CONNECTED);
        while ((n = recv(fd, buf, sizeof(buf), 0)) > 0) {
            notifyData(env, buf, n);
        }
        pthread_mutex_lock(&s_lock);
        s_fd = -1;
        s_streaming = 0;
        stopping = s_stopping;
        reconnect = s_reconnect && !stopping;
        pthread_mutex_unlock(&s_lock);
        close(fd);
    } while (reconnect);
    return stopping ? 0 : STATUS_NTRIP_FAILED;
}

static void *worker(void *arg) {
    JNIEnv *env;
    int status;
    (*s_vm)->AttachCurrentThread(s_vm, (void **) &env, NULL);
    status = run(env);
    pthread_mutex_lock(&s_lock);
    s_running = 0;
    pthread_mutex_unlock(&s_lock);
    if (status != 0) notifyStatus(env, status);
    (*s_vm)->DetachCurrentThread(s_vm);
    return arg;
}

/* runs start's sequence on a thread of its own, when started and no such thread runs */
static void spawn(void) {
    int go;
    pthread_mutex_lock(&s_lock);
    go = s_started && !s_running;
    if (go) s_running = 1;
    pthread_mutex_unlock(&s_lock);
    if (!go) return;
    if (s_hasThread) pthread_join(s_thread, NULL);
    s_hasThread = pthread_create(&s_thread, NULL, worker, NULL) == 0;
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_objInit(JNIEnv *env, jobject thiz) {
    jclass ndk = (*env)->GetObjectClass(env, thiz);
    (*env)->GetJavaVM(env, &s_vm);
    s_ndk = (*env)->NewGlobalRef(env, thiz);
    s_onDataChanged = (*env)->GetMethodID(env, ndk, "onDataChanged", "([BI)V");
    s_onStatusChanged = (*env)->GetMethodID(env, ndk, "onStatusChanged", "(I)V");
    s_onPlanQueryChanged = (*env)->GetMethodID(env, ndk, "onPlanQueryChanged", "(IJ)V");
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_init(JNIEnv *env, jobject thiz, jboolean debug) {
    rtcm_init();
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_settingConifg(JNIEnv *env, jobject thiz, jstring dss,
                                                              jstring dsk, jstring deviceId, jstring deviceType) {
    pthread_mutex_lock(&s_lock);
    copy(env, dss, s_dss, sizeof(s_dss));
    copy(env, dsk, s_dsk, sizeof(s_dsk));
    copy(env, deviceId, s_deviceId, sizeof(s_deviceId));
    copy(env, deviceType, s_deviceType, sizeof(s_deviceType));
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_start(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&s_lock);
    s_started = 1;
    pthread_mutex_unlock(&s_lock);
    spawn();
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_stop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&s_lock);
    s_started = 0;
    s_stopping = 1;
    if (s_fd >= 0) shutdown(s_fd, SHUT_RDWR);
    pthread_cond_broadcast(&s_wake);
    pthread_mutex_unlock(&s_lock);
    if (s_hasThread) pthread_join(s_thread, NULL);
    s_hasThread = 0;
    pthread_mutex_lock(&s_lock);
    s_stopping = 0;
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_cleanup(JNIEnv *env, jobject thiz) {
    Java_com_qx_wz_dj_rtcm_Ndk_stop(env, thiz);
    pthread_mutex_lock(&s_lock);
    s_dss[0] = s_dsk[0] = s_deviceId[0] = s_deviceType[0] = s_serviceType[0] = s_gga[0] = 0;
    s_planType = 0;
    s_expireTime = 0;
    s_mountCount = s_current = 0;
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_resume(JNIEnv *env, jobject thiz) {
    spawn();
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_sendGga(JNIEnv *env, jobject thiz, jstring gga) {
    pthread_mutex_lock(&s_lock);
    copy(env, gga, s_gga, sizeof(s_gga));
    if (s_streaming) rtcm_write_line(s_fd, s_gga);
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_planQuery(JNIEnv *env, jobject thiz) {
    int planType;
    long long expireTime;
    int code = queryAccount();
    if (code != 200) {
        notifyStatus(env, code == 401 ? STATUS_AUTH_REFUSED : STATUS_NTRIP_FAILED);
        return;
    }
    pthread_mutex_lock(&s_lock);
    planType = s_planType;
    expireTime = s_expireTime;
    pthread_mutex_unlock(&s_lock);
    (*env)->CallVoidMethod(env, thiz, s_onPlanQueryChanged, planType, (jlong) expireTime);
}

JNIEXPORT jobject JNICALL Java_com_qx_wz_dj_rtcm_Ndk_getCoordinateSystem(JNIEnv *env, jobject thiz) {
    jclass rspClass = (*env)->FindClass(env, "com/qx/wz/dj/rtcm/QxCoordSysRsp");
    jclass sysClass = (*env)->FindClass(env, "com/qx/wz/dj/rtcm/QxCoordSys");
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jmethodID sysInit = (*env)->GetMethodID(env, sysClass, "<init>", "()V");
    jmethodID setName = (*env)->GetMethodID(env, sysClass, "setName", "(Ljava/lang/String;)V");
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jobject rsp = (*env)->NewObject(env, rspClass, (*env)->GetMethodID(env, rspClass, "<init>", "()V"));
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    int i;
    pthread_mutex_lock(&s_lock);
    for (i = 0; i < s_mountCount; i++) {
        jobject sys = (*env)->NewObject(env, sysClass, sysInit);
        (*env)->CallVoidMethod(env, sys, setName, (*env)->NewStringUTF(env, s_mounts[i]));
        (*env)->CallBooleanMethod(env, list, add, sys);
    }
    (*env)->CallVoidMethod(env, rsp, (*env)->GetMethodID(env, rspClass, "setQxCoordSysList", "(Ljava/util/List;)V"),
                           list);
    (*env)->CallVoidMethod(env, rsp, (*env)->GetMethodID(env, rspClass, "setCoordSysCurrent", "(I)V"), s_current);
    pthread_mutex_unlock(&s_lock);
    return rsp;
}

JNIEXPORT void JNICALL Java_com_qx_wz_dj_rtcm_Ndk_setCoordinateSystem(JNIEnv *env, jobject thiz, jint index) {
    pthread_mutex_lock(&s_lock);
    if (index >= 0 && index < s_mountCount) {
        s_current = index;
        if (s_streaming) {
            s_reconnect = 1;
            shutdown(s_fd, SHUT_RDWR);
        }
    }
    pthread_mutex_unlock(&s_lock);
}

static void set(JNIEnv *env, jobject obj, const char *setter, const char *value) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), setter, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, obj, method, string(env, value));
}

JNIEXPORT jobject JNICALL Java_com_qx_wz_dj_rtcm_Ndk_getAccount(JNIEnv *env, jobject thiz) {
    jclass accountClass = (*env)->FindClass(env, "com/qx/wz/dj/rtcm/QxAccount");
    jobject account = (*env)->NewObject(env, accountClass, (*env)->GetMethodID(env, accountClass, "<init>", "()V"));
    jmethodID setExpireTime = (*env)->GetMethodID(env, accountClass, "setExpire_time", "(J)V");
    pthread_mutex_lock(&s_lock);
    set(env, account, "setDsk", s_dsk);
    set(env, account, "setDss", s_dss);
    set(env, account, "setDeviceId", s_deviceId);
    set(env, account, "setDeviceType", s_deviceType);
    set(env, account, "setServiceType", s_serviceType);
    (*env)->CallVoidMethod(env, account, setExpireTime, (jlong) s_expireTime);
    pthread_mutex_unlock(&s_lock);
    return account;
}

JNIEXPORT jint JNICALL Java_com_qx_wz_dj_rtcm_Ndk_authRetrySet(JNIEnv *env, jobject thiz, jint interval, jint count) {
    pthread_mutex_lock(&s_lock);
    s_retryInterval = interval;
    s_retryCount = count;
    pthread_mutex_unlock(&s_lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qx_wz_dj_rtcm_Ndk_authRetryClear(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&s_lock);
    s_retryCount = 0;
    pthread_cond_broadcast(&s_wake);
    pthread_mutex_unlock(&s_lock);
    return 0;
}
