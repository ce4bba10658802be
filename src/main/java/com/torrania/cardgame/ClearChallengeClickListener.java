/*
 * Runs when a view in a MessageDialog is clicked. The order matters: the old service is
 * disconnected and challengeId nulled before connect() builds and starts a new service, so the new
 * session sees no challenge id on the activity.
 */
package com.torrania.cardgame;

import android.view.View;

import com.torrania.cardgame.view.MessageDialog;

/**
 * Dismisses, calls interaction.disconnect(), and clears challengeId before the activity connects
 * again.
 */
final class ClearChallengeClickListener implements View.OnClickListener {
    final SRActivity activity;
    final MessageDialog dialog;

    ClearChallengeClickListener(SRActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.interaction.disconnect();
        activity.challengeId = null;
        activity.connect();
    }
}
