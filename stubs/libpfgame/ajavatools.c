/*
 * Stand-in for the game's native engine (libpfgame): the native methods of the Java tools'
 * callbacks; each call is recorded (engine.c).
 */
#include "engine.h"

/* com.nordanix.plugins.ajavatools.Cocos2dAJavaToolsCallbacks */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ajavatools_Cocos2dAJavaToolsCallbacks_nativeOnWebViewEvent(JNIEnv *e, jclass c, jstring url) { pf_record(e, "Cocos2dAJavaToolsCallbacks.nativeOnWebViewEvent", "S", url); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ajavatools_Cocos2dAJavaToolsCallbacks_nativeOnAlertEvent(JNIEnv *e, jclass c, jstring cb, jstring button) { pf_record(e, "Cocos2dAJavaToolsCallbacks.nativeOnAlertEvent", "SS", cb, button); }
