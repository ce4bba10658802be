/*
 * Builds the coins box from the server's subscription JSON. It picks a header and body text for
 * one of four states (expired, trial, ending soon, otherwise). The purchase button is hidden only
 * in the last state, and tapping it shows a progress message through the activity.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

/**
 * A box walking the player through subscription to the game.
 */
public final class SubscriptionBox extends Box {
    /**
     * Replaced in the constructor by the "coinsLeft" value from the data.
     */
    private String coinsLeft = "90";

    private final ImageButton button;
    private final TextView body;
    private final TextView header;
    private JSONObject subscriptionData;

    public SubscriptionBox(final SRActivity activity, JSONObject data) {
        super(activity, R.layout.subscription_box);
        subscriptionData = data;

        button = (ImageButton) boxView.findViewById(R.id.subscriptionBoxButton);
        body = (TextView) boxView.findViewById(R.id.subscriptionBoxBody);
        header = (TextView) boxView.findViewById(R.id.subscriptionBoxHeader);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showProgress("Connecting to play store");
            }
        });
        // The button has both a click listener and a press-darkening touch listener; the touch
        // listener returns false, so clicks still reach onClick.
        ViewHelper.setPressFeedback(button);

        // optBoolean turns a missing flag into false, and optString turns missing coins into an
        // empty string.
        boolean subscriptionExpired = subscriptionData.optBoolean("subscriptionExpired");
        coinsLeft = subscriptionData.optString("coinsLeft");
        boolean isTrial = subscriptionData.optBoolean("trial");

        String bodyText;
        // Order matters: expired wins over trial, and trial wins over endingSoon, so data with
        // both "trial" and "endingSoon" true gets the free-coins text.
        if (subscriptionExpired) {
            header.setText("No coins left");
            bodyText = "You have no coins left. Please purchase coins to continue playing Online." +
                    " \n\nEach coin lets you play unlimited number of games for one day." +
                    "\n\nTap on Purchase to buy 365 coins.";
        } else if (isTrial) {
            header.setText("Free coins");
            bodyText = "You have " + coinsLeft + " of your free coins left. " +
                    "Each coin lets you play unlimited games for one day. " +
                    "Tap on Purchase to buy 365 coins.";
        } else if (subscriptionData.optBoolean("endingSoon")) {
            header.setText("Low on coins!");
            bodyText = "You have only " + coinsLeft + " coins left. " +
                    "Tap on Purchase to buy 365 coins for $0.99." +
                    "\n\nEach coin lets you play unlimited games for one day.";
        } else {
            header.setText("Coins");
            bodyText = "You have " + coinsLeft + " coins left. " +
                    "Each coin lets you play unlimited games for one day. " +
                    "When you are about to run out of coins, you will be allowed to purchase more.";

            // Hide purchase button
            button.setVisibility(View.GONE);
        }
        body.setText(bodyText);
    }
}
