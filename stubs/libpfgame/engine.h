/*
 * Stand-in for the game's native engine (libpfgame), which is not part of this repository.
 * It records each call from Java as one line "Class.method(arg, ...)" that Java reads back
 * through org.cocos2dx.lib.GameEngine; methods that return a value answer what it is set to.
 */
#ifndef PFGAME_ENGINE_H
#define PFGAME_ENGINE_H
#include <jni.h>

/* Records one call. types has one letter per argument: S string, A string array, J long,
 * I int, Z boolean. */
void pf_record(JNIEnv *env, const char *call, const char *types, ...);

#endif
