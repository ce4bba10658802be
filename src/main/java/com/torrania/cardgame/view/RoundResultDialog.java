/*
 * A modal dialog that shows the score sheet after each deal of a four-seat trick-taking game. An
 * upper grid shows each seat's bid, tricks, score and bags, and a lower grid shows the running
 * totals, with a result message and action buttons below them. The constructor builds the inner
 * ScoreBoardView and, when round data is present, fills it through bindRoundData. It then wires
 * the buttons to the activity's interaction calls for leaving the table, readying the next deal or
 * starting the next game. Outside challenges, bindRoundData records each finished game's outcome
 * through recordRoundOutcome, and Next Game later reads those counters to decide whether to ask
 * for feedback. ScoreBoardView measures and places every child itself, using fractions of the
 * available width and height.
 */
package com.torrania.cardgame.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrania.cardgame.AdManager;
import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.Side;
import com.torrania.cardgame.Team;
import com.torrania.cardgame.store.FeedbackData;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;
import com.torrania.cardgameplayofflinefree.R;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is built for each round result; challengeId, feedbackTracker, activity and
 * partnershipType are shared by the constructor, the inner view's binding code and the button
 * listeners.
 */
public final class RoundResultDialog extends Dialog {

	/**
	 * Read by bindRoundData to choose challenge or normal result text and buttons, and passed
	 * unchanged to every interaction call, including as null outside a challenge.
	 */
	protected String challengeId;
	/**
	 * Stays null until recordRoundOutcome runs; finishOrPromptFeedback skips the prompt while it
	 * is null. In the shown code suppressFeedback is called only from the prompt's Yes button,
	 * which is created only when this is non-null.
	 */
	private FeedbackData feedbackTracker;

