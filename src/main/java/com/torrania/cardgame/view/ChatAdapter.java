/*
 * Backs the chat list: each ChatMessage in the items list becomes a row. Rows differ by the
 * sender's seat and team: South gets its own row layout, and the team picks the avatar placeholder
 * and the row's background.
 */
package com.torrania.cardgame.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.ChatMessage;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.Team;
import com.torrania.cardgameplayofflinefree.R;

import java.util.ArrayList;
import java.util.List;

public final class ChatAdapter extends BaseAdapter {
    private final SRActivity activity;
    private final LayoutInflater inflater;
    /**
     * Package-visible list the rows are read from; getCount and getView index straight into it.
     */
    final List<ChatMessage> items = new ArrayList<ChatMessage>();


    public ChatAdapter(SRActivity activity) {
        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = items.get(position);

        ViewGroup playerRow;
        if (convertView == null) {
            // Both branches inflate a new row, since a recycled row may have the other side's
            // layout; South uses my_chat_row and every other side uses chat_row.
            if (message.side == Side.South) {
                playerRow = (ViewGroup) inflater.inflate(R.layout.my_chat_row, null);
            } else {
                playerRow = (ViewGroup) inflater.inflate(R.layout.chat_row, null);
            }
        } else {
            if (message.side == Side.South) {
                playerRow = (ViewGroup) inflater.inflate(R.layout.my_chat_row, null);
            } else {
                playerRow = (ViewGroup) inflater.inflate(R.layout.chat_row, null);
            }
        }

        // The message is attached as the row's tag, so code holding the row can get back to its
        // message.
        playerRow.setTag(message);

        // get photo view
        ImageView playerPhotoView = (ImageView) playerRow.findViewById(R.id.playerPhoto);
        String playerName = message.playerName;
        String text = message.text;
        String photoUrl = message.photoUrl;

        // update ui based on updates
        ((TextView) playerRow.findViewById(R.id.playerName)).setText(playerName + " said");
        ((TextView) playerRow.findViewById(R.id.playerMessage)).setText(text);

        // Any team other than Red falls through to the green smiley.
        int drawable = message.side.team == Team.Red
                ? R.drawable.smiley_happy_red : R.drawable.smiley_happy_green;

        // With a photo URL the team smiley is only the placeholder while Glide loads; without one,
        // the smiley is shown directly.
        if (photoUrl != null) {
            Glide
                    .with(activity)
                    .load(photoUrl)
                    .centerCrop()
                    .placeholder(drawable)
                    .crossFade()
                    .into(playerPhotoView);
        } else
            playerPhotoView.setImageResource(drawable);

        // setup background
        if (message.side.team == Team.Red) {
            playerRow.setBackgroundResource(R.drawable.red_chat_label_background_with_border);
        } else {
            playerRow.setBackgroundResource(R.drawable.green_chat_label_background_with_border);
        }

        return playerRow;
    }
}
