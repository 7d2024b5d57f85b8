/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this repository):
 * it sets up Cocos2dxHelper with the activity and loads the native game library.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    static {
        System.loadLibrary("pfgame");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Cocos2dxHelper.init(this);
    }
}
