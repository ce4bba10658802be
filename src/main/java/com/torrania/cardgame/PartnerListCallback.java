/*
 * Casts a result to the partner List and posts a PartnerSelectRunnable holding it to the UI
 * thread, which shows the partner picker.
 */
package com.torrania.cardgame;

import java.util.List;

public final class PartnerListCallback implements ResultCallback {
    final SRActivity activity;

    public PartnerListCallback(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object data) {
        List partnerList = (List) data;
        activity.runOnUiThread(new PartnerSelectRunnable(this, partnerList));
    }
}
