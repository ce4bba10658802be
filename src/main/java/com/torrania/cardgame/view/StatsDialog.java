/*
 * A full-screen dialog that fills two name/value tables, one from the stats array and one from the
 * soloStats array of a JSON object. Each array replaces all rows of its own table. A missing key
 * or an empty array hides that table and its header and leaves the other section untouched.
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

public final class StatsDialog extends Dialog {
    private final SRActivity activity;

    public StatsDialog(SRActivity activity, JSONObject json) {
        super(activity, R.style.FullscreenTheme);

        this.activity = activity;
        setContentView(R.layout.stats);

        ((ImageView) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });
        loadStats(json);
    }

    /**
     * Both sections follow identical steps; only the JSON key and the views differ.
     */
    private void loadStats(JSONObject json) {
        TableLayout statsTable = (TableLayout) findViewById(R.id.statsTable);
        TableLayout soloStatsTable = (TableLayout) findViewById(R.id.soloStatsTable);

        final View statsTableHeader = findViewById(R.id.statsTableHeader);
        final View soloStatsTableHeader = findViewById(R.id.soloStatsTableHeader);


        if (json.has("stats")) {
            JSONArray statArray = json.optJSONArray("stats");
            // optJSONArray returns null when the value is not an array, and that case is handled
            // like an empty array.
            if (statArray != null && statArray.length() > 0) {
                // All existing rows are removed first, so the table holds only the rows built from
                // the JSON.
                statsTable.removeAllViews();
                for (int i = 0; i < statArray.length(); i++) {
                    JSONObject stat = statArray.optJSONObject(i);
                    // Rows reuse the rating stats row layout; they are inflated without a parent
                    // and attached by addView.
                    TableRow statRow = (TableRow) this.getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                    ((TextView) statRow.findViewById(R.id.statName)).setText(stat.optString("name"));
                    ((TextView) statRow.findViewById(R.id.statValue)).setText(stat.optString("value"));
                    statsTable.addView(statRow);
                }
            } else {
                statsTableHeader.setVisibility(View.GONE);
                statsTable.setVisibility(View.GONE);
            }
        } else {
            // A missing key hides the section in the same way an empty array does.
            statsTableHeader.setVisibility(View.GONE);
            statsTable.setVisibility(View.GONE);
        }

        if (json.has("soloStats")) {
            JSONArray statArray = json.optJSONArray("soloStats");
            if (statArray != null && statArray.length() > 0) {
                soloStatsTable.removeAllViews();
                for (int i = 0; i < statArray.length(); i++) {
                    JSONObject stat = statArray.optJSONObject(i);
                    TableRow statRow = (TableRow)this.getLayoutInflater().inflate(R.layout.rating_stats_row, null);
                    ((TextView)statRow.findViewById(R.id.statName)).setText(stat.optString("name"));
                    ((TextView)statRow.findViewById(R.id.statValue)).setText(stat.optString("value"));
                    soloStatsTable.addView(statRow);
                }
            } else {
                soloStatsTableHeader.setVisibility(View.GONE);
                soloStatsTable.setVisibility(View.GONE);
            }
        } else {
            soloStatsTableHeader.setVisibility(View.GONE);
            soloStatsTable.setVisibility(View.GONE);
        }
    }
}
