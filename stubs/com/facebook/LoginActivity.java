/*
 * Stand-in for the Facebook SDK 3.x login screen (the SDK and Facebook's sign-in are not part of
 * this repository). It shows nothing: once created it answers the session's login or permission
 * request and finishes. The user a test signs in on it logs in and grants what was asked
 * (RESULT_OK, with the user's Graph data); with nobody signing in, the screen is cancelled.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {

    static final String RESULT_KEY = "com.facebook.LoginActivity:Result";

    private static HashMap<String, String> sNextUser;

    /**
     * Stand-in only: the user who signs in on the next login screen, by the Graph data that user's
     * requests answer (null: nobody).
     */
    public static void signIn(Map<String, String> graph) {
        sNextUser = graph == null ? null : new HashMap<String, String>(graph);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(sNextUser != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(RESULT_KEY, sNextUser));
        sNextUser = null;
        finish();
    }
}
