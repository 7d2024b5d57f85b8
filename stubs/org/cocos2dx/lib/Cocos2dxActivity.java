/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this repository):
 * it sets up Cocos2dxHelper with the activity, loads the native game library and tells the
 * engine, on the GL thread, that the game starts, resumes and pauses.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("pfgame");
    }

    private static native void nativeInit();
    private static native void nativeOnResume();
    private static native void nativeOnPause();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        Cocos2dxHelper.runOnGLThread(Cocos2dxActivity::nativeInit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.init(this);
        Cocos2dxHelper.runOnGLThread(Cocos2dxActivity::nativeOnResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Cocos2dxHelper.runOnGLThread(Cocos2dxActivity::nativeOnPause);
    }
}
