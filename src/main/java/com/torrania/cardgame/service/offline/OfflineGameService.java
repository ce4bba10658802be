/*
 * Runs a four-seat card game on the device. Position 0 follows the user's calls, and robot
 * strategies play the other three seats. Each user action (playerReady, placeBid, playCard)
 * updates the shared OfflineGameState, sends JSON events to the activity, saves the state through
 * FileStorage, and then hands control to runGameLoop, which plays robot bids and cards until
 * position 0 must act or a round is scored. Game state, partnership stats and solo stats are
 * stored under "GameState", "Stats" and "SoloStats"; start loads them and then sends the menu
 * events. The remaining interface operations either throw RuntimeException or have empty bodies.
 */
package com.torrania.cardgame.service.offline;

import com.torrania.cardgame.SRActivity;
import com.torrania.cardgame.robot.RobotStrategy;
import com.torrania.cardgame.robot.SoloRobotStrategy;
import com.torrania.cardgame.service.InteractionBinder;
import com.torrania.cardgame.store.FileStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineGameService extends InteractionBinder {
    private static Logger LOG = LoggerFactory.getLogger(OfflineGameService.class);

    /**
     * The current game. It is null until it is loaded from storage or built by setDeckType.
     * playerReady, placeBid, playCard and runGameLoop use it directly, so they may only be called
     * once a game exists.
     */
    private OfflineGameState gameState;
    /**
     * Loaded or created in start; the game-over branch of runGameLoop also creates it if it is
     * still null.
     */
    private OfflineSoloStats soloStats;
    private OfflineStats stats;


    /**
     * Loads any saved game straight away, so the state exists before start runs; start then loads
     * it again from storage.
     */
    public OfflineGameService(SRActivity activity) {
        super(activity);
        loadGameState();
    }

    @Override
    public final void start() {
        loadGameState();

        // A null result is treated as having no saved stats, so a fresh object is created and
        // written at once, and later loads find it.
        stats = (OfflineStats) FileStorage.load(activity, "Stats");
        if (null == stats) {
            stats = new OfflineStats();
            saveStats();
        }

        soloStats = (OfflineSoloStats) FileStorage.load(activity, "SoloStats");
        if (null == soloStats) {
            soloStats = new OfflineSoloStats();
            saveSoloStats();
        }

        // Sent last, because sendMenuEvents reads gameState, stats and soloStats, and all three
        // must already be loaded here.
        sendMenuEvents();
    }

    /**
     * Sends the menu screens in a fixed order: MainMenu, then OfflineResumeBox if a game is
     * unfinished, then OfflinePlayBox, at most one OfflineStats event, and finally
     * OfflineMainScreen.
     */
    private void sendMenuEvents() {
        boolean gameInProgress = false;
        JSONObject event1 = new JSONObject();
        JsonUtil.putValue(event1, "eventName", "MainMenu");
        dispatchToActivity(event1);

        // A saved game counts as in progress only when it has a score summary that is not marked
        // gameOver. A finished game that is still stored therefore gets no resume box, and
        // gameInProgress stays false.
        if (null != gameState && null != gameState.scoreSummary && !gameState.scoreSummary.gameOver) {
            gameInProgress = true;
            JSONObject event2 = new JSONObject();
            JsonUtil.putValue(event2, "eventName", "OfflineResumeBox");
            JsonUtil.putValue(event2, "winningTeam", gameState.scoreSummary.winningTeam);
            JsonUtil.putValue(event2, "margin", gameState.scoreSummary.margin);
            JsonUtil.putValue(event2, "lastMoveTime", gameState.timeOfLastMove);
            dispatchToActivity(event2);
        }
        JSONObject event3 = new JSONObject();
        JsonUtil.putValue(event3, "eventName", "OfflinePlayBox");
        JsonUtil.putValue(event3, "gameInProgress", gameInProgress);
        dispatchToActivity(event3);

        JSONObject statsEvent = null;
        if (null != stats) {
            JSONArray array = new JSONArray();
            // Each key must map to an Integer. A missing key yields null, and unboxing it here
            // throws a NullPointerException.
            int wins = (Integer) stats.stats.get("wins");
            int losses = (Integer) stats.stats.get("losses");
            int successfulNils = (Integer) stats.stats.get("successfulNils");
            int failedNils = (Integer) stats.stats.get("failedNils");
            int successfulPartnerNils = (Integer) stats.stats.get("successfulPartnerNils");
            int failedPartnerNils = (Integer) stats.stats.get("failedPartnerNils");
            int successfulTeamBids = (Integer) stats.stats.get("successfulTeamBids");
            int failedTeamBids = (Integer) stats.stats.get("failedTeamBids");
            int sandbags = (Integer) stats.stats.get("sandbags");
            int successfulSets = (Integer) stats.stats.get("successfulSets");
            int streak = (Integer) stats.stats.get("winLossSteak");
            // Counts that have a matching failure count are shown as "<count> (<text from
            // formatPercent>)". For example, wins is paired with losses, so both values go into
            // formatPercent. Plain counts are passed as they are.
            array.put(OfflineStats.createStat("Wins",
                    String.format("%1$d (%2$s)", wins, OfflineStats.formatPercent(wins, losses))));
            array.put(OfflineStats.createStat("Losses", losses));
            array.put(OfflineStats.createStat("Successful nils",
                    String.format("%1$d (%2$s)", successfulNils, OfflineStats.formatPercent(successfulNils, failedNils))));
            array.put(OfflineStats.createStat("Failed nils", failedNils));
            array.put(OfflineStats.createStat("Successful partner nils",
                    String.format("%1$d (%2$s)", successfulPartnerNils,
                            OfflineStats.formatPercent(successfulPartnerNils, failedPartnerNils))));
            array.put(OfflineStats.createStat("Failed partner nils", failedPartnerNils));
            array.put(OfflineStats.createStat("Successful team bids",
                    String.format("%1$d (%2$s)", successfulTeamBids,
                            OfflineStats.formatPercent(successfulTeamBids, failedTeamBids))));
            array.put(OfflineStats.createStat("Failed team bids", failedTeamBids));
            array.put(OfflineStats.createStat("Sandbags", sandbags));
            array.put(OfflineStats.createStat("Successful sets", successfulSets));
            array.put(OfflineStats.createStat("Winning streak", streak));
            statsEvent = new JSONObject();
            JsonUtil.putValue(statsEvent, "stats", array);
            JsonUtil.putValue(statsEvent, "eventName", "OfflineStats");
        }

        // Solo stats are built in the same way. When partnership stats also exist, the solo array
        // is attached to that event under "soloStats", so the activity still receives only one
        // OfflineStats event.
        if (null != soloStats) {
            JSONArray array = new JSONArray();
            int wins = (Integer) soloStats.stats.get("wins");
            int losses = (Integer) soloStats.stats.get("losses");
            int successfulNils = (Integer) soloStats.stats.get("successfulNils");
            int failedNils = (Integer) soloStats.stats.get("failedNils");
            int successfulSoloBids = (Integer) soloStats.stats.get("successfulSoloBids");
            int failedSoloBids = (Integer) soloStats.stats.get("failedSoloBids");
            int sandbags = (Integer) soloStats.stats.get("sandbags");
            int streak = (Integer) soloStats.stats.get("winLossSteak");
            array.put(OfflineSoloStats.createStat("Wins",
                    String.format("%1$d (%2$s)", wins, OfflineSoloStats.formatPercent(wins, losses))));
            array.put(OfflineSoloStats.createStat("Losses", losses));
            array.put(OfflineSoloStats.createStat("Successful nils",
                    String.format("%1$d (%2$s)", successfulNils, OfflineSoloStats.formatPercent(successfulNils, failedNils))));
            array.put(OfflineSoloStats.createStat("Failed nils", failedNils));
            array.put(OfflineSoloStats.createStat("Successful solo bids",
                    String.format("%1$d (%2$s)", successfulSoloBids,
                            OfflineSoloStats.formatPercent(successfulSoloBids, failedSoloBids))));
            array.put(OfflineSoloStats.createStat("Failed solo bids", failedSoloBids));
            array.put(OfflineSoloStats.createStat("Sandbags", sandbags));
            array.put(OfflineSoloStats.createStat("Winning streak", streak));
            // Built as a complete event so that it can be sent on its own when there are no
            // partnership stats.
            JSONObject event5 = new JSONObject();
            JsonUtil.putValue(event5, "stats", array);
            JsonUtil.putValue(event5, "eventName", "OfflineStats");
            if (null != statsEvent) {
                JsonUtil.putValue(statsEvent, "soloStats", event5.optJSONArray("stats"));
            } else {
                statsEvent = event5;
            }
        }
        if (null != statsEvent) {
            dispatchToActivity(statsEvent);
        }

        JSONObject event6 = new JSONObject();
        JsonUtil.putValue(event6, "eventName", "OfflineMainScreen");
        JsonUtil.putValue(event6, "socialUrl", "http://www.facebook.com/examplepage");
        // Reads the sound flag from the settings, which saveSettings and setOptions both store
        // under "PremiumOptions".
        JsonUtil.putValue(event6, "soundOn", settings.soundOn);
        dispatchToActivity(event6);
    }

    /**
     * Replaces gameState with whatever storage returns, which may be null when nothing is saved.
     */
    private void loadGameState() {
        gameState = (OfflineGameState) FileStorage.load(activity, "GameState");
    }

    private void saveGameState() {
        FileStorage.save(activity, "GameState", gameState);
    }


    private void saveStats() {
        FileStorage.save(activity, "Stats", stats);
    }

    private void saveSoloStats() {
        FileStorage.save(activity, "SoloStats", soloStats);
    }

    /**
     * Replaces the in-memory settings as well as the stored copy. newGame and setDeckType read
     * these values when they build the next game.
     */
    public final void saveSettings(OfflineSettings settings) {
        this.settings = settings;
        FileStorage.save(activity, "PremiumOptions", settings);
    }

    @Override
    public final void updatePreference(String preference, int position) {
        throw new RuntimeException("Offline has no update preference");

    }

    /**
     * Starts the next deal after a scored round. runGameLoop returns after scoring without
     * dealing, so this method deals, announces the cards, saves the state and resumes the robots.
     */
    @Override
    public final void playerReady(String challengeId) {
        gameState.dealCards();
        dispatchToActivity(gameState.cardsDealtEvent());
        saveGameState();
        runGameLoop();
    }

    /**
     * Records the bid of position 0. Only user moves update timeOfLastMove, and the resume box
     * reports that value as lastMoveTime.
     */
    @Override
    public final void placeBid(int bid, String challengeId) {
        LOG.debug("Biding :" + bid);
        gameState.placeBid(bid);
        gameState.timeOfLastMove = System.currentTimeMillis();
        dispatchToActivity(gameState.playerBidsEvent());
        // The turn moves on before saving, so a resumed game continues with the next seat and does
        // not ask for this bid again.
        gameState.advanceTurn();
        saveGameState();
        // A turn prompt is sent only while the current trick is incomplete; a completed trick is
        // resolved first inside runGameLoop.
        if (!gameState.allCardsPlayed()) {
            dispatchToActivity(gameState.playerTurnEvent());
        }
        runGameLoop();
    }

    @Override
    public final void joinTable() {
        throw new RuntimeException("Offline does not support join table");
    }

    @Override
    public final void newGame() {
        // With AlwaysAsk, no game is created here. The activity receives PromptGameType together
        // with the previously chosen deck type, and play begins only when setDeckType is called.
        if (settings.deckType != RobotData.DeckType.AlwaysAsk) {
            setDeckType(settings.deckType);
        } else {
            JSONObject event = new JSONObject();
            JsonUtil.putValue(event, "eventName", "PromptGameType");
            JsonUtil.putValue(event, "ChosenDeckType", settings.chosenDeckType);
            dispatchToActivity(event);
        }
    }

    @Override
    public final void setDeckType(RobotData.DeckType deckType) {
        // Always replaces any existing game with a fresh one whose rules are copied from the
        // current settings.
        gameState = new OfflineGameState();
        gameState.gameOverLimit = settings.gameOverLimit;
        gameState.partnershipType = settings.partnershipType;
        gameState.sandbagsEnabled = settings.sandbagsOn;
        gameState.nilBidsEnabled = settings.nilBidOn;
        gameState.difficultyLevel = settings.difficultyLevel;
        gameState.spadesBroken = settings.spadesWheneverOn;
        gameState.spadesLeadAnytime = settings.spadesWheneverOn;
        gameState.tenBidBonus = settings.tutorialOn;
        gameState.partnerStealsTricks = settings.showCardsOn;
        gameState.deckType = deckType;
        // Suicide forces Partnership play, whatever partnership type the settings ask for.
        if (gameState.deckType == RobotData.DeckType.Suicide) {
            gameState.partnershipType = RobotData.PartnershipType.Partnership;
        }
        if (gameState.deckType == RobotData.DeckType.Suicide) {
            // Suicide games end after a number of deals instead of a point limit
            if (gameState.gameOverLimit == RobotData.GameOverLimit.TwoFifty) {
                // For example, a TwoFifty limit becomes FourDeals and a FiveHundred limit becomes
                // EightDeals; any other limit is kept as it is.
                gameState.gameOverLimit = RobotData.GameOverLimit.FourDeals;
            } else if (gameState.gameOverLimit == RobotData.GameOverLimit.FiveHundred) {
                gameState.gameOverLimit = RobotData.GameOverLimit.EightDeals;
            }
        }
        // BagEm turns sandbags on even when the settings have them off.
        if (gameState.deckType == RobotData.DeckType.BagEm) {
            gameState.sandbagsEnabled = true;
        }
        gameState.players = new ArrayList<>();
        gameState.trickDetails = new OfflineTrickDetails();
        // Creates seats 0 to 3, each named after the Position constant with the same ordinal, so
        // Position needs at least four constants. A bid of -1 marks a seat that has not bid yet,
        // and runGameLoop relies on that marker to choose between bidding and card play.
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = new OfflinePlayer();
            player.position = i;
            player.profileUrl = null;
            player.tricks = 0;
            player.bid = -1;
            player.bidsAllowed = null;
            player.cardsAllowed = null;
            player.name = Position.values()[i].name();
            player.cards = null;
            gameState.players.add(player);
        }
        gameState.scoreSummary = new OfflineScoreSummary();
        List<OfflinePlayerScore> list1 = new ArrayList<>();
        // Both score lists get exactly four entries, one for each index from 0 to 3.
        for (int i = 0; i < 4; i++) {
            list1.add(new OfflinePlayerScore());
        }
        gameState.scoreSummary.playerScores = list1;
        List<OfflineTeamScore> list2 = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            list2.add(new OfflineTeamScore());
        }
        gameState.scoreSummary.teamScores = list2;
        // -1 matches neither 0 nor 1, so the game-over stats code counts it as neither a win nor a
        // loss for the partnership.
        gameState.scoreSummary.winningTeam = -1;
        // Position 0 acts first. After the deal, runGameLoop therefore returns at once and waits
        // for the user's bid.
        gameState.turnOf = 0;
        gameState.state = "PLAYING";
        gameState.timeOfLastMove = System.currentTimeMillis();
        // The full state event goes out before the deal, so the activity already has the table
        // when the cardsDealt and turn events arrive.
        dispatchToActivity(gameState.toGameStateEvent());
        gameState.dealCards();
        dispatchToActivity(gameState.cardsDealtEvent());
        dispatchToActivity(gameState.playerTurnEvent());
        saveGameState();
        runGameLoop();
    }

    // Plays the robots' turns until it is position 0's turn or the round is scored
    private void runGameLoop() {
        // Each pass either completes a trick or makes one robot move. The loop returns only when
        // position 0 must act, or when a round ends, so the next deal waits for playerReady.
        while (true) {
            // Resolves a completed trick. Each seat's card is collected by position and then
            // cleared from the player, so the next pass does not see the same trick again.
            if (gameState.allCardsPlayed()) {
                gameState.trickDetails = new OfflineTrickDetails();
                gameState.trickDetails.trickLeader = gameState.currentRoundLeader;
                Map<Integer, Card> cards = new HashMap<>();
                for (int i = 0; i < 4; i++) {
                    OfflinePlayer player = gameState.players.get(i);
                    cards.put(i, player.cardPlayed);
                    player.cardPlayed = null;
                }
                // The winner is found relative to the leader, and then leads the next trick and
                // takes the turn. For example, if leader 3 starts and position 1 wins,
                // currentRoundLeader and turnOf both become 1, and player 1's tricks goes up by
                // one.
                int newTurnOf = CardUtils.findWinningIndex(cards, gameState.currentRoundLeader);
                gameState.trickDetails.trickWinner = newTurnOf;
                gameState.trickDetails.cards = cards;
                gameState.currentRoundLeader = newTurnOf;
                gameState.turnOf = newTurnOf;
                OfflinePlayer player = gameState.players.get(newTurnOf);
                player.tricks = 1 + player.tricks;
                gameState.trickDetails.trickWinnerTricks = player.tricks;
                gameState.trickDetails.trickWinnerBid = player.bid;
                // Confidence is recomputed for every seat after each trick: a player is confident
                // when the number of expected wins plus the tricks already taken reaches the bid.
                // For example, bid 4 with 2 tricks and 2 expected wins gives 4 >= 4, which is
                // confident, while 1 expected win is not. A bid of 0 always counts as confident.
                for (int i = 0; i < 4; i++) {
                    gameState.setExpectedWins(i);
                    player = gameState.players.get(i);
                    if (player.expectedWins.size() + player.tricks >= player.bid) {
                        OfflineGameState.log.debug("Player " + i + " is confident to win");
                        player.confident = true;
                    } else {
                        OfflineGameState.log.debug("Player " + i + " is NOT confident to win");
                        player.confident = false;
                    }
                }
                dispatchToActivity(gameState.trickWinEvent());
                // Once the hands are empty the round is scored. Partnership games score the sides
                // of positions 0 and 1 and apply both results together; solo games compute and
                // apply scores for every seat.
                if (gameState.handsEmpty()) {
                    if (gameState.partnershipType == RobotData.PartnershipType.Partnership) {
                        OfflineGameState.log.debug("Calculating scores");
                        List<Integer> teamZero = gameState.scoreForPlayer(0);
                        OfflineGameState.log.debug("South north score " + teamZero);
                        List<Integer> teamOne = gameState.scoreForPlayer(1);
                        OfflineGameState.log.debug("East west score " + teamOne);
                        gameState.applyTeamScores(teamZero, teamOne);
                        OfflineGameState.log.debug("Scores marked in the game state");
                    } else {
                        OfflineGameState.log.debug("Calculating solo scores");
                        List<List<Integer>> scores = gameState.computeSoloScores();
                        gameState.applySoloScores(scores);
                        OfflineGameState.log.debug("Scores marked in game state");
                    }
                    dispatchToActivity(gameState.scoreSummaryEvent());
                    // The stats update runs only once per game, when the score summary marks the
                    // game over.
                    if (gameState.scoreSummary.gameOver) {

                        // Stats can still be null here if start was never called, for example when
                        // play was reached through resumeGame.
                        if (null == stats) {
                            stats = new OfflineStats();
                        }
                        OfflineStats stats1 = stats;
                        OfflineGameState gameState = this.gameState;
                        // The partnership stats change only for partnership games, but saveStats
                        // runs after this branch in every case.
                        if (gameState.partnershipType == RobotData.PartnershipType.Partnership) {
                            int wins = (int) stats1.stats.get("wins");
                            int team = gameState.scoreSummary.winningTeam;
                            // Team 0 winning counts as a win and team 1 winning counts as a loss;
                            // any other winningTeam value changes neither count.
                            if (team == 0) wins++;
                            stats1.stats.put("wins", wins);

                            int losses = (int) stats1.stats.get("losses");
                            if (team == 1) losses++;
                            stats1.stats.put("losses", losses);
                            // Nil results are counted for position 0 as the user's own nils and
                            // for position 2 as the partner's nils.
                            stats1.stats.put("successfulNils", 0 + (int) stats1.stats.get("successfulNils") + OfflineStats.countSuccessfulNils(gameState, 0));
                            stats1.stats.put("failedNils", 0 + (int) stats1.stats.get("failedNils") + OfflineStats.countFailedNils(gameState, 0));
                            stats1.stats.put("successfulPartnerNils", 0 + (int) stats1.stats.get("successfulPartnerNils") + OfflineStats.countSuccessfulNils(gameState, 2));
                            stats1.stats.put("failedPartnerNils", 0 + (int) stats1.stats.get("failedPartnerNils") + OfflineStats.countFailedNils(gameState, 2));
                            // Element 0 of the team-0 counts is added to the successful team bids
                            // and element 1 to the failed ones. successfulSets adds element 1 of
                            // the team-1 counts.
                            List<Integer> list = OfflineStats.teamBidCounts(gameState, 0);
                            stats1.stats.put("successfulTeamBids", list.get(0) + (int) stats1.stats.get("successfulTeamBids"));
                            stats1.stats.put("failedTeamBids", list.get(1) + (int) stats1.stats.get("failedTeamBids"));
                            stats1.stats.put("sandbags", 0 + (int) stats1.stats.get("sandbags") + gameState.scoreSummary.teamScores.get(0).sandbags);
                            stats1.stats.put("successfulSets", 0 + (int) stats1.stats.get("successfulSets") + OfflineStats.teamBidCounts(gameState, 1).get(1));
                            // A positive streak counts consecutive wins and a negative one counts
                            // consecutive losses. For example, 3 followed by a win gives 4, and 3
                            // followed by a loss gives -1; -2 followed by a loss gives -3, and -2
                            // followed by a win gives 1.
                            int steak = (int) stats1.stats.get("winLossSteak");
                            if (steak >= 0) {
                                if (team == 0) {
                                    steak = (steak + 1);
                                } else {
                                    steak = -1;
                                }
                            } else {
                                if (team == 0) {
                                    steak = 1;
                                } else {
                                    steak = (steak - 1);
                                }
                            }
                            stats1.stats.put("winLossSteak", steak);
                        }
                        saveStats();
                        if (null == soloStats) {
                            soloStats = new OfflineSoloStats();
                        }
                        OfflineSoloStats soloStats1 = soloStats;
                        OfflineGameState gameState1 = this.gameState;
                        // Solo stats change only for solo games. A game counts as won whenever
                        // soloWinners contains 0, even if other seats are listed too, and every
                        // other result counts as a loss.
                        if (gameState1.partnershipType == RobotData.PartnershipType.Solo) {
                            int wins = (int) soloStats1.stats.get("wins");
                            boolean won = false;
                            if (gameState1.scoreSummary.soloWinners.contains(0)) won = true;
                            if (won) wins++;
                            soloStats1.stats.put("wins", wins);

                            int losses = (int) soloStats1.stats.get("losses");
                            if (!won) losses++;
                            soloStats1.stats.put("losses", losses);
                            soloStats1.stats.put("successfulNils", 0 + (int) soloStats1.stats.get("successfulNils") + OfflineSoloStats.countSuccessfulNils(gameState1));
                            soloStats1.stats.put("failedNils", 0 + (int) soloStats1.stats.get("failedNils") + OfflineSoloStats.countFailedNils(gameState1));
                            // Element 0 of the position-0 sign counts is added to the successful
                            // solo bids and element 1 to the failed ones.
                            List<Integer> list = OfflineSoloStats.scoreSignCounts(gameState1, 0);
                            soloStats1.stats.put("successfulSoloBids", list.get(0) + (int) soloStats1.stats.get("successfulSoloBids"));
                            soloStats1.stats.put("failedSoloBids", list.get(1) + (int) soloStats1.stats.get("failedSoloBids"));
                            soloStats1.stats.put("sandbags", 0 + (int) soloStats1.stats.get("sandbags") + gameState1.scoreSummary.teamScores.get(0).sandbags);
                            soloStats1.stats.put("successfulSets", 0 + (int) soloStats1.stats.get("successfulSets") + OfflineSoloStats.scoreSignCounts(gameState1, 1).get(1));
                            // The streak follows the same sign rule as the partnership streak,
                            // using won in place of team 0.
                            int steak = (int) soloStats1.stats.get("winLossSteak");
                            if (steak >= 0) {
                                if (won) {
                                    steak = (steak + 1);
                                } else {
                                    steak = -1;
                                }
                            } else {
                                if (won) {
                                    steak = 1;
                                } else {
                                    steak = (steak - 1);
                                }
                            }
                            soloStats1.stats.put("winLossSteak", steak);
                        }
                        saveSoloStats();
                        // The finished game is saved so that a later start sees gameOver and
                        // offers no resume box.
                        saveGameState();
                    }
                } else {
                    // The trick is done but the cards are not: the next turn is announced. If a
                    // robot won the trick, the loop goes on; if position 0 won, the loop returns
                    // and waits for the user.
                    dispatchToActivity(gameState.playerTurnEvent());
                    if (gameState.turnOf != 0) {
                        continue;
                    }
                }
                return;
            }
            // It is the user's turn, so the prompt is sent here and the loop stops until placeBid
            // or playCard is called.
            if (gameState.turnOf == 0) {
                dispatchToActivity(gameState.playerTurnEvent());
                return;
            }
            // A robot with a bid of -1 has not bid yet, so it bids before any card is played. The
            // strategy class used depends on the partnership type.
            if (gameState.players.get(gameState.turnOf).bid == -1) {
                RobotData.PartnershipType partnershipType = gameState.getPartnershipType();
                int suggestedBid = 0;
                if (partnershipType == RobotData.PartnershipType.Partnership) {
                    suggestedBid = RobotStrategy.chooseBid(gameState);
                } else if (partnershipType == RobotData.PartnershipType.Solo) {
                    suggestedBid = SoloRobotStrategy.bid(gameState);
                } else {
                    throw new RuntimeException("Unrecognized partnership type [" + partnershipType + "]");
                }
                gameState.placeBid(suggestedBid);
                dispatchToActivity(gameState.playerBidsEvent());
            } else {
                RobotData.PartnershipType partnershipType = gameState.getPartnershipType();
                Card cardToPlay = null;
                if (partnershipType == RobotData.PartnershipType.Solo) {
                    cardToPlay = SoloRobotStrategy.playCard(gameState);
                } else if (partnershipType == RobotData.PartnershipType.Partnership) {
                    cardToPlay = RobotStrategy.chooseCard(gameState);
                } else {
                    throw new RuntimeException("Unrecognized partnership type [" + partnershipType + "]");
                }
                // Saved before playCard so that the log names the seat that played the card,
                // whatever turnOf holds afterwards.
                int oldTurnOf = gameState.turnOf;
                gameState.playCard(cardToPlay);
                LOG.debug("Game state after " + Position.values()[oldTurnOf] + " played " + cardToPlay + " - " + gameState);
                dispatchToActivity(gameState.cardPlayedEvent());
            }
            // After a robot moves, the turn prompt goes out only for a robot seat in the middle of
            // a trick. For position 0, the next pass sends the prompt just before returning, so it
            // is not sent twice.
            gameState.advanceTurn();
            if (!gameState.allCardsPlayed()) {
                if (gameState.turnOf != 0) {
                    dispatchToActivity(gameState.playerTurnEvent());
                }
            }
        }
    }

    @Override
    public final void leaveTable(String challengeId) {
        // Goes back to the menus without saving; the stored game stays as it was at its last save
        // and can be resumed from there.
        sendMenuEvents();
    }

    @Override
    public final void setOptions(boolean soundOn, boolean anonymousOn, boolean chatEnabled) {
        // Updates the sound flag and stores the whole settings object under the same key that
        // saveSettings uses.
        settings.soundOn = soundOn;
        FileStorage.save(activity, "PremiumOptions", settings);

    }

    @Override
    public final void resumeGame() {
        // Reloads the game from storage, sends the full state and lets the robots continue where
        // they stopped. Any error, including a missing saved game, is logged and not passed on.
        try {
            loadGameState();
            dispatchToActivity(gameState.toGameStateEvent());
            runGameLoop();
        } catch (Throwable e) {
            LOG.error("Error while resuming.", e);
        }
    }

    @Override
    public final void nextGame(String challengeId) {
        // Starting the next game follows the same path as a new game, including the deck-type
        // prompt.
        newGame();
    }

    @Override
    public final void playCard(String cardText, String challengeId) {
        // The user's card is handled in the same order as placeBid: play it, stamp the move time,
        // announce it, advance the turn, save, prompt if the trick is incomplete, then run the
        // robots.
        Card card = Card.parse(cardText);
        LOG.debug("Playing card:" + cardText);
        gameState.playCard(card);
        gameState.timeOfLastMove = System.currentTimeMillis();
        dispatchToActivity(gameState.cardPlayedEvent());
        gameState.advanceTurn();
        saveGameState();
        if (!gameState.allCardsPlayed()) {
            dispatchToActivity(gameState.playerTurnEvent());
        }
        runGameLoop();
    }

    @Override
    public final void disconnect() {}

    @Override
    public final void startPrivateTable(String partnerId) {
        throw new RuntimeException("Offline has no PrivateTable");
    }

    @Override
    public final void sendChat(String message) {
        // The chat message is only echoed back to the activity as coming from position 0; nothing
        // is sent anywhere else.
        JSONObject event = new JSONObject();
        JsonUtil.putValue(event, "eventName", "Chat");
        JsonUtil.putValue(event, "position", 0);
        JsonUtil.putValue(event, "message", message);
        JsonUtil.putValue(event, "name", "0");
        dispatchToActivity(event);
    }

    @Override
    public final void joinServer() {}

    @Override
    public final void stopTyping() {}

    @Override
    public final void openChallenge(String challengeId) {}

    @Override
    public final void resignChallenge(String challengeId) {}

    @Override
    public final void partnerInvited(String invitationId) {}

    @Override
    public final void createChallenge(String opponentId) {}

    @Override
    public final void ignoreChallenge(String challengeId) {}

    @Override
    public final void closeChallenge(String challengeId) {}

    @Override
    public final void updateDeviceToken(String deviceToken) {}

    @Override
    public final void openChallengeMenu() {}

    @Override
    public final void startTyping() {}

    @Override
    public final void commitChallenge(String challengeId) {}
}
