// Stand-in for the Facebook SDK's game-request dialog (share.widget.a): b() records the request in
// the in-memory graph under a new id and reports success with that id to the registered callback
// on the main looper.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.d;
import com.facebook.f;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONException;
import org.json.JSONObject;

public class a {

    /** The dialog's result: a holds the request id. */
    public static final class a_2 {
        public final String a;

        a_2(String requestId) {
            this.a = requestId;
        }
    }

    private static int lastRequestId;

    private f callback;

    public a(Activity activity) {
    }

    public final void a(d callbackManager, f callback) {
        this.callback = callback;
    }

    public final void b(GameRequestContent content) {
        final String requestId = String.valueOf(++lastRequestId);
        try {
            GraphRequest.graph.put("/" + requestId, new JSONObject().put("id", requestId)
                    .put("data", content.data).put("message", content.message)
                    .put("to", content.to));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final f registered = callback;
        if (registered != null) {
            new Handler(Looper.getMainLooper()).post(() -> registered.a(new a_2(requestId)));
        }
    }
}
