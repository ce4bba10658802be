/*
 * Closes the challenge message dialog when its cancel view is tapped, and records on the activity
 * that no challenge is pending, that one was just cancelled, and when, in epoch milliseconds.
 */
package com.torrania.cardgame;

import android.view.View;

import com.torrania.cardgame.view.MessageDialog;

public final class ChallengeCancelClickListener implements View.OnClickListener {
    final SRActivity activity;
    final MessageDialog dialog;

    public ChallengeCancelClickListener(SRActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.challengePending = false;
        activity.recentlyCancelled = true;
        activity.cancelTimestamp = System.currentTimeMillis();
    }
}
