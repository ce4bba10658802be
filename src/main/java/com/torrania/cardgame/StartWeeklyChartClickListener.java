/*
 * Dialog button handler that closes its dialog, then reconnects online through startWeeklyChart so
 * the weekly report opens once the lobby loads.
 */
package com.torrania.cardgame;

import android.content.DialogInterface;

public final class StartWeeklyChartClickListener implements DialogInterface.OnClickListener {
    final SRActivity activity;

    public StartWeeklyChartClickListener(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.startWeeklyChart();
    }
}
