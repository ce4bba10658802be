/*
 * On the UI thread, hides progress and opens a picker titled Challenge over the friends list; the
 * picked friend goes to ChallengeSelectedCallback, which reaches the activity back through
 * owner.owner.
 */
package com.torrania.cardgame;

import com.torrania.cardgame.view.SelectPartnerDialog;

import java.util.List;

final class ChallengeSelectRunnable implements Runnable {
    final ChallengeListCallback owner;
    final List friends;

    ChallengeSelectRunnable(ChallengeListCallback owner, List friends) {
        this.owner = owner;
        this.friends = friends;
    }

    @Override
    public final void run() {
        owner.activity.hideProgress();
        owner.activity.showDialog(new SelectPartnerDialog(owner.activity,
                friends, "Challenge", "challenge",
                new ChallengeSelectedCallback(this)));
    }
}
