/*
 * Stand-in for the game's native engine (libpfgame): the call record and the values the
 * engine answers with. See engine.h.
 */
#include "engine.h"
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **lines = NULL;
static int count = 0, capacity = 0;
static char app_store[64] = "google_play_store";

typedef struct { char *buf; size_t len, cap; } text;

static void put(text *t, const char *s) {
    size_t n = strlen(s);
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->buf = realloc(t->buf, t->cap);
    }
    memcpy(t->buf + t->len, s, n + 1);
    t->len += n;
}

static void put_string(JNIEnv *env, text *t, jstring s) {
    if (s == NULL) { put(t, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(t, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

void pf_record(JNIEnv *env, const char *call, const char *types, ...) {
    text t = { NULL, 0, 0 };
    char num[32];
    va_list ap;
    va_start(ap, types);
    put(&t, call);
    put(&t, "(");
    for (const char *p = types; *p; p++) {
        if (p != types) put(&t, ", ");
        switch (*p) {
        case 'S': put_string(env, &t, va_arg(ap, jstring)); break;
        case 'A': {
            jobjectArray a = va_arg(ap, jobjectArray);
            if (a == NULL) { put(&t, "null"); break; }
            put(&t, "[");
            jsize n = (*env)->GetArrayLength(env, a);
            for (jsize i = 0; i < n; i++) {
                if (i) put(&t, ", ");
                jstring e = (jstring)(*env)->GetObjectArrayElement(env, a, i);
                put_string(env, &t, e);
                (*env)->DeleteLocalRef(env, e);
            }
            put(&t, "]");
            break;
        }
        case 'J': snprintf(num, sizeof num, "%lld", (long long)va_arg(ap, jlong)); put(&t, num); break;
        case 'I': snprintf(num, sizeof num, "%d", (int)va_arg(ap, jint)); put(&t, num); break;
        case 'Z': put(&t, va_arg(ap, int) ? "true" : "false"); break;
        }
    }
    va_end(ap);
    put(&t, ")");
    pthread_mutex_lock(&lock);
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 64;
        lines = realloc(lines, capacity * sizeof *lines);
    }
    lines[count++] = t.buf;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobjectArray JNICALL Java_org_cocos2dx_lib_GameEngine_received(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jobjectArray a = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, lines[i]));
    pthread_mutex_unlock(&lock);
    return a;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_GameEngine_clear(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < count; i++) free(lines[i]);
    count = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_GameEngine_setAppStore(JNIEnv *env, jclass c, jstring store) {
    const char *s = (*env)->GetStringUTFChars(env, store, NULL);
    pthread_mutex_lock(&lock);
    snprintf(app_store, sizeof app_store, "%s", s);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, store, s);
}

/* com.lormetro.pfgamelibsx.PFGameActivity */
JNIEXPORT jstring JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeGetAppStore(JNIEnv *env, jclass c) {
    pf_record(env, "PFGameActivity.nativeGetAppStore", "");
    pthread_mutex_lock(&lock);
    jstring r = (*env)->NewStringUTF(env, app_store);
    pthread_mutex_unlock(&lock);
    return r;
}
JNIEXPORT jboolean JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeAppDoesRequireStencilBuffer(JNIEnv *env, jclass c) {
    pf_record(env, "PFGameActivity.nativeAppDoesRequireStencilBuffer", "");
    return JNI_FALSE;
}

/* org.cocos2dx.lib.Cocos2dxActivity: the engine's own lifecycle entry points */
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeInit(JNIEnv *env, jclass c) { pf_record(env, "Cocos2dxActivity.nativeInit", ""); }
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeOnResume(JNIEnv *env, jclass c) { pf_record(env, "Cocos2dxActivity.nativeOnResume", ""); }
JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxActivity_nativeOnPause(JNIEnv *env, jclass c) { pf_record(env, "Cocos2dxActivity.nativeOnPause", ""); }
