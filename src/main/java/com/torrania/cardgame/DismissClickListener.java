/*
 * Dialog button handler that dismisses the dialog for any button index; nothing on the activity
 * changes.
 */
package com.torrania.cardgame;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    final SRActivity activity;

    public DismissClickListener(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