	/**
	 * Dismissing after the call closes the dialog whatever leaveTable does.
	 */
	private View.OnClickListener leaveTableListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			activity.interaction.leaveTable(challengeId);
			dismiss();
		}
	};

	/**
	 * Signals readiness for the next deal of the same game, then closes the dialog.
	 */
	private View.OnClickListener nextDealListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			activity.interaction.playerReady(challengeId);
			dismiss();
		}
	};

	/**
	 * Does not dismiss here: finishOrPromptFeedback may first open a prompt and keep this dialog
	 * up until it is answered.
	 */
	private View.OnClickListener nextGameListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			finishOrPromptFeedback();
		}
	};

	/**
	 * Uses cancel rather than dismiss, so any cancel listener registered on this Dialog runs
	 * before it closes.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			cancel();
		}
	};

	/**
	 * Supplies the interaction calls, the context for alert dialogs and the storage context for
	 * FeedbackData.
	 */
	final SRActivity activity;

	/**
	 * Must be assigned before ScoreBoardView is constructed, because buildViews reads it to choose
	 * cell colors and which score cells enter the grids.
	 */
	private final PartnershipType partnershipType;

	/**
	 * playOnly is applied after bindRoundData, so its button visibility overrides the visibility
	 * that the round data selected. rulesChoices reaches the view only when roundScoreData is
	 * non-null; otherwise the rules list stays null and tapping the rules button does nothing.
	 */
	public RoundResultDialog(
			final SRActivity activity, 
			final JSONObject roundScoreData, 
			final int selfSeatIndex, 
			final boolean playOnly, 
			final PartnershipType partnershipType, 
			final JSONArray rulesChoices) {
		super(activity,R.style.GameDialogTheme);
		this.activity = activity;
		// This assignment and challengeId below must come before the view is built and bound,
		// since buildViews and bindRoundData read both fields.
		this.partnershipType = partnershipType;
		// A missing challengeId, or no round data at all, stays null, which selects the
		// non-challenge result text and buttons in bindRoundData.
		this.challengeId = roundScoreData != null && roundScoreData.has("challengeId") ? roundScoreData
				.optString("challengeId") : null;
		final ScoreBoardView view = new ScoreBoardView(activity);
		// Without round data the cells keep only their fixed labels, and every button keeps the
		// visibility it was created with unless playOnly hides them.
		if(roundScoreData != null) {
			view.bindRoundData(roundScoreData, selfSeatIndex, rulesChoices);
		}
		if(playOnly) {
			view.nextDealButton.setVisibility(View.GONE);
			view.nextGameButton.setVisibility(View.GONE);
			view.mainMenuButton.setVisibility(View.GONE);
			view.okButton.setVisibility(View.GONE);
			view.playButton.setVisibility(View.VISIBLE);
		}
		// Main Menu and OK both call leaveTable. Next Game runs the feedback check before starting
		// the next game, Next Deal starts the next deal, and Play only cancels the dialog.
		view.mainMenuButton.setOnClickListener(leaveTableListener);
		view.okButton.setOnClickListener(leaveTableListener);
		view.playButton.setOnClickListener(cancelListener);
		view.nextGameButton.setOnClickListener(nextGameListener);
		view.nextDealButton.setOnClickListener(nextDealListener);
		setContentView(view);
	}
	/**
	 * Reloads the counters from storage on each call, so they count across games. A win raises
	 * both the total and the streak, and a loss resets only the streak. For example, wins 4 and
	 * streak 2 become 5 and 3 after a win, or stay 4 and drop to 0 after a loss. The loaded
	 * instance is kept for finishOrPromptFeedback.
	 */
	public final void recordRoundOutcome(final boolean won) {
		feedbackTracker = FeedbackData.load(activity);

		if(won) {
			feedbackTracker.wins++;
			feedbackTracker.consecutiveWins++;
		} else {
			feedbackTracker.consecutiveWins = 0;
		}
		feedbackTracker.save();
	}

	/**
	 * Starts the next game directly unless an outcome was recorded and the prompt conditions hold.
	 * Wins need only reach minWins, while the streak must strictly exceed its threshold. With
	 * thresholds of 3 and 2, for example, 3 wins on a streak of 3 prompt, but 3 wins on a streak
	 * of 2 do not.
	 */
	public final void finishOrPromptFeedback() {
		if(feedbackTracker!=null) {
			int minWins = FeedbackData.feedbackGameThreshold;
			int consecutiveWinsThreshold = FeedbackData.feedbackWinThreshold;
			// lower thresholds for non-release builds
			if ("local".equals("release")) {
				consecutiveWinsThreshold = 1;
				minWins = 1;
			}
			if ("dev".equals("release")) {
				consecutiveWinsThreshold = 1;
				minWins = 1;
			}
			if ("uat".equals("release")) {
				minWins = 2;
				consecutiveWinsThreshold = 1;
			}
			// feedbackGiven is persisted by suppressFeedback, so once the user answers Yes this
			// check fails in every later game.
			if (!feedbackTracker.feedbackGiven
					&& feedbackTracker.wins >= minWins
					&& feedbackTracker.consecutiveWins > consecutiveWinsThreshold) {
				// Both answers start the next game and close the result dialog; only Yes marks
				// feedback as given. No leaves the flag clear, so the prompt can appear again
				// after a later qualifying win.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Feedback");
				builder.setMessage("Would you like to give us some quick Feedback?");
				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface feedbackDialog,
							final int which) {
						activity.interaction.nextGame(challengeId);
						RoundResultDialog.this.dismiss();
					}
				});
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface feedbackDialog,
							final int which) {
						// Saves the flag before starting the next game, so the answer is stored
						// even if the dialog closes right afterwards.
						suppressFeedback();
						activity.interaction.nextGame(challengeId);
						RoundResultDialog.this.dismiss();
					}
				});
				builder.create().show();
				// Returning here defers nextGame and dismiss to the prompt's buttons. Without it
				// the game would start while the prompt is still open.
				return;
			}
		}
		// Reached when no outcome was recorded, as in challenges or for games still in progress,
		// or when the prompt conditions fail.
		activity.interaction.nextGame(challengeId);
		dismiss();
	}

	/**
	 * Writes the flag through the same FeedbackData instance that recordRoundOutcome loaded and
	 * saves it immediately.
	 */
	public final void suppressFeedback() {
		feedbackTracker.feedbackGiven=true;
		feedbackTracker.save();
	}
	/**
	 * A ViewGroup that positions its children by hand. gridCells and totalCells are indexed
	 * [column][row]: onLayout derives x from the first index and y from the second. The grid's
	 * columns are label, BID, TRICKS, SCORE and BAGS, and its rows are header, North, South, East
	 * and West. The totals use column 0 for row labels and later columns for players or teams.
	 */
	final class ScoreBoardView extends ViewGroup {

		// constants
		final float gapRatio = 0.005f;
		/**
		 * Padding is this fraction of the full width, and the gap is gapRatio of the width left
		 * after padding. For w = 1000: padding = 20, wm = 960, gap = (int) 4.8 = 4.
		 */
		final float paddingRatio = 0.02f;
		private ImageView header;
		private ImageView bottomBackground;
		private ImageView topBackground;
		private TextView roundLabel;
		private TextView resultText;
		private ImageView rulesButton;
		/**
		 * Values start in dp and are converted to pixels once in buildViews. At a density of 2.0
		 * they become 80 by 98.
		 */
		private int rulesButtonWidth = 40;
		private int rulesButtonHeight = 49;

		public ScoreBoardView(final Context c) {
			super(c);
			buildViews(c);
		}

		/**
		 * Child order sets drawing order: the header and the backgrounds are added before the
		 * cells, so the cells draw over the backgrounds. Each map receives one cell per Side
		 * before the grids are filled from it.
		 */
		private void buildViews(final Context c) {
			header = ViewHelper.createBottomPanel(c);
			addView(header);

			roundLabel = new TextView(c);
			roundLabel.setTextAppearance(c, R.style.Instruction);
			addView(roundLabel);

			topBackground = new ImageView(c);
			topBackground.setImageResource(R.drawable.rating_body_background);
			addView(topBackground);

			bottomBackground = new ImageView(c);
			bottomBackground.setImageResource(R.drawable.rating_body_background);
			addView(bottomBackground);

			// Solo games give each seat its own color. Partnerships color every cell of a side by
			// that side's team, red or green.
			int bgColor = R.color.red_cell_background;
			for (Side side : Side.values()) {
				if (partnershipType != PartnershipType.Partnership) {
					switch (side) {
					case West:
						bgColor = R.color.west_color;
						break;
					case North:
						bgColor = R.color.north_color;
						break;
					case East:
						bgColor = R.color.east_color;
						break;
					case South:
						bgColor = R.color.south_color;
						break;
					default:
						break;
					}
				} else {
					if (side.team == Team.Red) {
						bgColor = R.color.red_cell_background;
					} else {
						bgColor = R.color.green_cell_background;
					}
				}
				// The maps start empty, so every side receives a new cell in each map on this
				// first pass.
				addCellIfMissing(c,bgColor, side, scoreViews);
				addCellIfMissing(c,bgColor, side, bagsViews);
				addCellIfMissing(c,bgColor, side, totalBagsViews);
				addCellIfMissing(c,bgColor, side, totalScoreViews);
				addCellIfMissing(c,bgColor, side, sandbagViews);
				addCellIfMissing(c,bgColor, side, finalScoreViews);

				// The label is the first letter of the enum name, for example "N" for North.
				sideLabelViews
						.put(side, createCell(c,bgColor, String.valueOf(side.name().charAt(0))));
				bidViews.put(side, createCell(c,bgColor, ""));
				trickViews.put(side, createCell(c,bgColor, ""));
			}

			// Column headers sit in row 0; the corner cell is blank.
			gridCells[0][0] = createCell(c,R.color.header_cell_background, "");
			gridCells[1][0] = createCell(c,R.color.header_cell_background, "BID");
			gridCells[2][0] = createCell(c,R.color.header_cell_background, "TRICKS");
			gridCells[3][0] = createCell(c,R.color.header_cell_background, "SCORE");
			gridCells[4][0] = createCell(c,R.color.header_cell_background, "BAGS");

			// north
			gridCells[0][1] = sideLabelViews.get(Side.North);
			gridCells[1][1] = bidViews.get(Side.North);
			gridCells[2][1] = trickViews.get(Side.North);

			// south
			gridCells[0][2] = sideLabelViews.get(Side.South);
			gridCells[1][2] = bidViews.get(Side.South);
			gridCells[2][2] = trickViews.get(Side.South);

			// east
			gridCells[0][3] = sideLabelViews.get(Side.East);
			gridCells[1][3] = bidViews.get(Side.East);
			gridCells[2][3] = trickViews.get(Side.East);

			// west
			gridCells[0][4] = sideLabelViews.get(Side.West);
			gridCells[1][4] = bidViews.get(Side.West);
			gridCells[2][4] = trickViews.get(Side.West);

			// A partnership fills SCORE and BAGS only in the North and East rows. onMeasure and
			// onLayout stretch these cells over two rows, so North's cell covers the North and
			// South rows and East's covers East and West. The South and West score cells still get
			// text from bindRoundData but are never attached.
			if (partnershipType == PartnershipType.Partnership) {
				gridCells[3][1] = scoreViews.get(Side.North);
				gridCells[4][1] = bagsViews.get(Side.North);

				gridCells[3][3] = scoreViews.get(Side.East);
				gridCells[4][3] = bagsViews.get(Side.East);
			} else {
				gridCells[3][1] = scoreViews.get(Side.North);
				gridCells[4][1] = bagsViews.get(Side.North);
				gridCells[3][2] = scoreViews.get(Side.South);
				gridCells[4][2] = bagsViews.get(Side.South);
				gridCells[3][3] = scoreViews.get(Side.East);
				gridCells[4][3] = bagsViews.get(Side.East);
				gridCells[3][4] = scoreViews.get(Side.West);
				gridCells[4][4] = bagsViews.get(Side.West);
			}

			// The leading space and left alignment keep the labels off the cell edge.
			totalCells[0][0] = createAlignedCell(c,R.color.header_cell_background,
					" TOTAL SCORE", Gravity.LEFT | Gravity.CENTER_VERTICAL);
			totalCells[0][1] = createAlignedCell(c,R.color.header_cell_background,
					" TOTAL BAG(S)", Gravity.LEFT | Gravity.CENTER_VERTICAL);
			totalCells[0][2] = createAlignedCell(c,R.color.header_cell_background,
					" SANDBAG PUNISHMENT(S)", Gravity.LEFT | Gravity.CENTER_VERTICAL);
			totalCells[0][3] = createAlignedCell(c,R.color.header_cell_background,
					" FINAL SCORE", Gravity.LEFT | Gravity.CENTER_VERTICAL);

			// A partnership fills only columns 3 and 4. onLayout packs non-empty columns one after
			// another, so these two columns sit right next to the label column.
			if (partnershipType == PartnershipType.Partnership) {
				totalCells[3][0] = totalScoreViews.get(Side.North);
				totalCells[3][1] = totalBagsViews.get(Side.North);
				totalCells[3][2] = sandbagViews.get(Side.North);
				totalCells[3][3] = finalScoreViews.get(Side.North);

				totalCells[4][0] = totalScoreViews.get(Side.East);
				totalCells[4][1] = totalBagsViews.get(Side.East);
				totalCells[4][2] = sandbagViews.get(Side.East);
				totalCells[4][3] = finalScoreViews.get(Side.East);
			} else {
				totalCells[1][0] = totalScoreViews.get(Side.North);
				totalCells[1][1] = totalBagsViews.get(Side.North);
				totalCells[1][2] = sandbagViews.get(Side.North);
				totalCells[1][3] = finalScoreViews.get(Side.North);

				totalCells[2][0] = totalScoreViews.get(Side.South);
				totalCells[2][1] = totalBagsViews.get(Side.South);
				totalCells[2][2] = sandbagViews.get(Side.South);
				totalCells[2][3] = finalScoreViews.get(Side.South);

				totalCells[3][0] = totalScoreViews.get(Side.East);
				totalCells[3][1] = totalBagsViews.get(Side.East);
				totalCells[3][2] = sandbagViews.get(Side.East);
				totalCells[3][3] = finalScoreViews.get(Side.East);

				totalCells[4][0] = totalScoreViews.get(Side.West);
				totalCells[4][1] = totalBagsViews.get(Side.West);
				totalCells[4][2] = sandbagViews.get(Side.West);
				totalCells[4][3] = finalScoreViews.get(Side.West);
			}

			// Null slots are skipped, so a partnership attaches only the team cells.
			addCellViews(gridCells);
			addCellViews(totalCells);

			// Called once for every score board built, before the buttons are created.
			AdManager.showInterstitial(activity);

			// other views
			resultText = createCell(c,0, "");
			addView(resultText);

			nextDealButton = new ImageView(c);
			nextDealButton.setImageResource(R.drawable.next_deal_btn);
			ViewHelper.setPressFeedback(nextDealButton);
			addView(nextDealButton);

			nextGameButton = new ImageView(c);
			nextGameButton.setImageResource(R.drawable.next_game_btn);
			ViewHelper.setPressFeedback(nextGameButton);
			addView(nextGameButton);

			mainMenuButton = new ImageView(c);
			mainMenuButton.setImageResource(R.drawable.main_menu_btn);
			ViewHelper.setPressFeedback(mainMenuButton);
			addView(mainMenuButton);

			playButton = new ImageView(c);
			playButton.setImageResource(R.drawable.play_btn);
			ViewHelper.setPressFeedback(playButton);
			addView(playButton);

			okButton = new ImageView(c);
			okButton.setImageResource(R.drawable.ok_btn);
			ViewHelper.setPressFeedback(okButton);
			addView(okButton);

			rulesButton = new ImageView(c);
			rulesButton.setImageResource(R.drawable.rules_btn);
			ViewHelper.setPressFeedback(rulesButton);
			addView(rulesButton);

			rulesButton.setOnClickListener(rulesClickListener);

			// Converts the dp sizes to pixels for the current display.
			rulesButtonWidth = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, rulesButtonWidth, getResources()
							.getDisplayMetrics());
			rulesButtonHeight = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, rulesButtonHeight, getResources()
							.getDisplayMetrics());

			// The order of this list sets the left-to-right order of buttons in onLayout. The
			// rules button is sized and placed separately.
			actionButtons = Arrays.asList(nextDealButton,nextGameButton,mainMenuButton,playButton,okButton);
		}

		/**
		 * Adds non-null cells column by column; empty slots take no child position.
		 */
		private void addCellViews(final View[][] viewCells) {
			for (int i = 0; i < viewCells.length; i++) {
				for (View view : viewCells[i]) {
					if (view != null) {
						addView(view);
					}
				}
			}
		}

		/**
		 * Leaves an existing cell in place, so a side keeps the first cell made for it.
		 */
		private static void addCellIfMissing(final Context c,
				final int bgColor, final Side side,
				final Map<Side, TextView> map) {
			TextView cell = map.get(side);
			if (cell == null) {
				map.put(side, createCell(c,bgColor, ""));
			}
		}

		/**
		 * Centered variant used for grid and data cells.
		 */
		private static TextView createCell(final Context c,
				final int bgColor, final String text) {
			return createAlignedCell(c,bgColor, text, Gravity.CENTER);
		}

		/**
		 * Every cell shares the Instruction text style. bgColor is a color resource id, or 0 for
		 * no background.
		 */
		private static TextView createAlignedCell(final Context c,
				final int bgColor, final String text, final int gravity) {
			TextView cell = new TextView(c);
			cell.setGravity(gravity);
			cell.setTextAppearance(c, R.style.Instruction);
			cell.setBackgroundResource(bgColor);
			cell.setText(text);
			return cell;
		}

		private Map<Side, TextView> bagsViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> bidViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> finalScoreViews = new EnumMap<Side, TextView>(
				Side.class);

		/**
		 * Does nothing when the rules list is null or empty. Otherwise it lists each entry's
		 * string form in a single-choice dialog with a Cancel button.
		 */
		private View.OnClickListener rulesClickListener = new View.OnClickListener() {

			@Override
			public final void onClick(final View v) {
				if (choices != null && choices.length() > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					String[] contents = new String[choices.length()];
					for (int i = 0; i < choices.length(); i++) {
						contents[i] = choices.optString(i);
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
							R.layout.singlechoice, contents);
					dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int which) {
							dialog.dismiss();
						}
					});
					dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
								final int which) {
						}
					});
					dialog.show();

				}
			}
		};

		private Map<Side, TextView> totalBagsViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> sandbagViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> sideLabelViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> trickViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> scoreViews = new EnumMap<Side, TextView>(
				Side.class);
		private Map<Side, TextView> totalScoreViews = new EnumMap<Side, TextView>(
				Side.class);

		/**
		 * 5 columns by 4 rows: the column of labels, then up to four data columns for TOTAL SCORE,
		 * TOTAL BAG(S), SANDBAG PUNISHMENT(S) and FINAL SCORE.
		 */
		private View[][] totalCells = new View[5][4];
		/**
		 * 5 columns by 5 rows, matching the header row and the four seats.
		 */
		private View[][] gridCells = new View[5][5];
		private JSONArray choices;
		ImageView nextDealButton;
		ImageView nextGameButton;
		ImageView mainMenuButton;
		ImageView playButton;
		ImageView okButton;

		private List<ImageView> actionButtons;

		/**
		 * Needs a "playerScores" array: without it roundScores is null and the first loop throws.
		 * Partnership and solo totals also need "teamScores". Each player row is placed by
		 * Side.fromSeatOffset from selfSeatIndex and the row index, and the solo text treats South
		 * as the local player.
		 */
		public final void bindRoundData(final JSONObject round,
				final int selfSeatIndex, final JSONArray rulesChoices) {
			this.choices = rulesChoices;
			roundLabel.setText("ROUND " + round.optInt("roundNumber"));
			JSONArray roundScores = round.optJSONArray("playerScores");

			for (int index = 0; index < roundScores.length(); index++) {
				JSONObject scoreRow = roundScores.optJSONObject(index);
				Side side = Side.fromSeatOffset(selfSeatIndex, index);

				bidViews.get(side)
				.setText(String.valueOf(scoreRow.optInt("bid")));

				trickViews.get(side).setText(
						String.valueOf(scoreRow.optInt("tricks")));

				scoreViews.get(side).setText(
						String.valueOf(scoreRow.optInt("score")));

				bagsViews.get(side).setText(
						String.valueOf(scoreRow.optInt("bags")));

			}

			boolean gameOver = round.optBoolean("gameOver");
			// Seats 0 and 2 form team 0, and seats 1 and 3 form team 1. For example, seat 3 gives
			// team 1.
			int selfTeamIndex = selfSeatIndex % 2;

			// Any non-null list shows the button, even an empty one, which then does nothing when
			// tapped.
			if (rulesChoices != null) {
				rulesButton.setVisibility(View.VISIBLE);
			} else {
				rulesButton.setVisibility(View.GONE);
			}

			SpannableStringBuilder results = new SpannableStringBuilder();

			// Challenge results skip recordRoundOutcome, so feedbackTracker stays null and the
			// feedback prompt never appears for a challenge.
			if (challengeId != null) {
				int dealsTotal = round.optInt("numberOfDeals");
				int roundNumber = round.optInt("roundNumber");

				// For 10 deals after round 7: 10 - 7 = 3, giving "You have 3 deals left in this
				// challenge".
				int dealsLeft = dealsTotal - roundNumber;
				String dealsText;
				if (dealsLeft == 0) {
					dealsText = "You have finished this challenge";
				} else {
					dealsText = "You have " + dealsLeft
							+ " deals left in this challenge";
				}

				String scoreText = "";

				// A missing roundNumber reads as 0 and leaves the score text empty. Otherwise
				// teamScores entry 0 is taken as the player's team and entry 1 as the robots'. For
				// example, 420 and 380 give "(420 - 380) = 40".
				if (roundNumber > 0) {
					JSONArray teamScores = round.optJSONArray("teamScores");
					JSONObject selfScore = teamScores.optJSONObject(0);
					JSONObject robotScore = teamScores.optJSONObject(1);

					int selfFinalScore = selfScore.optInt("finalScore");
					int robotFinalScore = robotScore.optInt("finalScore");

					scoreText = "Your challenge score is your team's score minus robot team's score ("
							+ selfFinalScore
							+ " - "
							+ robotFinalScore
							+ ") = "
							+ (selfFinalScore - robotFinalScore);
				}

				results.append(dealsText).append(". ").append(scoreText);
			} else {
				if (partnershipType == PartnershipType.Partnership) {
					// A negative index means a tie. A missing key reads as 0 and so names team 0.
					int winningTeamIndex = round.optInt("winningTeam");
					if (winningTeamIndex < 0) {
						results.append("Game is tied!");
					} else if (selfTeamIndex == winningTeamIndex) {
						results.append("Your team\n");

						// startIndex marks the end of "Your team\n" (10 characters), which the red
						// span below covers. For a margin of 35 the text becomes "Your team\nis
						// winning by\n35 Points", and the bold span covers only "35". The plural
						// applies only above 1, so margins of 1 and 0 read "Point".
						int startIndex = results.length();
						int winDetailsStartIndex;
						if (gameOver) {
							recordRoundOutcome(true);
							results.append("has Won!");
						} else {
							results.append("is winning by\n");
							winDetailsStartIndex = results.length();

							int margin = round.optInt("margin");
							results.append(String.valueOf(margin));
							int winDetailsEndIndex = results.length();

							results.append(" Point");
							if (margin > 1) {
								results.append("s");
							}
							results.setSpan(new StyleSpan(Typeface.BOLD),
									winDetailsStartIndex, winDetailsEndIndex,
									Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
						results.setSpan(new TextAppearanceSpan(getContext(),
								R.style.RedTextStyle), 0, startIndex,
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					} else {
						// Mirrors the branch above with plural verbs, colors "Opponents\n" green
						// and records a loss when the game is over.
						results.append("Opponents\n");
						int startIndex = results.length();
						int winDetailsStartIndex;
						if (gameOver) {
							results.append("have Won!");
							recordRoundOutcome(false);
						} else {
							results.append("are winning by\n");
							winDetailsStartIndex = results.length();

							int margin = round.optInt("margin");
							results.append(String.valueOf(margin));
							int winDetailsEndIndex = results.length();

							results.append(" Point");
							if (margin > 1) {
								results.append("s");
							}
							results.setSpan(new StyleSpan(Typeface.BOLD),
									winDetailsStartIndex, winDetailsEndIndex,
									Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
						results.setSpan(new TextAppearanceSpan(getContext(),
								R.style.GreenTextStyle), 0, startIndex,
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					}
				} else {
					// A null "soloWinners" leaves the text empty, and exactly four winners mean a
					// tie. Otherwise the names are joined with " and ", with South shown as "You".
					// The singular verb is used only when there is at most one winner and it is
					// not the player, so "You and North" get "have Won!". An empty array yields
					// only " is winning!".
					JSONArray soloWinningIndices = round
							.optJSONArray("soloWinners");
					if (soloWinningIndices != null) {
						if (soloWinningIndices.length() == 4) {
							results.append("Game is tied!");
						} else {
							boolean selfIncluded = false;
							for (int i = 0; i < soloWinningIndices.length(); i++) {
								Side playerSide = Side.fromSeatOffset(
										selfSeatIndex,
										soloWinningIndices.optInt(i));
								if (i > 0) {
									results.append(" and ");
								}
								if (playerSide == Side.South) {
									results.append("You");
									selfIncluded = true;
								} else {
									results.append(playerSide.name());
								}
							}

							// Any game-over list that includes the player counts as a win for the
							// feedback counters; every other game-over list counts as a loss.
							if (gameOver) {
								if (selfIncluded) {
									recordRoundOutcome(true);
								} else {
									recordRoundOutcome(false);
								}

								if (soloWinningIndices.length() <= 1
										&& selfIncluded == false) {
									results.append(" has Won!");
								} else {
									results.append(" have Won!");
								}
							} else {
								if (soloWinningIndices.length() <= 1
										&& selfIncluded == false) {
									results.append(" is winning!");
								} else {
									results.append(" are winning!");
								}
							}
						}
					}
				}
			}

			// A finished normal game offers Next Game and Main Menu, a finished challenge offers
			// only OK, and an unfinished game offers only Next Deal. The constructor's playOnly
			// setting can still override these choices.
			if (gameOver) {
				nextDealButton.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);

				if (challengeId == null) {
					nextGameButton.setVisibility(View.VISIBLE);
					mainMenuButton.setVisibility(View.VISIBLE);
					okButton.setVisibility(View.GONE);
				} else {
					nextGameButton.setVisibility(View.GONE);
					mainMenuButton.setVisibility(View.GONE);
					okButton.setVisibility(View.VISIBLE);
				}
			} else {
				nextDealButton.setVisibility(View.VISIBLE);
				nextGameButton.setVisibility(View.GONE);
				mainMenuButton.setVisibility(View.GONE);
				playButton.setVisibility(View.GONE);
				okButton.setVisibility(View.GONE);
			}

			resultText.setText(results);

			JSONArray teamScores = round.optJSONArray("teamScores");

			// Reads exactly entries 0 and 1. The player's team (index equal to selfTeamIndex)
			// fills the North totals column and the other team fills East. For example, seat 1
			// puts entry 1 under North.
			if (partnershipType == PartnershipType.Partnership) {

				for (int index = 0; index < 2; index++) {

					Team team = Team.Green;
					if (selfTeamIndex == index) {
						team = Team.Red;
					}

					JSONObject scoreRow = teamScores.optJSONObject(index);
					int totalScore = scoreRow.optInt("totalScore");
					int totalBags = scoreRow.optInt("totalBags");
					int sandbags = scoreRow.optInt("sandbags");
					int finalScore = scoreRow.optInt("finalScore");

					if (team == Team.Green) {
						totalScoreViews.get(Side.East).setText(
								String.valueOf(totalScore));
						totalBagsViews.get(Side.East).setText(
								String.valueOf(totalBags));
						sandbagViews.get(Side.East).setText(
								String.valueOf(sandbags));
						finalScoreViews.get(Side.East).setText(
								String.valueOf(finalScore));
					} else {
						totalScoreViews.get(Side.North).setText(
								String.valueOf(totalScore));
						totalBagsViews.get(Side.North).setText(
								String.valueOf(totalBags));
						sandbagViews.get(Side.North).setText(
								String.valueOf(sandbags));
						finalScoreViews.get(Side.North).setText(
								String.valueOf(finalScore));
					}
				}
			} else {

				// Solo totals map each entry to a side the same way the player rows do, so entry
				// order must follow seat order.
				for (int index = 0; index < teamScores.length(); index++) {
					Side side = Side.fromSeatOffset(selfSeatIndex, index);
					JSONObject scoreRow = teamScores.optJSONObject(index);

					int totalScore = scoreRow.optInt("totalScore");
					int totalBags = scoreRow.optInt("totalBags");
					int sandbags = scoreRow.optInt("sandbags");
					int finalScore = scoreRow.optInt("finalScore");

					totalScoreViews.get(side).setText(
							String.valueOf(totalScore));
					totalBagsViews.get(side)
					.setText(String.valueOf(totalBags));
					sandbagViews.get(side).setText(String.valueOf(sandbags));
					finalScoreViews.get(side).setText(
							String.valueOf(finalScore));
				}
			}
		}

		/**
		 * Children added without explicit params get MATCH_PARENT; onMeasure ignores params and
		 * sizes every child explicitly.
		 */
		@Override
		protected final ViewGroup.LayoutParams generateDefaultLayoutParams() {
			return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		/**
		 * Vertical budget: the header takes 35% of h and the round label 50px. Three paddings are
		 * taken off, and what remains is split 55/45 between the top and bottom backgrounds. For w
		 * = 600 and h = 1000: padding 12, wm 576, gap 2, remainder 1000 - 350 - 50 - 36 = 564, top
		 * 310, bottom 253.
		 */
		@Override
		protected final void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			header.measure(
					MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec((int) (h * 0.35),
							MeasureSpec.EXACTLY));
			int padding = (int) (paddingRatio * w);
			int wm = w - 2 * padding;
			int gap = (int) (gapRatio * wm);
			roundLabel.measure(
					MeasureSpec.makeMeasureSpec(wm, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(50, MeasureSpec.AT_MOST));
			int topBackgroundHeight = (int) ((h - (int) (h * 0.35) - 50 - 3 * padding) * 0.55);
			topBackground.measure(
					MeasureSpec.makeMeasureSpec(wm, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(topBackgroundHeight,
							MeasureSpec.EXACTLY));
			bottomBackground
			.measure(
					MeasureSpec.makeMeasureSpec(wm, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) ((h - (int) (h * 0.35)
							- 50 - 3 * padding) * 0.45),
							MeasureSpec.EXACTLY));

			// setup grid cells
			int gridWidth = wm - 2 * padding - 4 * gap;
			// Each grid column gets a fifth of the inner width and each row a fifth of the inner
			// height. Continuing the example: gridWidth 544, cw 108, ch = (int) (278 * 0.2) = 55.
			// The double-height spec is 2 * 55 + 2 = 112.
			int cw = (int) (0.2 * gridWidth);
			int ch = (int) ((topBackgroundHeight - 2 * padding - 4 * gap) * 0.2);
			int cws = MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY);
			int chs = MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY);
			int chh = MeasureSpec.makeMeasureSpec(ch * 2 + gap,
					MeasureSpec.EXACTLY);
			for (int i = 0; i < gridCells.length; i++) {
				for (int j = 0; j < gridCells[i].length; j++) {
					View view = gridCells[i][j];
					if (view != null) {
						// Partnership team cells in the SCORE and BAGS columns span two rows plus
						// the gap between them, matching the taller layout in onLayout.
						if (i > 2 && (j == 1 || j == 3) && partnershipType == PartnershipType.Partnership) {
							view.measure(cws, chh);
						} else {
							view.measure(cws, chs);
						}
					}
				}
			}

			// setup totals cells
			int tw = (cw * 3) + (gap * 2);
			int tws = MeasureSpec.makeMeasureSpec(tw, MeasureSpec.EXACTLY);

			// solo mode code
			if (partnershipType == PartnershipType.Solo) {

				tws = MeasureSpec.makeMeasureSpec((cw * 3) + (gap * 2),
						MeasureSpec.AT_MOST);
				int maxTxtWidth = 0;
				for (View cell : totalCells[0]) {
					cell.measure(tws, chs);
					maxTxtWidth = Math.max(maxTxtWidth,
							cell.getMeasuredWidth() + gap);
				}

				tws = MeasureSpec.makeMeasureSpec(maxTxtWidth,
						MeasureSpec.EXACTLY);
				for (View cell : totalCells[0]) {
					cell.measure(tws, chs);
				}
				int cellWidth = (gridWidth - maxTxtWidth)
						/ (totalCells.length - 1);
				cws = MeasureSpec.makeMeasureSpec(cellWidth,
						MeasureSpec.EXACTLY);
			} else {
				// Partnership labels get exactly three grid columns plus two gaps, 3 * 108 + 2 * 2
				// = 328 px in the example.
				for (View cell : totalCells[0]) {
					cell.measure(tws, chs);
				}
			}

			for (int i = 1; i < totalCells.length; i++) {
				for (View view : totalCells[i]) {
					if (view != null) {
						view.measure(cws, chs);
					}
				}
			}

			// Button height is the smallest height at which any visible button's aspect ratio fits
			// 30% of wm. For wm 576 and a 3:1 image: 172 / 3 = 57. If no button is visible, the
			// height stays h.
			int actionButtonWidth = (int) (wm * 0.3);
			int actionButtonHeight = h;
			int totalW = (int) (wm * 0.3);
			for (ImageView view : actionButtons) {
				if (view.getVisibility() != View.GONE) {
					Drawable d = view.getDrawable();
					float ratio = d.getIntrinsicWidth()
							/ (float) d.getIntrinsicHeight();
					int bh = (int) (totalW / ratio);
					actionButtonHeight = Math.min(actionButtonHeight, bh);
				}
			}

			// The width bound comes from the last visible button's ratio times the shared height,
			// and every visible button is measured against that AT_MOST bound.
			for (ImageView view : actionButtons) {
				if (view.getVisibility() != View.GONE) {
					Drawable d = view.getDrawable();
					float ratio = d.getIntrinsicWidth()
							/ (float) d.getIntrinsicHeight();
					actionButtonWidth = (int) (ratio * actionButtonHeight);
				}
			}

			int actionButtonWidthSpec = MeasureSpec.makeMeasureSpec(
					actionButtonWidth,
							MeasureSpec.AT_MOST);
			int actionButtonHeightSpec = MeasureSpec.makeMeasureSpec(
					actionButtonHeight,
							MeasureSpec.AT_MOST);

			for (ImageView view : actionButtons) {
				if (view.getVisibility() != View.GONE) {
					view.measure(actionButtonWidthSpec, actionButtonHeightSpec);
				}
			}

			int rulesButtonWidthSpec = MeasureSpec.makeMeasureSpec(
					rulesButtonWidth, MeasureSpec.EXACTLY);
			int rulesButtonHeightSpec = MeasureSpec.makeMeasureSpec(
					rulesButtonHeight, MeasureSpec.EXACTLY);
			rulesButton.measure(rulesButtonWidthSpec, rulesButtonHeightSpec);

			// The result text fills wm by 65% of the header height minus two paddings. In the
			// example: (int) (0.65 * 350) - 24 = 203.
			int resultWidthSpec = MeasureSpec.makeMeasureSpec(wm,
					MeasureSpec.EXACTLY);
			int resultHeightSpec = MeasureSpec.makeMeasureSpec(
					(int) (0.65 * (int) (h * 0.35)) - 2 * padding,
					MeasureSpec.EXACTLY);
			resultText.measure(resultWidthSpec, resultHeightSpec);
			setMeasuredDimension(w, h);
		}

		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			// The header is pinned to the bottom edge. The round label, then the top background,
			// then the bottom background are stacked down from the top, each separated by padding.
			int w = r - l;

			int ch = header.getMeasuredHeight();
			header.layout(l, b - ch, r, b);

			int padding = (int) (paddingRatio * w);
			int wm = w - 2 * padding;
			int gap = (int) (gapRatio * wm);

			int roundNumberLabelTop = t;
			int roundNumberLabelLeft = l + padding;
			int roundNumberLabelBottom = roundNumberLabelTop
					+ roundLabel.getMeasuredHeight();
			int roundNumberLabelRight = roundNumberLabelLeft
					+ roundLabel.getMeasuredWidth();

			roundLabel.layout(roundNumberLabelLeft, roundNumberLabelTop,
					roundNumberLabelRight, roundNumberLabelBottom);

			int t1 = roundNumberLabelBottom + padding;
			int b1 = t1 + topBackground.getMeasuredHeight();
			int l1 = (w - wm) / 2 + l;
			int r1 = r - (w - wm) / 2;

			topBackground.layout(l1, t1, r1, b1);

			// grid cells

			int cellWidth = (wm - 2 * padding - 4 * gap) / 5;
			int cellHeight = (topBackground.getMeasuredHeight() - 2 * padding
					- 4 * gap) / 5;

			int left1 = l1 + padding;
			int top1 = t1 + padding;

			for (int i = 0; i < gridCells.length; i++) {
				int l2 = left1 + gap * i + cellWidth * i;
				int r2 = l2 + cellWidth;
				for (int j = 0; j < gridCells[i].length; j++) {
					int t2 = top1 + gap * j + cellHeight * j;
					int b2 = t2 + cellHeight;
					View view = gridCells[i][j];
					if (view != null) {
						// Adds one row plus a gap to the bottom so the partnership team cells
						// reach the next row's bottom edge, matching their measured height.
						if (i > 2 && (j == 1 || j == 3) && partnershipType == PartnershipType.Partnership) {
							b2 += cellHeight + gap;
						}
						view.layout(l2, t2, r2, b2);
					}
				}
			}

			// totals
			int t2 = b1 + padding;
			int b2 = t2 + bottomBackground.getMeasuredHeight();
			int l2 = (w - wm) / 2 + l;
			int r2 = r - (w - wm) / 2;

			bottomBackground.layout(l2, t2, r2, b2);

			// total cells

			t2 = t2 + padding;
			l2 = l2 + padding;
			r2 = l2 + totalCells[0][0].getMeasuredWidth();

			for (int i = 0; i < totalCells[0].length; i++) {
				int topCell = t2 + gap * i + cellHeight * i;
				int bottomCell = topCell + cellHeight;
				View view = totalCells[0][i];
				if (view != null) {
					view.layout(l2, topCell, r2, bottomCell);
				}
			}

			// The loop leaves labelWidth at the measured width of the last non-null data cell, and
			// every data column is laid out at that width.
			int labelWidth = cellWidth;

			for (int i = 1; i < totalCells.length; i++) {
				for (int j = 0; j < totalCells[i].length; j++) {
					View view = totalCells[i][j];
					if (view != null) {
						labelWidth = view.getMeasuredWidth();
					}
				}
			}
			// Each column with at least one cell starts one gap right of the previous column's
			// right edge; empty columns take no space.
			for (int i = 1; i < totalCells.length; i++) {
				boolean scoreLabel = true;
				for (int j = 0; j < totalCells[i].length; j++) {
					int top2 = t2 + gap * j + cellHeight * j;
					int bottom1 = top2 + cellHeight;
					View view = totalCells[i][j];
					if (view != null) {
						if (scoreLabel) {
							scoreLabel = false;
							l2 = r2 + gap;
							r2 = l2 + labelWidth;
						}
						view.layout(l2, top2, r2, bottom1);
					}
				}
			}
			// Adds up the widths of the visible buttons with gaps between them, so the row can be
			// centered, and keeps the smallest height so all buttons share one top and bottom.
			int actionButtonWidth = 0;
			int actionButtonHeight = Integer.MAX_VALUE;

			for (ImageView button : actionButtons) {
				if (button.getVisibility() != View.GONE) {
					if (actionButtonWidth > 0) {
						actionButtonWidth += gap;
					}
					actionButtonWidth += button.getMeasuredWidth();
					actionButtonHeight = Math.min(actionButtonHeight,
							button.getMeasuredHeight());
				}
			}

			// Buttons start 35% of the header height above the bottom edge. With a 350 px header
			// that is (int) 122.5 = 122 px up.
			int nextRoundTop = b - (int) (header.getMeasuredHeight() * 0.35);
			int nextRoundBottom = nextRoundTop + actionButtonHeight;
			int nextRoundLeft = l + (w - actionButtonWidth) / 2;

			for (ImageView view : actionButtons) {
				if (view.getVisibility() != View.GONE) {
					int nextRoundRight = view.getMeasuredWidth() + nextRoundLeft;
					view.layout(nextRoundLeft, nextRoundTop, nextRoundRight,
							nextRoundBottom);
					nextRoundLeft = nextRoundRight + gap;
				}
			}

			// The result text sits directly above the buttons, centered horizontally.
			int top3 = nextRoundTop - resultText.getMeasuredHeight();
			int left3 = l + (w - resultText.getMeasuredWidth()) / 2;
			int right3 = left3 + resultText.getMeasuredWidth();
			int bottom3 = top3 + resultText.getMeasuredHeight();
			resultText.layout(left3, top3, right3, bottom3);

			// The rules button sits at the header's top-right corner, inset by padding from the
			// right edge and from the header's top.
			int rulesButtonLeft = r - rulesButton.getMeasuredWidth() - padding;
			int rulesButtonTop = b - ch + padding;
			int rulesButtonRight = rulesButtonLeft
					+ rulesButton.getMeasuredWidth();
			int rulesButtonBottom = rulesButtonTop
					+ rulesButton.getMeasuredHeight();

			rulesButton.layout(rulesButtonLeft, rulesButtonTop,
					rulesButtonRight, rulesButtonBottom);
		}
	}
}
