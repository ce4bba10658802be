package com.torrania.cardgame;

import org.json.JSONObject;

/**
 * Passes the chosen friend's id, empty when missing, to interaction.subscribe after showing
 * progress.
 */
final class ChallengeSelectedCallback implements ResultCallback {
    final ChallengeSelectRunnable owner;

    ChallengeSelectedCallback(ChallengeSelectRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(Object data) {
        JSONObject friend = (JSONObject) data;
        owner.owner.activity.showProgress("Creating Challenge...");
        owner.owner.activity.interaction.createChallenge(friend.optString("id"));
    }
}
