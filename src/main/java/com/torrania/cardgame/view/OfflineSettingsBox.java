/*
 * Shows a Settings box on the play_box layout. Its button passes the options JSON, which this
 * class never changes, to the activity's showSettings. Views are looked up once in the constructor
 * and kept in final fields, and the box holds no other state.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

/**
 * Declared final, so its layout and click behaviour can only be changed in this class.
 */
public final class OfflineSettingsBox extends Box {
  private final TextView bodyText;
  private final ImageButton settingsButton;

  public OfflineSettingsBox(final SRActivity activity, final JSONObject options) {
    // This uses the single-argument Box constructor. Its view must still contain playBoxBody,
    // playBoxButton and playBoxHeader, or these lookups fail.
    super(activity);
    this.bodyText = ((TextView) this.boxView.findViewById(R.id.playBoxBody));
    this.settingsButton = ((ImageButton) this.boxView.findViewById(R.id.playBoxButton));

    final TextView headerText = (TextView) this.boxView.findViewById(R.id.playBoxHeader);
    headerText.setText("Settings");
    this.settingsButton.setImageResource(R.drawable.settings_btn);
    this.bodyText.setText("Tap on Settings to see the options avilable for Offline games.");

    settingsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The same options object passed to this box is forwarded to the summary.
        activity.showSettings(options);
      }
    });

    // The settings button gets the same ViewHelper press feedback as the other boxes.
    ViewHelper.setPressFeedback(this.settingsButton);

  }

}
