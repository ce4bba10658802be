/*
 * Both references come from the constructor and stay fixed, but activity.interaction is read at
 * click time, so whichever interaction is current then gets disconnected; if disconnect() throws,
 * the dialog stays open.
 */
package com.torrania.cardgame;

import android.view.View;

import com.torrania.cardgame.view.MessageDialog;

/**
 * Does the same as DisconnectClickListener: interaction.disconnect() first, then dismisses the dialog.
 */
final class DisconnectCancelClickListener implements View.OnClickListener {
    final SRActivity activity;
    final MessageDialog dialog;

    DisconnectCancelClickListener(SRActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.interaction.disconnect();
        dialog.dismiss();
    }
}
