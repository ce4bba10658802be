/*
 * Casts a result to the friends List and posts a ChallengeSelectRunnable holding it to the
 * activity's UI thread, where the challenge picker is shown.
 */
package com.torrania.cardgame;

import java.util.List;

public final class ChallengeListCallback implements ResultCallback {
    final SRActivity activity;

    public ChallengeListCallback(SRActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onResult(Object data) {
        List friendsList = (List) data;
        activity.runOnUiThread(new ChallengeSelectRunnable(this, friendsList));
    }
}
