/*
 * Stand-in for libwebrtcdemo-jni, the native side of org.webrtc.webrtcdemo.NativeWebRtcContextRegistry:
 * it keeps the application context each registry object hands to the native voice (aregister) or
 * video (register) engine. An unregister from an object that registered nothing, or that registered
 * the other mode, throws IllegalStateException, so a mismatched unregister shows.
 */
#include <jni.h>
#include <stdio.h>

#define MAX_REG 64

static struct {
    jweak owner;
    jobject context;
    int video;
} g_reg[MAX_REG];

static const char *g_name[2] = {"audio", "video"};

static void fail(JNIEnv *env, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
}

static int find(JNIEnv *env, jobject thiz)
{
    int i;
    for (i = 0; i < MAX_REG; i++)
        if (g_reg[i].owner != NULL && (*env)->IsSameObject(env, g_reg[i].owner, thiz))
            return i;
    return -1;
}

static void release(JNIEnv *env, int i)
{
    (*env)->DeleteWeakGlobalRef(env, g_reg[i].owner);
    if (g_reg[i].context != NULL)
        (*env)->DeleteGlobalRef(env, g_reg[i].context);
    g_reg[i].owner = NULL;
    g_reg[i].context = NULL;
}

static void do_register(JNIEnv *env, jobject thiz, jobject context, int video)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int i;
    (*env)->MonitorEnter(env, cls);
    i = find(env, thiz);
    if (i >= 0)
        release(env, i);
    for (i = 0; i < MAX_REG; i++) {
        if (g_reg[i].owner != NULL && (*env)->IsSameObject(env, g_reg[i].owner, NULL))
            release(env, i);
        if (g_reg[i].owner == NULL)
            break;
    }
    if (i == MAX_REG) {
        (*env)->MonitorExit(env, cls);
        fail(env, "too many registered contexts");
        return;
    }
    g_reg[i].owner = (*env)->NewWeakGlobalRef(env, thiz);
    g_reg[i].context = context != NULL ? (*env)->NewGlobalRef(env, context) : NULL;
    g_reg[i].video = video;
    fprintf(stderr, "webrtcdemo-jni: %s registered\n", g_name[video]);
    (*env)->MonitorExit(env, cls);
}

static void do_unregister(JNIEnv *env, jobject thiz, int video)
{
    char msg[96];
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int i;
    (*env)->MonitorEnter(env, cls);
    i = find(env, thiz);
    if (i < 0 || g_reg[i].video != video) {
        if (i < 0)
            snprintf(msg, sizeof msg, "%s unregister without register", g_name[video]);
        else
            snprintf(msg, sizeof msg, "%s unregister after %s register", g_name[video], g_name[g_reg[i].video]);
        (*env)->MonitorExit(env, cls);
        fail(env, msg);
        return;
    }
    release(env, i);
    fprintf(stderr, "webrtcdemo-jni: %s unregistered\n", g_name[video]);
    (*env)->MonitorExit(env, cls);
}

JNIEXPORT void JNICALL Java_org_webrtc_webrtcdemo_NativeWebRtcContextRegistry_register(JNIEnv *env, jobject thiz, jobject context)
{
    do_register(env, thiz, context, 1);
}

JNIEXPORT void JNICALL Java_org_webrtc_webrtcdemo_NativeWebRtcContextRegistry_aregister(JNIEnv *env, jobject thiz, jobject context)
{
    do_register(env, thiz, context, 0);
}

JNIEXPORT void JNICALL Java_org_webrtc_webrtcdemo_NativeWebRtcContextRegistry_unRegister(JNIEnv *env, jobject thiz)
{
    do_unregister(env, thiz, 1);
}

JNIEXPORT void JNICALL Java_org_webrtc_webrtcdemo_NativeWebRtcContextRegistry_unaRegister(JNIEnv *env, jobject thiz)
{
    do_unregister(env, thiz, 0);
}
