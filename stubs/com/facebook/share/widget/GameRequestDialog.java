// Stand-in for the Facebook SDK's GameRequestDialog: show(content) records the request in the
// in-memory graph under a new id and reports success with that id to the registered callback on
// the main looper.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRequestDialog {

    /** The dialog's result: getRequestId() gives the request id. */
    public static final class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    private static int lastRequestId;

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public final void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public final void show(GameRequestContent content) {
        // Ids count up from 1 across every dialog instance, while the SDK's come from the server.
        final String requestId = String.valueOf(++lastRequestId);
        try {
            GraphRequest.graph.put("/" + requestId, new JSONObject().put("id", requestId)
                    .put("data", content.data).put("message", content.message)
                    .put("to", content.to));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final FacebookCallback<Result> registered = callback;
        // No dialog is shown, and a cancel or an error is never reported.
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.onSuccess(new Result(requestId)));
        }
    }
}
