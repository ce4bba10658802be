// Stand-in for the Facebook SDK's LoginManager: sign-in succeeds at once with the local user of
// the in-memory graph and reports to the registered callback on the main looper; logOut() clears
// the current token and turns express login off.
package com.facebook.login;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    private static LoginManager instance;

    private final SharedPreferences sharedPreferences;
    private FacebookCallback<LoginResult> callback;

    private LoginManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager(ActivityThread.currentApplication()
                    .getSharedPreferences("com.facebook.loginManager", Context.MODE_PRIVATE));
        }
        return instance;
    }

    /**
     * The callback manager is ignored, so results reach the callback directly rather than through
     * onActivityResult.
     */
    public final void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Signs in the graph's "/me" (adding a local user when there is none). */
    public final void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No activity or dialog is started and every permission asked for is granted. The SDK can
        // also report a cancel or an error, which this never does.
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
        AccessToken.setCurrentAccessToken(token);
        final FacebookCallback<LoginResult> registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.onSuccess(new LoginResult()));
        }
    }

    public final void logOut() {
        AccessToken.setCurrentAccessToken(null);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("express_login_allowed", false);
        editor.apply();
    }
}
