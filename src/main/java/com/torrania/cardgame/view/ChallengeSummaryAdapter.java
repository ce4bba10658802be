/*
 * Fills a list row for each challenge in a JSON array, showing the opponent's name, both scores
 * and the profile photo. Rows are built from the challenge_summary_table_row layout, or a recycled
 * row is reused, and then filled from that position's JSON object.
 */
package com.torrania.cardgame.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a list of existing challenges.
 */
public final class ChallengeSummaryAdapter extends BaseAdapter {
    private final SRActivity activity;
    private final JSONArray challenges;
    private final LayoutInflater inflater;

    public ChallengeSummaryAdapter(SRActivity activity, JSONArray challenges) {
        this.activity = activity;
        this.challenges = challenges;
        this.inflater = activity.getLayoutInflater();
    }

    public int getCount() {
        return challenges.length();
    }

    public Object getItem(int position) {
        // Returns null for an out-of-range position instead of throwing.
        return challenges.opt(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are only stable while the array is unchanged.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup view;
        // A recycled row is refilled in place; only a fresh row is inflated.
        if (convertView == null) {
            view = (ViewGroup) inflater.inflate(R.layout.challenge_summary_table_row, null);
        } else {
            view = (ViewGroup) convertView;
        }

        // get photo view
        ImageView playerPhotoView = (ImageView) view.findViewById(R.id.opponentPhoto);
        // Each element must be a JSONObject with "opponent" and "you" objects; if either is
        // missing, the calls below throw NullPointerException.
        JSONObject challengeSummary = (JSONObject) challenges.opt(position);
        JSONObject opponent = challengeSummary.optJSONObject("opponent");
        JSONObject you = challengeSummary.optJSONObject("you");
        String name = opponent.optString("name");
        // Missing scores read as 0, so a summary with no scores shows "0 Vs 0"; with scores 12 and
        // 7 it shows "12 Vs 7".
        String youVsOpponentPoints = you.optLong("score") + " Vs " + opponent.optLong("score");
        String playerProfilePhoto = challengeSummary.optString("profileUrl");
        String timeSinceLastMove = you.optString("timeSinceLastMove");

        // update ui based on updates
        ((TextView) view.findViewById(R.id.opponentName)).setText(name);
        ((TextView) view.findViewById(R.id.youVsOpponentPoints)).setText(youVsOpponentPoints);

        if (playerProfilePhoto != null) {
            // Glide shows the red profile icon while the photo loads, then fades it into a
            // centre-cropped image.
            Glide
                    .with(activity)
                    .load(playerProfilePhoto)
                    .centerCrop()
                    .placeholder(R.drawable.red_profile_icon)
                    .crossFade()
                    .into(playerPhotoView);
        }

        return view;
    }
}
