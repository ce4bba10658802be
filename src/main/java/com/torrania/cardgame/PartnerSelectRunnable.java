/*
 * On the UI thread, hides progress and shows a picker titled Select Partner, for a partner
 * invitation, over the list; the chosen entry goes to PartnerSelectedCallback, which reaches the
 * activity via owner.owner.
 */
package com.torrania.cardgame;

import com.torrania.cardgame.view.SelectPartnerDialog;

import java.util.List;

final class PartnerSelectRunnable implements Runnable {
    final PartnerListCallback owner;
    final List partners;

    PartnerSelectRunnable(PartnerListCallback owner, List partners) {
        this.owner = owner;
        this.partners = partners;
    }

    @Override
    public void run() {
        owner.activity.hideProgress();
        owner.activity.showDialog(new SelectPartnerDialog(owner.activity,
                partners, "Select Partner", "partner invitation",
                new PartnerSelectedCallback(this)));
    }
}
