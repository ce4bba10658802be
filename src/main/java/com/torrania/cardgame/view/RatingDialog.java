/*
 * Builds a full-screen rating screen from a JSON object: an optional rating block with a tier
 * icon, points, rank and player count, followed by a statistics table and a recent-games table.
 * The constructor fills in the rating block itself and then calls loadStats and loadRecentGames.
 * Each of these rebuilds its table from a JSON array and hides the table when the array is missing
 * or empty. loadStats also retitles the shared header when it shows rows, so ratingHeaderText must
 * be looked up before that call.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RatingDialog extends Dialog {
    private final SRActivity activity;
    /**
     * This is looked up in the constructor before loadStats runs, and loadStats rewrites it when
     * stats are present.
     */
    private TextView ratingHeaderText;

    public RatingDialog(SRActivity activity, JSONObject json) {
        super(activity, R.style.FullscreenTheme);

        this.activity = activity;
        setContentView(R.layout.rating);
        ratingHeaderText = (TextView) findViewById(R.id.ratingHeaderText);

        ((ImageView) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        // Without a rating key the whole details section is hidden, and points, rank and
        // totalPlayers are not read even when they are present.
        if (json.has("rating")) {
            String rating = json.optString("rating");
            TextView ratingIcon = (TextView) findViewById(R.id.ratingsRatingIcon);
            ratingIcon.setText(rating);
            // Any rating other than the two named tiers, an empty string included, gets the
            // beginner icon.
            if ("Advanced".equals(rating)) {
                ratingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.advanced, 0, 0);
            } else if ("Intermediate".equals(rating)) {
                ratingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.intermediate, 0, 0);
            } else {
                ratingIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.beginner, 0, 0);
            }

            // Each detail is set only when its key exists; otherwise the text from the layout
            // stays in place.
            if (json.has("points")) {
                ((TextView) findViewById(R.id.ratingsPoints)).setText(json.optString("points"));
            }
            if (json.has("rank")) {
                ((TextView) findViewById(R.id.ratingsRank)).setText(json.optString("rank"));
            }
            if (json.has("totalPlayers")) {
                ((TextView) findViewById(R.id.totalPlayers)).setText(json.optString("totalPlayers"));
            }

        } else {
            findViewById(R.id.ratingDetails).setVisibility(View.GONE);
        }
        loadStats(json);
        loadRecentGames(json);
    }

    /**
     * Rebuilds the recent-games table from the recentGames array, one row per game holding its
     * date and points, and shows or hides the table and its label together.
     */
    private void loadRecentGames(JSONObject json) {
        TextView ratingsRecentGamesLbl = (TextView) findViewById(R.id.ratingsRecentGamesLbl);
        TableLayout recentGames = (TableLayout) findViewById(R.id.ratingsRecentGames);
        boolean loadedRecentGames = false;

        if (json.has("recentGames")) {
            JSONArray gamesArray = json.optJSONArray("recentGames");
            if (gamesArray != null && gamesArray.length() > 0) {
                // Keep the first row, remove the others
                int childCount = recentGames.getChildCount();
                // Row zero of the layout is kept; for example, with 4 children removeViews(1, 3)
                // leaves only that first row before the new rows are appended.
                if (childCount > 1) {
                    recentGames.removeViews(1, childCount - 1);
                }

                for (int j = 0; j < gamesArray.length(); j++) {
                    JSONObject game = gamesArray.optJSONObject(j);
                    // This reuses the stats row layout, with statName holding the game date and
                    // statValue holding its points.
                    TableRow gameRow = (TableRow) this.getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                    ((TextView) gameRow.findViewById(R.id.statName)).setText(game.optString("gameDate"));
                    ((TextView) gameRow.findViewById(R.id.statValue)).setText(game.optString("points"));
                    recentGames.addView(gameRow);
                }
                loadedRecentGames = true;
            }
        }

        if (loadedRecentGames) {
            recentGames.setVisibility(View.VISIBLE);
            ratingsRecentGamesLbl.setVisibility(View.VISIBLE);
        } else {
            recentGames.setVisibility(View.GONE);
            ratingsRecentGamesLbl.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces every row of the stats table with one name/value row per entry in stats; unlike the
     * recent-games table, no layout row is kept.
     */
    private void loadStats(JSONObject json) {
        TableLayout ratingsStats = (TableLayout) findViewById(R.id.ratingsStats);
        boolean loadedStats = false;
        if (json.has("stats")) {
            JSONArray statArray = json.optJSONArray("stats");
            if (statArray != null && statArray.length() > 0) {
                ratingsStats.removeAllViews();
                for (int i = 0; i < statArray.length(); i++) {
                    JSONObject stat = statArray.optJSONObject(i);
                    TableRow statRow = (TableRow) this.getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                    ((TextView) statRow.findViewById(R.id.statName)).setText(stat.optString("name"));
                    ((TextView) statRow.findViewById(R.id.statValue)).setText(stat.optString("value"));
                    ratingsStats.addView(statRow);
                }
                loadedStats = true;
            }
        }

        if (loadedStats) {
            // The header reads STATISTICS only when rows were loaded; otherwise it keeps its text
            // from the layout.
            this.ratingHeaderText.setText("STATISTICS");
            ratingsStats.setVisibility(View.VISIBLE);
        } else {
            ratingsStats.setVisibility(View.GONE);
        }
    }
}
