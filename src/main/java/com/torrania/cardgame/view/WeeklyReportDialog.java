/*
 * A full-screen dialog that hosts a weekly chart: it initialises the Facebook SDK, sets its
 * layout, wires the back button to dismiss, and hands the navigation title and the report
 * container to WeeklyChartRenderer.populate.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONObject;

public final class WeeklyReportDialog extends Dialog {
    public WeeklyReportDialog(final SRActivity activity, JSONObject json) {
        super(activity, R.style.FullscreenTheme);
        // This runs before setContentView, so the SDK is set up before the layout's share and like
        // views are inflated.
        FacebookSdk.sdkInitialize(activity);

        setContentView(R.layout.weekly_report_activity);

        final ImageButton backButton = (ImageButton) findViewById(R.id.navigationBackBtn);
        ViewHelper.setPressFeedback(backButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        final TextView headerTxt = (TextView) findViewById(R.id.navigationBarTxt);
        final LinearLayout reportLayout = (LinearLayout) findViewById(R.id.weekly_report);

        // Fills the header text and appends the report sections. The content view must already be
        // set, since populate looks up its views inside reportLayout.
        WeeklyChartRenderer.populate(activity, headerTxt, reportLayout, json);
    }
}
