/*
 * Builds the online-play panel from a status JSON object. The body text reports how many players
 * are online and the average wait, or shows a ban message, and the play button calls the
 * activity's joinTable. The invite-partner button is wired only when the activity logged in with
 * Facebook. It then shows a progress message and asks socialLogin to load friends into a
 * PartnerListCallback. Under any other login system the button is removed from the box view.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.PartnerListCallback;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class OnlinePlayBox extends Box {
  private final TextView bodyText;
  private final ImageButton invitePartnerButton;
  private final View.OnClickListener invitePartnerListener;
  private final ImageButton playButton;
  private final View.OnClickListener playListener;

  public OnlinePlayBox(final SRActivity paramSRActivity, JSONObject paramJSONObject) {
    super(paramSRActivity, R.layout.online_play_box);
    this.playListener = new View.OnClickListener() {
      public void onClick(View view) {
        OnlinePlayBox.this.activity.joinTable();
      }
    };
    this.invitePartnerListener = new View.OnClickListener() {
      @Override
      public void onClick(View paramView) {
        SRActivity activity = OnlinePlayBox.this.activity;
        activity.showProgress("Querying Friends...");
        activity.socialLogin.loadFriends(new PartnerListCallback(activity));
      }
    };
    this.bodyText = ((TextView) this.boxView.findViewById(R.id.playBoxBody));
    this.playButton = ((ImageButton) this.boxView.findViewById(R.id.playBoxButton));
    this.invitePartnerButton = ((ImageButton) this.boxView.findViewById(R.id.invitePartnerButton));

    // With no roguePlayer key at all, neither branch runs, so the body text and the play button's
    // visibility stay as the layout defines them.
    if (paramJSONObject.has("roguePlayer")) {
      // Boolean.valueOf gives true only for the text "true" in any letter case; any other value,
      // including an empty string, counts as false.
      if (Boolean.valueOf(paramJSONObject.optString("roguePlayer")).booleanValue()) {
        // GONE also removes the button from layout.
        this.playButton.setVisibility(View.GONE);
        this.bodyText.setText("You quit the game in progress too many times. You will be able to play once the Game is over.");
      }
      else {
        // Missing keys fall back to "0" players and "60" seconds, and optString also turns numeric
        // values into text. For example, playersOnline 12 with no averageWaitingTime gives "12
        // players are playing online now. Average waiting time - 60 Seconds. ".
        String str = "" + (paramJSONObject.has("playersOnline") ? paramJSONObject.optString("playersOnline") : "0") + " players are playing online now. Average waiting time - " + (paramJSONObject.has("averageWaitingTime") ? paramJSONObject.optString("averageWaitingTime") : "60") + " Seconds. ";
        this.playButton.setVisibility(View.VISIBLE);
        if (paramSRActivity.loginSystem == Interaction.LoginSystem.Facebook) {
          this.bodyText.setText(str + "\n\n" + "Tap on partner to choose a friend to play as your partner in an Online game.");
        }
        else {
          this.bodyText.setText(str);
        }
      }
    }
    // The play listener is attached even when the button was hidden for a flagged player.
    this.playButton.setOnClickListener(this.playListener);
    if (paramSRActivity.loginSystem == Interaction.LoginSystem.Facebook) {
      this.invitePartnerButton.setOnClickListener(this.invitePartnerListener);
    }
    else if ((this.boxView instanceof ViewGroup)){
      ((ViewGroup) this.boxView).removeView(this.invitePartnerButton);
    }
    ViewHelper.setPressFeedback(this.playButton);
    ViewHelper.setPressFeedback(this.invitePartnerButton);
  }
}
