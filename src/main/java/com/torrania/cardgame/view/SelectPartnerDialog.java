/*
 * A full-screen picker built on a ListView backed by PartnerAdapter, with a non-selectable invite
 * footer and, when partners exist, a non-selectable message header. An item click hands that row's
 * JSON object to the callback without dismissing the dialog, so closing it is left to the caller.
 * The invite button opens a Facebook SDK game request aimed only at friends who do not use the app
 * yet.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.torrania.cardgame.ResultCallback;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Lists possible partners. Picking one is reported through the callback; back closes the list.
 */
public final class SelectPartnerDialog extends Dialog {
    private final SRActivity activity;

    public SelectPartnerDialog(SRActivity activity, List<JSONObject> possiblePartners, String title, String headerTxt, ResultCallback<JSONObject> callback) {
        super(activity, R.style.FullscreenTheme);

        this.activity = activity;
        setContentView(R.layout.select_partner);

        ViewGroup inviteFriendsBox = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.invite_friends_box, null);

        final PartnerAdapter partnerAdapter = new PartnerAdapter(activity, possiblePartners);
        final ListView partnerList = (ListView)findViewById(R.id.partnerList);
        // Passing false for isSelectable keeps taps on the footer from reaching the item click
        // listener.
        partnerList.addFooterView(inviteFriendsBox, null, false);
        partnerList.setFooterDividersEnabled(true);

        // With no partners only the invite footer appears; the header message is added only when
        // there is a partner to tap.
        if (!possiblePartners.isEmpty()) {
            ViewGroup messageBox = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.invite_friends_message_box, null);
            // The header and footer are added before setAdapter, which older Android versions
            // require for list headers.
            partnerList.addHeaderView(messageBox, null, false);
            TextView msgView = (TextView) messageBox.findViewById(R.id.inviteFriendsMsg);
            msgView.setText("Friends below are using Spades Reflex. Tap on one of them to initiate a " + headerTxt);
        }

        partnerList.setAdapter(partnerAdapter);

        partnerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> listView, View clickedView, int position, long id) {
                // getItemAtPosition counts the header, so the position is resolved through the
                // list and not through partnerAdapter; with the header present, position 1 is the
                // first partner.
                callback.onResult((JSONObject) partnerList.getItemAtPosition(position));
            }
        });

        ImageView inviteBtn = (ImageView) inviteFriendsBox.findViewById(R.id.inviteBtn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                GameRequestDialog shareDialog = new GameRequestDialog(activity);
                GameRequestContent.Builder gameReqBuilder = new GameRequestContent.Builder();

                gameReqBuilder.setMessage("Spades Reflex is an addictive Spades Game!");
                gameReqBuilder.setTitle("Spades spades!");
                gameReqBuilder.setActionType(GameRequestContent.ActionType.SEND);
                gameReqBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
                // The activity's sessionId goes into the request as its object id, alongside the
                // send action and the non-user filter.
                gameReqBuilder.setObjectId(activity.sessionId);

                shareDialog.show(gameReqBuilder.build());
            }
        });

        ViewHelper.setPressFeedback(inviteBtn);


        ((ImageView) findViewById(R.id.navigationBackBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Back closes the dialog without choosing a partner.
                dismiss();
            }
        });

        ((TextView) findViewById(R.id.navigationBarTxt)).setText(title);
    }
}
