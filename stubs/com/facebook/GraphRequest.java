// Stand-in for the Facebook SDK's GraphRequest: b() answers once, posted to the main looper, from
// the in-memory graph below instead of the network.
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
    public interface b {
        void a(k response);
    }

    /** Callback with the friends list. */
    public interface c {
        void a(JSONArray friends);
    }

    /** Callback with the signed-in user. */
    public interface d {
        void a(JSONObject user);
    }

    /**
     * The graph, by path: "/me" {id, name}, "/me/friends" [{id, name, picture}], "/me/apprequests"
     * {data: [{id, ...}]} and "/<request id>" {id, data}. Sign-in and game requests add to it;
     * callers may fill it.
     */
    public static final Map<String, Object> graph = new HashMap<>();

    public Bundle d;
    private final String path;
    private final Object callback;
    private HttpMethod method = HttpMethod.GET;

    private GraphRequest(String path, Object callback) {
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest a(AccessToken token, d callback) {
        return new GraphRequest("/me", callback);
    }

    public static GraphRequest a(AccessToken token, c callback) {
        return new GraphRequest("/me/friends", callback);
    }

    public static GraphRequest a(AccessToken token, String path, b callback) {
        return new GraphRequest(path, callback);
    }

    public final void a(HttpMethod method) {
        this.method = method;
    }

    public final void b() {
        new Handler(Looper.getMainLooper()).post(this::answer);
    }

    private void answer() {
        Object node = copy(graph.get(path));
        if (callback instanceof d) {
            ((d) callback).a(node instanceof JSONObject ? (JSONObject) node : new JSONObject());
        } else if (callback instanceof c) {
            ((c) callback).a(node instanceof JSONArray ? (JSONArray) node : new JSONArray());
        } else if (method == HttpMethod.DELETE) {
            delete(path);
            ((b) callback).a(new k(null));
        } else {
            ((b) callback).a(new k(node instanceof JSONObject ? (JSONObject) node : null));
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
