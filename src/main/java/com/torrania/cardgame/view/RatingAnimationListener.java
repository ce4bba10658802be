/*
 * When the animation it listens to ends, refreshes the popup's preference sentence and thumbs from
 * the player data, then shrinks preferenceText from 120 % to normal size about its bottom centre
 * over 100 ms.
 */
package com.torrania.cardgame.view;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

final class RatingAnimationListener implements Animation.AnimationListener {
    final PlayerRatingDialog.RatingPopupView popupView;

    RatingAnimationListener(PlayerRatingDialog.RatingPopupView popupView) {
        this.popupView = popupView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Requires a popup for a non-South seat, where the thumbs and preferenceText exist.
        popupView.updatePreference();

        ScaleAnimation scale = new ScaleAnimation(1.2f, 1f,
                1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1f);
        scale.setDuration(100);

        popupView.preferenceText.startAnimation(scale);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
