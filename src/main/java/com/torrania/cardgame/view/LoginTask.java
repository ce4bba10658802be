/*
 * Builds a dialog in the SpadesDialog style with one button per login system, Facebook then
 * Google, each labelled with its enum name. A tap dismisses the dialog and then passes the chosen
 * system to the callback, whose result is ignored.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;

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
        LinearLayout content = ViewHelper.createPopupContent(activity, "Login to play online with");

        for (final LoginSystem system : new LoginSystem[] {LoginSystem.Facebook, LoginSystem.Google}) {
            Button button = new Button(activity);
            button.setText(system.name());
            button.setOnClickListener(v -> {
                // Because the dialog is dismissed first, it is already closed when the callback
                // runs, even if the callback opens another dialog.
                dismiss();
                callback.apply(system);
            });
            content.addView(button);
        }
        setContentView(content);
    }
}
