/*
 * Handles the app-requests fetch that FacebookPresenter.login starts. It turns the response into
 * separate DELETE calls, made with the current access token, and reports each one to
 * DeleteAppRequestListener.
 */
package com.torrania.cardgame;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Handles the /me/apprequests fetch from login. A null body does nothing.
 */
final class AppRequestsListener implements GraphRequest.Callback {

    final FacebookPresenter presenter;

    AppRequestsListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCompleted(GraphResponse r) {
        JSONObject result = r.getJSONObject();
        if (result != null) {
            // Deletes every pending app request except the first one
            for (int i = 1; i < result.optJSONArray("data").length(); i++) {
                String id = result.optJSONArray("data").optJSONObject(i).optString("id");
                // Each delete targets "/" plus the entry's id. With three entries, two deletes go
                // out, for indexes 1 and 2, and they may complete in any order.
                GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/" + id, new DeleteAppRequestListener(presenter));
                request.setHttpMethod(HttpMethod.DELETE);
                request.executeAsync();
            }
        }
    }
}
