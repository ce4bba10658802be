/*
 * Builds the box that advertises the latest weekly chart from the server's report JSON. It shows
 * the chart's date in a readable form, and its button passes the same JSON to the activity's
 * weekly report screen.
 */
package com.torrania.cardgame.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.store.DateFormatter;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

/**
 * A box promoting weekly chart.
 */
public final class WeeklyChartBox extends Box {
    /**
     * Held so the button's click handler can pass the whole report to showWeeklyReport.
     */
    private JSONObject reportData;
    private final ImageButton button;
    private final TextView body;
    private final TextView header;

    public WeeklyChartBox(final SRActivity activity, JSONObject data) {
        super(activity, R.layout.weekly_chart_box);
        this.reportData = data;
        body = (TextView) boxView.findViewById(R.id.weeklyChartBoxBody);
        button = (ImageButton) boxView.findViewById(R.id.weeklyChartBoxButton);
        header = (TextView) boxView.findViewById(R.id.weeklyChartBoxHeader);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showWeeklyReport(reportData);
            }
        });
        ViewHelper.setPressFeedback(button);

        // The data must contain a "weeklyChart" object; without it optJSONObject returns null and
        // this line throws NullPointerException.
        String reportDate = reportData.optJSONObject("weeklyChart").optString("reportDate");

        // Reformats an eight-digit year-month-day string into a short month name, two-digit day
        // and four-digit year, separated by a comma.
        reportDate = DateFormatter.convertDate(reportDate, "yyyyMMdd", "MMM dd, yyyy");

        String bodyText = "Weekly chart for week ending on " + reportDate + "." +
                "\n\nWeekly charts are created every Sunday morning and a link is posted to our Facebook page.\n\n" +
                "Tap on Weekly Chart to see if you feature anywhere in it!";
        body.setText(bodyText);
    }
}
