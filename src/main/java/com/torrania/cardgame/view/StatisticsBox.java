/*
 * Panel that turns a box into a statistics entry with a "Statistics" header, the stats button
 * image and fixed text. The button opens a StatsDialog built from the same options object and, on
 * about half the taps, also shows an interstitial ad.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.AdManager;
import com.torrania.cardgameplayofflinefree.R;

import java.util.Random;

import org.json.JSONObject;

public final class StatisticsBox extends Box {
  private final TextView bodyText;
  private final ImageButton statsButton;

  public StatisticsBox(final SRActivity activity, final JSONObject options) {
    super(activity);
    this.bodyText = ((TextView) this.boxView.findViewById(R.id.playBoxBody));
    this.statsButton = ((ImageButton) this.boxView.findViewById(R.id.playBoxButton));

    final TextView headerText = (TextView) this.boxView.findViewById(R.id.playBoxHeader);
    headerText.setText("Statistics");
    this.statsButton.setImageResource(R.drawable.stats_btn);
    this.bodyText.setText("View statistics for your offline games against Robots");
    statsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        activity.showDialog(new StatsDialog(activity, options));
        // nextInt(2) returns 0 or 1 with equal odds, so roughly one tap in two shows the ad,
        // always after the dialog has been shown.
        if (new Random().nextInt(2) == 1) {
          AdManager.showInterstitial(activity);
        }
      }
    });
    ViewHelper.setPressFeedback(this.statsButton);

  }

}
