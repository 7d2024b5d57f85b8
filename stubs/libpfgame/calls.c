/*
 * Stand-in for the game's native engine (libpfgame): the native methods that the Java side
 * calls and that return nothing; each is recorded (engine.c).
 */
#include "engine.h"


/* com.lormetro.pfgamelibsx.PFFacebook */
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_onRequestPublishPermissionsComplete(JNIEnv *e, jclass c, jobjectArray p, jboolean ok, jstring err) { pf_record(e, "PFFacebook.onRequestPublishPermissionsComplete", "AZS", p, ok, err); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_onOpenGraphPostComplete(JNIEnv *e, jclass c, jstring path, jobjectArray f, jboolean ok, jstring err) { pf_record(e, "PFFacebook.onOpenGraphPostComplete", "SAZS", path, f, ok, err); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_logoutCompleted(JNIEnv *e, jclass c) { pf_record(e, "PFFacebook.logoutCompleted", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_userDataOk(JNIEnv *e, jclass c, jstring s) { pf_record(e, "PFFacebook.userDataOk", "S", s); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_userDataFail(JNIEnv *e, jclass c) { pf_record(e, "PFFacebook.userDataFail", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_friendsDataOk(JNIEnv *e, jclass c, jstring s) { pf_record(e, "PFFacebook.friendsDataOk", "S", s); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_friendsDataFail(JNIEnv *e, jclass c) { pf_record(e, "PFFacebook.friendsDataFail", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_fqlQueryOk(JNIEnv *e, jclass c, jint id, jstring s) { pf_record(e, "PFFacebook.fqlQueryOk", "IS", id, s); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_fqlQueryFail(JNIEnv *e, jclass c) { pf_record(e, "PFFacebook.fqlQueryFail", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_postStoryCompleted(JNIEnv *e, jclass c, jstring s) { pf_record(e, "PFFacebook.postStoryCompleted", "S", s); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebook_sendInviteCompleted(JNIEnv *e, jclass c, jstring s, jobjectArray ids) { pf_record(e, "PFFacebook.sendInviteCompleted", "SA", s, ids); }

/* com.lormetro.pfgamelibsx.PFFacebookSessionStatusCallback */
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFFacebookSessionStatusCallback_loginCompleted(JNIEnv *e, jobject o, jstring s) { pf_record(e, "PFFacebookSessionStatusCallback.loginCompleted", "S", s); }

/* com.lormetro.pfgamelibsx.PFGameActivity */
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeCreatePFCCApplication(JNIEnv *e, jclass c) { pf_record(e, "PFGameActivity.nativeCreatePFCCApplication", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOnCreate(JNIEnv *e, jclass c) { pf_record(e, "PFGameActivity.nativeOnCreate", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOnDestroy(JNIEnv *e, jclass c) { pf_record(e, "PFGameActivity.nativeOnDestroy", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOnWindowFocusChanged(JNIEnv *e, jclass c, jboolean f) { pf_record(e, "PFGameActivity.nativeOnWindowFocusChanged", "Z", f); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOnPause(JNIEnv *e, jclass c) { pf_record(e, "PFGameActivity.nativeOnPause", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOnResume(JNIEnv *e, jclass c) { pf_record(e, "PFGameActivity.nativeOnResume", ""); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFGameActivity_nativeOpenedFromURL(JNIEnv *e, jclass c, jstring u) { pf_record(e, "PFGameActivity.nativeOpenedFromURL", "S", u); }

/* com.lormetro.pfgamelibsx.PFNativeActivity */
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFNativeActivity_makeP3NRequest(JNIEnv *e, jclass c, jstring r) { pf_record(e, "PFNativeActivity.makeP3NRequest", "S", r); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_PFNativeActivity_sendP3NMetric(JNIEnv *e, jclass c, jstring n, jstring v) { pf_record(e, "PFNativeActivity.sendP3NMetric", "SS", n, v); }

/* com.lormetro.pfgamelibsx.p3n.NativeCommunicator */
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_p3n_NativeCommunicator_nativeOpenURL(JNIEnv *e, jobject o, jstring u) { pf_record(e, "NativeCommunicator.nativeOpenURL", "S", u); }
JNIEXPORT void JNICALL Java_com_lormetro_pfgamelibsx_p3n_NativeCommunicator_nativeOnP3NFragmentDismissed(JNIEnv *e, jobject o) { pf_record(e, "NativeCommunicator.nativeOnP3NFragmentDismissed", ""); }

/* com.nordanix.plugins.asocial.playgameservices.Cocos2dAPlayGameServices */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_asocial_playgameservices_Cocos2dAPlayGameServices_onConnected(JNIEnv *e, jobject o, jlong cb) { pf_record(e, "Cocos2dAPlayGameServices.onConnected", "J", cb); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_asocial_playgameservices_Cocos2dAPlayGameServices_onConnectionFailed(JNIEnv *e, jobject o, jlong cb) { pf_record(e, "Cocos2dAPlayGameServices.onConnectionFailed", "J", cb); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_asocial_playgameservices_Cocos2dAPlayGameServices_onDisconnected(JNIEnv *e, jobject o, jlong cb) { pf_record(e, "Cocos2dAPlayGameServices.onDisconnected", "J", cb); }

/* com.nordanix.plugins.anotificationmanager.Cocos2dANotificationManager */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_anotificationmanager_Cocos2dANotificationManager_onRegistered(JNIEnv *e, jobject o, jlong cb, jstring id) { pf_record(e, "Cocos2dANotificationManager.onRegistered", "JS", cb, id); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_anotificationmanager_Cocos2dANotificationManager_onUnregistered(JNIEnv *e, jobject o, jlong cb, jstring id) { pf_record(e, "Cocos2dANotificationManager.onUnregistered", "JS", cb, id); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_anotificationmanager_Cocos2dANotificationManager_onRegistrationError(JNIEnv *e, jobject o, jlong cb, jstring m) { pf_record(e, "Cocos2dANotificationManager.onRegistrationError", "JS", cb, m); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_anotificationmanager_Cocos2dANotificationManager_onMessage(JNIEnv *e, jobject o, jlong cb, jstring m) { pf_record(e, "Cocos2dANotificationManager.onMessage", "JS", cb, m); }

/* com.nordanix.plugins.ainapppurchase.Cocos2dAInAppPurchase */
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onConnected(JNIEnv *e, jobject o, jlong cb) { pf_record(e, "Cocos2dAInAppPurchase.onConnected", "J", cb); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onFailed(JNIEnv *e, jobject o, jlong cb, jstring err) { pf_record(e, "Cocos2dAInAppPurchase.onFailed", "JS", cb, err); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onPurchaseSuccessful(JNIEnv *e, jobject o, jlong cb, jstring token, jstring sku, jstring data, jint origin) { pf_record(e, "Cocos2dAInAppPurchase.onPurchaseSuccessful", "JSSSI", cb, token, sku, data, origin); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onPurchasePending(JNIEnv *e, jobject o, jlong cb, jstring token, jstring sku, jint origin) { pf_record(e, "Cocos2dAInAppPurchase.onPurchasePending", "JSSI", cb, token, sku, origin); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onPurchaseFailed(JNIEnv *e, jobject o, jlong cb, jstring err, jstring token, jstring sku, jint origin) { pf_record(e, "Cocos2dAInAppPurchase.onPurchaseFailed", "JSSSI", cb, err, token, sku, origin); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onPurchaseCancelled(JNIEnv *e, jobject o, jlong cb, jstring sku) { pf_record(e, "Cocos2dAInAppPurchase.onPurchaseCancelled", "JS", cb, sku); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onQueryOwnedItemsFailed(JNIEnv *e, jobject o, jlong cb, jstring err) { pf_record(e, "Cocos2dAInAppPurchase.onQueryOwnedItemsFailed", "JS", cb, err); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onQueryStoreItemsSuccessful(JNIEnv *e, jobject o, jlong cb, jobjectArray items) { pf_record(e, "Cocos2dAInAppPurchase.onQueryStoreItemsSuccessful", "JA", cb, items); }
JNIEXPORT void JNICALL Java_com_nordanix_plugins_ainapppurchase_Cocos2dAInAppPurchase_onQueryStoreItemsFailed(JNIEnv *e, jobject o, jlong cb, jstring err) { pf_record(e, "Cocos2dAInAppPurchase.onQueryStoreItemsFailed", "JS", cb, err); }
