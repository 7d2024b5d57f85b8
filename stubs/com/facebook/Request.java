/*
 * Stand-in for the Facebook SDK 3.x Graph request (the SDK and the Graph API are not part of
 * this repository). A request completes later on the main thread with what the session's user
 * has at the request's address (a GET's parameters are part of it) in the Graph data the test
 * logged the user in with; with no open session or nothing there, it completes with an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session session;
    private final String address;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.callback = callback;
        String address = graphPath;
        // A POST's parameters are ignored in this stub, and it is answered by its path alone; the
        // Facebook SDK sends them in the request body.
        if (httpMethod == HttpMethod.GET && parameters != null) {
            for (String key : new TreeSet<String>(parameters.keySet())) {
                address += (address.contains("?") ? "&" : "?") + key + "=" + parameters.getString(key);
            }
        }
        this.address = address;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, response -> {
            GraphObject user = response.getGraphObject();
            callback.onCompleted(user == null ? null : user::getInnerJSONObject, response);
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(session, "me/friends", null, HttpMethod.GET, response -> {
            List<GraphUser> users = null;
            if (response.getGraphObject() != null) {
                users = new ArrayList<GraphUser>();
                JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject user = data.optJSONObject(i);
                    users.add(() -> user);
                }
            }
            callback.onCompleted(users, response);
        });
    }

    /**
     * This returns nothing, unlike the SDK's executeAsync, which returns the RequestAsyncTask
     * running the request.
     */
    public void executeAsync() {
        executeBatchAsync(this);
    }

    /**
     * Each request is answered in its own main-looper post in this stub; the SDK sends the whole
     * batch as one HTTP call.
     */
    public static void executeBatchAsync(Request... requests) {
        for (Request request : requests) {
            new Handler(Looper.getMainLooper()).post(() -> request.callback.onCompleted(request.answer()));
        }
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("An active access token must be used"));
        }
        String json = session.graph.get(address);
        if (json == null) {
            return new Response(null, new FacebookRequestError("Unknown path: " + address));
        }
        try {
            JSONObject object = new JSONObject(json);
            return new Response(() -> object, null);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
