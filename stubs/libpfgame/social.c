/*
 * Stand-in for the game's native engine (libpfgame): the GameCircle plugin's native methods;
 * each call is recorded (engine.c).
 */
#include "engine.h"
#include <stdio.h>

#define GC(name) JNIEXPORT void JNICALL Java_com_nordanix_plugins_asocial_amazon_Cocos2dAGameCircle_##name
#define CALL(name) "Cocos2dAGameCircle." #name

/* com.nordanix.plugins.asocial.amazon.Cocos2dAGameCircle */
GC(onAmazonGamesClientServiceReady)(JNIEnv *e, jobject o, jlong cb, jboolean ready) { pf_record(e, CALL(onAmazonGamesClientServiceReady), "JZ", cb, ready); }
GC(onDataLoaded)(JNIEnv *e, jobject o, jlong cb) { pf_record(e, CALL(onDataLoaded), "J", cb); }
GC(onConflict)(JNIEnv *e, jobject o, jlong cb, jstring key, jstring data) { pf_record(e, CALL(onConflict), "JSS", cb, key, data); }
GC(onMigrationDataRetrieved)(JNIEnv *e, jobject o, jlong cb) { pf_record(e, CALL(onMigrationDataRetrieved), "J", cb); }
GC(onDataUploadedToCloud)(JNIEnv *e, jobject o, jlong cb) { pf_record(e, CALL(onDataUploadedToCloud), "J", cb); }
GC(onGetPlayerNameComplete)(JNIEnv *e, jobject o, jlong cb, jstring alias) { pf_record(e, CALL(onGetPlayerNameComplete), "JS", cb, alias); }
GC(onSubmitScoreComplete)(JNIEnv *e, jobject o, jlong cb, jstring id) { pf_record(e, CALL(onSubmitScoreComplete), "JS", cb, id); }
GC(onGetLBScoreComplete)(JNIEnv *e, jobject o, jlong cb, jstring id, jlong score) { pf_record(e, CALL(onGetLBScoreComplete), "JSJ", cb, id, score); }
GC(onGetLBRankComplete)(JNIEnv *e, jobject o, jlong cb, jstring id, jlong rank) { pf_record(e, CALL(onGetLBRankComplete), "JSJ", cb, id, rank); }
GC(onLeaderboardRetrievedSuccessfully)(JNIEnv *e, jobject o, jlong cb, jstring id, jstring filter, jint count) { pf_record(e, CALL(onLeaderboardRetrievedSuccessfully), "JSSI", cb, id, filter, count); }
GC(onLeaderboardRetrievalFailed)(JNIEnv *e, jobject o, jlong cb, jstring action, jstring id) { pf_record(e, CALL(onLeaderboardRetrievalFailed), "JSS", cb, action, id); }
GC(onUpdateProgressComplete)(JNIEnv *e, jobject o, jlong cb, jstring id) { pf_record(e, CALL(onUpdateProgressComplete), "JS", cb, id); }
GC(onAchievementUnlockedComplete)(JNIEnv *e, jobject o, jlong cb, jboolean unlocked) { pf_record(e, CALL(onAchievementUnlockedComplete), "JZ", cb, unlocked); }
GC(onAchievementHiddenComplete)(JNIEnv *e, jobject o, jlong cb, jboolean hidden) { pf_record(e, CALL(onAchievementHiddenComplete), "JZ", cb, hidden); }
/* The record has no float type: the percentile is recorded as its text. */
GC(onGetAchivementPercentileComplete)(JNIEnv *e, jobject o, jlong cb, jfloat percentile) {
    char text[32];
    snprintf(text, sizeof text, "%g", (double)percentile);
    pf_record(e, CALL(onGetAchivementPercentileComplete), "JS", cb, (*e)->NewStringUTF(e, text));
}
