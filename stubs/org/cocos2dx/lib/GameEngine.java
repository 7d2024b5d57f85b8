/*
 * Stand-in for the game's native engine (libpfgame, built from stubs/libpfgame): what the
 * engine received from Java, one line per call, and the store id it answers with.
 */
package org.cocos2dx.lib;

public class GameEngine {

    static {
        System.loadLibrary("pfgame");
    }

    /** The calls received so far, oldest first, each as "Class.method(arg, ...)". */
    public static native String[] received();

    public static native void clear();

    /** The store id that nativeGetAppStore answers ("google_play_store" unless set). */
    public static native void setAppStore(String store);
}
