/*
 * Stand-in for the game's native engine (libpfgame): the native methods of the advertising
 * bridge; each is recorded (engine.c).
 */
#include "engine.h"

/* com.nordanix.plugins.aads.Cocos2dAdvertising */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onCustomAction(JNIEnv *e, jobject o, jlong cb, jstring action) { pf_record(e, "Cocos2dAdvertising.onCustomAction", "JS", cb, action); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onRequestPurchase(JNIEnv *e, jobject o, jlong cb, jstring sku) { pf_record(e, "Cocos2dAdvertising.onRequestPurchase", "JS", cb, sku); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onRewardReceived(JNIEnv *e, jobject o, jlong cb, jstring source, jstring item, jint amount) { pf_record(e, "Cocos2dAdvertising.onRewardReceived", "JSSI", cb, source, item, amount); }
