package com.torrania.cardgame.service.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrania.cardgame.service.offline.RobotData.DeckType;
import com.torrania.cardgame.service.offline.RobotData.GameOverLimit;
import com.torrania.cardgame.service.offline.RobotData.PartnershipType;

import org.junit.Test;

/**
 * Robots in all four seats play whole four-deal games of every deck type: each bid and card goes
 * through the engine's checks (placeBid and playCard throw on anything not allowed), and the game
 * ends after exactly the fourth deal. RobotStrategy plays partnership games, RobotStrategy2 solo.
 */
public class RobotGamesTest {

    private static void playFourDeals(DeckType deckType, PartnershipType type, DifficultyLevel level) {
        String name = type + " " + deckType + " " + level;
        OfflineGameState state = Games.newGame(deckType, type, GameOverLimit.FourDeals, level);
        for (int deal = 1; deal <= 4; deal++) {
            assertFalse(name, state.scoreSummary.gameOver);
            Games.playDeal(state);
            int tricks = 0;
            for (OfflinePlayer player : state.players) {
                assertTrue(name, player.cards.isEmpty());
                tricks += player.tricksPerRound.get(deal - 1);
            }
            assertEquals(name, 13, tricks);
            assertEquals(name, deal, state.scoreSummary.roundNumber);
        }
        assertTrue(name, state.scoreSummary.gameOver);
    }

    @Test
    public void partnershipRobotsPlayLegalGamesOfEveryDeckType() {
        for (DifficultyLevel level : DifficultyLevel.values()) {
            for (DeckType deckType : DeckType.values()) {
                if (deckType != DeckType.AlwaysAsk) {
                    playFourDeals(deckType, PartnershipType.Partnership, level);
                }
            }
        }
    }

    @Test
    public void soloRobotsPlayLegalGamesOfEveryDeckType() {
        for (DifficultyLevel level : DifficultyLevel.values()) {
            for (DeckType deckType : DeckType.values()) {
                if (deckType != DeckType.AlwaysAsk && deckType != DeckType.Suicide) {
                    playFourDeals(deckType, PartnershipType.Solo, level);
                }
            }
        }
    }
}
