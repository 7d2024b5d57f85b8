/*
 * Stand-in for the game's native engine (libpfgame): the native methods of the advertising
 * bridge; each is recorded (engine.c).
 */
#include "engine.h"

/* com.nordanix.plugins.aads.Cocos2dAdvertising */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onCustomAction(JNIEnv *e, jobject o, jlong cb, jstring action) { pf_record(e, "Cocos2dAdvertising.onCustomAction", "JS", cb, action); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onRequestPurchase(JNIEnv *e, jobject o, jlong cb, jstring sku) { pf_record(e, "Cocos2dAdvertising.onRequestPurchase", "JS", cb, sku); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onRewardReceived(JNIEnv *e, jobject o, jlong cb, jstring source, jstring item, jint amount) { pf_record(e, "Cocos2dAdvertising.onRewardReceived", "JSSI", cb, source, item, amount); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onGiftingSuccess(JNIEnv *e, jobject o, jlong cb, jstring message) { pf_record(e, "Cocos2dAdvertising.onGiftingSuccess", "JS", cb, message); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onGiftingFailure(JNIEnv *e, jobject o, jlong cb, jstring message) { pf_record(e, "Cocos2dAdvertising.onGiftingFailure", "JS", cb, message); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onCampaignClicked(JNIEnv *e, jobject o, jlong cb, jstring campaign) { pf_record(e, "Cocos2dAdvertising.onCampaignClicked", "JS", cb, campaign); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_aads_Cocos2dAdvertising_onCloseGifting(JNIEnv *e, jobject o, jlong cb) { pf_record(e, "Cocos2dAdvertising.onCloseGifting", "J", cb); }
