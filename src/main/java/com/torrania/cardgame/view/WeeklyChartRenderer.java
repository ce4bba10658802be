/*
 * Renders weekly chart JSON into an existing layout. It points the Facebook share and like views
 * at the chart's link, writes a summary that includes the report date, titles the header from
 * reportType, and then adds a heading and a table for each non-empty array in the chart. Each
 * table gets a header row built from the first item's metric keys, then one row per item with an
 * optional profile image, the name and the metric values. splitCamelCase turns keys into display
 * text, and addCell inflates one text cell into a row.
 */
package com.torrania.cardgame.view;

import android.app.Activity;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareButton;
import com.torrania.cardgame.store.DateFormatter;
import com.torrania.cardgameplayofflinefree.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeeklyChartRenderer {
    /**
     * The first character is upper-cased and a space goes before each later uppercase letter; for
     * example, topPlayers becomes Top Players. An empty string throws from charAt(0).
     */
    private static String splitCamelCase(String s) {
        StringBuilder sb = new StringBuilder();
        final char ch0 = Character.toUpperCase(s.charAt(0));

        sb.append(ch0);

        for (int i = 1; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (Character.isUpperCase(ch)) {
                sb.append(" ").append(ch);
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /**
     * Adds views to reportLayout on every call, so a second call on the same layout appends a second set of
     * tables.
     */
    public static void populate(Activity activity, TextView header, LinearLayout reportLayout, JSONObject json) {
        // The chart may be nested under "weeklyChart" or be the object itself. reportDate is read
        // from the chart, featuresIn from the outer object.
        final JSONObject weeklyReport = json.has("weeklyChart") ? json.optJSONObject("weeklyChart") : json;
        final String shareLikeUrl = weeklyReport.optString("shareLikeUrl");
        ShareButton shareButton = (ShareButton) reportLayout.findViewById(R.id.share_view);
        ShareLinkContent.Builder shareBuilder = new ShareLinkContent.Builder();
        shareBuilder.setContentUrl(Uri.parse(shareLikeUrl));
        shareButton.setShareContent(shareBuilder.build());


        LikeView likeView = (LikeView) reportLayout.findViewById(R.id.like_view);
        likeView.setLikeViewStyle(LikeView.Style.BUTTON);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        // The like button targets the same URL as the share button, treated as a page object.
        likeView.setObjectIdAndType(shareLikeUrl, LikeView.ObjectType.PAGE);

        // DateFormatter converts reportDate from the yyyyMMdd pattern to the MMM dd, yyyy pattern.
        String reportBoxText = "Weekly chart for week ending on " + DateFormatter.convertDate(weeklyReport.optString("reportDate"), "yyyyMMdd", "MMM dd, yyyy") + ".\n\nWeekly charts are created every Sunday morning and a link is posted to our Facebook page.";

        if (json.has("featuresIn")) {
            String featuresIn = json.optString("featuresIn");
            if ((featuresIn != null)) {
                reportBoxText += "\n\nYou feature in " + featuresIn + "! Share this chart with your friends.";
            }
        }

        TextView reportBoxBody = (TextView) reportLayout.findViewById(R.id.weeklyChartBoxBody);
        reportBoxBody.setText(reportBoxText);

        // The loop below visits every key, including reportType and reportDate, but only non-empty
        // arrays produce tables, so plain string fields are skipped.
        header.setText(splitCamelCase(weeklyReport.optString("reportType")));
        for (Iterator<String> it = weeklyReport.keys(); it.hasNext(); ) {
            final String key = it.next();

            final Object obj = weeklyReport.opt(key);

            if (obj instanceof JSONArray && ((JSONArray) obj).length() > 0) {
                TextView txt = (TextView) activity.getLayoutInflater().inflate(R.layout.report_header_text, reportLayout, false);
                txt.setText(splitCamelCase(key));
                reportLayout.addView(txt);

                TableLayout tl = (TableLayout) activity.getLayoutInflater().inflate(R.layout.report_body, reportLayout, false);

                final JSONArray array = (JSONArray) obj;
                for (int j = 0; j < array.length(); j++) {
                    final JSONObject item = array.optJSONObject(j);
                    final String name = item.optString("name");
                    final JSONObject metrics = item.optJSONObject("metrics");

                    // The header row is built once, from the first item's metrics keys, so the
                    // columns line up only if every later item has the same keys in the same
                    // order.
                    if (j == 0) {
                        // Header row
                        TableRow row = new TableRow(activity);
                        TextView cell = addCell(activity, "Player", row);
                        TableRow.LayoutParams layout = (TableRow.LayoutParams) cell.getLayoutParams();
                        // Player spans two columns so it sits above both the image cell and the
                        // name cell of the data rows.
                        layout.span = 2;
                        cell.setLayoutParams(layout);
                        cell.setGravity(Gravity.LEFT);

                        for (Iterator<String> it1 = metrics.keys(); it1.hasNext(); ) {
                            final String metricName = it1.next();
                            cell = addCell(activity, metricName, row);
                        }

                        tl.addView(row);
                    }

                    TableRow row = new TableRow(activity);

                    final String profileImageUrl = item.optString("profileImageUrl");
                    if (profileImageUrl != null) {
                        ImageView img = (ImageView) activity.getLayoutInflater().inflate(R.layout.report_cell_image, row, false);
                        // Glide loads the image asynchronously, showing the placeholder until it
                        // arrives, and centre-crops it into the cell.
                        Glide.with(activity).load(profileImageUrl).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(img);
                        row.addView(img);
                    }

                    TextView cell = addCell(activity, name, row);
                    cell.setGravity(Gravity.LEFT);

                    // Values are read in metrics key order, which matches the header columns when
                    // the keys agree.
                    for (Iterator<String> it1 = metrics.keys(); it1.hasNext(); ) {
                        final String metricName = it1.next();
                        cell = addCell(activity, metrics.optString(metricName), row);
                    }

                    tl.addView(row);
                }

                // Each table is added right after its heading, so every section shows as a heading
                // followed by its table.
                reportLayout.addView(tl);
            }
        }
    }

    /**
     * The cell is inflated with row as the parent so it gets TableRow.LayoutParams, which lets the
     * Player header cast and span them, but it is attached explicitly and then returned so callers
     * can adjust it.
     */
    private static TextView addCell(Activity activity, String value, ViewGroup row) {
        TextView cell = (TextView) activity.getLayoutInflater().inflate(R.layout.report_cell_text, row, false);
        cell.setText(value);
        row.addView(cell);
        return cell;
    }
}
