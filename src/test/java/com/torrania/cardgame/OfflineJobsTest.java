/*
 * Robolectric tests that drive SRActivity's offline mode with the same taps a player makes, using
 * the static helpers from Screens to launch the app, tap views, find the top dialog and read its
 * texts. State the player sees only as drawing (allowed cards and bids, the instruction line, seat
 * counters) is read by reflection from the table dialog's tableView field. playDeal and playGame
 * loop South's bids and cards until a RoundResultDialog is on top, and they tap once or twice per
 * move depending on the stored settings. The activity and app fields are shared by the helpers, so
 * offline() must run before any screen or table helper, and every test that closes the app
 * relaunches it and reassigns activity.
 */
package com.torrania.cardgame;

import static com.torrania.cardgame.Screens.decor;
import static com.torrania.cardgame.Screens.dialogs;
import static com.torrania.cardgame.Screens.find;
import static com.torrania.cardgame.Screens.idle;
import static com.torrania.cardgame.Screens.image;
import static com.torrania.cardgame.Screens.launch;
import static com.torrania.cardgame.Screens.tap;
import static com.torrania.cardgame.Screens.texts;
import static com.torrania.cardgame.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;
import com.torrania.cardgame.store.FeedbackData;
import com.torrania.cardgame.view.BidButton;
import com.torrania.cardgame.view.CardView;
import com.torrania.cardgame.view.ChatDialog;
import com.torrania.cardgame.view.MessageDialog;
import com.torrania.cardgame.view.PremiumSettingsDialog;
import com.torrania.cardgame.view.RoundResultDialog;
import com.torrania.cardgame.view.SelectModeDialog;
import com.torrania.cardgame.view.SpeechBubbleView;
import com.torrania.cardgame.view.StatsDialog;
import com.torrania.cardgame.view.TableDialog;
import com.torrania.cardgame.view.TrickWinnerDialog;
import com.torrania.cardgameplayofflinefree.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline jobs, each driven from SRActivity by tapping the views a player taps. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
    /**
     * The activity under test; screen(), taps() and the assertions read it, so it is reassigned
     * after every relaunch rather than left pointing at a destroyed instance.
     */
    private SRActivity activity;

    @Test
    public void cleanInstallStartsOnModeSelection() {
        // With nothing stored yet, the mode dialog is on top right after launch, without any tap.
        activity = launch().get();
        assertTrue(top() instanceof SelectModeDialog);
        View mode = decor(top());
        assertTrue(texts(mode).contains(activity.getString(R.string.mode_instruction)));
        assertNotNull(image(mode, R.drawable.spades_logo));
        assertNotNull(image(mode, R.drawable.offline_btn));
        assertNotNull(image(mode, R.drawable.rateus_btn));
        assertNotNull(activity.findViewById(R.id.navigationBarTxt));
    }

    @Test
    public void offlineOpensTheMenuIsRememberedAndBackReturnsToModeSelection() {
        offline();
        String menu = texts(screen());
        // Resume must be absent because no game has been started yet.
        assertTrue(menu, menu.startsWith("OFFLINE\n") && menu.contains("New Game") && menu.contains("Statistics")
                && menu.contains("Settings") && !menu.contains("Resume"));
        assertTrue(dialogs().isEmpty());

        // The second launch reuses the stored offline choice, so the menu shows directly and no
        // dialog opens.
        activity = launch().get();
        assertTrue(dialogs().isEmpty());
        assertTrue(texts(screen()).contains("Statistics"));
        // Back on the menu brings the mode dialog back and takes the menu content off the screen.
        tap(activity.findViewById(R.id.navigationBackBtn));
        assertTrue(top() instanceof SelectModeDialog);
        assertFalse(texts(screen()).contains("Statistics"));
        tap(image(decor(top()), R.drawable.offline_btn));
        assertTrue(texts(screen()).contains("Statistics"));
    }

    @Test
    public void newGameRefusesWrongMovesCountsTricksAndDealsAgain() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        // Play deals South a full hand of 13 cards.
        assertEquals(13, hand().size());
        boolean bidRefused = false, cardRefused = false, lastRoundShown = false;
        // Plays at most 8 deals and stops early once a bid and a card have been refused and the
        // last-round view has been checked; the final assert fails if 8 deals were not enough for
        // all three.
        for (int deal = 1; deal <= 8 && !(bidRefused && cardRefused && lastRoundShown); deal++) {
            // Each pass makes one South move, until the round result dialog is on top.
            while (!(top() instanceof RoundResultDialog)) {
                List<BidButton> bids = find(decor(table()), BidButton.class);
                // Bid buttons on the table mean the deal is still in bidding.
                if (!bids.isEmpty()) {
                    // A card tapped during bidding is refused with a wait message.
                    tapTwice(hand().get(0));
                    assertTrue(instruction().contains("Please wait for your turn."));
                    // Null when every bid shown is allowed, so the refusal check waits for a later
                    // deal.
                    BidButton refused = bid(false);
                    if (refused != null && !bidRefused) {
                        tapTwice(refused);
                        assertEquals("Your team bid exceeds 13. Please choose a lesser bid", instruction());
                        bidRefused = true;
                    }
                    BidButton bid = bid(true);
                    // The first tap only selects the bid and the buttons stay; the second confirms
                    // it and removes them, which relies on two-tap play being the stored setting.
                    tap(bid);
                    assertFalse(find(decor(table()), BidButton.class).isEmpty());
                    tap(bid);
                    assertTrue(find(decor(table()), BidButton.class).isEmpty());
                    continue;
                }
                List<CardView> hand = hand();
                // The trick counters of all seats add up to the tricks played so far; for example,
                // 10 cards left in hand means 3 tricks counted.
                assertEquals(13 - hand.size(), tricksTaken());
                // Null when every card in hand is allowed, as when South leads with no
                // restriction.
                CardView refused = card(false);
                if (refused != null && !cardRefused) {
                    // The refusal is either the follow-suit message or, only for a spade led
                    // before spades were broken, the spades message.
                    tapTwice(refused);
                    assertTrue(instruction(), instruction().equals("You must follow the leading suit")
                            || instruction().equals("Spades cannot be led unless its broken") && refused.getCard().startsWith("S"));
                    // A refused card stays in the hand.
                    assertEquals(hand.size(), hand().size());
                    cardRefused = true;
                }
                // Only after the first trick (fewer than 13 cards) is there a last round to show.
                if (hand.size() < 13 && !lastRoundShown) {
                    tap(image(decor(table()), R.drawable.last_round_btn));
                    assertTrue(top() instanceof TrickWinnerDialog);
                    assertEquals(4, find(decor(top()), CardView.class).size());
                    assertTrue(texts(decor(top())).contains("won this trick."));
                    // Shown again, the dialog replays all four cards.
                    Dialog lastRound = top();
                    lastRound.dismiss();
                    lastRound.show();
                    // Lets the replay run before the cards are counted.
                    idle();
                    assertEquals(4, find(decor(lastRound), CardView.class).size());
                    tap(image(decor(top()), R.drawable.ok_btn));
                    // South's score view opens the round result mid-deal; there it has no
                    // next-deal button and play returns to the table.
                    tap(seatView("scoreViews", Side.South));
                    RoundResultDialog score = (RoundResultDialog) top();
                    assertNull(image(decor(score), R.drawable.next_deal_btn));
                    tap(image(decor(score), R.drawable.play_btn));
                    assertFalse(score.isShowing());
                    lastRoundShown = true;
                }
                // Two taps play an allowed card, which leaves the hand one card shorter.
                tapTwice(card(true));
                assertEquals(hand.size() - 1, hand().size());
            }
            String result = texts(decor(top()));
            // Because && binds before ||, this accepts ROUND n with a winning margin, or any text
            // that mentions a tie.
            assertTrue(result, result.contains("ROUND " + deal) && result.contains("winning by") || result.contains("tied"));
            tap(image(decor(top()), R.drawable.next_deal_btn));
            // The next deal restores a full hand and resets every trick counter.
            assertEquals(13, hand().size());
            assertEquals(0, tricksTaken());
        }
        assertTrue(bidRefused && cardRefused && lastRoundShown);
    }

    @Test
    public void playWithAGameInProgressAsksBeforeDiscardingIt() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        // Remembers the hand so the resumed game can be compared with it.
        List<String> cards = cards(hand());
        // Leaving closes the table dialog and keeps the game, so the menu now offers Resume.
        tap(image(decor(table()), R.drawable.leave_table_btn));
        assertNull(table());
        assertTrue(texts(screen()).contains("Resume"));

        tap(image(screen(), R.drawable.play_btn));
        // Play with a saved game asks first; No keeps the saved game untouched.
        MessageDialog ask = (MessageDialog) top();
        assertTrue(texts(decor(ask)).contains("You have a game in progress"));
        tap(image(decor(ask), R.drawable.no_btn));
        assertNull(table());
        tap(image(screen(), R.drawable.resume_btn));
        assertEquals(cards, cards(hand()));

        tap(image(decor(table()), R.drawable.leave_table_btn));
        tap(image(screen(), R.drawable.play_btn));
        // Yes discards the saved game and starts a new one with a fresh deal.
        tap(image(decor(top()), R.drawable.yes_btn));
        assertEquals(13, hand().size());
        assertFalse(cards.equals(cards(hand())));
    }

    @Test
    public void alwaysAskOffersEveryTypeAndEachPlaysToItsDealLimit() {
        offline();
        // AlwaysAsk makes Play ask for the deck type on every game, and four deals keep each game
        // short.
        settings(s -> {
            tap(s.findViewById(R.id.gameTypeBoxBtn));
            pick(DeckType.AlwaysAsk.ordinal());
            tap(s.findViewById(R.id.gameOverAtBoxBtn));
            pick(GameOverLimit.FourDeals.ordinal());
        });
        tap(image(screen(), R.drawable.play_btn));
        // Each real type is chosen in turn, always from the newest alert dialog, which must be the
        // type picker at that point.
        for (DeckType type : DeckType.values()) {
            if (type == DeckType.AlwaysAsk) continue;
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(picker.isShowing());
            List<String> offered = new ArrayList<>();
            for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
                offered.add(picker.getListView().getAdapter().getItem(i).toString());
            }
            assertEquals("[Standard, Classic, Deuces High, Suicide, Mirror, Bag Em]", offered.toString());
            // The offered list leaves out AlwaysAsk, so a type's row is its ordinal minus one; the
            // first offered type, Standard, is row 0.
            pick(type.ordinal() - 1);
            assertTrue(rules().get(0).startsWith(type + ". Partnership. 4 deals"));
            // Seeds the stored win counts before each game, so whether the feedback question
            // follows depends only on this game's result, as asserted below.
            FeedbackData streak = FeedbackData.load(activity);
            streak.wins = 10;
            streak.consecutiveWins = 3;
            streak.save();
            boolean won = won(playGame(4));
            tap(image(decor(top()), R.drawable.next_game_btn));
            AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
            CharSequence question = shadowOf(feedback).getMessage();
            assertEquals(type + " won " + won, won, question != null
                    && question.toString().equals("Would you like to give us some quick Feedback?"));
            if (won) {
                // Declining closes the feedback prompt before the next type is picked.
                feedback.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                idle();
            }
        }
    }

    @Test
    public void leavingOrClosingKeepsTheGameAndResumeReopensIt() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        // Plays the whole first deal and keeps its result text for the margin check.
        String result = texts(decor(playDeal()));
        tap(image(decor(top()), R.drawable.next_deal_btn));
        // A bid in the new deal starts it, but no trick is played yet, so there is no last round
        // to show.
        tapTwice(bid(true));
        assertNull(image(decor(table()), R.drawable.last_round_btn));
        List<String> cards = cards(hand());
        String seats = seatTexts();
        tap(image(decor(table()), R.drawable.leave_table_btn));

        // Covers both the "is winning by" and the "are winning by" wording; the margin is in group
        // 2 or group 4, and on a tie nothing matches and the margin check is skipped.
        Matcher m = Pattern.compile("(Your team|Opponents)\nis winning by\n(\\d+) Point|(Your team|Opponents)\nare winning by\n(\\d+) Point").matcher(result);
        String box = texts(screen());
        assertTrue(box, box.contains("Resume\nResume the game you were just playing..."));
        if (m.find()) {
            String margin = m.group(2) != null ? m.group(2) : m.group(4);
            // The menu restates the margin from South's side, as either "You were" or "Your
            // opponents were".
            assertTrue(box, box.contains(result.contains("Your team") ? "You were winning by " + margin + " points"
                    : "Your opponents were winning by " + margin + " points"));
        }
        tap(image(screen(), R.drawable.resume_btn));
        assertEquals(cards, cards(hand()));
        assertEquals(seats, seatTexts());
        // After resume the table does show the last-round button, which it did not show before
        // leaving.
        assertNotNull(image(decor(table()), R.drawable.last_round_btn));

        // Destroys the activity, which closes every dialog, so the relaunch must rebuild the game
        // from what was saved.
        app.pause().stop().destroy();
        assertTrue(dialogs().isEmpty());
        activity = launch().get();
        assertTrue(texts(screen()).contains("Resume the game you were just playing..."));
        tap(image(screen(), R.drawable.resume_btn));
        assertEquals(cards, cards(hand()));
    }

    @Test
    public void aGameSavedBeforeTheRenamesIsOfferedAndResumes() throws Exception {
        // Puts the bundled saved game in place as the app's GameState file before the app starts,
        // so the menu finds it on its first load.
        try (InputStream saved = getClass().getResourceAsStream("/GameState-a315a31")) {
            Files.copy(saved, new File(RuntimeEnvironment.getApplication().getFilesDir(), "GameState").toPath());
        }
        offline();
        assertTrue(texts(screen()), texts(screen()).contains("Resume\nResume the game you "));
        tap(image(screen(), R.drawable.resume_btn));
        // The hand and the seat texts are the ones stored in that file.
        assertEquals("[SQ, SJ, S7, HQ, HJ, H9, H7, H2, CJ, C10, C6, C4, C2]", cards(hand()).toString());
        // One entry per seat, in Side order: trick counter, a space, score, then ';'.
        assertEquals(" ?/?  0/0;0/3 0/0;0/3 0/0;0/4 0/0;", seatTexts());
    }

    @Test
    public void statisticsCountTheFinishedTeamAndSoloGames() {
        offline();
        settings(s -> {
            // Four deals per game keep both recorded games short.
            tap(s.findViewById(R.id.gameOverAtBoxBtn));
            pick(GameOverLimit.FourDeals.ordinal());
        });
        tap(image(screen(), R.drawable.play_btn));
        RoundResultDialog teamGame = playGame(4);
        boolean teamWon = won(teamGame);
        // The third number under FINAL SCORE is later compared with the Sandbags statistic.
        Matcher totals = Pattern.compile(" FINAL SCORE\n-?\\d+\n\\d+\n(\\d+)\n").matcher(texts(decor(teamGame)));
        assertTrue(totals.find());
        // The main menu ends a finished game, so no Resume is offered.
        tap(image(decor(top()), R.drawable.main_menu_btn));
        assertTrue(dialogs().isEmpty());
        assertFalse(texts(screen()).contains("Resume"));
        settings(s -> {
            // Switching to Solo makes the second game count in the solo table.
            tap(s.findViewById(R.id.partnershipTypeBtn));
            pick(PartnershipType.Solo.ordinal());
        });
        tap(image(screen(), R.drawable.play_btn));
        boolean soloWon = won(playGame(4));
        tap(image(decor(top()), R.drawable.main_menu_btn));

        tap(image(screen(), R.drawable.stats_btn));
        StatsDialog stats = (StatsDialog) top();
        String team = texts(stats.findViewById(R.id.statsTable));
        String solo = texts(stats.findViewById(R.id.soloStatsTable));
        // After one team game the wins read 1 (100 %) or 0 (0 %), and the streak reads 1 after a
        // win and -1 after a loss.
        assertTrue(team, team.contains("Wins\n" + (teamWon ? "1 (100 %)" : "0 (0 %)") + "\n"));
        assertTrue(team, team.contains("Winning streak\n" + (teamWon ? 1 : -1) + "\n"));
        // Four deals give four team bids, each counted as either successful or failed.
        assertEquals(4, stat(team, "Successful team bids") + stat(team, "Failed team bids"));
        assertEquals(Integer.parseInt(totals.group(1)), stat(team, "Sandbags"));
        assertTrue(solo, solo.contains("Wins\n" + (soloWon ? "1 (100 %)" : "0 (0 %)") + "\nLosses\n" + (soloWon ? 0 : 1) + "\n"));
        assertTrue(solo, solo.contains("Winning streak\n" + (soloWon ? 1 : -1) + "\n"));
        assertEquals(4, stat(solo, "Successful solo bids") + stat(solo, "Failed solo bids"));
        tap(stats.findViewById(R.id.backButton));
        assertFalse(stats.isShowing());
    }

    @Test
    public void settingsShowTheStoredOptionsAndOnlyAnUnlockSavesChanges() {
        offline();
        tap(image(screen(), R.drawable.settings_btn));
        PremiumSettingsDialog s = (PremiumSettingsDialog) top();
        String stored = texts(decor(s));
        // The stored defaults as the dialog first shows them.
        assertTrue(stored, stored.contains("Premium Settings") && stored.contains("Sound is disabled in offline games.")
                && stored.contains("Beginner") && stored.contains("500 points") && stored.contains("Standard - ")
                && stored.contains("Partnership - ") && stored.contains("Tap twice to make your bid"));
        // Each row holds a button id, the id of its text, and the list row to pick, or -1 when the
        // button toggles without a list.
        int[][] options = {{R.id.soundBoxBtn, R.id.soundBoxText, -1}, {R.id.nilBidBtn, R.id.nilBidText, -1},
                {R.id.sandbagsBtn, R.id.sandbagsText, -1}, {R.id.spadesWheneverBoxBtn, R.id.spadesWheneverBoxText, -1},
                {R.id.tenTrickBonusBoxBtn, R.id.tenTrickBonusBoxText, -1}, {R.id.robotStealsBoxBtn, R.id.robotStealsBoxText, -1},
                {R.id.ignoreInvitationBoxBtn, R.id.ignoreInvitationBoxText, -1},
                {R.id.singleTapPlayBoxBtn, R.id.singleTapPlayBoxText, -1}, {R.id.difficultyLevelBtn, R.id.difficultyLevelText, 1},
                {R.id.gameOverAtBoxBtn, R.id.gameOverAtText, 0}, {R.id.partnershipTypeBtn, R.id.partnershipTypeText, 1},
                {R.id.gameTypeBoxBtn, R.id.gameTypeBoxText, 2}};
        for (int[] option : options) {
            String before = ((TextView) s.findViewById(option[1])).getText().toString();
            tap(s.findViewById(option[0]));
            // Each chosen row differs from the stored one, so every text must change.
            if (option[2] >= 0) pick(option[2]);
            assertFalse(before, before.equals(((TextView) s.findViewById(option[1])).getText().toString()));
        }

        // Leaving with changes while premium is locked asks to purchase; revert closes both
        // dialogs.
        tap(s.findViewById(R.id.navigationBackBtn));
        MessageDialog ask = (MessageDialog) top();
        assertTrue(texts(decor(ask)).contains("purchase premium options"));
        tap(image(decor(ask), R.drawable.revert_btn));
        assertFalse(ask.isShowing() || s.isShowing());

        tap(image(screen(), R.drawable.settings_btn));
        Dialog reverted = top();
        // Revert discarded every change, so the reopened dialog shows the stored texts again.
        assertEquals(stored, texts(decor(reverted)));
        tap(reverted.findViewById(R.id.soundBoxBtn));
        tap(reverted.findViewById(R.id.navigationBackBtn));
        // Purchase opens a progress dialog on top and keeps the settings dialog open behind it.
        tap(image(decor(top()), R.drawable.purchase_btn));
        assertTrue(reverted.isShowing() && top() instanceof ProgressDialog);
        assertEquals("Connecting to play store", shadowOf((ProgressDialog) top()).getMessage().toString());
        app.pause().stop().destroy();
        // Closing during the purchase saves nothing, so after the relaunch the stored texts are
        // unchanged.
        activity = launch().get();
        tap(image(screen(), R.drawable.settings_btn));
        Dialog unchanged = top();
        assertEquals(stored, texts(decor(unchanged)));
        tap(unchanged.findViewById(R.id.navigationBackBtn));
        assertFalse(unchanged.isShowing());

        settings(p -> {
            // settings() unlocks the dialog, so these edits are saved when it closes.
            tap(p.findViewById(R.id.singleTapPlayBoxBtn));
            tap(p.findViewById(R.id.partnershipTypeBtn));
            pick(PartnershipType.Solo.ordinal());
            tap(p.findViewById(R.id.gameTypeBoxBtn));
            pick(DeckType.Classic.ordinal());
        });
        tap(image(screen(), R.drawable.settings_btn));
        assertTrue(texts(decor(top())).contains("Single tap play is enabled."));
        tap(top().findViewById(R.id.navigationBackBtn));
        tap(image(screen(), R.drawable.play_btn));
        // The first rule reflects the new deck type and partnership.
        assertTrue(rules().get(0).startsWith("Classic. Solo. 500 points"));
        // With single tap play on, one tap makes the bid and one tap plays the card.
        tap(bid(true));
        assertTrue(find(decor(table()), BidButton.class).isEmpty());
        int cards = hand().size();
        tap(card(true));
        assertEquals(cards - 1, hand().size());
    }

    @Test
    public void chatAtTheOfflineTableShowsTheSentMessage() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        tap(image(decor(table()), R.drawable.chat_btn));
        ChatDialog chat = (ChatDialog) top();
        ((EditText) chat.findViewById(R.id.chatEditTxt)).setText("Good luck, partner");
        tap(chat.findViewById(R.id.sendBtn));
        ListView list = (ListView) chat.findViewById(R.id.chatList);
        // Sending adds exactly one line to the chat list.
        assertEquals(1, list.getAdapter().getCount());
        View line = list.getAdapter().getView(0, null, list);
        assertTrue(texts(line).contains("Good luck, partner"));
        // Each line's tag carries the ChatMessage, which marks South as the sender.
        assertEquals(Side.South, ((ChatMessage) line.getTag()).side);
        assertTrue(find(decor(table()), SpeechBubbleView.class).isEmpty());
        // The input is cleared once the message has been sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.chatEditTxt)).getText().toString());
    }

    @Test
    public void soundFollowsTheStoredSetting() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        bidAndPlayOneCard();
        // By default no South card sound plays in an offline game.
        assertFalse(shadowOf(activity.soundPlayer.soundPool).wasResourcePlayed(R.raw.south_card)
                || shadowOf(activity.soundPlayer.soundPool).wasResourcePlayed(R.raw.south_spades));
        tap(image(decor(table()), R.drawable.leave_table_btn));
        // Turns sound on and saves it; the relaunch must read it back from storage.
        settings(s -> tap(s.findViewById(R.id.soundBoxBtn)));
        app.pause().stop().destroy();

        activity = launch().get();
        assertTrue(activity.soundPlayer.soundOn);
        tap(image(screen(), R.drawable.resume_btn));
        bidAndPlayOneCard();
        assertTrue(shadowOf(activity.soundPlayer.soundPool).wasResourcePlayed(R.raw.south_card)
                || shadowOf(activity.soundPlayer.soundPool).wasResourcePlayed(R.raw.south_spades));
    }

    // ---- rules and error paths ----

    @Test
    public void resumeBoxTellsWhoWasWinningAndWhen() throws Exception {
        // Only the menu is needed here; the resume box is driven by routing events straight to the
        // activity.
        offline();
        long now = Calendar.getInstance().getTimeInMillis();
        // Pins the device clock to the same instant the cases are computed from.
        SystemClock.setCurrentTimeMillis(now);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // recent is six minutes ago (a tenth of an hour); today is local midnight.
        long today = midnight.getTimeInMillis(), hour = 60 * 60 * 1000L, recent = now - hour / 10;
        DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
        // Each case gives the last move time, the winning team (1 for the opponents, 0 for South's
        // team, -1 for the just-playing case) and two texts the box must contain: an hour before
        // midnight reads yesterday, 72 hours back shows a date after "on", and now reads as just
        // playing.
        Object[][] cases = {{today - hour, 1, "Resume the game you played yesterday at " + time.format(today - hour), "Your opponents were winning by 40 points"},
                {recent, 0, "Resume the game you played " + (recent < today ? "yesterday" : "today") + " at " + time.format(recent), "You were winning by 40 points"},
                {today - 72 * hour, 0, "Resume the game you played on ", "You were winning by 40 points"},
                {now, -1, "Resume the game you were just playing...\nNew Game", "Resume"}};
        for (Object[] c : cases) {
            // MainMenu resets the menu before each case, and then the resume box and play box are
            // filled in again.
            activity.routeEvent(new JSONObject().put("eventName", "MainMenu"));
            activity.routeEvent(new JSONObject().put("eventName", "OfflineResumeBox").put("lastMoveTime", c[0])
                    .put("winningTeam", c[1]).put("margin", 40));
            activity.routeEvent(new JSONObject().put("eventName", "OfflinePlayBox").put("gameInProgress", true));
            String box = texts(screen());
            assertTrue(box, box.contains((String) c[2]) && box.contains((String) c[3]));
        }
    }

    @Test
    public void backOnTheTableLeavesToTheMenuAndKeepsTheGame() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        List<String> cards = cards(hand());
        // Back on the table closes it; idle lets the menu settle.
        table().onBackPressed();
        idle();
        assertTrue(dialogs().isEmpty());
        tap(image(screen(), R.drawable.resume_btn));
        assertEquals(cards, cards(hand()));
    }

    @Test
    public void closingAtTheRoundResultScoresThatDealOnce() {
        offline();
        tap(image(screen(), R.drawable.play_btn));
        // Keeps the first deal's result text while its dialog is still showing.
        String result = texts(decor(playDeal()));
        app.pause().stop().destroy();
        activity = launch().get();
        tap(image(screen(), R.drawable.resume_btn));
        // The resumed game reopens the same round result rather than scoring the deal again.
        assertEquals(result, texts(decor(top())));
        tap(image(decor(top()), R.drawable.next_deal_btn));
        // The next deal is round 2, so the closed deal was counted exactly once.
        assertTrue(texts(decor(playDeal())).contains("ROUND 2\n"));
    }

    // ---- driving the screens ----

    private ActivityController<SRActivity> app;

    /** Starts the app as the launcher does and picks Offline; {@code app} can close it again. */
    private void offline() {
        // Keeps the controller so a test can pause, stop and destroy this launch later.
        app = launch();
        activity = app.get();
        // Lets the mode dialog appear before it is looked up.
        idle();
        tap(image(decor(top()), R.drawable.offline_btn));
    }

    private View screen() {
        // The menu is drawn in the activity's own window, not in a dialog.
        return activity.getWindow().getDecorView();
    }

    static TableDialog table() {
        TableDialog table = null;
        // The last TableDialog in dialogs() wins; null when no table is open.
        for (Dialog dialog : dialogs()) if (dialog instanceof TableDialog) table = (TableDialog) dialog;
        return table;
    }

    static void tapTwice(View view) {
        tap(view);
        tap(view);
    }

    /** Picks a row of the newest list dialog. */
    static void pick(int row) {
        // Clicks the row, then idles so the dialog's handler and the view updates run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    /** Opens Settings, lets the test unlock the purchase check for this dialog, edits and saves. */
    private void settings(java.util.function.Consumer<PremiumSettingsDialog> edit) {
        tap(image(screen(), R.drawable.settings_btn));
        PremiumSettingsDialog dialog = (PremiumSettingsDialog) top();
        try {
            // Sets premiumUnlocked on this dialog instance only, so closing it saves instead of
            // asking to purchase; a missing field fails the test.
            Field unlocked = PremiumSettingsDialog.class.getDeclaredField("premiumUnlocked");
            unlocked.setAccessible(true);
            unlocked.setBoolean(dialog, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        edit.accept(dialog);
        tap(dialog.findViewById(R.id.navigationBackBtn));
        assertFalse(dialog.isShowing());
    }

    /** What the table holds that the player sees but the test cannot read off a bitmap. */
    static Object tableField(String name) {
        try {
            // A table must be open; its tableView is searched up through the superclasses for the
            // named field, and an unknown name fails the test.
            Field view = TableDialog.class.getDeclaredField("tableView");
            view.setAccessible(true);
            Object tableView = view.get(table());
            for (Class<?> c = tableView.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(tableView);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    static TextView seatView(String map, Side side) {
        // The named field is a map from each Side to that seat's text view.
        return ((Map<Side, TextView>) tableField(map)).get(side);
    }

    static String instruction() {
        return ((TextView) tableField("instructionText")).getText().toString();
    }

    static List<String> rules() {
        // Opens the round result from South's score view, reads the rules list and returns to the
        // table with play, so the table is on top afterwards.
        tap(seatView("scoreViews", Side.South));
        Dialog score = top();
        tap(image(decor(score), R.drawable.rules_btn));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        List<String> rules = new ArrayList<>();
        for (CharSequence item : shadowOf(list).getItems()) rules.add(item.toString());
        list.dismiss();
        tap(image(decor(score), R.drawable.play_btn));
        return rules;
    }

    static String seatTexts() {
        StringBuilder out = new StringBuilder();
        for (Side side : Side.values()) {
            // Appends each seat in Side order; the format is shown by the saved-game test.
            out.append(seatView("trickCountTexts", side).getText()).append(' ').append(seatView("scoreViews", side).getText()).append(';');
        }
        return out.toString();
    }

    static int tricksTaken() {
        int tricks = 0;
        for (Side side : Side.values()) {
            String text = seatView("trickCountTexts", side).getText().toString().trim();
            // A counter reads taken/bid, and only the part before '/' is added, so "3/4" adds 3;
            // seats whose text starts with "?" add nothing.
            if (!text.startsWith("?")) tricks += Integer.parseInt(text.substring(0, text.indexOf('/')));
        }
        return tricks;
    }

    static List<CardView> hand() {
        List<CardView> hand = new ArrayList<>();
        // Only South's hand cards take taps; the other card views on the table have no click
        // listener.
        for (CardView card : find(decor(table()), CardView.class)) if (card.hasOnClickListeners()) hand.add(card);
        return hand;
    }

    static List<String> cards(List<CardView> views) {
        List<String> cards = new ArrayList<>();
        for (CardView view : views) cards.add(view.getCard());
        return cards;
    }

    /** An allowed (or a refused) card of the hand, by the table's own allowed list. */
    static CardView card(boolean allowed) {
        Set<?> cards = (Set<?>) tableField("allowedCards");
        // Returns the first hand card whose membership matches the request, or null when none
        // does.
        for (CardView card : hand()) if (cards.contains(card.getCard()) == allowed) return card;
        return null;
    }

    /** An allowed bid (3 when allowed, else the highest allowed), or a refused one. */
    static BidButton bid(boolean allowed) {
        Set<?> bids = (Set<?>) tableField("allowedBids");
        BidButton pick = null;
        for (BidButton bid : find(decor(table()), BidButton.class)) {
            if (bids.contains(bid.getBid()) != allowed) continue;
            // Prefers bid 3 and otherwise keeps the last allowed button in view order; for
            // example, with allowed bids {1, 2} the pick moves from 1 to 2. A refused request
            // returns the first refused button.
            if (pick == null || !allowed || pick.getBid() != 3) pick = bid;
            if (!allowed || bid.getBid() == 3) return bid;
        }
        return pick;
    }

    private int taps() {
        // One tap per move when hintsOn is set, two otherwise.
        return activity.interaction.getSettings().hintsOn ? 1 : 2;
    }

    /** Makes South's moves until the deal's round result shows. */
    private RoundResultDialog playDeal() {
        // Caps the moves so a table that stalls ends the loop, after which the cast fails if no
        // result is on top.
        for (int move = 0; move < 40 && !(top() instanceof RoundResultDialog); move++) {
            View view = find(decor(table()), BidButton.class).isEmpty() ? card(true) : bid(true);
            // A null move means nothing is allowed; the message holds the table's texts.
            assertNotNull(texts(decor(table())), view);
            for (int i = 0; i < taps(); i++) tap(view);
        }
        return (RoundResultDialog) top();
    }

    /** Plays deal after deal; the game must end with exactly {@code deals} deals. */
    private RoundResultDialog playGame(int deals) {
        // Only the last deal's result offers next game, and that must happen exactly at the
        // expected deal count.
        for (int deal = 1; ; deal++) {
            View result = decor(playDeal());
            assertTrue(texts(result), texts(result).contains("ROUND " + deal + "\n"));
            if (image(result, R.drawable.next_game_btn) != null) {
                assertEquals(deals, deal);
                assertNotNull(image(result, R.drawable.main_menu_btn));
                return (RoundResultDialog) top();
            }
            assertTrue(deal < deals);
            tap(image(result, R.drawable.next_deal_btn));
        }
    }

    private void bidAndPlayOneCard() {
        int cards = hand().size();
        // At most three moves cover a pending bid followed by one card.
        for (int move = 0; move < 3 && hand().size() == cards; move++) {
            View view = find(decor(table()), BidButton.class).isEmpty() ? card(true) : bid(true);
            for (int i = 0; i < taps(); i++) tap(view);
        }
        assertEquals(cards - 1, hand().size());
    }

    static boolean won(RoundResultDialog result) {
        // Matches the team wording or the solo "You … have Won!" wording.
        return Pattern.compile("Your team\nhas Won!|\\bYou\\b.* have Won!").matcher(texts(decor(result))).find();
    }

    static int stat(String table, String name) {
        // The value sits on the line after its label; a missing label fails the test.
        Matcher m = Pattern.compile(name + "\n(\\d+)").matcher(table);
        assertTrue(table, m.find());
        return Integer.parseInt(m.group(1));
    }
}
