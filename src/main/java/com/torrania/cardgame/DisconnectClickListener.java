/*
 * Keeps the activity and dialog passed at construction and ignores the clicked View, so any view
 * wired to it acts the same; dismiss() runs only after disconnect() has returned.
 */
package com.torrania.cardgame;

import android.view.View;

import com.torrania.cardgame.view.MessageDialog;

/**
 * Click handler that calls interaction.disconnect() on the activity's current interaction, then
 * closes the dialog.
 */
final class DisconnectClickListener implements View.OnClickListener {
    final SRActivity activity;
    final MessageDialog dialog;

    DisconnectClickListener(SRActivity activity, MessageDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        activity.interaction.disconnect();
        dialog.dismiss();
    }
}
