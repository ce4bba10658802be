package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction.LoginSystem;
import com.torrania.cardgame.service.Transformer;
import com.torrania.cardgameplayofflinefree.R;

/**
 * Asks which login system to play online with, offering the systems LoginFactory can build. A pick
 * closes the dialog and hands the system to the callback.
 */
public final class LoginTask extends Dialog {

    public LoginTask(SRActivity activity, final Transformer<LoginSystem, Void> callback) {
        super(activity, R.style.SpadesDialog);
        int padding = (int) ViewHelper.dpToPx(activity, 16);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setBackgroundResource(R.drawable.last_round_popup_bg);
        content.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(activity);
        message.setTextAppearance(activity, R.style.LoginInstruction);
        message.setGravity(Gravity.CENTER);
        message.setText("Login to play online with");
        content.addView(message);

        for (final LoginSystem system : new LoginSystem[] {LoginSystem.Facebook, LoginSystem.Google}) {
            Button button = new Button(activity);
            button.setText(system.name());
            button.setOnClickListener(v -> {
                dismiss();
                callback.apply(system);
            });
            content.addView(button);
        }
        setContentView(content);
    }
}
