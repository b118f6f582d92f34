/*
 * Stand-in for the native UI library libSolaroControl (the panel's screen), which is not rebuilt.
 * init returns 0; init, appNewIntent, updateNetworkInfo and destory each log what they got
 * through the activity's own XLog (tag EldaniaLog).
 */
#include <jni.h>
#include <stdio.h>

static void xlog(JNIEnv *env, jobject activity, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, activity);
    jmethodID method = (*env)->GetMethodID(env, cls, "XLog", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, activity, method, (*env)->NewStringUTF(env, msg));
}

/* copies a Java string (or "null") into buf */
static const char *text(JNIEnv *env, jstring value, char *buf, size_t size)
{
    if (value == NULL) {
        snprintf(buf, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buf;
}

JNIEXPORT jint JNICALL Java_com_Eldania_SolaroControl_SolaroControl_init(JNIEnv *env, jobject activity)
{
    xlog(env, activity, "native init");
    return 0;
}

JNIEXPORT void JNICALL Java_com_Eldania_SolaroControl_SolaroControl_appNewIntent(JNIEnv *env, jobject activity, jobject intent)
{
    char buf[512], msg[600];
    jstring described = NULL;
    if (intent != NULL) {
        jclass cls = (*env)->GetObjectClass(env, intent);
        jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
        described = (jstring) (*env)->CallObjectMethod(env, intent, toString);
    }
    snprintf(msg, sizeof msg, "native appNewIntent %s", text(env, described, buf, sizeof buf));
    xlog(env, activity, msg);
}

JNIEXPORT void JNICALL Java_com_Eldania_SolaroControl_SolaroControl_updateNetworkInfo(JNIEnv *env, jobject activity,
        jboolean dhcp, jstring ip, jstring netmask, jstring gateway, jstring dns1, jstring dns2)
{
    char b1[64], b2[64], b3[64], b4[64], b5[64], msg[400];
    snprintf(msg, sizeof msg, "native updateNetworkInfo dhcp=%s ip=%s netmask=%s gateway=%s dns1=%s dns2=%s",
             dhcp ? "true" : "false", text(env, ip, b1, sizeof b1), text(env, netmask, b2, sizeof b2),
             text(env, gateway, b3, sizeof b3), text(env, dns1, b4, sizeof b4), text(env, dns2, b5, sizeof b5));
    xlog(env, activity, msg);
}

JNIEXPORT void JNICALL Java_com_Eldania_SolaroControl_SolaroControl_destory(JNIEnv *env, jobject activity)
{
    xlog(env, activity, "native destory");
}
