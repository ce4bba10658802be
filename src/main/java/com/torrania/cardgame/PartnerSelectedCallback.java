/*
 * Receives the chosen partner as a JSONObject, shows a progress message, and asks the activity's
 * service to start a private table with the id read by optString.
 */
package com.torrania.cardgame;

import org.json.JSONObject;

final class PartnerSelectedCallback implements ResultCallback {
    final PartnerSelectRunnable owner;

    PartnerSelectedCallback(PartnerSelectRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        JSONObject partner = (JSONObject) data;
        owner.owner.activity.showProgress("Creating Private Table...");
        owner.owner.activity.interaction.startPrivateTable(partner.optString("id"));
    }
}
