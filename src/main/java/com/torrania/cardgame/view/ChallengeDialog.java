/*
 * Full-screen challenge menu built from a summary JSON object: the constructor reads an optional
 * FAQ link and three challenge arrays, then wires the back, FAQ and create buttons. It calls
 * addSection once for each non-empty array, in the order your turn, their turn, finished. Each
 * section inflates a table, fills a ListView through ChallengeSummaryAdapter and hands a tapped
 * challenge object back to the activity. After adding each table to the container, addSection
 * fixes the list height so at most four rows show.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrania.cardgame.ChallengeListCallback;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChallengeDialog extends Dialog {
    private final SRActivity activity;
    private final ViewGroup container;

    private final ImageButton faqButton;
    private final ImageButton createButton;

    /**
     * Default FAQ target; the constructor replaces it when the summary carries a challengeFaqUrl
     * key, before any click can read it.
     */
    private String faqUrl = "http://cardgames.example/?page_id=182";

    /**
     * Opens the FAQ link with a view intent, reading the field at click time so the constructor's
     * override applies.
     */
    private View.OnClickListener faqListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(faqUrl)));
        }
    };

    private View.OnClickListener createListener = new View.OnClickListener() {

        @Override
        public final void onClick(View view) {
            // Shows progress before the friends query, whose result goes to a new
            // ChallengeListCallback.
            activity.showProgress("Querying Friends...");
            activity.socialLogin.loadFriends(new ChallengeListCallback(activity));
        }
    };

    public ChallengeDialog(final SRActivity activity,
                           final JSONObject summary) {
        super(activity, R.style.FullscreenTheme);
        this.activity = activity;

        // has() is checked first so a missing key keeps the default instead of taking optString's
        // empty fallback.
        if (summary.has("challengeFaqUrl"))
            faqUrl = summary.optString("challengeFaqUrl");

        setContentView(R.layout.challenge_menu);

        container = (ViewGroup) findViewById(R.id.challenge_menu_container);

        TextView navigationBarText = (TextView) findViewById(R.id.navigationBarTxt);
        navigationBarText.setText("Challenge");

        ImageButton btn = (ImageButton) findViewById(R.id.navigationBackBtn);
        ViewHelper.setPressFeedback(btn);

        // Back closes the menu and then tells the activity to stop matchmaking.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ChallengeDialog.this.dismiss();
                activity.stopMatchmaking();
            }
        });

        faqButton = (ImageButton) findViewById(R.id.faqBtn);
        createButton = (ImageButton) findViewById(R.id.createBtn);

        ViewHelper.setPressFeedback(faqButton);
        ViewHelper.setPressFeedback(createButton);

        faqButton.setOnClickListener(faqListener);
        createButton.setOnClickListener(createListener);

        // optJSONArray gives null for a missing or non-array key, so each check below tests for
        // null as well as zero length; an absent or empty array adds no section.
        final JSONArray yts = summary.optJSONArray("yourTurns");
        final JSONArray tts = summary.optJSONArray("theirTurns");
        final JSONArray fcs = summary.optJSONArray("finishedChallenges");

        if (yts != null && yts.length() > 0)
            addSection("Your Turn",
                    "Opponents score will be visible once you finish your deals.",
                    yts);

        if (tts != null && tts.length() > 0)
            addSection("Their Turn",
                    "Your score is not visible to your opponent until they finish.",
                    tts);

        if (fcs != null && fcs.length() > 0)
            addSection("Finished Challenges",
                    "Here are your recently finished challenges.", fcs);
    }

    private final void addSection(final String title, final String text,
                                  final JSONArray challeges) {

        // Inflated without a parent, so the root's own layout parameters are not applied; the
        // LinearLayout parameters built below take their place when the box is added.
        final ViewGroup box = (ViewGroup) activity.getLayoutInflater()
                .inflate(R.layout.challenge_summary_table, null);

        TextView header = (TextView) box
                .findViewById(R.id.challengeSummaryTableBoxHeader);
        header.setText(title);

        TextView textView = (TextView) box
                .findViewById(R.id.challengeSummaryTableTitle);
        textView.setText(text);

        final ListView listView = (ListView) box
                .findViewById(R.id.challengeSummaryTableList);
        // Keep the scrolling parent from taking the list's touch events.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the ListView still scrolls and
                // handles clicks itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view,
                                          int position, long id) {
                // position indexes the same array the adapter was built from; optJSONObject gives
                // null when that entry is not an object.
                ChallengeDialog.this.activity.showChallengeSummary(challeges.optJSONObject(position));
            }
        });

        listView.setAdapter(new ChallengeSummaryAdapter(activity, challeges));

        ViewGroup.LayoutParams layParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // 20 dp on every side, converted to pixels for the current screen density.
        final int margin = (int) ViewHelper.dpToPx(activity, 20);
        ((LinearLayout.LayoutParams) layParams).setMargins(margin, margin, margin, margin);

        // Sections stack in the container in the order the constructor calls addSection.
        container.addView(box, layParams);

        ListAdapter adapter = listView.getAdapter();

        // Size the list to show at most four rows, measured from the first one.
        if (adapter != null) {
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    View.MeasureSpec.UNSPECIFIED);

            int totalHeight = 0;
            // The row count is capped at four, and every row is assumed to be as tall as row 0,
            // which always exists because addSection is only reached with a non-empty array.
            // Example: six challenges, a 50 px row and a 2 px divider give 4 × 50 + 3 × 2 = 206
            // px; two challenges give 2 × 50 + 1 × 2 = 102 px.
            int size = adapter.getCount() < 4 ? adapter.getCount() : 4;
            View view = adapter.getView(0, null, listView);
            view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight() * size;

            // Only the dividers between visible rows count, hence size − 1 of them.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (size - 1));
            listView.setLayoutParams(params);
        }
    }
}
