/*
 * View click handler that hands off to prepareJoin, which reconnects online and joins a table once
 * the lobby loads.
 */
package com.torrania.cardgame;

import android.view.View;

public final class PrepareJoinClickListener implements View.OnClickListener {
    final SRActivity activity;

    public PrepareJoinClickListener(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.prepareJoin();
    }
}
