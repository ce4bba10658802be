package com.torrania.cardgame.view;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the winner line once its reveal animation ends, undoing the INVISIBLE
 * set at construction.
 */
final class ShowWinnerListener
  implements Animation.AnimationListener
{
  final TrickWinnerDialog.TrickView trickView;
  
  ShowWinnerListener(TrickWinnerDialog.TrickView trickView)
  {
    this.trickView = trickView;
  }
  
  public final void onAnimationEnd(Animation animation)
  {
    this.trickView.winnerText.setVisibility(View.VISIBLE);
  }
  
  public final void onAnimationRepeat(Animation animation) {}
  
  public final void onAnimationStart(Animation animation) {}
}
