/*
 * Builds the challenge box on the shared play_box layout after Box has inflated boxView. It sets a
 * header, a body whose text depends on the data's yourTurnCount, and an image button. Tapping the
 * button shows a progress message and asks the activity's interaction object to open the challenge
 * menu. All view lookups happen once, in the constructor.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

/**
 * A box promoting the challenge function.
 */
public final class ChallengeBox extends Box {
    private final ImageButton button;
    private final TextView body;
    private final TextView header;

    public ChallengeBox(final SRActivity srActivity, JSONObject data) {
        // Uses the default play_box layout and swaps in the challenge image for its button.
        super(srActivity);
        button = (ImageButton) boxView.findViewById(R.id.playBoxButton);
        button.setImageResource(R.drawable.challenge_btn);

        body = (TextView) boxView.findViewById(R.id.playBoxBody);
        header = (TextView) boxView.findViewById(R.id.playBoxHeader);
        header.setText("Challenges");

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress indicator is shown before the challenges request is made.
                srActivity.showProgress("Loading Challenges...");
                // The menu is opened through the activity's interaction object; this box keeps no
                // reference to the challenges it leads to.
                srActivity.interaction.openChallengeMenu();
            }
        });

        // A missing count reads as 0, which shows the text without the in-progress line.
        long yourTurnCount = data.optLong("yourTurnCount");
        String activityText;
        // The line counting challenges in progress is added only when there is at least one.
        if (yourTurnCount > 0) {
            // With a count of 3, the text ends, after a blank line, in "You have 3 challenge(s) in
            // progress".
            activityText = "Start a challenge!\n\nImprove your rating/ranking by comparing scores on a game with same cards dealt." +
                    "\n\nYou have " + yourTurnCount + " challenge(s) in progress";
        } else
            activityText = "Start a challenge!\n\nImprove your rating/ranking by comparing scores on a game with same cards dealt.";

        body.setText(activityText);

        // Gives the button the shared press feedback from ViewHelper, as the other boxes do.
        ViewHelper.setPressFeedback(button);
    }
}
