/*
 * Stand-in for libMTPCS, the native PC-suite engine. It is not the engine and speaks to no PC:
 * it implements the project's native methods, keeps the objects handed to it, starts, stops and
 * closes the Bluetooth object it is given, answers 0 where the Java code tests for success, and
 * prints one line per call on standard output (Java's System.out).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define CONN_BLUETOOTH 3
#define EVENT_TYPE_DISC 3

static jobject objs[16];
static jobject bluetooth;
static int inits;

static void say(JNIEnv *env, const char *fmt, ...)
{
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
            "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static void callVoid(JNIEnv *env, jobject obj, const char *name)
{
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()V"));
}

JNIEXPORT jint JNICALL Java_com_fenvetra_pcs_PcsLocalService_init(JNIEnv *env, jobject self)
{
    say(env, "MTPCS init %d", ++inits);
    return 0;
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_exit(JNIEnv *env, jobject self)
{
    if (inits > 0)
        inits--;
    say(env, "MTPCS exit %d", inits);
}

JNIEXPORT jint JNICALL Java_com_fenvetra_pcs_PcsLocalService_setJavaObj(JNIEnv *env, jobject self, jint type, jobject obj)
{
    if (type < 0 || type >= 16)
        return -1;
    if (objs[type] != NULL)
        (*env)->DeleteGlobalRef(env, objs[type]);
    objs[type] = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    say(env, "MTPCS setJavaObj %d", type);
    return 0;
}

/* A Bluetooth transport cannot start without its Bluetooth object. */
JNIEXPORT jint JNICALL Java_com_fenvetra_pcs_PcsLocalService_start(JNIEnv *env, jobject self, jint type, jobject btObj)
{
    if (type == CONN_BLUETOOTH) {
        if (btObj == NULL) {
            say(env, "MTPCS start %d failed", type);
            return -1;
        }
        if (bluetooth != NULL)
            (*env)->DeleteGlobalRef(env, bluetooth);
        bluetooth = (*env)->NewGlobalRef(env, btObj);
        callVoid(env, bluetooth, "start");
    }
    say(env, "MTPCS start %d", type);
    return 0;
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_stop(JNIEnv *env, jobject self, jint type)
{
    if (type == CONN_BLUETOOTH && bluetooth != NULL) {
        callVoid(env, bluetooth, "stop");
        callVoid(env, bluetooth, "close");
        (*env)->DeleteGlobalRef(env, bluetooth);
        bluetooth = NULL;
    }
    say(env, "MTPCS stop %d", type);
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_onAlApeEvent(JNIEnv *env, jobject self, jint msgId, jint r1, jint r2)
{
    say(env, "MTPCS onAlApeEvent %d %d %d", msgId, r1, r2);
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_onAlApeTime(JNIEnv *env, jobject self)
{
    say(env, "MTPCS onAlApeTime");
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_setWifiConnRsp(JNIEnv *env, jobject self, jint res)
{
    say(env, "MTPCS setWifiConnRsp %d", res);
}

JNIEXPORT jint JNICALL Java_com_fenvetra_pcs_PcsLocalService_startWifiBdcst(JNIEnv *env, jobject self, jobject sysInfo)
{
    say(env, "MTPCS startWifiBdcst");
    return 0;
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_PcsLocalService_stopWifiBdcst(JNIEnv *env, jobject self, jobject sysInfo)
{
    say(env, "MTPCS stopWifiBdcst");
}

/* The engine closes the socket of a PC that has gone, so that the next one can connect. */
JNIEXPORT void JNICALL Java_com_fenvetra_pcs_Bluetooth_onEvent(JNIEnv *env, jobject self, jint type, jbyteArray data, jint dataLen)
{
    char text[256] = "";
    jsize n = data != NULL ? (*env)->GetArrayLength(env, data) : 0;
    if (n > dataLen)
        n = dataLen;
    if (n > (jsize)sizeof text - 1)
        n = sizeof text - 1;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)text);
    text[n > 0 ? n : 0] = 0;
    say(env, "MTPCS onEvent %d %d %s", type, dataLen, text);
    if (type == EVENT_TYPE_DISC)
        callVoid(env, self, "close");
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_AlMsg_newMsgInd(JNIEnv *env, jobject self, jstring address, jstring body, jlong time)
{
    const char *a = address != NULL ? (*env)->GetStringUTFChars(env, address, NULL) : NULL;
    const char *b = body != NULL ? (*env)->GetStringUTFChars(env, body, NULL) : NULL;
    say(env, "MTPCS newMsgInd %s %lld %s", a != NULL ? a : "", (long long)time, b != NULL ? b : "");
    if (a != NULL)
        (*env)->ReleaseStringUTFChars(env, address, a);
    if (b != NULL)
        (*env)->ReleaseStringUTFChars(env, body, b);
}

JNIEXPORT void JNICALL Java_com_fenvetra_pcs_AlMsg_onSendResult(JNIEnv *env, jobject self, jint result, jint part, jlong id)
{
    say(env, "MTPCS onSendResult %d %d %lld", result, part, (long long)id);
}
