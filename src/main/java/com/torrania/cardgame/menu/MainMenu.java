/*
 * Builds the main menu screen inside a vertical container taken from the activity layout. Callers
 * append menu boxes with addMenuItem, and the ratings and leader board boxes are inflated lazily,
 * at most once each, until clear removes every view and drops the cached boxes and data.
 * setLeaderBoard stores the latest leader board JSON, makes sure its box exists and fills the box
 * table with one row per entry around the user. The "more" buttons build their dialogs from the
 * stored data fields at click time, so data set after a box was shown is still what the dialog
 * gets.
 */
package com.torrania.cardgame.menu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.service.Interaction;
import com.torrania.cardgame.view.Box;
import com.torrania.cardgame.view.LeaderBoardDialog;
import com.torrania.cardgame.view.RatingDialog;
import com.torrania.cardgame.view.ViewHelper;
import com.torrania.cardgameplayofflinefree.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenu {

	/**
	 * Vertical container that holds every menu box; clear empties it.
	 */
	private LinearLayout m_Container;

	/**
	 * Read when the ratings "more" button is clicked, not when the box is built.
	 */
	public JSONObject ratingsData;
	public ViewGroup ratingsBox;
	public ViewGroup leaderBoardBox;
	private JSONObject leaderBoardData;

	public final SRActivity activity;

	private LayoutInflater inflater;

	/**
	 * Looks up views by id, so the activity must already have its content view set with the main
	 * menu container and the back button.
	 */
	public MainMenu(final SRActivity activity) {
		this.activity = activity;
		inflater = activity.getLayoutInflater();
		m_Container = (LinearLayout) activity
				.findViewById(R.id.main_menu_container);
		/* back button */
		ImageView backButton = (ImageView) activity
				.findViewById(R.id.navigationBackBtn);
		ViewHelper.setPressFeedback(backButton);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.goBack();
			}
		});
	}

	/**
	 * Nulling the boxes lets showRatingsBox and showLeaderBoardBox inflate fresh boxes on their
	 * next call, since the old views were just removed from the container.
	 */
	public final void clear() {
		m_Container.removeAllViews();
		m_Container.requestLayout();
		activity.dismissAllDialogs();

		ratingsBox = null;
		leaderBoardBox = null;

		ratingsData = null;
		leaderBoardData = null;
	}

	public final void checkOnlineLogin() {
		if (activity.mode == Interaction.Mode.Online
				&& activity.loginSystem != Interaction.LoginSystem.Facebook) {
			// no further login work is done for the other login systems
			Interaction.LoginSystem loginSystem = activity.loginSystem;
			Interaction.LoginSystem twitter = Interaction.LoginSystem.Twitter;
		}
	}

	public final void addMenuItem(Box box) {

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins are in pixels: 20 left and right, 5 top and bottom, the same as the ratings and
		// leader board boxes.
		layoutParams.setMargins(20, 5, 20, 5);

		m_Container.addView(box.getBoxView(), layoutParams);
	}

	// -----------RATINGS-------------------------------
	public final void showRatingsBox() {
		// This guard keeps a second call from adding a duplicate box.
		if (ratingsBox != null)
			return;

		// Inflated without a parent and then added with explicit layout params, so the params
		// below decide its size in the container.
		ratingsBox = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.ratings_box, null);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 5, 20, 5);
		m_Container.addView(ratingsBox, layoutParams);

		ImageButton moreRatingsbtn = (ImageButton) ratingsBox
				.findViewById(R.id.moreButton);
		moreRatingsbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.showDialog(new RatingDialog(activity, ratingsData));
			}
		});

		ViewHelper.setPressFeedback(moreRatingsbtn);
	}

	// -----------LEADER BOARD-------------------------------
	public final void showLeaderBoardBox() {
		// Same once-only guard as the ratings box; clear resets it.
		if (leaderBoardBox != null)
			return;

		leaderBoardBox = (LinearLayout) inflater.inflate(
				R.layout.leader_board_box, null);

		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 5, 20, 5);
		m_Container.addView(leaderBoardBox, layoutParams);

		ImageButton moreRatingsbtn = (ImageButton) leaderBoardBox
				.findViewById(R.id.moreButton);
		moreRatingsbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				activity.showDialog(new LeaderBoardDialog(activity,
						leaderBoardData));
			}
		});

		ViewHelper.setPressFeedback(moreRatingsbtn);
	}

	public final void setLeaderBoard(JSONObject data) {
		// Stored before any check, so the "more" dialog gets this data even when it has no
		// around-user list.
		leaderBoardData = data;
		showLeaderBoardBox();

		TextView errorText = (TextView) leaderBoardBox
				.findViewById(R.id.leaderBoardBoxErrorText);
		TextView aroundYouLabel = (TextView) leaderBoardBox
				.findViewById(R.id.aroundYouLabel);
		TableLayout table = (TableLayout) leaderBoardBox
				.findViewById(R.id.leaderBoardBoxBody);

		ImageButton moreButton = (ImageButton) leaderBoardBox
				.findViewById(R.id.moreButton);

		// Without an "aroundUser" key the box stays as inflated, with its error text still shown
		// and no rows added.
		if (!data.has("aroundUser")) {
			return;
		}

		errorText.setVisibility(View.GONE);

		JSONArray aroundData = data.optJSONArray("aroundUser");
		// Child 0 of the table is kept as its first row and only the rows after it are removed;
		// for example 4 children (the first row plus 3 entries) give removeViews(1, 3), leaving 1.
		int numRows = table.getChildCount();
		if (numRows > 1) {
			// New data has arrived. Empty the table
			table.removeViews(1, numRows - 1);
		}

		if (aroundData.length() > 0) {
			for (int i = 0; i < aroundData.length(); i++) {
				JSONObject row = aroundData.optJSONObject(i);
				// Inflating with attachToRoot true appends the new row to the table, so after the
				// cleanup it sits at index i + 1, behind the kept first row.
				activity.getLayoutInflater().inflate(
						R.layout.leader_board_box_row, table, true);
				TableRow tableRow = (TableRow) table.getChildAt(i + 1);

				TextView nameCell = (TextView) tableRow
						.findViewById(R.id.leaderBoardBoxNameCell);
				// A missing key leaves the cell with whatever text the row layout gives it.
				if (row.has("name")) {
					nameCell.setText(row.optString("name"));
				}

				TextView pointsCell = (TextView) tableRow
						.findViewById(R.id.leaderBoardBoxPointsCell);
				if (row.has("points")) {
					pointsCell.setText(row.optString("points"));
				}

				TextView rankCell = (TextView) tableRow
						.findViewById(R.id.leaderBoardBoxRankCell);
				rankCell.setSingleLine(true);
				if (row.has("rank")) {
					rankCell.setText(row.optString("rank"));
				}

				ImageView profileCell = (ImageView) tableRow
						.findViewById(R.id.leaderBoardProfileCell);
				// Glide loads the image asynchronously, showing the placeholder icon until it
				// arrives and then center-cropping it into the cell.
				if (row.has("profileImageUrl")) {
					Glide.with(activity)
							.load(row.optString("profileImageUrl")).centerCrop()
							.placeholder(R.drawable.red_profile_icon).crossFade().into(profileCell);
				}

			}
		}

		// These views are made visible only once data with an around-user list has been shown.
		table.setVisibility(View.VISIBLE);
		aroundYouLabel.setVisibility(View.VISIBLE);
		moreButton.setVisibility(View.VISIBLE);

		table.requestLayout();
		leaderBoardBox.requestLayout();

	}

}
