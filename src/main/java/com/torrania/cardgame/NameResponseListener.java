package com.torrania.cardgame;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

/**
 * Handles the name lookup from login. A missing name is stored as "".
 */
final class NameResponseListener implements GraphRequest.GraphJSONObjectCallback {

    final FacebookPresenter presenter;

    NameResponseListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onCompleted(JSONObject paramJSONObject, GraphResponse response) {
        presenter.activity.setSocialToken(paramJSONObject.optString("name"));
    }
}
