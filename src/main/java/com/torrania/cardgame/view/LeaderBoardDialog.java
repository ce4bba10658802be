/*
 * Shows a full-screen dialog with two leaderboard tables, built from a JSON object that may hold a
 * "topPlayers" array and an "aroundUser" array. The constructor sets the layout and makes the back
 * button dismiss the dialog. It then fills both tables. Each fill method deletes every row but the
 * first, adds one row per array entry through addRow, and makes the table visible. addRow sets
 * only the cells whose keys are present, so a missing field keeps what the row layout defines.
 */
package com.torrania.cardgame.view;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeaderBoardDialog
  extends Dialog
{
  private final SRActivity activity;
  
  public LeaderBoardDialog(SRActivity activity, JSONObject leaderBoard)
  {
    super(activity, R.style.FullscreenTheme);
    this.activity = activity;
    setContentView(R.layout.leader_board_details);
    ((ImageView)findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        LeaderBoardDialog.this.dismiss();
      }
    });
    populateTopPlayers(leaderBoard);
    populateAroundUser(leaderBoard);
  }
  
  private void addRow(TableLayout table, JSONObject player)
  {
    // Inflating with a null parent means the row's root layout parameters are not applied here;
    // the TableLayout supplies its own when the row is added below.
    TableRow tableRow = (TableRow)getLayoutInflater().inflate(R.layout.leader_board_row, null);
    TextView textView = (TextView)tableRow.findViewById(R.id.leaderBoardNameCell);
    if (player.has("name")) {
      textView.setText(player.optString("name"));
    }
    ImageView imageView = (ImageView)tableRow.findViewById(R.id.leaderBoardProfileCell);
    if (player.has("profileImageUrl")) {
      // Glide loads the image in the background and shows the placeholder until it arrives.
      // Without the key, the cell keeps the layout's own drawable.
      Glide.with(this.activity).load(player.optString("profileImageUrl")).centerCrop().placeholder(R.drawable.red_profile_icon).crossFade().into(imageView);
    }
    textView = (TextView)tableRow.findViewById(R.id.leaderBoardPointsCell);
    if (player.has("points")) {
      // optString also turns a numeric value into text, so points of 1200 show as "1200".
      textView.setText(player.optString("points"));
    }
    textView = (TextView)tableRow.findViewById(R.id.leaderBoardRankCell);
    // A long rank stays on one line instead of wrapping and making the row taller.
    textView.setSingleLine(true);
    if (player.has("rank")) {
      textView.setText(player.optString("rank"));
    }
    table.addView(tableRow);
  }
  
  private void populateAroundUser(JSONObject leaderBoard)
  {
    TableLayout table = (TableLayout)findViewById(R.id.leaderBoardAroundYouTable);
    // Without the key, the table is left untouched, with its old rows and its visibility from the
    // layout.
    if (leaderBoard.has("aroundUser"))
    {
      JSONArray players = leaderBoard.optJSONArray("aroundUser");
      int i = table.getChildCount();
      // keep only the header row
      if (i > 1) {
        table.removeViews(1, i - 1);
      }
      if (players.length() > 0)
      {
        i = 0;
        while (i < players.length())
        {
          // Rows are appended in array order, below the header row.
          addRow(table, players.optJSONObject(i));
          i += 1;
        }
      }
      // The table is shown once filled, even when the array is empty.
      table.setVisibility(View.VISIBLE);
      table.requestLayout();
    }
  }
  
  private void populateTopPlayers(JSONObject leaderBoard)
  {
    TableLayout table = (TableLayout)findViewById(R.id.leaderBoardTopPlayersTable);
    // As in populateAroundUser, a missing key leaves this table exactly as it was.
    if (leaderBoard.has("topPlayers"))
    {
      JSONArray players = leaderBoard.optJSONArray("topPlayers");
      int i = table.getChildCount();
      // keep only the header row
      if (i > 1) {
        table.removeViews(1, i - 1);
      }
      if (players.length() > 0)
      {
        i = 0;
        while (i < players.length())
        {
          addRow(table, players.optJSONObject(i));
          i += 1;
        }
      }
      table.setVisibility(View.VISIBLE);
      table.requestLayout();
    }
  }
}
