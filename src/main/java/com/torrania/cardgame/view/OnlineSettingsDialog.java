/*
 * Shows three online toggles (sound, profile privacy and chat) as checkbox images with captions,
 * starting from the values in a settings JSON object. Each button's listener flips one flag
 * through its setter, which updates the field, the image and the caption, and then sends all three
 * flags to the activity's changeSettings. The chat and privacy setters share state: setChatEnabled
 * reads privacyHidden, so chat shows as off with its button disabled whenever privacy is hidden,
 * whichever setter ran last.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class OnlineSettingsDialog extends Dialog {
    private final SRActivity activity;
    private final ImageButton soundButton;
    private final ImageButton chatButton;
    private final ImageButton privacyButton;
    /**
     * When true, setChatEnabled keeps chatEnabled false no matter what value it is given.
     */
    private boolean privacyHidden;
    private boolean soundOn;
    private boolean chatEnabled;
    private TextView soundText;
    private TextView chatText;
    private TextView privacyText;

    /**
     * A disabled view gets no clicks, so this toggle only runs while privacy is visible.
     */
    private final View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            setChatEnabled(!chatEnabled);
            // The flags are read after the setter has run, so any value forced by the privacy rule
            // is what gets sent.
            activity.changeSettings(soundOn, privacyHidden, chatEnabled);
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Turning privacy on clears chatEnabled inside the setter, so turning privacy off
            // again brings chat back as off rather than restoring its earlier value.
            setPrivacyHidden(!privacyHidden);
            activity.changeSettings(soundOn, privacyHidden, chatEnabled);
        }
    };

    private final View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            setSoundOn(!soundOn);
            activity.changeSettings(soundOn, privacyHidden, chatEnabled);
        }
    };

    public OnlineSettingsDialog(SRActivity activity, JSONObject settings) {
        super(activity, R.style.FullscreenTheme);

        this.activity = activity;
        setContentView(R.layout.online_settings);

        soundButton = (ImageButton) findViewById(R.id.soundBoxBtn);
        ViewHelper.setPressFeedback(soundButton);
        soundButton.setOnClickListener(soundClickListener);

        chatButton = (ImageButton) findViewById(R.id.chatBoxBtn);
        ViewHelper.setPressFeedback(chatButton);
        chatButton.setOnClickListener(chatClickListener);

        privacyButton = (ImageButton) findViewById(R.id.privacyBoxBtn);
        ViewHelper.setPressFeedback(privacyButton);
        privacyButton.setOnClickListener(privacyClickListener);

        soundText = (TextView) findViewById(R.id.soundBoxText);
        chatText = (TextView) findViewById(R.id.chatBoxText);
        privacyText = (TextView) findViewById(R.id.privacyBoxText);

        // optBoolean gives false for a missing or non-boolean key, so absent settings start with
        // every toggle off; the privacyOn key feeds privacyHidden.
        setSoundOn(settings.optBoolean("soundOn"));
        setChatEnabled(settings.optBoolean("chatEnabled"));
        setPrivacyHidden(settings.optBoolean("privacyOn"));

        ((TextView) findViewById(R.id.navigationBarTxt)).setText("Online Settings");
        ((ImageView) findViewById(R.id.navigationBackBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * No other setting depends on sound, so this setter only stores the flag and swaps the image
     * and caption.
     */
    public final void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
        if (soundOn) {
            soundButton.setImageResource(R.drawable.checkbox_on);
            soundText.setText("Sound is enable in online games.");
        } else {
            soundButton.setImageResource(R.drawable.checkbox_off);
            soundText.setText("Sound is disable in online games.");
        }
    }

    public final void setPrivacyHidden(boolean privacyHidden) {
        this.privacyHidden = privacyHidden;
        if (privacyHidden) {
            privacyButton.setImageResource(R.drawable.checkbox_on);
            privacyText.setText("Your profile image and name will be hidden from others.");
            // privacyHidden is assigned before this call, so setChatEnabled takes its forced-off
            // branch and also disables the chat button.
            this.setChatEnabled(false);
        } else {
            // This re-applies the current chat flag now that privacyHidden is false, which
            // re-enables the button; for example, setup with chat true and privacy false shows
            // chat on.
            setChatEnabled(this.chatEnabled);
            privacyButton.setImageResource(R.drawable.checkbox_off);
            privacyText.setText("Your profile image and name will be visible to others.");
        }
    }

    /**
     * The requested value is stored first, then overwritten with false while privacyHidden is
     * true, so chat cannot be enabled for a hidden profile.
     */
    public final void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
        if (this.privacyHidden) {
            this.chatEnabled = false;
            chatButton.setImageResource(R.drawable.checkbox_off);
            chatText.setText("Anonymous players are not allowed to chat.");
            chatButton.setEnabled(false);
        } else {
            chatButton.setEnabled(true);
            if (chatEnabled) {
                chatButton.setImageResource(R.drawable.checkbox_on);
                chatText.setText("Chat is enabled in Online games.");
            } else {
                chatButton.setImageResource(R.drawable.checkbox_off);
                chatText.setText("Chat is disabled in Online games.");
            }
        }
    }
}
