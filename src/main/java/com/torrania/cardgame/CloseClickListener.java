/*
 * Dialog button handler that just dismisses the dialog whose button was pressed, whichever button
 * it was.
 */
package com.torrania.cardgame;

import android.content.DialogInterface;

public final class CloseClickListener implements DialogInterface.OnClickListener {
    final SRActivity activity;

    public CloseClickListener(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
