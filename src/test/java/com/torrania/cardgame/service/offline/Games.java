package com.torrania.cardgame.service.offline;

import com.torrania.cardgame.robot.RobotStrategy;
import com.torrania.cardgame.robot.RobotStrategy2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets up games and plays them the way OfflineGameService does (setDeckType, runGameLoop), with a
 * robot in every seat, so the engine runs without the activity.
 */
final class Games {

    private Games() {
    }

    static OfflineGameState newGame(RobotData.DeckType deckType, RobotData.PartnershipType type,
            RobotData.GameOverLimit limit, DifficultyLevel level) {
        OfflineGameState state = new OfflineGameState();
        state.deckType = deckType;
        state.partnershipType = type;
        state.gameOverLimit = limit;
        state.difficultyLevel = level;
        state.nilBidsEnabled = true;
        state.sandbagsEnabled = true;
        state.partnerStealsTricks = true;
        state.players = new ArrayList<>();
        state.trickDetails = new OfflineTrickDetails();
        state.scoreSummary = new OfflineScoreSummary();
        state.scoreSummary.playerScores = new ArrayList<>();
        state.scoreSummary.teamScores = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            OfflinePlayer player = new OfflinePlayer();
            player.position = i;
            player.bid = -1;
            player.name = Position.values()[i].name();
            state.players.add(player);
            state.scoreSummary.playerScores.add(new OfflinePlayerScore());
            state.scoreSummary.teamScores.add(new OfflineTeamScore());
        }
        state.scoreSummary.winningTeam = -1;
        state.state = "PLAYING";
        return state;
    }

    /** Gives each seat the cards named, e.g. hand(state, 0, "SA", "H2"). */
    static void hand(OfflineGameState state, int seat, String... cards) {
        List<Card> hand = new ArrayList<>();
        for (String card : cards) {
            hand.add(Card.parse(card));
        }
        state.players.get(seat).cards = hand;
    }

    /** Deals and plays one deal to its score; every bid and card goes through the engine's checks. */
    static void playDeal(OfflineGameState state) {
        boolean partnership = state.partnershipType == RobotData.PartnershipType.Partnership;
        state.dealCards();
        while (true) {
            if (state.allCardsPlayed()) {
                finishTrick(state);
                if (state.handsEmpty()) {
                    if (partnership) {
                        state.applyTrickScores(state.scoreForPlayer(0), state.scoreForPlayer(1));
                    } else {
                        state.applyRoundScores(state.computeScores());
                    }
                    return;
                }
                continue;
            }
            if (state.players.get(state.turnOf).bid == -1) {
                state.placeBid(partnership ? RobotStrategy.chooseBid(state) : RobotStrategy2.bid(state));
            } else {
                state.playCard(partnership ? RobotStrategy.chooseCard(state) : RobotStrategy2.playCard(state));
            }
            state.advanceTurn();
        }
    }

    private static void finishTrick(OfflineGameState state) {
        Map<Integer, Card> cards = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            cards.put(i, state.players.get(i).cardPlayed);
            state.players.get(i).cardPlayed = null;
        }
        int winner = CardUtils.findWinningIndex(cards, state.currentRoundLeader);
        state.trickDetails = new OfflineTrickDetails();
        state.trickDetails.trickLeader = state.currentRoundLeader;
        state.trickDetails.trickWinner = winner;
        state.trickDetails.cards = cards;
        state.currentRoundLeader = winner;
        state.turnOf = winner;
        OfflinePlayer player = state.players.get(winner);
        player.tricks++;
        state.trickDetails.trickWinnerTricks = player.tricks;
        state.trickDetails.trickWinnerBid = player.bid;
        for (int i = 0; i < 4; i++) {
            state.setExpectedWins(i);
            player = state.players.get(i);
            player.confident = player.expectedWins.size() + player.tricks >= player.bid;
        }
    }
}
