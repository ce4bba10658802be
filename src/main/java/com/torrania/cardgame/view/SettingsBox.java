/*
 * Reuses the generic play-box layout from Box as a settings entry by setting its header, button
 * icon and body text; the button passes the JSON it was built with to the activity's showSettings.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class SettingsBox extends Box {
    private final TextView bodyText;
    private final ImageButton settingsButton;

    public SettingsBox(final SRActivity activity, final JSONObject json) {
        super(activity);

        // boxView is inherited from Box, so super(activity) must have set it before these lookups
        // run.
        bodyText = (TextView) boxView.findViewById(R.id.playBoxBody);
        settingsButton = (ImageButton) boxView.findViewById(R.id.playBoxButton);

        ((TextView) boxView.findViewById(R.id.playBoxHeader)).setText("Settings");
        settingsButton.setImageResource(R.drawable.settings_btn);
        bodyText.setText("Change your Online Settings. These settings are linked to your login account.");

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Every click passes the same json object that was given to the constructor.
                activity.showSettings(json);
            }
        });

        ViewHelper.setPressFeedback(settingsButton);
    }
}
