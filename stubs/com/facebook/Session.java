/*
 * Stand-in for the Facebook SDK 3.x session (the SDK and its sign-in service are not part of
 * this repository). Opening the active session shows the login screen (LoginActivity), whose
 * answer comes back through onActivityResult: the user who signed in there, or the user
 * cancelling. A permission request waits the same way; RESULT_OK grants what was asked, any other
 * result is the user cancelling.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;
        int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session sActiveSession;

    /** The user's Graph data, JSON text by address ("me", "me/friends", "/fql?q=..."). */
    Map<String, String> graph;
    private SessionState state = SessionState.OPENING;
    private final List<String> permissions = new ArrayList<String>();
    private final StatusCallback callback;
    private NewPermissionsRequest pending;

    private Session(StatusCallback callback) {
        this.callback = callback;
    }

    /** Makes a new active session and shows the login screen; no login is kept from earlier. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // With allowLoginUI false this stub always returns null, since it keeps no cached token;
        // the Facebook SDK opens the active session from a cached token when one exists.
        if (!allowLoginUI) {
            return null;
        }
        sActiveSession = new Session(callback);
        sActiveSession.show(new NewPermissionsRequest(activity, new ArrayList<String>()));
        return sActiveSession;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /** Keeps the session's state in the activity's saved state. */
    public static void saveSession(Session session, Bundle bundle) {
        if (session != null) {
            bundle.putString("com.facebook.Session.state", session.state.name());
            bundle.putStringArrayList("com.facebook.Session.permissions", new ArrayList<String>(session.permissions));
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened() || pending != null) {
            throw new UnsupportedOperationException("Session is not open or has a request pending");
        }
        show(request);
    }

    private void show(NewPermissionsRequest request) {
        request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class), request.requestCode);
        pending = request;
    }

    /** The login or permission screen's answer. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        NewPermissionsRequest request = pending;
        if (request == null || requestCode != request.requestCode) {
            return false;
        }
        pending = null;
        Exception exception = null;
        if (resultCode == Activity.RESULT_OK) {
            permissions.addAll(request.permissions);
        } else {
            exception = new FacebookOperationCanceledException("User canceled log in.");
        }
        if (state == SessionState.OPENING) {
            state = exception == null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED;
            graph = exception == null ? (Map<String, String>) data.getSerializableExtra(LoginActivity.RESULT_KEY) : null;
        } else if (exception == null) {
            state = SessionState.OPENED_TOKEN_UPDATED;
        }
        report(request.callback, exception);
        return true;
    }

    private void report(StatusCallback requestCallback, Exception exception) {
        if (callback != null) {
            callback.call(this, state, exception);
        }
        if (requestCallback != null) {
            requestCallback.call(this, state, exception);
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void close() {
        if (!isClosed()) {
            state = SessionState.CLOSED;
            report(null, null);
        }
    }

    public void closeAndClearTokenInformation() {
        permissions.clear();
        close();
    }
}
