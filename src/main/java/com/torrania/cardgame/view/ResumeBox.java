/*
 * Panel offering to resume a saved game. The button shows a progress message and calls
 * interaction.resumeGame. The body text tells when the last move was made and who was ahead, built
 * from the winningTeam, margin and lastMoveTime options.
 */
package com.torrania.cardgame.view;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class ResumeBox extends Box {
  private final TextView bodyText;
  private final TextView headerText;
  private final ImageButton resumeButton;

  public ResumeBox(final SRActivity activity, JSONObject options) {
    super(activity, R.layout.play_box);
    this.resumeButton = ((ImageButton) this.boxView.findViewById(R.id.playBoxButton));
    this.resumeButton.setImageResource(R.drawable.resume_btn);
    this.bodyText = ((TextView) this.boxView.findViewById(R.id.playBoxBody));
    this.headerText = ((TextView) this.boxView.findViewById(R.id.playBoxHeader));
    this.headerText.setText("Resume");
    this.resumeButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View paramView) {
        activity.showProgress("Resuming Game...");
        activity.interaction.resumeGame();
      }
    });
    
    // optInt yields 0 for a missing key, so an absent winningTeam reads as the player's team
    // leading; any value other than 0 or 1 adds no margin line.
    int winningTeam = options.optInt("winningTeam");
    int scoreMargin = options.optInt("margin");
    // A missing lastMoveTime gives 0, a date in 1970, which lands in the final branch.
    long lastMoveTime = options.optLong("lastMoveTime");
    Date date = new Date(lastMoveTime);    
    String marginString = "";
    if (winningTeam == 0) {
      marginString = "\n\nYou were winning by " + scoreMargin  + " points";            
    }
    else if (winningTeam == 1) {
      marginString = "\n\nYour opponents were winning by " + scoreMargin  + " points";      
    }
    // The five-minute test runs before the calendar tests, so a move at 23:58 seen at 00:01 reads
    // as "just playing" rather than yesterday. A lastMoveTime in the future gives a negative gap
    // and lands there too.
    long timeSinceLastMove = System.currentTimeMillis() - lastMoveTime;    
    DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    // last move within the past five minutes
    if (timeSinceLastMove < 5 * 60 * 1000L) {
      this.bodyText.setText("Resume the game you were just playing..." + marginString);
    }
    else if (DateUtils.isToday(lastMoveTime)) {
      this.bodyText.setText("Resume the game you played today at " + timeFormat.format(date) + marginString);
    }
    else if (DateUtils.isToday(lastMoveTime + 1000L * 60 * 60 * 24)) {
      // Shifting the move forward one day and testing isToday detects yesterday: a move at 21:00
      // yesterday plus 24 hours is 21:00 today.
      this.bodyText.setText("Resume the game you played yesterday at " + timeFormat.format(date) + marginString);
    }
    else {
    // Older moves show a medium-length date in the device locale, followed by the time.
    DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(activity);
    this.bodyText.setText("Resume the game you played on " + dateFormat.format(date) + " at " + timeFormat.format(date) + marginString);
    }
    
    ViewHelper.setPressFeedback(this.resumeButton);
  }

}
