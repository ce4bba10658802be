package com.torrania.cardgame;

import com.facebook.GraphRequest;

import org.json.JSONObject;

/**
 * Handles the name lookup from inviteFriends. A missing name is stored as "".
 */
final class NameResponseListener implements GraphRequest.d {

    final FacebookPresenter presenter;

    NameResponseListener(FacebookPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void a(JSONObject paramJSONObject) {
        presenter.activity.setSocialToken(paramJSONObject.optString("name"));
        new StringBuilder("Name Response:").append(paramJSONObject);
    }
}
