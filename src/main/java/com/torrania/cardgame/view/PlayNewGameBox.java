/*
 * Panel that starts a new Spades game. When the options flag a game in progress, the play button
 * first asks for confirmation in a MessageDialog. Its yes image dismisses the dialog and calls
 * interaction.newGame, and its no image only dismisses it.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class PlayNewGameBox extends Box {
  private final TextView bodyText;
  private final ImageButton playButton;
  final boolean gameInProgress;

  public PlayNewGameBox(final SRActivity activity, JSONObject options) {
    super(activity, R.layout.play_box);
    this.bodyText = ((TextView) this.boxView.findViewById(R.id.playBoxBody));
    this.playButton = ((ImageButton) this.boxView.findViewById(R.id.playBoxButton));

    // Read once here, and a missing key gives false. The listener below captures this fixed value
    // for the life of the box.
    this.gameInProgress = options.has("gameInProgress") && options.optBoolean("gameInProgress"); 
    this.playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        if (gameInProgress) {
          final MessageDialog dialog = new MessageDialog(activity, "You have a game in progress. Do you want to discard it and start a new game?");
          dialog.addImage(R.drawable.yes_btn, v -> { dialog.dismiss(); activity.interaction.newGame(); });
          dialog.addImage(R.drawable.no_btn, v -> dialog.dismiss());
          activity.showDialog(dialog);
          // Returning here stops the tap from starting a game before the player answers.
          return;
        }
        // With no game in progress, the tap goes straight to interaction.newGame().
        activity.interaction.newGame();
      }
    });
    
    this.bodyText.setText("Start a new Spades game...");
    ViewHelper.setPressFeedback(this.playButton);
  }

  
}
