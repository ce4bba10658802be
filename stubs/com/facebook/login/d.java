// Stand-in for the Facebook SDK's LoginManager (login.d): sign-in succeeds at once with the local
// user of the in-memory graph and reports to the registered callback on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.f;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class d {

    private static d instance;

    public final SharedPreferences a;
    private f callback;

    private d(SharedPreferences preferences) {
        this.a = preferences;
    }

    public static d a() {
        if (instance == null) {
            instance = new d(ActivityThread.currentApplication()
                    .getSharedPreferences("com.facebook.loginManager", Context.MODE_PRIVATE));
        }
        return instance;
    }

    public final void a(com.facebook.d callbackManager, f callback) {
        this.callback = callback;
    }

    /** Signs in the graph's "/me" (adding a local user when there is none). */
    public final void a(Activity activity, Collection<String> permissions) {
        Object me = GraphRequest.graph.get("/me");
        if (!(me instanceof JSONObject)) {
            try {
                me = new JSONObject().put("id", "local").put("name", "Local Player");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            GraphRequest.graph.put("/me", me);
        }
        final AccessToken token =
                new AccessToken("token-" + ((JSONObject) me).optString("id"), permissions);
        AccessToken.a(token);
        final f registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.a(token));
        }
    }
}
