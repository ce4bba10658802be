// Stand-in for the Facebook SDK's GraphRequest: executeAsync() answers once, posted to the main
// looper, from the in-memory graph below instead of the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    /** Callback with the whole response. */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /** Callback with the friends list. */
    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    /** Callback with the signed-in user. */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /**
     * The graph, by path: "/me" {id, name}, "/me/friends" [{id, name, picture}], "/me/apprequests"
     * {data: [{id, ...}]} and "/<request id>" {id, data}. Sign-in and game requests add to it;
     * callers may fill it.
     */
    public static final Map<String, Object> graph = new HashMap<>();

    private Bundle parameters;
    private final String path;
    private final Object callback;
    private HttpMethod method = HttpMethod.GET;

    private GraphRequest(String path, Object callback) {
        this.path = path;
        this.callback = callback;
    }

    /**
     * The token is ignored, so every caller gets the same answer for the path, while the SDK sends
     * the token with the request.
     */
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest("/me", callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, GraphJSONArrayCallback callback) {
        return new GraphRequest("/me/friends", callback);
    }

    public static GraphRequest newGraphPathRequest(AccessToken token, String path, Callback callback) {
        return new GraphRequest(path, callback);
    }

    /**
     * The parameters are kept but never read, so fields and other parameters change no answer.
     */
    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final void setHttpMethod(HttpMethod method) {
        this.method = method;
    }

    /**
     * This returns nothing, while the SDK's returns the running task. The answer always comes on a
     * later turn of the main looper.
     */
    public final void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    private void answer() {
        Object node = copy(graph.get(path));
        if (callback instanceof GraphJSONObjectCallback) {
            JSONObject object = node instanceof JSONObject ? (JSONObject) node : new JSONObject();
            ((GraphJSONObjectCallback) callback).onCompleted(object, new GraphResponse(object));
        } else if (callback instanceof GraphJSONArrayCallback) {
            // A missing path gives an empty array, and the response has no body. No error is ever
            // reported.
            JSONArray objects = node instanceof JSONArray ? (JSONArray) node : new JSONArray();
            ((GraphJSONArrayCallback) callback).onCompleted(objects, new GraphResponse(null));
        } else if (method == HttpMethod.DELETE) {
            delete(path);
            ((Callback) callback).onCompleted(new GraphResponse(null));
        } else {
            ((Callback) callback).onCompleted(new GraphResponse(node instanceof JSONObject ? (JSONObject) node : null));
        }
    }

    /** Drops the node and, for an app request, its entry in the user's list. */
    private static void delete(String path) {
        graph.remove(path);
        Object requests = graph.get("/me/apprequests");
        JSONArray data = requests instanceof JSONObject
                ? ((JSONObject) requests).optJSONArray("data") : null;
        for (int i = data == null ? -1 : data.length() - 1; i >= 0; i--) {
            JSONObject request = data.optJSONObject(i);
            if (request != null && path.equals("/" + request.optString("id"))) {
                data.remove(i);
            }
        }
    }

    /** Answers hold copies, so a caller's changes do not reach the graph. */
    private static Object copy(Object node) {
        try {
            if (node instanceof JSONObject) {
                return new JSONObject(node.toString());
            }
            return node instanceof JSONArray ? new JSONArray(node.toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
