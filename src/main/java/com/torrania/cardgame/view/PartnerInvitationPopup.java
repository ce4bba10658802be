package com.torrania.cardgame.view;

import android.app.Dialog;
import android.widget.LinearLayout;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

/**
 * Notice shown once the partner invitation has gone out, while the private table waits for the
 * partner. Cancel only closes the notice: the player stays at the table and stays connected.
 */
public final class PartnerInvitationPopup extends Dialog {

    public PartnerInvitationPopup(SRActivity activity, JSONObject payload) {
        super(activity, R.style.SpadesDialog);
        LinearLayout content = ViewHelper.createPopupContent(activity, "Your invitation has been sent. Waiting for your partner to join the table...");

        ViewHelper.addImageView(activity, content, R.drawable.cancel_btn, v -> cancel());
        setContentView(content);
    }

    /**
     * Runs on dismiss, on cancel and when the table opens, so it may run more than once. It holds
     * nothing to release; the table and the connection are left as they are, so the partner can
     * still join.
     */
    public void onClosed() {
    }
}
