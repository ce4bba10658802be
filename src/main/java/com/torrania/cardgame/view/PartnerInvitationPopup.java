/*
 * Shows a centred dialog in the SpadesDialog style holding a waiting message and a Cancel image.
 * The Cancel image calls Dialog.cancel, which closes the dialog. The popup keeps no fields of its
 * own: both the message and the size are fixed in the constructor.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.FrameLayout;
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

        // Cancel keeps its image's own size, and the body is three quarters of the screen wide
        // and as tall as its content, centred, like MessageDialog. The background's own height is
        // the body's least height, so the message and Cancel are centred in it.
        content.setGravity(Gravity.CENTER);
        // addImageView returns the view it added, so its layout params can be set in the same
        // statement; these WRAP_CONTENT params replace any that addImageView gave it.
        ViewHelper.addImageView(activity, content, R.drawable.cancel_btn, v -> cancel())
                .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The width comes from the current display: 1080 pixels gives 1080 * 3 / 4 = 810, and
        // integer division drops any remainder, so 1081 also gives 810.
        setContentView(content, new FrameLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels * 3 / 4,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Runs on dismiss, on cancel and when the table opens, so it may run more than once. It holds
     * nothing to release; the table and the connection are left as they are, so the partner can
     * still join.
     */
    public void onClosed() {
    }
}
